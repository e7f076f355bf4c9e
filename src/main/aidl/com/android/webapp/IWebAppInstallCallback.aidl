package com.android.webapp;

/** Receives the result code of an install, and the minted package's name when it succeeds. */
interface IWebAppInstallCallback {
    void onInstallResult(int resultCode, String packageName);
}
