package com.ss.android.ugc.aweme.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import companion.CompanionProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What Android's wallpaper host and the companion app do for the wallpaper service in a run:
 * engines with their preview flag and a surface, the companion's provider, and waiting for the
 * service's worker threads.
 */
public final class WallpaperHost {
    public static final String COMPANION = "com.ss.android.ugc.trill.wallpapercaller";

    /** Registers the companion stand-in, serving a small video file under video_path. */
    public static CompanionProvider companion() throws Exception {
        CompanionProvider companion = Robolectric.setupContentProvider(CompanionProvider.class, COMPANION);
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "companion.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("companion video".getBytes("UTF-8"));
        }
        companion.files.put("video_path", video);
        // The played copy: Robolectric's MediaPlayer plays sources it is told of.
        String played = RuntimeEnvironment.getApplication().getFilesDir() + "/current_wall_paper.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return companion;
    }

    /** An engine as the wallpaper host makes one: preview or not. */
    public static WallpaperService.Engine engine(AmeLiveWallpaper service, boolean preview) throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        Field isPreview = wrapperClass.getDeclaredField("mIsPreview");
        isPreview.setAccessible(true);
        isPreview.set(wrapper, preview);
        Field field = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        field.setAccessible(true);
        field.set(engine, wrapper);
        return engine;
    }

    public static SurfaceHolder surface() {
        return new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
