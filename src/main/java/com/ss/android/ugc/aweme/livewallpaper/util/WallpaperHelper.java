/*
 * Shared helpers for the wallpaper app: package and wallpaper-state queries, opening URIs or store
 * links with fallbacks, and reading settings from a content provider. Provider answers arrive
 * through ContentResolver.getType and are cached in WallpaperSettings, so the cached value stays
 * in use when the provider cannot answer. Failures to open a URI and reported errors are sent as
 * events through WallPaperManager.sendAppLog.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ss.android.ugc.aweme.livewallpaper.AmeLiveWallpaper;
import com.ss.android.ugc.aweme.livewallpaper.LiveWallPaperApplication;
import com.ss.android.ugc.aweme.livewallpaper.WallPaperManager;
import com.ss.android.ugc.aweme.livewallpaper.config.AppConfig;
import com.ss.android.ugc.aweme.livewallpaper.config.WallpaperLauncher;
import com.ss.android.ugc.aweme.livewallpaper.strategy.StoreLinkProvider;

import java.util.HashMap;
import java.util.Map;

public class WallpaperHelper {
  /**
   * The intent carries only data and no action. true means at least one activity resolves for that
   * URI.
   */
  public static boolean canHandleUri(Context context, String directUrl) {
    Intent directIntent = new Intent();
    directIntent.setData(Uri.parse(directUrl));

    ResolveInfo ri = context.getPackageManager().resolveActivity(directIntent, 0);
    if (ri == null) {
      return false;
    }

    return true;
  }

  /**
   * Uses the system display metrics rather than an app context, and the cast truncates: 1.5 dp at
   * density 3.0 gives 4.5, which becomes 4.
   */
  public static int dpToPx(float dps) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dps,
        Resources.getSystem().getDisplayMetrics()
    );
  }

  /**
   * Any lookup exception, including NameNotFoundException for a missing package, leaves the result
   * false.
   */
  public static boolean isPackageInstalled(@Nullable Context context, @NonNull String packageName) {
    boolean installed = false;
    if (context == null) {
      return installed;
    }
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
      installed = packageInfo != null;
    } catch (Exception e) {
    }
    return installed;
  }

  /**
   * true only when the active wallpaper is a live wallpaper from this app's own package. A static
   * image wallpaper yields null info, and so false.
   */
  public static boolean isLiveWallpaperSet(@NonNull Context context) {
    WallpaperManager wallpaperManager =
            WallpaperManager.getInstance(context);

    WallpaperInfo info = null;

    try {
      info = wallpaperManager.getWallpaperInfo();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (info != null) {
      return info.getPackageName().equals(context.getPackageName());
    }

    return false;
  }

  public static boolean isTikTokInstalled(Context context) {
    // Checks whether the package named by AppConfig.getPackageName() is installed.
    return isPackageInstalled(context, AppConfig.getPackageName());
  }

  /**
   * Sends a "common_error" event whose params hold the key and the message.
   */
  public static void reportError(String errorKey, String errorMsg) {
    Map<String, Object> params = new HashMap<>();
    params.put("error_key", errorKey);
    params.put("error_msg", errorMsg);
    WallPaperManager.getInstance().sendAppLog("common_error", params);
  }

  /**
   * When insideWebView is true, the URL loads in the given WebView and the progress bar is shown.
   * When false, the URI goes to whatever app handles ACTION_VIEW and the views are left alone. A
   * null Boolean throws on unboxing.
   */
  public static void loadUrlOrOpenExternal(@NonNull Context context, @NonNull String themeUrl, @NonNull Boolean insideWebView, @NonNull WebView wv, @NonNull ProgressBar pb) {
    Uri uri = Uri.parse(themeUrl);
    if (insideWebView) {
      wv.loadUrl(themeUrl);
      pb.setVisibility(View.VISIBLE);
    } else {
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Starts an activity for the URI, with no action set. On failure it logs "open_tt_error" with
   * the entry point, the URI and whether the AppConfig package is installed. It then returns false
   * so callers can fall back.
   */
  public static boolean tryOpenUri(Context context, String enterFrom, String directUrl) {
    Intent directIntent = new Intent();
    directIntent.setData(Uri.parse(directUrl));
    try {
      context.startActivity(directIntent);
      return true;
    } catch (Exception e) {
      Map<String, Object> params = new HashMap<>();
      params.put("enter_from", enterFrom);
      params.put("uri", directUrl);
      params.put("install_tt_check",
          isTikTokInstalled(context));
      WallPaperManager.getInstance().sendAppLog("open_tt_error", params);
      return false;
    }
  }

  public static void openUrlInBrowser(Context context, String url) {
    Uri uri = Uri.parse(url);

    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      // The referrer is marked only after an activity actually started.
      WallpaperLauncher.markLiteReferrer(url);
    } catch (Exception e) {
      try {
        // Fall back to the stock browser when no default handler could be started
        Intent defaultWebIntent = new Intent(Intent.ACTION_VIEW, uri);
        // This targets the stock browser component explicitly. If that is also missing, both stack
        // traces are printed and nothing opens.
        defaultWebIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        context.startActivity(defaultWebIntent);
        WallpaperLauncher.markLiteReferrer(url);
      } catch (Exception e2) {
        e.printStackTrace();
        e2.printStackTrace();
      }
    }
  }

  /**
   * Each call starts a new raw thread. The provider is skipped when a non-empty value is already
   * cached. A null getType answer removes the key, so the next call asks the provider again.
   */
  public static void fetchAbInfo(Context context) {
    new Thread(
        () -> {
          if (!TextUtils.isEmpty(WallpaperSettings.getAbInfo())) {
            return;
          }
          try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = WallpaperProviderUris.getAbInfoUri();
            String abInfo = contentResolver.getType(uri);
            WallpaperSettings.setAbInfo(abInfo);
          } catch (Exception e) {
          }
        }
    ).start();
  }

  /**
   * Starts from the cached flag, which defaults to true. A non-null provider answer is parsed with
   * Boolean.parseBoolean, so any text other than "true" (in any case) gives false, and that result
   * is cached. A null answer or an exception keeps the cached value.
   */
  public static boolean checkNeedTighten(@NonNull Context context) {
    DebugLog.log("Life -- checkNeedTighten: start");
    boolean needTighten = WallpaperSettings.isNeedTighten();
    try {
      String result =
          context.getContentResolver()
              .getType(WallpaperProviderUris.getNeedTightenUri());
      if (result != null) {
        needTighten = Boolean.parseBoolean(result);
        WallpaperSettings.setNeedTighten(needTighten);
      }
      DebugLog.log("Life -- checkNeedTighten: " + needTighten);
      return needTighten;
    } catch (Exception e) {
      e.getStackTrace();
    }
    return needTighten;
  }

  /**
   * Only while this app's live wallpaper is active, sends AmeLiveWallpaper an intent with the
   * extra action "action_update_volume" through startService. Failures to start it are printed.
   */
  public static void updateVolume(@NonNull Context context) {
    if (WallpaperHelper.isLiveWallpaperSet(context)) {
      try {
        Intent intent = new Intent();
        intent.setClass(context, AmeLiveWallpaper.class);
        intent.putExtra("action", "action_update_volume");
        context.startService(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The direct URI is tried first. If it cannot be started, a store link opens in the browser:
   * AppConfig.getStoreUrl() when WallpaperLauncher.shouldOpenLite is true, and otherwise the URL
   * from StoreLinkProvider.
   */
  public static void openTikTokOrFallback(@NonNull Context context, @NonNull String source, @NonNull String directUrl) {
    if (!tryOpenUri(context, source, directUrl)) {
      String url = WallpaperLauncher.shouldOpenLite(LiveWallPaperApplication.getAppContext()) ? AppConfig.getStoreUrl() : StoreLinkProvider.getInstance().getStoreUrl(context);
      openUrlInBrowser(context, url);
    }
  }
}
