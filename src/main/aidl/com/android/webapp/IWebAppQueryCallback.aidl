package com.android.webapp;

/** Receives the result code of a package query. */
interface IWebAppQueryCallback {
    void onQueryResult(int resultCode);
}
