/*
 * A script subsection that points to a media object by a mosId and objId pair, with cue in and out
 * kept as plain strings. getView shows the cues; getMediaView looks the object up in the local
 * database and, only if found, fills name, ids and duration, opens its URL in a browser on
 * thumbnail tap and loads the thumbnail once the network handler delivers the file. getDBObjects
 * reports the pair as a JSON key with the MOS object type, and no presenter view is offered.
 */
package cz.lanrito.octopus.objects.script;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.network.DownloadFileCompletedListener;
import cz.lanrito.octopus.objects.MOSObject;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.OctopusFileProvider;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.utils.Utils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MosSubsection extends Subsection {

    private String mCueIn = "";
    private String mCueOut = "";

    private String mosId = "";
    private String objId = "";

    public MosSubsection(Context context) {
        super(context);
    }

    @Override
    public void parseJSON(JSONObject subsectionObject) throws JSONException {
        super.parseJSON(subsectionObject);

        // Cue values are read as strings, unlike the numeric frame counts of CGSubsection.
        if (subsectionObject.has("in") && !subsectionObject.isNull("in"))
            mCueIn = subsectionObject.getString("in");

        if (subsectionObject.has("out") && !subsectionObject.isNull("out"))
            mCueOut = subsectionObject.getString("out");

        if (subsectionObject.has("object") && !subsectionObject.isNull("object")) {
            JSONObject object = subsectionObject.getJSONObject("object");
            if (object.has("mosId") && !object.isNull("mosId"))
                mosId = object.getString("mosId");

            if (object.has("objId") && !object.isNull("objId"))
                objId = object.getString("objId");
        }

    }

    @Override
    public View getMediaView(boolean isLandscape) {
        View v;
        if (isLandscape) {
            v = View.inflate(mContext, R.layout.view_script_media_mos_landscape, null);
        } else {
            v = View.inflate(mContext, R.layout.view_script_media_mos, null);
        }

        // When the database has no object for these ids, the method returns null instead of a
        // view.
        final MOSObject object = OctopusApplication.get().getDatabaseHandler().getMosObjectByIds(mosId, objId);
        if (object != null) {

            ((TextView) v.findViewById(R.id.mosId)).setText(object.getMosId());
            ((TextView) v.findViewById(R.id.objId)).setText(object.getObjId());
            ((TextView) v.findViewById(R.id.name)).setText(object.getName());
            ((TextView) v.findViewById(R.id.duration)).setText(Utility.convertSlugTimestampToString(object.getDuration().getMillis()));

            final ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty URL shows a short toast instead of starting the browser
                    // intent.
                    if (object.getMosUrl() != null && !Utility.isEmptyString(object.getMosUrl()) && !"".equals(object.getMosUrl())) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getMosUrl()));
                        mContext.startActivity(browserIntent);
                    } else {
                        AlertUtils.shortToast(R.string.no_mos_available);
                    }
                }
            });

            // The download callback sets the image only on completion; onError does nothing, so a
            // failed download leaves the layout's default image.
            object.getThumbnailBitmap(mContext.getCacheDir(), OctopusApplication.get()
                    .getNetworkHandler(), mContext.getCacheDir(), new DownloadFileCompletedListener() {

                @Override
                public void onError() {

                }

                @Override
                public void onComplete(File downloadedThumbnail) {
                    Utils.loadAndSetThumbnailImage(OctopusFileProvider.getOutputUri(getContext(), downloadedThumbnail), thumbnail);
                }
            });

            return v;
        }
        return null;
    }

    @Override
    public HashMap<String, String> getDBObjects() {
        HashMap<String, String> map = new HashMap<>();
        try {
            // Both ids must be non-empty, otherwise an empty map is returned; the key is the JSON
            // text of the pair, for example {"mosId":"a","objId":"b"}, mapped to
            // Constants.OBJECT_TYPE_MOS.
            if (mosId != null && !"".equals(mosId) && objId != null && !"".equals(objId)) {
                JSONObject json = new JSONObject();
                json.put("mosId", mosId);
                json.put("objId", objId);
                map.put(json.toString(), Constants.OBJECT_TYPE_MOS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public View getView() {
        mView = View.inflate(mContext, R.layout.view_script_subsection_mos, null);

        TextView cueIn = (TextView) mView.findViewById(android.R.id.text1);

        TextView cueOut = (TextView) mView.findViewById(android.R.id.text2);

        // Concatenating with "" passes a String to setText.
        if (cueIn != null)
            cueIn.setText("" + mCueIn);

        if (cueOut != null)
            cueOut.setText("" + mCueOut);

        return super.getView();
    }

    @Override
    public View getPresenterView() {
        // No presenter view is produced for this subsection type.
        return null;
    }

}
