package com.android.webapp;

import com.android.webapp.IWebAppInstallCallback;
import com.android.webapp.IWebAppQueryCallback;

/** Installs a web site as an app, for a browser that binds the service. */
interface IWebAppService {
    void install(String manifestUrl, String appName, IWebAppInstallCallback callback);
    void queryPackage(String packageName, IWebAppQueryCallback callback);
}
