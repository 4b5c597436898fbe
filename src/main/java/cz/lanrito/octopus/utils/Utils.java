package cz.lanrito.octopus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.FileLink;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the story editors, the script views and the upload code.
 */
public class Utils {

    /**
     * Drops "html_text" from every content item of the script body and trims trailing line breaks
     * from "text", so the plain text is what gets shown. Items without "text" (mos, cg, pres...)
     * are kept as they are. A script that cannot be parsed is returned unchanged.
     */
    public static String removeHtmlTags(String scriptJson) {
        try {
            JSONObject root = new JSONObject(scriptJson);
            JSONArray body = root.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {
                JSONArray content = body.getJSONObject(i).optJSONArray("content");
                if (content == null) {
                    continue;
                }
                for (int j = 0; j < content.length(); j++) {
                    JSONObject contentJson = content.getJSONObject(j);
                    if (contentJson.has("text") && !contentJson.isNull("text")) {
                        contentJson.remove("html_text");
                        contentJson.put("text", removeEndLines(contentJson.getString("text")));
                    }
                }
            }
            return root.toString();
        } catch (JSONException ex) {
            return scriptJson;
        }
    }

    private static String removeEndLines(String text) {
        while (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Name of a story kept as a local copy after a conflict, for example "Flood (copy)".
     */
    public static String getCopyName(String name) {
        return OctopusApplication.getAppContext().getString(R.string.story_copy_name, name);
    }

    /**
     * Turns the story's file links into attachments of the editor.
     */
    public static ArrayList<Attachment> convertLinksToAttachments(ArrayList<FileLink> links) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        for (FileLink link : links) {
            Attachment attachment = new Attachment();
            attachment.setId(link.getId());
            attachment.setGlobalId(link.getGlobalId());
            attachment.setName(link.getName());
            attachment.setLastSync(link.getLastSync());
            attachment.setMimeType(link.getMimeType());
            attachment.setRealPath(link.getPath());
            attachment.setSize(link.getSize());
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Shows the downloaded thumbnail in the view. Download listeners may call this on a worker
     * thread, so the image is set on the view's (UI) thread. A thumbnail that cannot be read
     * leaves the view as it is.
     */
    public static void loadAndSetThumbnailImage(final Uri uri, final ImageView view) {
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                view.post(() -> view.setImageBitmap(bitmap));
            }
        } catch (IOException e) {
            Log.e(e);
        }
    }

    /**
     * Returns the script to upload. Note items ("type": "note") are read-only in the app (shown by
     * NoteSubsection, never edited), so they are sent back as they were downloaded and the script
     * needs no change.
     */
    public static JSONObject checkForNotesSections(JSONObject script) throws JSONException {
        return script;
    }
}
