/*
 * Login screen that collects the server, username, password and a PIN, then requests a token.
 * Saved server and username prefill the fields. A login starts from the button, from Done on the
 * PIN-confirm field, or on return from the ADFS screen when an ADFS key was stored.
 * checkServerConnection saves the inputs, checks the PIN pair and shows a wait dialog. It then
 * calls login, which sends the request through the shared NetworkHandler. On success it stores the
 * token, PIN and device details and restarts the task at LandingPageActivity; failures are logged
 * through ErrorLogger and shown as toasts.
 */
package cz.lanrito.octopus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.modules.WaitDialog;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Login screen where the user enters server, credentials and PIN.
 */

public class FirstRunActivity extends Activity implements View.OnClickListener {

    private TextInputEditText mUsername;
    private TextInputEditText mPassword;
    private TextInputEditText mServer;
    private TextInputEditText mPin;
    private TextInputEditText mPinConfirm;
    private TextView lblServerError;
    private RelativeLayout mPinLayout;
    private Button mLoginButton;
    private CheckBox mADSFCheckbox;

    private WaitDialog mWaitDialog;

    private static final String TAG = "FirstRunActivity";
    private NetworkHandler mNetworkHandler;
    private ErrorLogger mErrorLogger;
    /**
     * True when started with the "only_login" extra: the other fields are hidden, the PIN check is
     * skipped and the stored PIN is kept.
     */
    private boolean mEnterOnlyPassword;
    /**
     * Matched in onActivityResult to recognise the return from the ADFS screen.
     */
    private static final int REQUEST_CODE_ADFS_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_run);

        Utility.setCloseKeyboardBehavior(findViewById(R.id.parent_layout));

        getActionBar().hide();

        mErrorLogger = new ErrorLogger(this);
        mErrorLogger.setDialogActionListener(new DialogActionListener() {

            @Override
            public void onPositiveButton() {
                //do nothing
            }

            @Override
            public void onNegativeButton() {
                mErrorLogger.clearExceptions();
            }
        });

        // getExtras is null when the activity starts without extras, and getBoolean returns false
        // for a missing key, so both cases give full login mode.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("only_login")) {
            mEnterOnlyPassword = true;
        } else {
            mEnterOnlyPassword = false;
        }

        //for logging exceptions
        mErrorLogger.setErrorButton((ImageButton)findViewById(R.id.first_run_error_button));

        mNetworkHandler = ((OctopusApplication)getApplication()).getNetworkHandler();

        mUsername = (TextInputEditText) findViewById(R.id.first_run_username);
        mPassword = (TextInputEditText) findViewById(R.id.first_run_password);
        mServer = (TextInputEditText) findViewById(R.id.first_run_server);
        mPin = (TextInputEditText) findViewById(R.id.first_run_pin);
        mPinConfirm = (TextInputEditText) findViewById(R.id.first_run_pin_confirm);
        mPinLayout = (RelativeLayout) findViewById(R.id.first_run_pin_layout);
        lblServerError = findViewById(R.id.lblServerError);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Fields are prefilled only with non-empty stored values, so otherwise their layout
        // defaults remain.
        if(!Utility.isEmptyString(sharedPref.getString(getResources().getString(R.string.pref_key_server), ""))) {
            mServer.setText(sharedPref.getString(getResources().getString(R.string.pref_key_server), ""));
        }

        if(!Utility.isEmptyString(sharedPref.getString(getResources().getString(R.string.pref_key_username), ""))) {
            mUsername.setText(sharedPref.getString(getResources().getString(R.string.pref_key_username), ""));
        }

        // Done on the last field starts the same flow as the login button. Returning false in both
        // branches leaves the action to default handling.
        mPinConfirm.setOnEditorActionListener((v, id, event) -> {
            if(id == EditorInfo.IME_ACTION_DONE) {
                runOnUiThread(this::checkServerConnection);

                return false;
            }
            return false;
        });

        mLoginButton = (Button) findViewById(R.id.first_run_login_btn);
        mLoginButton.setOnClickListener(this);

        mADSFCheckbox = findViewById(R.id.first_run_adfs_login);
        // The checkbox appears only when the resource flag enables it. onClick also checks
        // visibility, so a hidden checkbox's checked state is ignored.
        if(getResources().getBoolean(R.bool.adfs_feature)){
            mADSFCheckbox.setVisibility(View.VISIBLE);
        }else{
            mADSFCheckbox.setVisibility(View.GONE);
        }

        // An empty stored server means no previous setup, so the local database is dropped before
        // anything is synced.
        if("".equals(sharedPref.getString(getResources().getString(R.string.pref_key_server), ""))) {
            ((OctopusApplication)getApplication()).getDatabaseHandler().dropDatabase();
        }

        // This runs after the ADFS visibility is set, so password-only mode hides the checkbox
        // even when the feature flag is on.
        if(mEnterOnlyPassword) {
            mUsername.setVisibility(View.GONE);
            mServer.setVisibility(View.GONE);
            mADSFCheckbox.setVisibility(View.GONE);
            mPinLayout.setVisibility(View.GONE);
        }

        // One dialog instance is reused across attempts; the isAdded check in
        // checkServerConnection keeps it from being shown twice.
        mWaitDialog = new WaitDialog();
    }

    /**
     * An empty server shows a toast and saves nothing. Otherwise the username (trimmed) and server
     * are saved before the PIN check, so they persist even when the PINs do not match.
     */
    private void checkServerConnection() {
        if((mServer.getText() != null) && !mServer.getText().toString().isEmpty()) {
            //show dialog indicating work in progress
            if(!isFinishing() && !mWaitDialog.isAdded()) {
                mWaitDialog.show(getFragmentManager(), "WaitDialog");
            }

            mNetworkHandler.resetIgnoreAuthError();

            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            preferenceEditor.putString(getString(R.string.pref_key_username), mUsername.getText().toString().trim());
            preferenceEditor.putString(getString(R.string.pref_key_server), mServer.getText().toString());
            preferenceEditor.apply();

            // In full mode a PIN mismatch closes the wait dialog and returns before any request is
            // sent.
            if(!mEnterOnlyPassword && !Utility.comparePINs(mPin.getText().toString(), mPinConfirm.getText().toString(), this, true)) {
                mWaitDialog.dismissAllowingStateLoss();
                return;
            }

            login();

        } else {
            AlertUtils.shortToast(R.string.error_empty_server);
        }
    }

    /**
     * The username is trimmed but the password is sent as typed. The response runs in the callback
     * below, and the outer catch handles a JSONException thrown by handleLogin itself, before any
     * callback.
     */
    private void login() {
        try {
            mNetworkHandler.handleLogin(mUsername.getText().toString().trim(), mPassword.getText().toString(), new JSONObjectResponse() {
                @Override
                public void onResponse(long userData, JSONObject jsonObject) {
                    try {
                        String token = JSONHelper.getTokenFromJSON(jsonObject);
                        // A response without a token counts as a failed login: the dialog closes
                        // and the user stays on this screen.
                        if (token != null) {
                            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            preferenceEditor.putBoolean(getString(R.string.pref_first_run), false);
                            if(!mEnterOnlyPassword) {
                                // In password-only mode the PIN fields are hidden, so the existing
                                // stored PIN is kept rather than overwritten with empty text.
                                preferenceEditor.putString(getString(R.string.pref_key_pin), mPin.getText().toString());
                            }
                            preferenceEditor.putString(getString(R.string.pref_key_token), token);
                            preferenceEditor.putString(getString(R.string.pref_key_device_name), Utility.getDeviceName());
                            preferenceEditor.putString(getString(R.string.pref_key_device_id), Utility.getDeviceIMEI(getApplicationContext()));
                            preferenceEditor.apply();

                            AlertUtils.shortToast(R.string.login_success);

                            Intent resultIntent = new Intent(getApplicationContext(), LandingPageActivity.class);
                            resultIntent.putExtra("start_sync", true);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot
                            // return to this login screen; finish ends this instance as well.
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(resultIntent);
                            finish();
                        } else {
                            // On this path the dialog is dismissed only while it is resumed; the
                            // network error path below dismisses whenever it exists.
                            if(mWaitDialog != null && mWaitDialog.isResumed()) {
                                mWaitDialog.dismissAllowingStateLoss();
                            }

                            AlertUtils.shortToast(R.string.login_failed);
                        }

                    } catch (JSONException e) {
                        mErrorLogger.addException(e);
                        if (mWaitDialog != null && mWaitDialog.isResumed()) {
                            mWaitDialog.dismissAllowingStateLoss();
                        }

                        AlertUtils.shortToast(R.string.login_failed);
                        mErrorLogger.checkExceptions();
                    }
                }

                @Override
                public void onError(long userData, VolleyError volleyError) {
                    if(mWaitDialog != null) {
                        mWaitDialog.dismissAllowingStateLoss();
                    }

                    int strResID;
                    // Volley reports authentication failures (HTTP 401 or 403) as
                    // AuthFailureError; anything else, such as a timeout or a 500, gets the
                    // network-error message.
                    if(volleyError instanceof AuthFailureError)
                    {
                        strResID = R.string.login_failed;
                    }
                    else
                    {
                        strResID = R.string.login_failed_network_error;
                    }

                    mErrorLogger.addException(volleyError, getString(strResID));
                    mErrorLogger.checkExceptions();

                    // networkResponse is null when no HTTP reply arrived, and the server-error
                    // label then keeps its current state. A 302 status shows the label, and any
                    // other status hides it.
                    if(volleyError != null && volleyError.networkResponse != null)
                    {
                        boolean isRedirectResponse = volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP;
                        lblServerError.setVisibility(isRedirectResponse ? View.VISIBLE : View.GONE);
                    }

                    AlertUtils.shortToast(strResID);
                }
            }, TAG);
        } catch (JSONException e) {
            // The request never started, so the dialog is closed here and the exception is both
            // stored and checked at once.
            if (mWaitDialog != null) {
                mWaitDialog.dismissAllowingStateLoss();
            }

            mErrorLogger.addException(e);
            mErrorLogger.checkExceptions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // With ADFS active, the server text is passed as "URL" and the result returns through
        // REQUEST_CODE_ADFS_LOGIN; otherwise the normal flow runs.
        if(mADSFCheckbox.isChecked() && mADSFCheckbox.getVisibility() == View.VISIBLE){
            Intent resultIntent = new Intent(this, ADFSLoginActivity.class);
            resultIntent.putExtra("URL", mServer.getText().toString());
            startActivityForResult(resultIntent, REQUEST_CODE_ADFS_LOGIN);
        } else{
            runOnUiThread(this::checkServerConnection);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: login continues only if the ADFS screen left a non-empty key
        // in preferences. Cancelling with no key stored does nothing.
        if(requestCode == REQUEST_CODE_ADFS_LOGIN){
            String adfsKey = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_key_adsf_key), "");
            if(!Utility.isEmptyString(adfsKey)){
                runOnUiThread(this::checkServerConnection);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so returning true leaves an empty options menu.
        return true;
    }

    /**
     * Sets up the setOnTouchListener for all to dismiss the soft keyboard when descendants (except EditText) of the
     * passed view are touched.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setCloseKeyboardBehavior(View view) {
        // EditText views are skipped so that tapping a text field does not close the keyboard. The
        // listener returns false, so the touch still reaches the view's own handling.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard();
                v.performClick();
                return false;
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursion covers the whole subtree present at call time; views added later get no
            // listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setCloseKeyboardBehavior(innerView);
            }
        }
    }

    private void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden.
        View focusedView = getCurrentFocus();
        if (focusedView == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
}
