package cz.lanrito.octopus.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.NotificationsAdapter;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the latest notifications from the server. A tap opens the story, assignment or wire a
 * notification points to (handled by the adapter).
 */
public class NotificationsActivity extends BaseActivity {

    private static final String TAG = "NotificationsActivity";

    private NetworkHandler mNetworkHandler;
    private NotificationsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter starts activities from its context, so it gets this activity.
        mAdapter = new NotificationsAdapter(this);
        RecyclerView notificationsRv = findViewById(R.id.notifications_rv);
        notificationsRv.setLayoutManager(new LinearLayoutManager(this));
        notificationsRv.setAdapter(mAdapter);

        mNetworkHandler = ((OctopusApplication) getApplication()).getNetworkHandler();
        try {
            mNetworkHandler.getAllNotifications(new JSONObjectResponse() {
                @Override
                public void onResponse(long requestId, JSONObject response) {
                    try {
                        JSONArray array = response.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++) {
                            Notification notification = new Notification();
                            notification.parseJson(array.getJSONObject(i));
                            mAdapter.addNotification(notification);
                        }
                    } catch (JSONException e) {
                        getErrorLogger().addException(e, response.toString());
                        getErrorLogger().checkExceptions();
                    }
                }

                @Override
                public void onError(long requestId, VolleyError error) {
                    getErrorLogger().addException(error);
                    getErrorLogger().checkExceptions();
                }
            }, TAG);
        } catch (JSONException e) {
            getErrorLogger().addException(e);
            getErrorLogger().checkExceptions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (mNetworkHandler != null) {
            mNetworkHandler.cancelTask(TAG, false);
        }
        super.onDestroy();
    }
}
