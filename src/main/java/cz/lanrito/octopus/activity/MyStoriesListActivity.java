package cz.lanrito.octopus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.adapters.MyStoryArrayAdapter;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.stories.EditorActivity;

import java.util.ArrayList;

/**
 * The user's local stories, newest first. A tap edits a story; the menu starts a new one, also
 * straight with a photo, a video or an audio recording.
 */
public class MyStoriesListActivity extends BaseListActivity {

    private DatabaseHandler mDbHandler;
    private MyStoryArrayAdapter mAdapter;
    /**
     * The rows shown. The adapter keeps its own copy, so taps are resolved against this list.
     */
    private ArrayList<MyStory> mStories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plain list of my wires, and its row for stories: the story adapter binds its
        // wire_title and wire_date.
        setContentView(R.layout.activity_my_wires);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mDbHandler = ((OctopusApplication) getApplication()).getDatabaseHandler();
        mAdapter = new MyStoryArrayAdapter(this, R.layout.layout_my_wire_list_item, mStories);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so stories saved, sent or deleted in the editor show at once.
        mStories = mDbHandler.getMyStories();
        mAdapter.setData(mStories);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = createEditorIntent();
        intent.putExtra("id", mStories.get(position).getId());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getErrorLogger().setMenu(menu);
        getMenuInflater().inflate(R.menu.my_stories, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = createEditorIntent();
        switch (item.getItemId()) {
            case R.id.action_new_story:
                startActivity(intent);
                return true;
            case R.id.action_new_photo_story:
                intent.setAction(EditorActivity.ACTION_PHOTO);
                startActivity(intent);
                return true;
            case R.id.action_new_video_story:
                intent.setAction(EditorActivity.ACTION_VIDEO);
                startActivity(intent);
                return true;
            case R.id.action_new_audio_story:
                intent.setAction(EditorActivity.ACTION_AUDIO);
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The editor in local-story mode; without an "id" extra it creates a new story. Its Up
     * navigation needs the parent class name.
     */
    private Intent createEditorIntent() {
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("screen_from", EditorActivity.SCREEN_FROM_MY_STORIES);
        intent.putExtra("parent_activity", MyStoriesListActivity.class.getName());
        return intent;
    }
}
