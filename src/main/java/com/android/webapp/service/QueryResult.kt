package com.android.webapp.service

/** A package query's result code, as IWebAppQueryCallback.onQueryResult receives it. */
typealias QueryResult = Int
