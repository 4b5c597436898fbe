package cz.lanrito.octopus.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class OctopusFileProvider extends FileProvider {
    /**
     * Returns null for a null file. Below API 24 it returns a plain file URI. From API 24 it
     * returns a content URI, because exposing file URIs to other apps throws there. The authority
     * must match the provider declared in the manifest.
     */
    public static Uri getOutputUri(Context context, File file) {
        Uri outputUri = null;
        if (file != null) {
            if (Build.VERSION.SDK_INT < 24) {
                outputUri = Uri.fromFile(file);
            } else {
                outputUri = getUriForFile(context, "cz.lanrito.octopus.fileprovider", file);
            }
        }
        return outputUri;
    }
}
