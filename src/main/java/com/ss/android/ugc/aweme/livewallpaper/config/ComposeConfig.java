package com.ss.android.ugc.aweme.livewallpaper.config;

/**
 * Whether the compose edition of the feature may be loaded. This program ships no compose module
 * (there is no com.ss.android.ugc.aweme.compose.FrostingFeatureImp), so compose is off and
 * WallPaperManager installs and loads only frostingfeature.
 */
public class ComposeConfig {
    private static final ComposeConfig INSTANCE = new ComposeConfig();

    public static ComposeConfig getInstance() {
        return INSTANCE;
    }

    public boolean isComposeEnabled() {
        return false;
    }
}
