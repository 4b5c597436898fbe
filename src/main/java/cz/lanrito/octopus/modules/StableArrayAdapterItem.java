package cz.lanrito.octopus.modules;

/**
 * One column choice in the rundown columns dialog: caption, style key, checked state and whether
 * it may be unchecked.
 */
public class StableArrayAdapterItem {

    private String mName;
    private String mTag;
    private boolean mSelected;
    private boolean mDisabled;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }
}
