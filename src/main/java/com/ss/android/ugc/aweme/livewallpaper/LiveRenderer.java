package com.ss.android.ugc.aweme.livewallpaper;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.ss.android.ugc.aweme.livewallpaper.model.PlaybackConfig;
import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;

/**
 * Plays the wallpaper video, looping, on an engine's surface with a MediaPlayer. The config's
 * volume is 0..1 and its muted flag is should_mute. Playback runs while the engine is visible and
 * no double tap paused it.
 */
public class LiveRenderer {

  /** Told the outcome of every start; from is the config's source. */
  public interface RenderListener {
    void onResult(boolean success, String from, String message);
  }

  private final RenderListener listener;
  private PlaybackConfig config;
  private SurfaceHolder holder;
  private MediaPlayer player;
  private boolean visible = true;
  private boolean pausedByTap;

  public LiveRenderer(RenderListener listener) {
    this.listener = listener;
  }

  public void setConfig(PlaybackConfig config) {
    this.config = config;
  }

  /**
   * Starts, or restarts, playback of path on the holder's surface. width and height are the
   * video's size and set the surface's buffer size when both are known.
   */
  public void startWithSurface(SurfaceHolder holder, String path, int width, int height, boolean loop) {
    this.holder = holder;
    start(path, width, height, loop);
  }

  /**
   * Restarts playback on the surface this renderer already has. Without one, the start fails.
   */
  public void start(String path, int width, int height, boolean loop) {
    String from = config == null ? "" : config.getSource();
    releasePlayer();
    if (holder == null) {
      listener.onResult(false, from, "no surface");
      return;
    }
    if (width > 0 && height > 0) {
      holder.setFixedSize(width, height);
    }
    MediaPlayer mediaPlayer = new MediaPlayer();
    try {
      mediaPlayer.setDataSource(path);
      mediaPlayer.setSurface(holder.getSurface());
      mediaPlayer.setLooping(loop);
      mediaPlayer.prepare();
    } catch (Exception e) {
      DebugLog.log("LiveRenderer start failed: " + e);
      mediaPlayer.release();
      listener.onResult(false, from, String.valueOf(e.getMessage()));
      return;
    }
    player = mediaPlayer;
    applyVolume();
    if (visible && !pausedByTap) {
      player.start();
    }
    listener.onResult(true, from, "");
  }

  /** Pauses playback, as on audio focus loss. */
  public void pause() {
    if (player != null && player.isPlaying()) {
      player.pause();
    }
  }

  /** Resumes playback unless the engine is hidden or a double tap paused it. */
  public void resume() {
    if (player != null && visible && !pausedByTap && !player.isPlaying()) {
      player.start();
    }
  }

  /** Sets the volume (0..1) in the config; a muted config stays silent. */
  public void setVolume(float volume) {
    if (config != null) {
      config.setVolume(volume);
    }
    applyVolume();
  }

  private void applyVolume() {
    if (player == null || config == null) {
      return;
    }
    float level = config.isMuted() ? 0f : config.getVolume();
    player.setVolume(level, level);
  }

  /** Toggles a pause that only another double tap lifts. */
  public void onDoubleTap() {
    pausedByTap = !pausedByTap;
    if (pausedByTap) {
      pause();
    } else {
      resume();
    }
  }

  public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    this.holder = holder;
    if (player != null) {
      player.setSurface(holder.getSurface());
    }
  }

  public void onSurfaceDestroyed(SurfaceHolder holder) {
    releasePlayer();
    this.holder = null;
  }

  /** Pauses when hidden and resumes when shown, unless a double tap paused it. */
  public void onVisibilityChanged(boolean visible) {
    this.visible = visible;
    if (visible) {
      resume();
    } else {
      pause();
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }
}
