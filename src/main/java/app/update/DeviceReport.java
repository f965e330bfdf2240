/*
 * Immutable snapshot of app, device and WebView details. Every string field is passed through
 * LogRedactor as it is stored, so readers only ever see the sanitized values.
 */
package app.update;

import android.os.Build;

public final class DeviceReport {
    public final String appRelease;
    public final String dist;
    public final String environment;
    public final String appVersion;
    public final int versionCode;
    public final String channel;
    public final int sdkLevel;
    public final String osVersion;
    public final String brand;
    public final String model;
    public final String webViewVersion;
    public final boolean softwareRender;
    public final String bridgeMode;
    public final String launchId;
    public final String webBundle;
    public final String proguardUuid;
    public final String webViewPackage;
    public final Boolean webViewMultiprocess;

    public DeviceReport(String appRelease, String dist, String environment, String channel, int sdkLevel,
                        String webViewVersion, boolean softwareRender, String bridgeMode,
                        String launchId, String webBundle, String webViewPackage,
                        Boolean webViewMultiprocess) {
        // The OS release, brand and model come from android.os.Build rather than from parameters.
        String release = Build.VERSION.RELEASE;
        String buildBrand = Build.BRAND;
        String buildModel = Build.MODEL;
        // Each call to sanitizeTag gets a per-field numeric argument, for example 96 for the
        // release name, 32 for dist and environment, 16 for bridgeMode and 80 for the WebView
        // package.
        this.appRelease = LogRedactor.sanitizeTag(96, appRelease);
        this.dist = LogRedactor.sanitizeTag(32, dist);
        this.environment = LogRedactor.sanitizeTag(32, environment);
        // App version, version code and ProGuard uuid are fixed here and do not come from any parameter.
        this.appVersion = LogRedactor.sanitizeTag(48, "1.0.27");
        this.versionCode = 38;
        this.channel = LogRedactor.sanitizeTag(48, channel);
        // sdkLevel is stored unchanged, as are versionCode and softwareRender.
        this.sdkLevel = sdkLevel;
        this.osVersion = LogRedactor.sanitizeTag(32, release);
        // Brand and model go through sanitizeLabel, which takes no numeric argument, unlike the
        // tag fields.
        this.brand = LogRedactor.sanitizeLabel(buildBrand);
        this.model = LogRedactor.sanitizeLabel(buildModel);
        this.webViewVersion = LogRedactor.sanitizeTag(48, webViewVersion);
        this.softwareRender = softwareRender;
        this.bridgeMode = LogRedactor.sanitizeTag(16, bridgeMode);
        this.launchId = LogRedactor.sanitizeTag(64, launchId);
        this.webBundle = LogRedactor.sanitizeTag(64, webBundle);
        this.proguardUuid = LogRedactor.sanitizeTag(64, "00000000-0000-0000-0000-000000000000");
        this.webViewPackage = LogRedactor.sanitizeTag(80, webViewPackage);
        // This is a boxed Boolean stored as given, so a null argument stays null.
        this.webViewMultiprocess = webViewMultiprocess;
    }
}
