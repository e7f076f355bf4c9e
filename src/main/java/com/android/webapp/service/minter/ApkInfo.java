/*
 * Mutable record of seventeen public fields: names, URLs, four display-mode flags, colour strings,
 * orientation and an icon list. equals, hashCode and toString each cover all seventeen fields.
 * Every String field and icons must be non-null before equals or hashCode is called on this
 * instance, since each is dereferenced directly.
 */
package com.android.webapp.service.minter;

import java.util.List;

public final class ApkInfo {
    public String appName;
    public String backgroundColor;
    public boolean displayModeBrowser;
    public boolean displayModeFullscreen;
    public boolean displayModeFullscreenSticky;
    public boolean displayModeMinimalUi;
    public String hostName;
    public List<ManifestIcon> icons;
    public String manifestUrl;
    public String navigationColor;
    public String navigationColorDark;
    public String orientation;
    public String packageName;
    public String sdkVersion;
    public String startUrl;
    public String themeColor;
    public String themeColorDark;

    /**
     * Same reference returns true at once; otherwise strings and icons are compared with equals
     * and flags with ==, so icon order matters.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApkInfo)) {
            return false;
        }
        ApkInfo apkInfo = (ApkInfo) other;
        // A null field on the other object only yields false, while a null on this side throws
        // NullPointerException; any field added here must also be added to hashCode.
        return this.appName.equals(apkInfo.appName) && this.packageName.equals(apkInfo.packageName) && this.manifestUrl.equals(apkInfo.manifestUrl) && this.startUrl.equals(apkInfo.startUrl) && this.hostName.equals(apkInfo.hostName) && this.sdkVersion.equals(apkInfo.sdkVersion) && this.displayModeFullscreen == apkInfo.displayModeFullscreen && this.displayModeFullscreenSticky == apkInfo.displayModeFullscreenSticky && this.displayModeMinimalUi == apkInfo.displayModeMinimalUi && this.displayModeBrowser == apkInfo.displayModeBrowser && this.backgroundColor.equals(apkInfo.backgroundColor) && this.themeColor.equals(apkInfo.themeColor) && this.themeColorDark.equals(apkInfo.themeColorDark) && this.navigationColor.equals(apkInfo.navigationColor) && this.navigationColorDark.equals(apkInfo.navigationColorDark) && this.orientation.equals(apkInfo.orientation) && this.icons.equals(apkInfo.icons);
    }

    /**
     * Folds the fields in equals order: the running value is multiplied by 31 and the next field's
     * hash added, e.g. appName hash 1 and packageName hash 2 give 1*31+2 = 33, then 33*31 before
     * manifestUrl is added; int overflow simply wraps.
     */
    @Override
    public final int hashCode() {
        int hash = (this.sdkVersion.hashCode() + ((this.hostName.hashCode() + ((this.startUrl.hashCode() + ((this.manifestUrl.hashCode() + ((this.packageName.hashCode() + (this.appName.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31;
        // Each flag adds Boolean.hashCode, 1231 for true or 1237 for false, so the four display
        // modes change the result.
        int flags = (Boolean.hashCode(this.displayModeBrowser) + ((Boolean.hashCode(this.displayModeMinimalUi) + ((Boolean.hashCode(this.displayModeFullscreenSticky) + ((Boolean.hashCode(this.displayModeFullscreen) + hash) * 31)) * 31)) * 31)) * 31;
        // icons is added last without a trailing *31, ending the chain; its hash depends on the
        // order of the list.
        return this.icons.hashCode() + ((this.orientation.hashCode() + ((this.navigationColorDark.hashCode() + ((this.navigationColor.hashCode() + ((this.themeColorDark.hashCode() + ((this.themeColor.hashCode() + ((this.backgroundColor.hashCode() + flags) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    /**
     * Prints null fields as "null" and the icon list through its own toString.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ApkInfo(appName=");
        sb.append(this.appName);
        sb.append(", packageName=");
        sb.append(this.packageName);
        sb.append(", manifestUrl=");
        sb.append(this.manifestUrl);
        sb.append(", startUrl=");
        sb.append(this.startUrl);
        sb.append(", hostName=");
        sb.append(this.hostName);
        sb.append(", sdkVersion=");
        sb.append(this.sdkVersion);
        sb.append(", displayModeFullscreen=");
        sb.append(this.displayModeFullscreen);
        sb.append(", displayModeFullscreenSticky=");
        sb.append(this.displayModeFullscreenSticky);
        sb.append(", displayModeMinimalUi=");
        sb.append(this.displayModeMinimalUi);
        sb.append(", displayModeBrowser=");
        sb.append(this.displayModeBrowser);
        sb.append(", backgroundColor=");
        sb.append(this.backgroundColor);
        sb.append(", themeColor=");
        sb.append(this.themeColor);
        sb.append(", themeColorDark=");
        sb.append(this.themeColorDark);
        sb.append(", navigationColor=");
        sb.append(this.navigationColor);
        sb.append(", navigationColorDark=");
        sb.append(this.navigationColorDark);
        sb.append(", orientation=");
        sb.append(this.orientation);
        sb.append(", icons=");
        sb.append(this.icons);
        sb.append(')');
        return sb.toString();
    }
}
