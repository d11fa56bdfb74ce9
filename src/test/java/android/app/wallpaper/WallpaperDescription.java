package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its method
 * signatures, so on Android 15 (SDK 35) WallpaperManager cannot load without it. An empty
 * placeholder lets the shadow load; nothing here uses it.
 */
public final class WallpaperDescription {
}
