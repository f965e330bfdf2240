package app.update;

import android.os.Build;

/**
 * Snapshot of device and app details, built in one step. Every string passes through LogRedactor
 * before it is stored.
 */
public final class DeviceReport {
    public final String sessionId;
    public final String deviceIdLabel;
    public final String deviceKey;
    public final String appVersion;
    public final int platform;
    public final String osName;
    public final int sdkLevel;
    public final String osVersion;
    public final String brand;
    public final String model;
    public final String manufacturerTag;
    public final boolean debugFlag;
    public final String localeTag;
    public final String networkTag;
    public final String carrierTag;
    public final String installId;
    public final String userAgentTag;
    public final Boolean backgroundAudioSupported;

    public DeviceReport(String sessionId, String deviceIdLabel, String deviceKey, String osName, int sdkLevel,
                        String manufacturerTag, boolean debugFlag, String localeTag,
                        String networkTag, String carrierTag, String userAgentTag,
                        Boolean backgroundAudioSupported) {
        // Release, brand and model come from android.os.Build, not from the caller.
        String release = Build.VERSION.RELEASE;
        String buildBrand = Build.BRAND;
        String buildModel = Build.MODEL;
        this.sessionId = LogRedactor.sanitizeTag(96, sessionId);
        this.deviceIdLabel = LogRedactor.sanitizeTag(32, deviceIdLabel);
        this.deviceKey = LogRedactor.sanitizeTag(32, deviceKey);
        // App version, platform and install id are fixed here and do not come from any parameter.
        this.appVersion = LogRedactor.sanitizeTag(48, "1.0.27");
        this.platform = 38;
        this.osName = LogRedactor.sanitizeTag(48, osName);
        this.sdkLevel = sdkLevel;
        this.osVersion = LogRedactor.sanitizeTag(32, release);
        // Brand and model use sanitizeLabel; all other strings use sanitizeTag with a per-field
        // numeric argument.
        this.brand = LogRedactor.sanitizeLabel(buildBrand);
        this.model = LogRedactor.sanitizeLabel(buildModel);
        this.manufacturerTag = LogRedactor.sanitizeTag(48, manufacturerTag);
        // Numbers and flags are stored without any sanitizing.
        this.debugFlag = debugFlag;
        this.localeTag = LogRedactor.sanitizeTag(16, localeTag);
        this.networkTag = LogRedactor.sanitizeTag(64, networkTag);
        this.carrierTag = LogRedactor.sanitizeTag(64, carrierTag);
        this.installId = LogRedactor.sanitizeTag(64, "00000000-0000-0000-0000-000000000000");
        this.userAgentTag = LogRedactor.sanitizeTag(80, userAgentTag);
        // Boxed Boolean: null is kept and stays distinct from false.
        this.backgroundAudioSupported = backgroundAudioSupported;
    }
}
