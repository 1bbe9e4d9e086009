// Stand-in for androidx.core.content.FileProvider (AndroidX core, not served by Maven Central as a
// jar): shares the app's own cache and files folders through content:// Uris. Not the real library.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    /** content://<authority>/cache/<path> or /files/<path> for a file under those folders. */
    public static Uri getUriForFile(Context c, String authority, File file) {
        // Fixed roots here, unlike the real FileProvider, which reads its roots and their names
        // from the provider's XML paths meta-data.
        String[] roots = {"cache", "files"};
        File[] dirs = {c.getCacheDir(), c.getFilesDir()};
        try {
            String path = file.getCanonicalPath();
            for (int i = 0; i < dirs.length; i++) {
                String dir = dirs[i].getCanonicalPath() + File.separator;
                if (path.startsWith(dir)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(roots[i]).appendEncodedPath(Uri.encode(path.substring(dir.length()), "/")).build();
                }
            }
        } catch (IOException ignored) {
        }
        throw new IllegalArgumentException("Not under the cache or files folder: " + file);
    }

    private File file(Uri uri) throws FileNotFoundException {
        String root = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        File dir = "cache".equals(root) ? getContext().getCacheDir() : "files".equals(root) ? getContext().getFilesDir() : null;
        if (dir == null) throw new FileNotFoundException(uri.toString());
        File f = new File(dir, uri.getPath().substring(root.length() + 2));
        try {
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) throw new FileNotFoundException(uri.toString());
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return f;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opens read-only and ignores mode; the real provider opens the file with the
        // requested mode.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return uri.getPath() != null && uri.getPath().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Null here, where the real provider returns a cursor with the file's display name and
        // size.
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
