package com.android.webapp.service

/** The kinds of notification that WebAppInstaller posts while an install runs. */
enum class NotificationType {
    IN_PROGRESS,
    SUCCESS,
    FAILURE,
}
