package cz.lanrito.octopus.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns picked content into local files and clears the app's cache.
 */
public class StorageUtility {

    private static final String TAG = "StorageUtility";

    /**
     * Local file behind a picked Uri: its path, its size in bytes and its MIME type.
     */
    public static class StorageFileInfo {
        public String filePath;
        public long fileSize;
        public String fileType;
    }

    /**
     * Returns a readable local file for the Uri picked by the user. A file Uri is used in place.
     * A content Uri is copied into the cache directory under its display name, because the path
     * is later opened as a File for upload. Returns null when the Uri cannot be read.
     */
    public static StorageFileInfo getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        File file;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver resolver = context.getContentResolver();
            String name = null;
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
            if (Utility.isEmptyString(name)) {
                name = uri.getLastPathSegment();
            }

            // Each pick gets its own folder, so two files with the same name do not overwrite
            // each other and the name stays the last path segment.
            File dir = new File(new File(context.getCacheDir(), "attachments"), String.valueOf(System.currentTimeMillis()));
            dir.mkdirs();
            file = new File(dir, new File(name).getName());
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    return null;
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException | SecurityException e) {
                Log.e(e);
                file.delete();
                return null;
            }
        } else {
            if (uri.getPath() == null) {
                return null;
            }
            file = new File(uri.getPath());
            if (!file.exists()) {
                return null;
            }
        }

        StorageFileInfo info = new StorageFileInfo();
        info.filePath = file.getAbsolutePath();
        info.fileSize = file.length();
        info.fileType = context.getContentResolver().getType(uri);
        if (Utility.isEmptyString(info.fileType)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            info.fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (Utility.isEmptyString(info.fileType)) {
            info.fileType = "application/octet-stream";
        }
        return info;
    }

    /**
     * Deletes everything in the app's internal and external cache directories (MOS thumbnails,
     * copied attachments, recordings).
     */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        if (dir == null || dir.listFiles() == null) {
            return;
        }
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                Log.d(TAG, "Cannot delete " + file.getPath());
            }
        }
    }
}
