package companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the companion video app's provider (authority
 * com.ss.android.ugc.trill.wallpapercaller), the one part of that app this one talks to. A run
 * registers it under that authority and hands it what the companion app would serve: video files
 * by path name (video_path, fall_back_video_path) and texts by path name (wallpaper_json,
 * video_width, video_height, volume, source, ab_info, need_tighten). It keeps what this app sends
 * back, set_wp_result inserts and update_preferences calls, for the run to read.
 */
public class CompanionProvider extends ContentProvider {
    public final Map<String, File> files = new ConcurrentHashMap<>();
    public final Map<String, String> texts = new ConcurrentHashMap<>();
    public final List<ContentValues> results = new CopyOnWriteArrayList<>();
    public final List<Bundle> preferences = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The text given for the uri's path name, or null. */
    @Override
    public String getType(Uri uri) {
        return texts.get(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.getLastPathSegment());
        if (file == null) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("set_wp_result".equals(uri.getLastPathSegment())) {
            results.add(new ContentValues(values));
            return uri;
        }
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("update_preferences".equals(method) && extras != null) {
            preferences.add(new Bundle(extras));
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
