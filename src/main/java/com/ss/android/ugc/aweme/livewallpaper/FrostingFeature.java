/*
 * Contract that WallPaperManager's reflectively loaded feature implements. The manager calls init
 * and then startTrackBackgroundActive on load, and after that forwards view, tighten-mode, logging
 * and compose-view calls to it.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public interface FrostingFeature {

    void init(Application application);
    void attachMainView(ViewGroup container);
    void refreshMainView();
    void resetNeedTightenMode(Context context);

    void sendAppLog(String key, Map<String, Object> extras);

    void startTrackBackgroundActive();

    boolean tryOpenComposeView(Activity activity);
}
