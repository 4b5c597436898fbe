/*
 * Shows an assignment's linked assignment, attached stories and attached wires, reading them from
 * maps on the application object keyed by the assignment's global id. setAssignment stores the
 * handlers and calls setUpScreen, which sets the name text and hands the story and wire lists to
 * createAdapter. Stories go into a two-column grid. Wires are fetched one by one from the server
 * into a vertical list, while the same wire objects also fill a two-column links grid whose height
 * follows their count. Clicking an entry opens the story or wire screen, except for the
 * placeholders that stand in for empty lists.
 */
package cz.lanrito.octopus.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.SingleWire;
import cz.lanrito.octopus.activity.StoryActivity;
import cz.lanrito.octopus.adapters.AssignmentStoryListRecyclerAdapter;
import cz.lanrito.octopus.adapters.AssignmentWireListRecyclerAdapter;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.OnStoryClickListener;
import cz.lanrito.octopus.listeners.OnWireClickListener;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AssignmentsDetailBottomRowView extends RelativeLayout{

    TextView txtAssignmentName1;
    RecyclerView linWires;
    RecyclerView linStories;
    RecyclerView linLinks;

    /**
     * Used for layout managers and for starting the story and wire screens; it holds the extra c
     * argument, except in the AttributeSet-only constructor, which stores its own context.
     */
    Context context;
    Assignment currentAssignment;
    /**
     * Both are wire adapters: wiresAdapter fills with freshly fetched wires, while linksAdapter
     * shows the incoming list objects.
     */
    AssignmentWireListRecyclerAdapter wiresAdapter, linksAdapter;
    AssignmentStoryListRecyclerAdapter adapter;
    /**
     * Set only by setAssignment; createAdapter calls getWireTitle on it, so calling setUpScreen
     * alone needs it set beforehand.
     */
    NetworkHandler mNetworkHandler;
    DatabaseHandler mDbHandler;

    public AssignmentsDetailBottomRowView(Context context,
                                          Context c) {
        super(context);
        this.context = c;
        init();
    }

    public AssignmentsDetailBottomRowView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        init();
    }

    public AssignmentsDetailBottomRowView(Context context,
                                          AttributeSet attrs, int defStyle, Context c) {
        super(context, attrs, defStyle);
        this.context = c;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AssignmentsDetailBottomRowView(Context context, AttributeSet attrs,
                                          int defStyleAttr, int defStyleRes, Context c) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = c;
        init();
    }

    public void setAssignment(Assignment a,
                              boolean isSuperOrOwner,
                              NetworkHandler networkHandler,
                              DatabaseHandler dbHandler) {

        this.currentAssignment = a;
        this.mNetworkHandler = networkHandler;
        this.mDbHandler = dbHandler;

        setUpScreen(a);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.assignment_details_bottom_row_view, this, true);
        ButterKnife.bind(this);
    }

    public void setUpScreen(Assignment a) {

        currentAssignment = a;
        // The assignment's own name is always replaced below, either by the first linked
        // assignment's name or by the placeholder text.
        txtAssignmentName1.setText(a.getName());

        // Only the first linked entry is shown; links [B, C] display B.
        List<Assignment> links = OctopusApplication.get().linkedAssignments.get(a.getGlobalId());
        if (links != null && links.size() > 0) {
            Assignment link = links.get(0);
            txtAssignmentName1.setText(link.getName());
            txtAssignmentName1.setOnClickListener(v -> {});
        } else {
            txtAssignmentName1.setText("No linked assignments");
        }

        // Either list is null when its map has no entry for this id, and it is then passed on
        // unchanged.
        createAdapter(OctopusApplication.get().assignedStories.get(a.getGlobalId()), OctopusApplication.get().assignedWires.get(a.getGlobalId()));
    }

    void createAdapter(ArrayList<Story> stories, ArrayList<Wire> wires) {

        // Empty lists get a placeholder entry that is ignored on click
        if (stories != null && stories.size() == 0) {
            Story story = new Story();
            story.setName("No stories attached");
            stories = new ArrayList<>();
            stories.add(story);
        }

        if (wires != null && wires.size() == 0) {
            Wire wire = new Wire();
            wire.setTitle("No Wires attached");
            wires = new ArrayList<>();
            wires.add(wire);
        }

        adapter = new AssignmentStoryListRecyclerAdapter(context, stories, new OnStoryClickListener() {
            @Override
            public void onStoryClick(Story story) {
                // The check compares names, so a real story with exactly the placeholder name also
                // does nothing when clicked.
                if (!story.getName().equals("No stories attached")) {
                    Intent openStory = new Intent(AssignmentsDetailBottomRowView.this.context, StoryActivity.class);
                    // The id goes both to the shared Common holder and to the intent extra.
                    Common.get().selectedStoryId = story.getGlobalId();
                    openStory.putExtra("story_globalId", story.getGlobalId());
                    AssignmentsDetailBottomRowView.this.context.startActivity(openStory);
                }
            }
        });

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2);
        linStories.setNestedScrollingEnabled(false);
        linStories.setHasFixedSize(true);
        linStories.setLayoutManager(layoutManager);
        linStories.setAdapter(adapter);

        // Starts empty: the wires fetched below are added to it, so the linked ones stay in linksAdapter alone.
        wiresAdapter = new AssignmentWireListRecyclerAdapter(context, new ArrayList<>(), new OnWireClickListener() {
            @Override
            public void onWireClick(Wire wire) {
                // Clicks are ignored by the same title comparison against the placeholder text.
                if (!wire.getTitle().equals("No Wires attached")) {
                    Intent wireIntent = new Intent(AssignmentsDetailBottomRowView.this.context, SingleWire.class);
                    wireIntent.putExtra("wire_globalId", wire.getGlobalId());
                    AssignmentsDetailBottomRowView.this.context.startActivity(wireIntent);
                }
            }
        });

        LinearLayoutManager wiresLayoutManager = new LinearLayoutManager(context);
        wiresLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Full width, height wrapping its content, and no top margin.
        LinearLayout.LayoutParams paramsl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsl.topMargin = 0;
        linWires.setLayoutParams(paramsl);

        linWires.setNestedScrollingEnabled(false);
        linWires.setHasFixedSize(true);
        linWires.setLayoutManager(wiresLayoutManager);
        linWires.setAdapter(wiresAdapter);

        // Each entry, placeholder included, triggers one request; results arrive asynchronously
        // and are added in response order, so the list can differ from the input order and misses
        // any wire whose request fails.
        if (wires != null && wires.size() > 0) {
            for (int i = 0; i < wires.size(); i++) {

                try {
                    mNetworkHandler.getWireTitle(wires.get(i).getGlobalId(), new JSONObjectResponse() {
                        @Override
                        public void onResponse(long requestId, JSONObject response) {
                            try {
                                Wire w = new Wire();
                                // The wire is built from the response's result object; a missing
                                // field or parse error is logged and that wire is skipped.
                                JSONObject wireJson = response.getJSONObject("result");
                                w.parseJson(wireJson);
                                wiresAdapter.addWire(w);
                            } catch (Exception e) {
                                Log.e("BottomRow", e.getMessage());
                            }
                        }

                        @Override
                        public void onError(long requestId, VolleyError error) {

                        }
                    }, "SingleWire");

                } catch (Exception e) {
                    // A request that throws while being sent is logged, and the loop goes on to
                    // the next wire.
                    Log.e("BottomRow", e.getMessage());
                }
            }
        }

        // This adapter lists the linked wires as parsed.
        linksAdapter = new AssignmentWireListRecyclerAdapter(context, wires, new OnWireClickListener() {
            @Override
            public void onWireClick(Wire wire) {
                if (!wire.getTitle().equals("No Wires attached")) {
                    Intent wireIntent = new Intent(AssignmentsDetailBottomRowView.this.context, SingleWire.class);
                    wireIntent.putExtra("wire_globalId", wire.getGlobalId());
                    AssignmentsDetailBottomRowView.this.context.startActivity(wireIntent);
                }
            }
        });


        // Links use the same two-column grid as stories.
        RecyclerView.LayoutManager layoutManagerLinks = new GridLayoutManager(context, 2);

        // Height is a fixed 100 pixels per wire, not scaled by density: 3 wires give 300 px, the
        // placeholder alone 100 px, and a null list 0.
        LinearLayout.LayoutParams paramsLinks = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, wires != null ? wires.size() * 100 : 0);
        linLinks.setLayoutParams(paramsLinks);

        linLinks.setNestedScrollingEnabled(false);
        linLinks.setHasFixedSize(true);
        linLinks.setLayoutManager(layoutManagerLinks);
        linLinks.setAdapter(linksAdapter);
    }
}
