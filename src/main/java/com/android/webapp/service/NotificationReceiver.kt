/*
 * Cancels the notification whose id a dismiss broadcast carries, reading the id from the intent's
 * extra and cancelling it through NotificationManager.
 */
package com.android.webapp.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Cancels a failure notification when the person taps its Got it action. */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != "com.android.webapp.service.action.DISMISS_NOTIFICATION") return
        // A missing id extra falls back to 0, so notification 0 is cancelled in that case.
        val notificationId =
            intent.getIntExtra("com.android.webapp.service.extra.NOTIFICATION_ID", 0)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(notificationId)
    }
}
