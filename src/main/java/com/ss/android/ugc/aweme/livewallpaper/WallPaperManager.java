/*
 * Singleton that loads a FrostingFeatureImp by reflection once the needed modules are present, and
 * requests installation when they are not. It picks the compose variant only when ComposeConfig
 * enables compose and composefrosting is in the set from pluginManager.e(). requestInstall stores
 * the returned id through setRequestId, and status callbacks to a(...) that match that id either
 * trigger a further install or the load. Keyed listeners hear of load or failure, and the public
 * view and logging calls reach the feature only once it exists.
 */
package com.ss.android.ugc.aweme.livewallpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import b.b.a.a.a.d.b_2;
import b.b.a.a.a.d.c_2;
import b.b.a.a.a.d.d_2;
import b.b.a.a.a.d.f;
import b.b.a.a.a.e.e;

import com.ss.android.ugc.aweme.livewallpaper.config.ComposeConfig;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperHelper;
import com.ss.android.ugc.aweme.livewallpaper.util.WallpaperSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WallPaperManager implements f {
    public interface Listener{
        void onFeatureLoaded();
        void onFeatureFailed();
    }

    private static WallPaperManager instance;
    /**
     * Null until loadFeatureImpl succeeds; the forwarding methods check it, so calls made before
     * that are dropped silently.
     */
    private FrostingFeature feature;
    private Application application;
    private b_2 pluginManager;

    /**
     * Starts at 0 and is reset to 0 by onStatusChanged; a(...) ignores statuses whose h() differs
     * from it.
     */
    private int requestId = 0;
    /**
     * Holding weak references means registering does not keep a listener reachable; cleared
     * entries stay in the map and are skipped when notifying.
     */
    private final Map<String, WeakReference<Listener>> listeners = new HashMap<>();
    private boolean composeInstalling = false;

    private WallPaperManager() {
    }

    private void listenForUpdates() {
        pluginManager.a().a(this::onStatusChanged);
    }

    public static WallPaperManager getInstance() {
        if (instance == null) {
            instance = new WallPaperManager();
        }
        return instance;
    }

    /**
     * Only exceptions of type b.b.a.a.a.d.a carry a code. A code of -1 starts listening through
     * pluginManager.a(), -100 retries the install, and anything else is ignored.
     */
    private void handleInstallError(Exception exception) {
        if (exception instanceof b.b.a.a.a.d.a) {
            int errorCode = ((b.b.a.a.a.d.a) exception).a();
            switch (errorCode) {
                case -1:
                    listenForUpdates();
                    break;

                case -100:
                    requestInstall();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * For each entry whose i() is 2, passes its h() to pluginManager.c and clears requestId.
     */
    private void onStatusChanged(e<List<b.b.a.a.a.d.e>> pluginState) {
        if (pluginState.i()) {
            for (b.b.a.a.a.d.e status : pluginState.g()) {
                if (status.i() == 2) {
                    pluginManager.c(status.h());
                    requestId = 0;
                }
            }
        }
    }

    private void setRequestId(final Integer requestId) {
        this.requestId = requestId;
    }

    private void onInstallFailed(Exception exception) {
        notifyFeatureFailed();
        handleInstallError(exception);
    }


    private void notifyFeatureFailed(){
        for(String key: listeners.keySet()){
            WeakReference<Listener> listener = listeners.get(key);
            if (listener == null || listener.get() == null){
                continue;
            }
            listener.get().onFeatureFailed();
        }
    }

    private void notifyFeatureLoaded(){
        for(String key: listeners.keySet()){
            WeakReference<Listener> listener = listeners.get(key);
            if (listener == null || listener.get() == null){
                continue;
            }
            listener.get().onFeatureLoaded();
        }
    }

    /**
     * Does nothing once a feature exists, so repeated init calls or status callbacks cannot
     * replace it. Any reflection, cast or init exception is printed and reported to listeners as a
     * failure.
     */
    private void loadFeatureImpl(Application application, boolean enableCompose){
        if (feature != null){
            return;
        }
        try {
            Class clazz ;
            if (enableCompose && ComposeConfig.getInstance().isComposeEnabled()) {
                clazz = Class.forName("com.ss.android.ugc.aweme.compose.FrostingFeatureImp");
            }else {
                clazz = Class.forName("com.ss.android.ugc.aweme.feature.FrostingFeatureImp");
            }
            feature = (FrostingFeature) clazz.getDeclaredConstructor().newInstance();
            feature.init(application);
            feature.startTrackBackgroundActive();
            notifyFeatureLoaded();
        } catch (Exception e) {
            e.printStackTrace();
            notifyFeatureFailed();
        }
    }

    public void startBackgroundTracking(){
        if (feature != null){
            feature.startTrackBackgroundActive();
        }
    }

    public boolean tryOpenComposeView(Activity activity){
        if (feature != null){
            return feature.tryOpenComposeView(activity);
        }
        return false;
    }

    public void unregisterListener(String key){
        try {
            listeners.remove(key);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void attachMainView(ViewGroup container){
        if (feature != null){
            feature.attachMainView(container);
        }
    }

    public void init(Application application) {
        this.application = application;
        if (pluginManager == null) {
            pluginManager = c_2
                    .a(application);
        }
        Set<String> modules = pluginManager.e();
        // Example with compose enabled and only frostingfeature present: the plain implementation
        // loads, but there is no return, so control falls through to registration and
        // requestInstall, which then asks for composefrosting.
        if (ComposeConfig.getInstance().isComposeEnabled()){
            if (modules.contains("frostingfeature") && modules.contains("composefrosting")){
                loadFeatureImpl(application, true);
                return;
            }else if (modules.contains("frostingfeature")){
                loadFeatureImpl(application, false);
            }
        }else {
            if (modules.contains("frostingfeature")){
                loadFeatureImpl(application, false);
                return;
            }
        }

        pluginManager.d(this);
        requestInstall();
    }

    public boolean hasComposeFeature(){
        return pluginManager.e().contains("composefrosting");
    }

    /**
     * Requires a loaded feature; compares its runtime class name with the compose implementation's
     * name.
     */
    public boolean isComposeImpl(){
        return feature.getClass().getName().equals("com.ss.android.ugc.aweme.compose.FrostingFeatureImp");
    }


    public boolean hasFrostingFeature() {
        return pluginManager.e().contains("frostingfeature");
    }

    public boolean hasPlugin(String pluginName){
        return pluginManager.e().contains(pluginName);
    }



    /**
     * Code 6 re-requests installation whatever the id; other codes count only for the current
     * request.
     */
    @Override
    public void a(b.b.a.a.a.d.e status) {
        if (status.i() == 6){
            if (application != null) requestInstall();
            return;
        }
        if (status.h() != requestId) {
            return;
        }
        // On code 5 with a non-empty f(): if composefrosting is still absent, requestInstall asks
        // for it or returns; otherwise a pending compose install is logged once as a success. In
        // both cases it then tries the plain load, which does nothing if a feature is already
        // loaded.
        if (status.i() == 5) {
            if (application == null) return;
            Set<String> modules = pluginManager.e();
            if (status.f().isEmpty()) return;
            if (!modules.contains("composefrosting")) {
                requestInstall();
            }else if (composeInstalling){
                composeInstalling = false;
                getInstance().sendAppLog("install_compose_success", new HashMap<>());
            }

            loadFeatureImpl(application, false);
        }
    }

    public void refreshMainView() {
        if (feature != null){
            feature.refreshMainView();
        }
    }

    /**
     * Keeps the existing entry when it wraps the same listener; otherwise the key is rebound, so
     * each key holds one listener.
     */
    public void registerListener(String key, Listener listener){
        if (listeners.containsKey(key)){
            WeakReference<Listener> old = listeners.get(key);
            if (old == null || old.get() == listener){
                return;
            }
            listeners.put(key, new WeakReference<>(listener));
        }else {
            listeners.put(key, new WeakReference<>(listener));
        }
    }



    /**
     * The recomputed flag is saved even when no feature is loaded.
     */
    public void resetTightenMode(Context context) {
        WallpaperSettings.setNeedTighten(WallpaperHelper.checkNeedTighten(context));
        if (feature != null){
            feature.resetNeedTightenMode(context);
        }
    }

    public void logEvent(String type){
        sendAppLog(type, null);
    }

    public void sendAppLog(String type, Map<String, Object> extra){
        if (feature != null){
            feature.sendAppLog(type, extra);
        }
    }

    /**
     * Example: with frostingfeature present and compose disabled, nothing is requested. With
     * compose enabled, the target becomes composefrosting and install_compose is logged, but only
     * if a feature is loaded. With frostingfeature absent, frostingfeature itself is requested.
     */
    public void requestInstall(){
        Set<String> modules = pluginManager.e();

        String pluginName = "frostingfeature";

        if (modules.contains("frostingfeature")){
           if (!ComposeConfig.getInstance().isComposeEnabled()){
                return;
            }
            composeInstalling = true;
            getInstance().sendAppLog("install_compose", new HashMap<>());
            pluginName = "composefrosting";
        }

        d_2.a builder = d_2.c();
        builder.a(pluginName);
        d_2 request = builder.b();
        e<Integer> task = pluginManager.b(request);
        task.d(this::setRequestId);
        task.b(this::onInstallFailed);
    }

}
