package cz.lanrito.octopus.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.script.ScriptSection;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the script of one story, section by section. The story comes from the local database, or
 * from the server when it is not stored. An edited script is saved to the database, and the next
 * sync uploads it.
 */
public class StoryActivity extends BaseActivity {

    private static final String TAG = "StoryActivity";

    private String mStoryId;
    private DatabaseHandler mDbHandler;
    private NetworkHandler mNetworkHandler;
    private Script mScript;
    /** The script as shown, to tell whether it was edited. */
    private String mShownScript;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mDbHandler = ((OctopusApplication) getApplication()).getDatabaseHandler();
        mNetworkHandler = ((OctopusApplication) getApplication()).getNetworkHandler();

        // Every caller also stores the id in Common; a notification without an id passes no extra.
        mStoryId = getIntent().hasExtra(Constants.STORY_ID_EXTRA_KEY)
                ? getIntent().getStringExtra(Constants.STORY_ID_EXTRA_KEY)
                : Common.get().selectedStoryId;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, like SingleWire, since onStop cancels a pending request.
        Story story = mDbHandler.getStoryById(mStoryId);
        if (story != null) {
            setupView(story);
        } else {
            try {
                mNetworkHandler.getStory(mStoryId, new JSONObjectResponse() {
                    @Override
                    public void onResponse(long requestId, JSONObject response) {
                        try {
                            Story story = new Story();
                            story.parseJson(response.getJSONObject("result"));
                            setupView(story);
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
    }

    private void setupView(Story story) {
        getActionBar().setTitle(story.getName());

        LinearLayout scriptLayout = findViewById(R.id.story_script_layout);
        scriptLayout.removeAllViews();
        mScript = story.getScript(this);
        for (ScriptSection section : mScript.getSections()) {
            scriptLayout.addView(section.getView());
        }
        mShownScript = scriptJSON();
    }

    private String scriptJSON() {
        try {
            return mScript.toJSON().toString();
        } catch (JSONException e) {
            getErrorLogger().addException(e);
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScript != null) {
            String script = scriptJSON();
            if (script != null && !script.equals(mShownScript)) {
                mDbHandler.saveStoryScript(mStoryId, script, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                mShownScript = script;
            }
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
    public void onStop() {
        // No late response rebuilds the view of a stopped screen.
        if (mNetworkHandler != null) {
            mNetworkHandler.cancelTask(TAG, false);
        }
        super.onStop();
    }
}
