/*
 * Switch preference with its own layout, where the switch is found by custom_switch_switch and its
 * on and off texts are held in this class. onBindView first detaches any old checked listener,
 * lets the superclass bind, then syncs the switch state and texts and reattaches the listener.
 * User toggles therefore go through callChangeListener, and vetoed ones are rolled back. Binding
 * also forwards row clicks to the click listener and chooses which summary to show.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cz.lanrito.octopus.R;

public class CustomSwitchPreference extends SwitchPreference {

    private CharSequence mSwitchOn;
    private CharSequence mSwitchOff;

    private CustomSwitchPreference.Listener mListener = new CustomSwitchPreference.Listener();

    private LinearLayout mMainLayout;

    public CustomSwitchPreference(Context context) {
        super(context, null);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        // Cleared before super.onBindView so that checked-state changes made while binding a
        // reused view don't reach a listener from an earlier bind.
        clearListenerInViewGroup((ViewGroup) view);

        super.onBindView(view);

        View switchView = view.findViewById(R.id.custom_switch_switch);
        if (switchView != null && switchView instanceof Checkable) {
            boolean isSwitch = switchView instanceof Switch;

            // The listener is removed before setChecked, so syncing the stored value is not taken
            // for a user toggle; it is reattached below.
            if (isSwitch) {
                ((Switch) switchView).setOnCheckedChangeListener(null);
            }

            ((Checkable) switchView).setChecked(isChecked());

            if (isSwitch) {
                Switch switchObj = (Switch) switchView;
                switchObj.setTextOn(getSwitchTextOn());
                switchObj.setTextOff(getSwitchTextOff());
                switchObj.setOnCheckedChangeListener(mListener);
            }

        }

        mMainLayout = view.findViewById(R.id.custom_switch_layout);
        // Only attached when a click listener is already set at bind time; a listener set later
        // takes effect at the next bind.
        if (getOnPreferenceClickListener() != null && mMainLayout != null) {
            mMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOnPreferenceClickListener().onPreferenceClick(CustomSwitchPreference.this);
                }
            });
        }
        syncSummaryView(view);
    }

    /**
     * Picks summaryOn when checked and summaryOff when unchecked, falling back to the plain
     * summary when the matching one is empty. For example, checked with an empty summaryOn and a
     * summary of Sync shows Sync. With no text at all the view is hidden, and visibility is
     * written only when it changes.
     */
    void syncSummaryView(View view) {
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView == null) {
            return;
        }

        boolean useDefaultSummary = true;

        CharSequence sum;
        if (isChecked() && !TextUtils.isEmpty(getSummaryOn())) {
            sum = getSummaryOn();
            summaryView.setText(sum);
            useDefaultSummary = false;
        } else if (!isChecked() && !TextUtils.isEmpty(getSummaryOff())) {
            sum = getSummaryOff();
            summaryView.setText(sum);
            useDefaultSummary = false;
        }

        if (useDefaultSummary) {
            sum = getSummary();
            if (!TextUtils.isEmpty(sum)) {
                summaryView.setText(sum);
                useDefaultSummary = false;
            }
        }

        int newVisibility = View.GONE;
        if (!useDefaultSummary) {
            newVisibility = View.VISIBLE;
        }

        if (newVisibility != summaryView.getVisibility()) {
            summaryView.setVisibility(newVisibility);
        }
    }

    @Override
    public void setSwitchTextOn(CharSequence textOn) {
        // The text is held here, and notifyChanged triggers a rebind in which onBindView copies it
        // onto the Switch.
        mSwitchOn = textOn;
        notifyChanged();
    }

    @Override
    public void setSwitchTextOff(CharSequence textOff) {
        mSwitchOff = textOff;
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so no parent layout params are generated for the root here.
        return inflater.inflate(R.layout.custom_switch_preference, null, false);
    }

    @Override
    public void setSwitchTextOn(int resId) {
        setSwitchTextOn(getContext().getString(resId));
    }

    @Override
    public void setSwitchTextOff(int resId) {
        setSwitchTextOff(getContext().getString(resId));
    }

    @Override
    public CharSequence getSwitchTextOn() {
        return mSwitchOn;
    }

    @Override
    public CharSequence getSwitchTextOff() {
        return mSwitchOff;
    }

    /**
     * Depth-first search. Within one group it stops at the first Switch child, but the enclosing
     * levels keep scanning their remaining children.
     */
    private void clearListenerInViewGroup(ViewGroup group) {

        if (group == null)
            return;

        int count = group.getChildCount();

        View v;

        for (int i = 0; i < count; ++i) {
            v = group.getChildAt(i);
            if (v instanceof Switch) {
                ((Switch) v).setOnCheckedChangeListener(null);
                return;
            } else if (v instanceof ViewGroup) {
                clearListenerInViewGroup((ViewGroup) v);
            }
        }
    }

    private class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A vetoed change is reverted on the button itself. An accepted one is stored with
            // setChecked, so the preference value follows the switch.
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
                return;
            }

            CustomSwitchPreference.this.setChecked(isChecked);
        }
    }

}
