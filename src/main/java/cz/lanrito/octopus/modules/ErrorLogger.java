/*
 * Collects exceptions during network work and turns them into readable messages for the user.
 * addException logs each exception and stores it keyed by its class name. checkExceptions builds
 * one message text from all stored errors. It then either adds a warning action to the menu or
 * shows an error button; both open the ErrorDialog with that text. The check also clears the
 * stored token on 401 responses and calls the sign-in listeners. Errors stay stored until
 * clearExceptions is called, so repeated checks show them again.
 */
package cz.lanrito.octopus.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.network.ADFSLoginFailedListener;
import cz.lanrito.octopus.network.ErrorWrapper;
import cz.lanrito.octopus.network.InvalidTokenListener;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;

import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

public class ErrorLogger {

    /**
     * Keyed by exception class name, so a second exception of the same class replaces the first:
     * at most one entry per class.
     */
    private HashMap<String, ErrorWrapper> mExceptions = new HashMap<String, ErrorWrapper>();
    private Context mContext;
    private ErrorDialog mErrorDialog;
    private Menu mMenu;
    private ImageButton mErrorButton;
    private InvalidTokenListener mInvalidTokenListener;
    private ADFSLoginFailedListener mADFSLoginFailedListener;
    private MenuItem mErrorMenuItem;

    private boolean mSkipErrorChecking;

    /**
     * Leaves the context and dialog unset.
     */
    public ErrorLogger() {

    }

    public ErrorLogger(Context context) {
        mErrorDialog = new ErrorDialog(context);
        mContext = context;
    }

    /**
     * Returns false, without touching the UI, when checking is switched off or nothing is stored.
     * Each error adds one line. The first matching case wins: SSL handshake, 307 sign-in failure,
     * 401 with a listener, server error, no connection, timeout, then the wrapper's own text. A
     * 401 with no listener falls through, so a ServerError with status 401 yields
     * error_internal_server_error followed by "401".
     */
    public boolean checkExceptions() {
        if (mSkipErrorChecking) {
            return false;
        }

        if (mExceptions.size() > 0) {
            String exceptionMessage = "";

            for (ErrorWrapper errorWrapper : mExceptions.values()) {
                VolleyError volleyError = null;
                if (errorWrapper.getException() instanceof VolleyError) {
                    volleyError = (VolleyError)errorWrapper.getException();
                }

                if (volleyError != null) {
                    if (volleyError.getCause() instanceof SSLHandshakeException) {
                        exceptionMessage += mContext.getString(R.string.error_ssl) + "\n";
                    } else if (checkADSFLogin(volleyError)) {
                        exceptionMessage += mContext.getString(R.string.error_adfs) + "\n";
                    } else if (checkInvalidToken(volleyError)) {
                        // The invalid token listener takes over, no message is shown.
                    } else if (volleyError instanceof ServerError) {
                        if (volleyError.networkResponse != null) {
                            exceptionMessage += mContext.getString(R.string.error_internal_server_error) + volleyError.networkResponse.statusCode + "\n";
                        } else {
                            exceptionMessage += mContext.getString(R.string.error_internal_server_error2) + "\n";
                        }
                    } else if (volleyError instanceof NoConnectionError) {
                        // The no-connection message is refined by the text of the underlying
                        // error: EHOSTUNREACH or ECONNREFUSED get their own messages, and anything
                        // else, including no message at all, gets the generic one.
                        if(volleyError.getMessage() != null) {
                            String errorMessage = volleyError.getMessage();
                            if (errorMessage.contains("EHOSTUNREACH")) {
                                exceptionMessage += mContext.getString(R.string.error_host_unreach) + "\n";
                            } else if (errorMessage.contains("ECONNREFUSED")) {
                                exceptionMessage += mContext.getString(R.string.error_connection_refused) + "\n";
                            } else {
                                exceptionMessage += mContext.getString(R.string.error_no_connection) + "\n";
                            }
                        } else {
                            exceptionMessage += mContext.getString(R.string.error_no_connection) + "\n";
                        }
                    } else if (volleyError instanceof TimeoutError) {
                        exceptionMessage += mContext.getString(R.string.error_timeout_error) + "\n";
                    } else {
                        exceptionMessage += errorWrapper.toString() + "\n";
                    }
                } else {
                    exceptionMessage += errorWrapper.toString() + "\n";
                }
            }

            final String dialogExceptionText = exceptionMessage;

            if (mMenu != null) {
                // Posted to the main looper so the menu is changed on the UI thread whatever
                // thread called the check.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing item 999 first keeps repeated checks from adding duplicate
                        // warning actions.
                        mMenu.removeItem(999);
                        mErrorMenuItem = mMenu.add(0, 999, 0, R.string.show_error).setIcon(R.drawable.ic_action_alert_warning);
                        mErrorMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        mErrorMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The listener captures the text built in this call, so a later
                                // check replaces it only by re-adding the item.
                                mErrorDialog.setText(dialogExceptionText);
                                if (!mErrorDialog.isVisible()) {
                                    mErrorDialog.show();
                                }

                                return true;
                            }
                        });
                    }
                });
            }

            if (mErrorButton != null) {
                mErrorButton.setVisibility(View.VISIBLE);

                mErrorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mErrorDialog.setText(dialogExceptionText);
                        if (!mErrorDialog.isVisible()) {
                            mErrorDialog.show();
                        }
                    }
                });
            }

            return true;
        }

        return false;
    }

    /**
     * Logs the current thread's stack trace, not the exception's, and stores the error with a
     * crash-log timestamp for now.
     */
    public void addException(Exception e) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        Log.e(e, Log.parseStackTrace(stackTraceElements));
        mExceptions.put(e.getClass().toString(), ErrorWrapper.createErrorWrapper(e, Utility.convertUnixTimestampToCrashLogTimestamp(mContext, System.currentTimeMillis())));
    }

    public void addException(Exception e, String extraData) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        Log.e(e, Log.parseStackTrace(stackTraceElements));
        mExceptions.put(e.getClass().toString(), ErrorWrapper.createErrorWrapper(e, Utility.convertUnixTimestampToCrashLogTimestamp(mContext, System.currentTimeMillis()), extraData));
    }

    /**
     * A 307 status is reported with the error_adfs message, and the listener, if set, signs in
     * again.
     */
    private boolean checkADSFLogin(VolleyError volleyError) {
        if (volleyError.networkResponse != null) {
            if (volleyError.networkResponse.statusCode == 307 && mADFSLoginFailedListener != null) {
                mADFSLoginFailedListener.onFail();
            }
            return volleyError.networkResponse.statusCode == 307;
        }

        return false;
    }

    /**
     * On a 401, this always clears the saved token and marks the next start as a first run. It
     * returns true only when a listener exists to take over, so that no message is shown.
     */
    private boolean checkInvalidToken(VolleyError volleyError) {
        if (volleyError.networkResponse != null) {
            if (volleyError.networkResponse.statusCode == 401) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(mContext.getString(R.string.pref_key_token), "");
                editor.putBoolean(mContext.getString(R.string.pref_first_run), true);
                editor.commit();
                if (mInvalidTokenListener != null) {
                    mInvalidTokenListener.onTokenFail();
                    return true;
                }
            }
        }

        return false;
    }

    public void setInvalidTokenListener(InvalidTokenListener listener) {
        mInvalidTokenListener = listener;
    }

    public void setADFSLoginFailedListener(ADFSLoginFailedListener listener) {
        mADFSLoginFailedListener = listener;
    }

    public void setErrorButton(ImageButton mButton) {
        mErrorButton = mButton;
    }

    /**
     * The dialog's cancel action also removes the warning menu item and hides the error button
     * before forwarding, so the error indicators disappear once the user closes the dialog. The
     * wrapped listener must not be null.
     */
    public void setDialogActionListener(final DialogActionListener listener) {
        if (mErrorDialog != null) {
            mErrorDialog.setCancelledListener(new DialogActionListener() {
                @Override
                public void onPositiveButton() {
                    listener.onPositiveButton();
                }

                @Override
                public void onNegativeButton() {
                    if (mMenu != null) {
                        mMenu.removeItem(999);
                        mErrorMenuItem = null;
                    }

                    if (mErrorButton != null) {
                        mErrorButton.setVisibility(View.GONE);
                    }

                    listener.onNegativeButton();
                }
            });
        }
    }

    public void clearExceptions() {
        mExceptions.clear();
    }

    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public void setSkipErrorChecking(boolean value) {
        mSkipErrorChecking = value;
    }

}
