/*
 * Activity that loads a login page in a WebView, taking the address from an editable URL field or
 * a "URL" intent extra. After each page finishes loading, its client reads the cookies for that
 * page. Once they include EdgeAccessCookie, it stores the full cookie string in the default
 * preferences under pref_key_adsf_key and finishes with RESULT_OK.
 */
package cz.lanrito.octopus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;

public class ADFSLoginActivity extends BaseActivity {
    public static final String TAG = "ADFSLoginActivity";

    private EditText mUrlText;
    private WebView mWebView;

    public class MyWebViewClient extends WebViewClient {
        public MyWebViewClient(WebView view) {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are read for the page that just finished, so earlier pages don't trigger
            // success.
            String cookies = CookieManager.getInstance().getCookie(url);
            Log.d(TAG, "Page finished, cookies present: " + !Utility.isEmptyString(cookies));

            // The match is a substring test on the whole cookie header, and the whole header is
            // stored, not only that one cookie.
            if(!Utility.isEmptyString(cookies) && cookies.contains("EdgeAccessCookie")) {
                // commit() writes synchronously, so the value is saved before the result is
                // returned.
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .edit()
                        .putString(getResources().getString(R.string.pref_key_adsf_key), cookies)
                        .commit();

                Utility.NukeSSLCerts.nuke();
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ADFSLoginActivity.this);
            builder.setMessage(R.string.adfs_certificate_not_trusted);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adfs_login_activity);
        Utility.setCloseKeyboardBehavior(findViewById(R.id.parent_layout));

        mWebView = (WebView)findViewById(R.id.adfs_login_webview);
        mUrlText = (EditText)findViewById(R.id.adfs_login_url);

        mWebView.setWebViewClient(new MyWebViewClient(mWebView));
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The first load uses whatever text the layout puts in the URL field.
        mWebView.loadUrl(mUrlText.getText().toString());

        // When a key event comes with the action, Enter without Shift loads the URL. Returning
        // false with Shift held leaves the key to default handling. When no event is passed, which
        // is the case for an IME action button, the URL is loaded and the keyboard is hidden.
        mUrlText.setOnEditorActionListener((v, actionId, event) -> {
            CharSequence url = v.getText().toString();

            if(event != null) {
                if(!event.isShiftPressed()) {
                    mWebView.loadUrl(url.toString());
                    return true;
                }
            }
            else {
                mWebView.loadUrl(url.toString());
                Utility.hideKeyboard(this, mUrlText.getWindowToken());
                return true;
            }

            return false;
        });

        // The extra replaces the field text and triggers a second load.
        if(getIntent() != null && getIntent().hasExtra("URL")) {
            mUrlText.setText(getIntent().getStringExtra("URL"));
            mWebView.loadUrl(mUrlText.getText().toString());
        }
    }
}
