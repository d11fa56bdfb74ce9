package com.ss.android.common.applog;

/**
 * The analytics endpoints. Which argument feeds which field AppLog reads:
 * hostUrls (event batches), configUrls (real-time events), registerKeys (device register URLs),
 * reportUrl (launch reports), registerUrl and settingsUrl (config queries, in that order).
 * backupHostUrls and serviceUrl are accepted for the caller's signature and not read.
 */
public class UrlConfig {
    final String[] hostUrls;
    final String[] configUrls;
    final String[] registerKeys;
    final String reportUrl;
    final String registerUrl;
    final String settingsUrl;

    public UrlConfig(String[] hostUrls, String[] configUrls, String[] registerKeys, String reportUrl,
                     String registerUrl, String[] backupHostUrls, String settingsUrl, String serviceUrl) {
        this.hostUrls = hostUrls;
        this.configUrls = configUrls;
        this.registerKeys = registerKeys;
        this.reportUrl = reportUrl;
        this.registerUrl = registerUrl;
        this.settingsUrl = settingsUrl;
    }
}
