/*
 * Declares accessors for the package name and version code of an app that an ad forwards to.
 */
package com.quadeno.labankey.ads.content.model;

public interface IAppForwardAd {
    String getAdAppPackageName();
    int getAdAppVersionCode();
    void setAdAppPackageName(String adAppPackageName);
    void setAdAppVersionCode(int adAppVersionCode);
}
