/*
 * Runs a video live wallpaper service whose engines each own a LiveRenderer and share one video
 * path and one audio-focus registration. A start command either pushes the sound slider volume to
 * every engine or extracts a PlaybackConfig from the intent's uri and json. The config then goes
 * to the last non-preview engine, or to the newest engine, or is held in pendingConfig for the
 * next engine created. The order of the engine list matters: visible engines move to its end and
 * destroyed surfaces leave it. Renderer results are written to a content provider on a worker
 * thread.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.ss.android.ugc.aweme.livewallpaper.model.PlaybackConfig;
import com.ss.android.ugc.aweme.livewallpaper.config.WallpaperLauncher;
import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;
import com.ss.android.ugc.aweme.livewallpaper.util.FileUtils;
import com.ss.android.ugc.aweme.livewallpaper.util.TapDetector;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperProviderUris;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperThreads;

import java.util.ArrayList;

public class AmeLiveWallpaper extends WallpaperService implements LiveRenderer.RenderListener {
  /**
   * Set in onCreate and read by every engine in notifyEngineToUpdate, so engines started before
   * onCreate would see null.
   */
  private static String wallpaperVideoPath;
  /**
   * The order of this list carries meaning: findActiveEngine and the fallback in applyConfig both
   * favour later entries.
   */
  private final ArrayList<WallpaperEngine> engines = new ArrayList<>();
  private ContentResolver resolver;
  private WallpaperInfoExtractor extractor;
  /**
   * Given to the next onCreateEngine and then cleared; also cleared by each load request and
   * whenever any engine becomes hidden.
   */
  private PlaybackConfig pendingConfig = null;
  // Kept so that onDestroy can give the focus back.
  private AudioManager.OnAudioFocusChangeListener afChangeListener;
  /**
   * Built only on API 26 and above; elsewhere only the listener is used to abandon focus.
   */
  private AudioFocusRequest audioFocusRequest;

  @Override
  public void onResult(boolean isSuccess, String from, String msg) {
    insertResult(isSuccess, from, msg);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    extractor = new WallpaperInfoExtractor(this);
    resolver = getContentResolver();
    wallpaperVideoPath = FileUtils.getWallpaperVideoPath(getApplicationContext());
    requestAudioFocus();
    WallPaperManager.getInstance().startBackgroundTracking();
    WallPaperManager.getInstance().logEvent("wall_paper_launch");
    DebugLog.log("Life -- AmeLiveWallpaper.onCreate(),  service = " + this);
  }

  /**
   * Scans the whole list without stopping, so the result is the last non-preview engine; for
   * [preview, A, preview, B] it returns B, and it returns null if the list is empty or all
   * previews.
   */
  private WallpaperEngine findActiveEngine() {
    WallpaperEngine target = null;
    for (int i = 0; i < engines.size(); i++) {
      if (!engines.get(i).isPreview()) {
        target = engines.get(i);
      }
    }
    return target;
  }

  @Override
  public Engine onCreateEngine() {
    DebugLog.log("Life -- onCreateEngine(), service = " + this);
    // A null pendingConfig is allowed here; the engine then finds a config in onSurfaceCreated.
    WallpaperEngine engine = new WallpaperEngine(pendingConfig);
    engines.add(engine);
    // Cleared so a held config reaches only one engine.
    pendingConfig = null;
    return engine;
  }

  private void requestAudioFocus() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Stored in a field so onDestroy can pass the same listener instance to abandonAudioFocus.
    afChangeListener = focusChange -> onAudioFocusChanged(focusChange);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // With setWillPauseWhenDucked(true) the system reports duckable losses to the listener
      // instead of lowering volume itself, which is why the duck case below pauses.
      audioFocusRequest =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
              .setOnAudioFocusChangeListener(afChangeListener)
              .setWillPauseWhenDucked(true)
              .setAudioAttributes(new AudioAttributes.Builder()
                  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                  .build())
              .build();
      audioManager.requestAudioFocus(audioFocusRequest);
    } else {
      audioManager.requestAudioFocus(
          afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
  }

  private void onAudioFocusChanged(int focusChange) {
    // Every gain variant resumes all engines and every loss variant, duckable or not, pauses them;
    // other values are ignored.
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
        for (WallpaperEngine engine : engines) {
          engine.resumeRendering();
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      case AudioManager.AUDIOFOCUS_LOSS:
        for (WallpaperEngine engine : engines) {
          engine.pauseRendering();
        }
        break;
    }
  }

  @Override
  public void onDestroy() {
    DebugLog.log("Life -- AmeLiveWallpaper.onDestroy(), service = " + this);
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Focus must be abandoned with the same request or listener object that requestAudioFocus
      // registered.
      audioManager.abandonAudioFocusRequest(audioFocusRequest);
    } else {
      audioManager.abandonAudioFocus(afChangeListener);
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    WallPaperManager.getInstance().logEvent("wall_paper_update");
    DebugLog.log("Life -- AmeLiveWallpaper.onStartCommand(), service = " + this);
    // A null intent falls to the load branch, where loadWallpaper uses an empty uri and a null
    // json.
    if (intent != null && "action_update_volume".equals(intent.getStringExtra("action"))) {
      updateVolume();
    } else {
      // Drops any config left from an earlier request so a new engine cannot receive it while this
      // request is extracted.
      pendingConfig = null;
      loadWallpaper(intent);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * engineCount is the engine count taken when extraction started. If the count is unchanged and
   * no non-preview engine exists, the config is held for the next engine. If the count changed,
   * the config goes to the last engine in the list.
   */
  private void applyConfig(int engineCount, PlaybackConfig config) {
    // A non-preview engine always wins, whatever engineCount says.
    if (findActiveEngine() != null) {
      findActiveEngine().config = config;
    } else if (engineCount == engines.size()) {
      // No engine was created since the request: keep the config for the next engine.
      pendingConfig = config;
    } else {
      // Example: engineCount was 1 with one preview engine, and now there are two previews, so the
      // second gets the config; if the list has emptied, the config is dropped.
      WallpaperEngine engine = null;
      if (engines.size() > 0) {
        engine = engines.get(engines.size() - 1);
      }
      if (engine != null) {
        engine.config = config;
      }
    }
    // Restarts every engine whose config has a non-empty source, not only the one just updated.
    refreshAll();
  }

  private void insertResult(boolean isSuccess, String from, String msg) {
    // Before onCreate there is no resolver and the result is dropped.
    if (resolver == null) {
      return;
    }

    // The insert runs on a WallpaperThreads worker; provider exceptions are printed and swallowed,
    // so the renderer callback never throws from here.
    WallpaperThreads.execute(new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        values.put("result", isSuccess);
        values.put("source", from);
        values.put("message", msg);
        try {
          resolver.insert(WallpaperProviderUris.getSetWpResultUri(), values);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void refreshAll() {
    for (WallpaperEngine engine : engines) {
      engine.refresh();
    }
  }

  private void loadWallpaper(Intent intent) {
    // Without an intent, extraction gets an empty uri and a null json.
    String uri = "";
    String json = null;
    if (intent != null) {
      uri = intent.getStringExtra("wallpaper_uri");
      json = intent.getStringExtra("wallpaper_json");
      // The referrer flag is changed only when the extra is present, and it defaults to false if
      // the extra has the wrong type.
      if (intent.hasExtra("key_install_referrer_wallpaper")) {
        boolean isLite = intent.getBooleanExtra("key_install_referrer_wallpaper", false);
        WallpaperLauncher.setLiteReferrerByWallpaper(isLite);
      }
    }
    // Captured before extraction so applyConfig can tell whether engines were added in the
    // meantime.
    final int engineCount = engines.size();
    extractor.extractWallpaperInfo(uri, json, config -> applyConfig(engineCount, config));
  }

  private void updateVolume() {
    // Applies to every engine, previews included.
    final float volume =
        extractor.toVolume(WallpaperSettings.getSoundSliderProgress());
    for (WallpaperEngine engine : engines) {
      engine.setVolume(volume);
    }
  }

  /**
   * Created once per onCreateEngine with its own renderer; its config may be the same object as
   * another engine's after the takeover in onSurfaceCreated.
   */
  private class WallpaperEngine extends Engine {
    private final LiveRenderer renderer;
    private PlaybackConfig config;

    WallpaperEngine(PlaybackConfig config) {
      super();
      this.config = config;
      renderer = new LiveRenderer(AmeLiveWallpaper.this);
    }

    private void pauseRendering() {
      renderer.pause();
    }

    /**
     * A null result still overwrites config but leaves the renderer untouched.
     */
    private void applyToSurface(SurfaceHolder holder, PlaybackConfig config) {
      this.config = config;
      if (config != null) {
        notifyEngineToUpdate(false, holder);
      }
    }

    /**
     * Needs a non-null config for its width and height; reconnect restarts the renderer without a
     * holder, while false binds it to the given surface.
     */
    private void notifyEngineToUpdate(boolean reconnect, SurfaceHolder holder) {
      DebugLog.log("notifyEngineToUpdate");
      renderer.setConfig(config);
      extractor.applySettings(config);
      if (reconnect) {
        renderer.start(wallpaperVideoPath, config.getWidth(), config.getHeight(), true);
      } else {
        renderer.startWithSurface(holder, wallpaperVideoPath, config.getWidth(), config.getHeight(),
            true);
      }
    }

    private void refresh() {
      // Engines without a config or with an empty source are left as they are.
      if (config != null && !TextUtils.isEmpty(config.getSource())) {
        notifyEngineToUpdate(true, null);
      }
    }

    private void resumeRendering() {
      renderer.resume();
    }

    private void setVolume(float volume) {
      renderer.setVolume(volume);
      // config may still be null here when volume changes before any config arrives.
      extractor.applySettings(config);
    }

    @Override
    public Bundle onCommand(
        String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
      DebugLog.log("onCommand: action = " + action);
      DebugLog.log("onCommand: engine = " + this);
      // Double taps pause only when the setting allows it; no result bundle is ever returned.
      if (TapDetector.isDoubleTap(action, x, y)) {
        if (WallpaperSettings.isDoubleTapPauseEnabled()) {
          renderer.onDoubleTap();
        }
      }
      return null;
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      renderer.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
      DebugLog.log("Life -- onSurfaceCreated isPreview:" + isPreview());
      // Config sources in order: the one given at construction, then a non-preview engine's
      // predecessor in the list, then a preview engine's active engine.
      if (config == null) {
        if (!isPreview()) {
          // Take over the config of the engine registered just before this one.
          int i = engines.indexOf(this);
          i--;
          WallpaperEngine engine;
          if (i >= 0 && i < engines.size()) {
            engine = engines.get(i);
          } else {
            engine = null;
          }
          if (engine != null) {
            config = engine.config;
          }
          if (config != null) {
            notifyEngineToUpdate(false, holder);
          }
        } else {
          if (findActiveEngine() != null) {
            if ((config = findActiveEngine().config) != null) {
              notifyEngineToUpdate(false, holder);
            }
          }
        }
      } else {
        notifyEngineToUpdate(false, holder);
      }

      // When every source came up empty, extraction runs with no uri or json and its result is
      // applied through applyToSurface.
      if (config == null) {
        extractor.extractWallpaperInfo(null, null,
            loadedConfig -> applyToSurface(holder, loadedConfig));
      }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);
      DebugLog.log("Life -- onSurfaceDestroyed");
      renderer.onSurfaceDestroyed(holder);
      // Once removed, the engine no longer receives focus, volume or refresh calls.
      engines.remove(this);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);
      DebugLog.log("Life -- onVisibilityChanged visible:" + visible + ",engine:" + this);
      if (visible) {
        // Moving it to the end makes the most recently shown engine the one findActiveEngine and
        // applyConfig's fallback pick.
        engines.remove(this);
        engines.add(this);
      } else {
        // Any engine being hidden clears the held config for the whole service.
        pendingConfig = null;
      }
      renderer.onVisibilityChanged(visible);
    }
  }
}
