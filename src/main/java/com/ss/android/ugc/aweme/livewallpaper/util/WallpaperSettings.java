/*
 * Named accessors over SharedPrefs for the wallpaper's saved state. This covers cached provider
 * answers (ab info and the tighten flag), the current video's file name and size, and user choices
 * for sound level, mute and double-tap pause. Missing entries read as "", 0 or false, except
 * isNeedTighten, which reads as true.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

public class WallpaperSettings {
  public static String getAbInfo() {
    return SharedPrefs.getString("ab_info");
  }

  public static String getVideoFileName() {
    return SharedPrefs.getString("sp_video_file_name");
  }

  public static int getVideoHeight() {
    // Width and height read 0 until stored, so 0 means no size is known yet.
    return SharedPrefs.getInt("sp_video_height");
  }

  public static int getVideoWidth() {
    return SharedPrefs.getInt("sp_video_width");
  }

  public static int getSoundSliderProgress() {
    return SharedPrefs.getInt("wallpaper_sound_slider_progress");
  }

  public static boolean isCurrentWallpaperMuted() {
    return SharedPrefs.getBoolean("is_current_wallpaper_should_mute");
  }

  public static boolean isDoubleTapPauseEnabled() {
    return SharedPrefs.getBoolean("enable_double_tap_pause_video");
  }

  public static boolean isNeedTighten() {
    // Reads true until a value is stored, for example by WallpaperHelper.checkNeedTighten.
    return SharedPrefs.getBoolean("sp_need_tighten_model", true);
  }

  public static void setAbInfo(String abInfo) {
    SharedPrefs.putString("ab_info", abInfo);
  }

  public static void setDoubleTapPauseEnabled(boolean enabled) {
    SharedPrefs.putBoolean("enable_double_tap_pause_video", enabled);
  }

  public static void setCurrentWallpaperMuted(boolean mute) {
    SharedPrefs.putBoolean("is_current_wallpaper_should_mute", mute);
  }

  public static void setNeedTighten(boolean needTighten) {
    SharedPrefs.putBoolean("sp_need_tighten_model", needTighten);
  }

  /**
   * Storing a null name removes the key, after which getVideoFileName returns "".
   */
  public static void setVideoFileName(String videoFileName) {
    SharedPrefs.putString("sp_video_file_name", videoFileName);
  }

  public static void setVideoHeight(int height) {
    SharedPrefs.putInt("sp_video_height", height);
  }
  public static void setVideoWidth(int width) {
    SharedPrefs.putInt("sp_video_width", width);
  }

  public static void setSoundSliderProgress(int value) {
    SharedPrefs.putInt("wallpaper_sound_slider_progress", value);
  }
}
