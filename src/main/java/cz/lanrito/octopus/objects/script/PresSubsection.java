/*
 * A script subsection that names a presenter by user global id. parseJSON records the id and
 * registers it in DBObjects only when the object type is the user type; getView and
 * getPresenterView look the user up each time and show the long name, and getPresenter refreshes
 * mPresenter from the database before the base class returns it.
 */
package cz.lanrito.octopus.objects.script;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.utils.Constants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PresSubsection extends Subsection {

    private String mUserId = "";
    /**
     * Taken from the application when the subsection is constructed, so it is shared by all three
     * lookups below.
     */
    private DatabaseHandler mDatabaseHandler = OctopusApplication.get().getDatabaseHandler();

    public PresSubsection(Context context) {
        super(context);
    }

    @Override
    public void parseJSON(JSONObject subsectionObject) throws JSONException {
        super.parseJSON(subsectionObject);

        if (subsectionObject.has("user") && !subsectionObject.isNull("user")) {
            JSONObject user = subsectionObject.getJSONObject("user");
            // DBObjects is replaced whenever a user object is present, so a user with a missing id
            // or another object type leaves it empty and mUserId unchanged.
            DBObjects = new HashMap<>();
            if (user.has("globalId") && !user.isNull("globalId") && user.has("objectType") && !user.isNull("objectType") && Constants.OBJECT_TYPE_USER.equals(user.getString("objectType"))) {
                DBObjects.put(user.getString("globalId"), user.getString("objectType"));
                mUserId = user.getString("globalId");
            }

        }
    }

    @Override
    public View getView() {
        mView = View.inflate(mContext, R.layout.view_script_subsection_pres, null);

        TextView text1 = (TextView) mView.findViewById(android.R.id.text1);

        // A user missing from the database leaves the name field as the layout sets it.
        User user = mDatabaseHandler.getUserById(mUserId);

        if (text1 != null && user != null)
            text1.setText("" + user.getLongName());

        return super.getView();
    }

    @Override
    public View getPresenterView() {
        mView = View.inflate(mContext, R.layout.view_script_presenter_subsection_pres, null);

        TextView text1 = (TextView) mView.findViewById(R.id.text1);

        User user = mDatabaseHandler.getUserById(mUserId);

        if (text1 != null && user != null)
            text1.setText("" + user.getLongName());

        return super.getPresenterView();
    }

    @Override
    public User getPresenter() {
        // Refreshed on each call so the base class returns the user currently stored for mUserId,
        // or null if none.
        mPresenter = mDatabaseHandler.getUserById(mUserId);
        return super.getPresenter();
    }


}
