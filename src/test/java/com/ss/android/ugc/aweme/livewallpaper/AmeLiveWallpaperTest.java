/*
 * Drives the live wallpaper service under Robolectric as the wallpaper host and the companion app
 * would. Each test starts the service with an intent that names the companion's video and may
 * carry a JSON config. It then waits until the service has prepared that config, creates engines
 * with surfaces, and checks the MediaPlayers they open. Every MediaPlayer made during a test is
 * recorded in creation order, so checks read the newest one. The companion provider is registered
 * before each test and the app's statics are reset after it.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;

import companion.CompanionProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AmeLiveWallpaperTest {
    /**
     * The config the companion sends. Its 0.357 volume maps to slider progress 35 (0.357 × 100 =
     * 35.7, kept as 35). Its file_name decides whether the video is copied again, and its source
     * comes back in the companion's result.
     */
    private static final String JSON = "{\"width\":720,\"height\":1280,\"volume\":0.357,"
            + "\"should_mute\":false,\"source\":\"detail\",\"file_name\":\"v1.mp4\"}";

    /**
     * Robolectric gives each test a new Application, and JUnit builds a new instance of this class
     * per test, so app and players start empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener set in setUp adds every MediaPlayer made during the test, in order; its
     * size shows how many engines have opened a player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private CompanionProvider companion;
    /**
     * The path the service copies the companion video to; the media info WallpaperHost registers
     * for this path is what lets the MediaPlayer play it.
     */
    private File played;

    @Before
    public void setUp() throws Exception {
        companion = WallpaperHost.companion();
        played = new File(app.getFilesDir(), "current_wall_paper.mp4");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    private AmeLiveWallpaper start(Intent intent) {
        // Points the intent at the service so Robolectric's controller can build it; create runs
        // before startCommand, as on a device, and start id 1 marks the first command.
        intent.setClass(app, AmeLiveWallpaper.class);
        return Robolectric.buildService(AmeLiveWallpaper.class, intent).create().startCommand(0, 1).get();
    }

    private AmeLiveWallpaper startWithJson(String json) {
        Intent intent = new Intent();
        // The uri names the companion provider's video_path entry, which WallpaperHost.companion
        // maps to a small file; with no json extra the service reads its config from that provider
        // instead.
        intent.putExtra("wallpaper_uri", "content://" + WallpaperHost.COMPANION + "/video_path");
        if (json != null) {
            intent.putExtra("wallpaper_json", json);
        }
        return start(intent);
    }

    /** Waits for the started service's config, then gives it a new engine with a surface. */
    private WallpaperService.Engine play(AmeLiveWallpaper service) throws Exception {
        // The service fills pendingConfig away from the main thread, so this polls while idling
        // the main looper; waitFor stops quietly after five seconds, and the checks that follow
        // then fail.
        WallpaperHost.waitFor(() -> ReflectionHelpers.getField(service, "pendingConfig") != null);
        return newEngine(service, false);
    }

    /**
     * Each call adds one engine, and in these tests creating its surface opens one more
     * MediaPlayer, so players grows by one.
     */
    private WallpaperService.Engine newEngine(AmeLiveWallpaper service, boolean preview) throws Exception {
        WallpaperService.Engine engine = WallpaperHost.engine(service, preview);
        engine.onSurfaceCreated(WallpaperHost.surface());
        return engine;
    }

    private MediaPlayer lastPlayer() {
        // Throws IndexOutOfBoundsException when no player has been created yet.
        return players.get(players.size() - 1);
    }

    @Test
    public void callPluginStartsTheWallpaperWhichPlaysTheCompanionVideo() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("wallpaper_uri", "content://" + WallpaperHost.COMPANION + "/video_path");
        extras.putString("wallpaper_json", JSON);
        // The plugin provider answers call_plugin by starting the wallpaper service, and the next
        // lines read that start back from the shadow application.
        app.getContentResolver().call(Uri.parse("content://com.ss.android.ugc.tiktok.livewallpaper.plugin"),
                "call_plugin", null, extras);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AmeLiveWallpaper.class.getName(), started.getComponent().getClassName());

        play(start(started));
        // Finding the companion's bytes in the played file shows the service copied the video
        // rather than playing it from the provider.
        assertEquals("companion video", new String(Files.readAllBytes(played.toPath()), StandardCharsets.UTF_8));
        assertTrue(lastPlayer().isPlaying());
        assertEquals(0.357f, shadowOf(lastPlayer()).getLeftVolume(), 0.0001f);
        assertEquals(720, WallpaperSettings.getVideoWidth());
        assertEquals(1280, WallpaperSettings.getVideoHeight());
        assertEquals(35, WallpaperSettings.getSoundSliderProgress());
        assertEquals("v1.mp4", WallpaperSettings.getVideoFileName());
        // The result reaches the companion asynchronously, so wait for it before reading the first
        // entry.
        WallpaperHost.waitFor(() -> !companion.results.isEmpty());
        ContentValues result = companion.results.get(0);
        assertTrue(result.getAsBoolean("result"));
        assertEquals("detail", result.getAsString("source"));
    }

    @Test
    public void configComesFromTheJsonElseTheProviderElseSettings() throws Exception {
        // With no json extra these provider texts form the config; volume 0 marks the wallpaper
        // muted and sets the player's volume to 0.
        companion.texts.put("video_width", "540");
        companion.texts.put("video_height", "960");
        companion.texts.put("volume", "0");
        play(startWithJson(null));
        assertEquals(540, WallpaperSettings.getVideoWidth());
        assertTrue(WallpaperSettings.isCurrentWallpaperMuted());
        assertEquals(0f, shadowOf(lastPlayer()).getLeftVolume(), 0f);

        // A json that does not parse gives an empty config; the provider is not asked.
        play(startWithJson("{not json"));
        assertEquals(0, WallpaperSettings.getVideoWidth());
        assertEquals(0, WallpaperSettings.getVideoHeight());

        // Zero width and height from the provider fall back to the stored settings.
        WallpaperSettings.setVideoWidth(300);
        WallpaperSettings.setSoundSliderProgress(20);
        companion.texts.put("video_width", "0");
        companion.texts.put("video_height", "0");
        // Because width and height are zero, the stored settings are used as a whole: the 0.9
        // volume is ignored and slider progress 20 gives a volume of 0.2.
        companion.texts.put("volume", "0.9");
        play(startWithJson(null));
        assertEquals(300, WallpaperSettings.getVideoWidth());
        assertEquals(20, WallpaperSettings.getSoundSliderProgress());
        assertEquals(0.2f, shadowOf(lastPlayer()).getLeftVolume(), 0.0001f);
    }

    @Test
    public void theCopyIsSkippedForTheSameFileAndReplacedForAnother() throws Exception {
        // A played file already present under the stored name v1.mp4 is kept as it is; only a
        // different file_name, v2.mp4 below, makes the service copy the companion video over it.
        Files.write(played.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        WallpaperSettings.setVideoFileName("v1.mp4");
        play(startWithJson(JSON));
        assertEquals("old", new String(Files.readAllBytes(played.toPath()), StandardCharsets.UTF_8));

        play(startWithJson(JSON.replace("v1.mp4", "v2.mp4")));
        assertEquals("companion video", new String(Files.readAllBytes(played.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void volumeUpdatesReachEveryEngine() throws Exception {
        AmeLiveWallpaper service = startWithJson(JSON);
        play(service);
        WallpaperSettings.setSoundSliderProgress(50);
        // Sent straight to the service with start id 2, as a volume update would arrive; slider
        // progress 50 becomes a left volume of 0.5 on the playing engine.
        service.onStartCommand(new Intent().putExtra("action", "action_update_volume"), 0, 2);
        assertEquals(0.5f, shadowOf(lastPlayer()).getLeftVolume(), 0.0001f);
        assertEquals(50, WallpaperSettings.getSoundSliderProgress());
    }

    @Test
    public void newEnginesInheritTheConfigAndDestroyedOnesLeave() throws Exception {
        AmeLiveWallpaper service = startWithJson(JSON);
        WallpaperService.Engine first = play(service);
        // Made visible so that it is the active engine whose config the preview engine below
        // copies.
        first.onVisibilityChanged(true);
        // A non-preview engine takes its predecessor's config, a preview the active engine's.
        newEngine(service, false);
        assertEquals(2, players.size());
        assertTrue(lastPlayer().isPlaying());
        newEngine(service, true);
        assertEquals(3, players.size());
        assertTrue(lastPlayer().isPlaying());

        // Destroying the first engine's surface removes it from the service's engines list,
        // leaving the two later engines.
        first.onSurfaceDestroyed(WallpaperHost.surface());
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(service, "engines")).size());
    }

    @Test
    public void doubleTapPausesOnlyWhenEnabledAndAudioFocusPausesAndResumes() throws Exception {
        AmeLiveWallpaper service = startWithJson(JSON);
        WallpaperService.Engine engine = play(service);
        MediaPlayer player = lastPlayer();
        // Waiting 301 ms lets any earlier tap expire, so the first tap below has nothing to pair
        // with. The two taps then make a double tap, which leaves the player running while
        // double-tap pause is off.
        Thread.sleep(301);
        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);
        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);
        assertTrue(player.isPlaying());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service asked for audio focus when playback started; its listener is taken from the
        // shadow so that focus changes can be fed in directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        WallpaperSettings.setDoubleTapPauseEnabled(true);
        // This tap comes soon after the second tap above and at the same spot, so it is a double
        // tap, and with the setting on it now pauses.
        engine.onCommand(WallpaperManager.COMMAND_TAP, 10, 10, 0, null, false);
        assertFalse(player.isPlaying());
        // Showing the engine again does not lift a double tap's pause.
        engine.onVisibilityChanged(true);
        assertFalse(player.isPlaying());
        assertNotNull(service);
    }
}
