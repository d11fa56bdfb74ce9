/*
 * Builds a PlaybackConfig for the live wallpaper and makes sure a local copy of its video exists
 * before reporting it. extractWallpaperInfo hands the work to WallpaperThreads. resolveInfo tries
 * the JSON string (or the provider's JSON), then separate provider values, then values saved in
 * WallpaperSettings. ensureVideoFile then opens a descriptor from the given URI or one of two
 * provider URIs and copies it to the wallpaper video path. The callback gets the config through
 * WallpaperThreads.runOnMainThread, or null when no video file is available.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ss.android.ugc.aweme.livewallpaper.model.PlaybackConfig;
import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;
import com.ss.android.ugc.aweme.livewallpaper.util.FileUtils;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperProviderUris;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperThreads;

import java.io.FileDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperInfoExtractor {

    public interface Callback {
        void onInfoReady(PlaybackConfig info);
    }

    /**
     * Used only to reach the application context, from which the target video path is derived.
     */
    private final Context context;
    /**
     * Obtained once in the constructor; every read below checks it for null before use.
     */
    private final ContentResolver resolver;

    public WallpaperInfoExtractor(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Returns at once. Resolution, copying and the callback all happen later, and the callback
     * then receives either the config or null.
     */
    public void extractWallpaperInfo(final String uri, final String json, final Callback callback) {
        DebugLog.log("extractWallpaperInfo uri:" + uri + ",json:" + json);
        WallpaperThreads.execute(() -> prepareAndNotify(json, uri, callback));
    }

    /**
     * Maps slider progress to a gain, so 35 becomes 0.35 and 100 becomes 1.0; values outside 0 to
     * 100 are not clamped.
     */
    public float toVolume(final int soundProgress) {
        return soundProgress * 1.0f / 100.0f;
    }

    /**
     * A null config is ignored. Volume is stored as a percent, so 0.35 is saved as 35.
     */
    public void applySettings(final PlaybackConfig info) {
        if (info == null)
            return;
        // The source is not persisted, so a config rebuilt later by extractInfoFromItem carries no
        // source.
        WallpaperSettings.setVideoHeight(info.getHeight());
        WallpaperSettings.setVideoWidth(info.getWidth());
        WallpaperSettings.setCurrentWallpaperMuted(info.isMuted());
        WallpaperSettings.setVideoFileName(info.getFileName());
        WallpaperSettings.setSoundSliderProgress(toPercent(info.getVolume()));
    }

    /**
     * True when the copy succeeded or, failing that, when a previously copied video is already at
     * the target path.
     */
    private boolean ensureVideoFile(final String uri, final PlaybackConfig info) {
        ParcelFileDescriptor descriptor = openVideoDescriptor(uri);
        // If none of the three URIs opens, the copy is skipped and only the existing-file check
        // decides.
        boolean success = descriptor != null && copyVideoFile(descriptor, info);
        return success || FileUtils.fileExists(FileUtils.getWallpaperVideoPath(
                context.getApplicationContext()));
    }

    private void prepareAndNotify(final String json, final String uri, final Callback callback) {
        // Never null, because the last fallback always builds a config, so the getWidth call below
        // cannot fail on null.
        PlaybackConfig info = resolveInfo(json);
        boolean ready = ensureVideoFile(uri, info);
        DebugLog.log("video width is " + info.getWidth() + " video height is " + info.getHeight() + " videoFileReady:" + ready);
        // Only a missing video file produces a null result; zero or missing dimensions do not.
        if (!ready) {
            notifyResult(callback, null);
            return;
        }
        notifyResult(callback, info);
    }

    private void notifyResult(final Callback callback, final PlaybackConfig info) {
        WallpaperThreads.runOnMainThread(() -> callback.onInfoReady(info));
    }

    /**
     * Tries the caller's URI, then the provider's video path, then its fallback path, stopping at
     * the first that opens; a null uri skips the first step. Returns null if all fail or there is
     * no resolver.
     */
    private ParcelFileDescriptor openVideoDescriptor(final String uri) {
        ParcelFileDescriptor descriptor = null;
        if (resolver != null && uri != null) {
            descriptor = openDescriptor(Uri.parse(uri));
        }
        if (resolver != null && descriptor == null) {
            descriptor = openDescriptor(WallpaperProviderUris.getVideoPathUri());
        }
        if (resolver != null && descriptor == null) {
            descriptor = openDescriptor(WallpaperProviderUris.getFallBackVideoPathUri());
        }
        return descriptor;
    }

    /**
     * The copy is skipped when the stored file name equals the config's file name and the target
     * file exists. Each outcome logs its own event name.
     */
    private boolean copyVideoFile(final ParcelFileDescriptor descriptor, final PlaybackConfig info) {
        boolean copied = false;
        String errorMessage = "";
        if (descriptor == null) {
            DebugLog.log("path error msg is " + "parcel file description is null");
            return false;
        }
        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
        if (fileDescriptor == null) {
            DebugLog.log("path error msg is " + "FileDescriptor is null");
            return false;
        }
        String target = FileUtils.getWallpaperVideoPath(context.getApplicationContext());
        if (!TextUtils.isEmpty(WallpaperSettings.getVideoFileName())
                && info != null
                && WallpaperSettings.getVideoFileName().equals(info.getFileName())
                && FileUtils.fileExists(target)) {
            DebugLog.log("writeVideoFileInfo but file exists");
            WallPaperManager.getInstance().logEvent("write_video_exists");
            // Closed here because this early return bypasses the later close.
            FileUtils.closeQuietly(descriptor);
            return true;
        }
        DebugLog.log("start copy file");
        // An existing file must be deleted first; a failed delete leaves canOverwrite false, so
        // the first copy is skipped.
        boolean canOverwrite = FileUtils.fileExists(target)
                ? FileUtils.deleteFile(target)
                : true;
        if (canOverwrite) {
            copied = FileUtils.copyDescriptorToFile(fileDescriptor, target);
            if (!copied) {
                errorMessage = "copy file is error";
            }
        }
        // After a failed delete the descriptor stays open for the second attempt below.
        if (canOverwrite) {
            FileUtils.closeQuietly(descriptor);
        }
        DebugLog.log("copy file end");
        if (!TextUtils.isEmpty(errorMessage)) {
            DebugLog.log("path error msg is " + errorMessage);
        }
        if (copied) {
            WallPaperManager.getInstance().logEvent("copy_video_success");
            return true;
        }
        // Reaching this with canOverwrite true means the copy itself failed; the retry below only
        // handles a failed delete.
        if (canOverwrite) {
            WallPaperManager.getInstance().logEvent("copy_video_fail");
            return false;
        }
        // The earlier delete failed. If the file is still present, delete and copy are tried once
        // more, and exceptions from that attempt are swallowed.
        if (FileUtils.fileExists(target)) {
            WallPaperManager.getInstance().logEvent("remove_video_fail");
            try {
                if (FileUtils.deleteFile(target)) {
                    copied = FileUtils.copyDescriptorToFile(fileDescriptor, target);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            FileUtils.closeQuietly(descriptor);
            if (copied) {
                return true;
            }
            WallPaperManager.getInstance().logEvent("video_fail_again");
            return false;
        }
        // The delete failed yet the file is gone, so nothing was copied and no earlier video
        // remains.
        FileUtils.closeQuietly(descriptor);
        WallPaperManager.getInstance().logEvent("video_not_exist");
        return false;
    }

    private ParcelFileDescriptor openDescriptor(final Uri uri) {
        if (resolver == null) {
            return null;
        }
        try {
            // Opened read-only; the caller is responsible for closing the returned descriptor.
            return resolver.openFileDescriptor(uri, "r");
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            WallpaperHelper.reportError("wallpaper_file_err",
                    "uri: " + uri.toString() + ", errorMsg: " + msg);
            return null;
        }
    }

    /**
     * Order is JSON, then provider values, then WallpaperSettings.
     */
    private PlaybackConfig resolveInfo(final String json) {
        PlaybackConfig info = extractInfoFromJson(json);
        if (info == null) {
            DebugLog.log("extractWallpaperInfoByJson fail");
            info = extractInfoFromProvider();
        }
        if (info == null) {
            DebugLog.log("extractWallpaperInfoByItem fail");
            info = extractInfoFromItem();
        }
        return info;
    }

    private PlaybackConfig extractInfoFromJson(final String json) {
        String data = json;
        // An empty argument falls back to JSON carried as the type string of the provider's
        // wallpaper JSON URI.
        if (TextUtils.isEmpty(data) && resolver != null) {
            data = resolver.getType(WallpaperProviderUris.getWallpaperJsonUri());
        }
        if (!TextUtils.isEmpty(data)) {
            return parseInfoSafely(data);
        }
        return null;
    }

    /**
     * Any non-empty string yields a config: a parse failure gives a default PlaybackConfig rather
     * than null, so the provider and settings fallbacks are then skipped.
     */
    private PlaybackConfig parseInfoSafely(final String data) {
        try {
            PlaybackConfig info = parseJsonInfo(data);
            return info != null ? info : new PlaybackConfig();
        } catch (Exception e) {
            return new PlaybackConfig();
        }
    }

    /**
     * Missing keys fall back to 0 or false. should_mute goes to muted, and file_name to fileName.
     */
    private PlaybackConfig parseJsonInfo(final String data) throws JSONException {
        if (data == null || TextUtils.isEmpty(data)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(data);
        int width = jsonObject.optInt("width", 0);
        int height = jsonObject.optInt("height", 0);
        float volume = (float) jsonObject.optDouble("volume", 0.0);
        boolean shouldMute = jsonObject.optBoolean("should_mute", false);
        // optString returns an empty string for a missing key, so source and fileName are never
        // null here.
        String source = jsonObject.optString("source");
        String fileName = jsonObject.optString("file_name");
        PlaybackConfig info = new PlaybackConfig();
        info.setWidth(width);
        info.setHeight(height);
        info.setVolume(volume);
        info.setMuted(shouldMute);
        info.setSource(source);
        info.setFileName(fileName);
        return info;
    }

    private PlaybackConfig extractInfoFromProvider() {
        if (resolver == null) {
            return null;
        }
        PlaybackConfig info = new PlaybackConfig();
        try {
            // Each value arrives as the type string of its own provider URI. A value that fails to
            // parse is logged and left unset without stopping the others.
            String widthData = resolver.getType(WallpaperProviderUris.getVideoWidthUri());
            if (widthData != null && !widthData.isEmpty()) {
                info.setWidth(Integer.parseInt(widthData));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            String heightData = resolver.getType(WallpaperProviderUris.getVideoHeightUri());
            if (heightData != null && !heightData.isEmpty()) {
                info.setHeight(Integer.parseInt(heightData));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            String soundData = resolver.getType(WallpaperProviderUris.getVolumeUri());
            if (soundData != null && !soundData.isEmpty()) {
                info.setVolume(Float.parseFloat(soundData));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // An unparseable volume becomes 0, which the next step then treats as muted.
            info.setVolume(0.0f);
        }
        // Treated as muted when the volume is not positive.
        info.setMuted(info.getVolume() <= 0.0f);
        String sourceData = resolver.getType(WallpaperProviderUris.getSourceUri());
        if (sourceData != null) {
            info.setSource(sourceData);
        }
        // Width and height both reading 0 counts as no provider data, and null sends resolveInfo
        // on to the settings fallback.
        if (info.getWidth() == 0 && info.getHeight() == 0) {
            return null;
        }
        return info;
    }

    /**
     * Rebuilds from what applySettings saved, so a stored progress of 35 comes back as volume
     * 0.35. Always returns a config, even when nothing was saved.
     */
    private PlaybackConfig extractInfoFromItem() {
        PlaybackConfig info = new PlaybackConfig();
        info.setWidth(WallpaperSettings.getVideoWidth());
        info.setHeight(WallpaperSettings.getVideoHeight());
        info.setFileName(WallpaperSettings.getVideoFileName());
        info.setVolume(toVolume(WallpaperSettings.getSoundSliderProgress()));
        info.setMuted(WallpaperSettings.isCurrentWallpaperMuted());
        return info;
    }

    /**
     * Truncates toward zero, so 0.5 gives 50 and 0.999 gives 99.
     */
    private int toPercent(final float volume) {
        return (int) (volume * 100);
    }
}
