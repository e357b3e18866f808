/*
 * Turns the home-screen widget into a three-tap SOS trigger that shows the sending state. Each tap
 * arrives as the broadcast built in buildViews. onReceive counts the taps in companion-object
 * state, because a new instance handles each broadcast, and starts SendSOSService on the third
 * tap. The service then calls updateWidgetResult, which shows the outcome and uses the shared
 * main-thread handler to restore "SOS" after five seconds.
 */
package com.example.sos

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

class SOSWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context))
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action == ACTION_CLICK) {
            val now = SystemClock.elapsedRealtime()
            // The window is measured from the previous tap, not from the first. Taps at 0, 2000
            // and 4500 ms leave gaps of 2000 and 2500 ms, so the third tap sends. A tap 3500 ms
            // after the last one restarts the count at 1.
            if (now - lastClickAt > CLICK_WINDOW_MS) clickCount = 0
            lastClickAt = now
            clickCount++

            Log.d(TAG, "Widget cliqué $clickCount fois")

            if (clickCount >= CLICKS_REQUIRED) {
                // Resetting here means the next tap starts a fresh sequence, even if starting the
                // service fails.
                clickCount = 0
                updateWidgetText(context, "Envoi en cours...")
                val serviceIntent = Intent(context, SendSOSService::class.java)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                } catch (e: Exception) {
                    // If the system refuses to start the service, the widget shows "Échec", and
                    // the usual five-second reset restores the label.
                    Log.e(TAG, "Impossible de démarrer le service d'envoi", e)
                    updateWidgetResult(context, "Échec")
                }
            } else {
                Toast.makeText(context, "Appuyez encore ${CLICKS_REQUIRED - clickCount} fois", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Affiche le résultat de l'envoi, puis remet le libellé « SOS » au bout de 5 secondes
    fun updateWidgetResult(context: Context, text: String = "Envoyé !") {
        updateWidgetText(context, text)
        // The delayed reset keeps the application context because the service passes itself here
        // and stops right after this call.
        val applicationContext = context.applicationContext
        // On efface toute remise à zéro encore en attente avant d'en programmer une
        // nouvelle : un second envoi rapproché ne doit pas voir son label rayé par le
        // timer du premier.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            updateWidgetText(applicationContext, "SOS")
        }, 5000)
    }

    private fun updateWidgetText(context: Context, text: String) {
        val manager = AppWidgetManager.getInstance(context)
        // Updating by component name changes every placed instance of the widget, not just the one
        // that was tapped.
        val componentName = ComponentName(context, SOSWidget::class.java)
        manager.updateAppWidget(componentName, buildViews(context, text))
    }

    companion object {
        private const val TAG = "SOS_Widget"
        private const val ACTION_CLICK = "CLICK_SOS"
        private const val CLICKS_REQUIRED = 3
        // Fenêtre de temps pour maintenir le compteur de clics
        private const val CLICK_WINDOW_MS = 3000L
        private var clickCount = 0
        private var lastClickAt = 0L
        // Partagé entre les instances, qui sont recréées à chaque diffusion
        private val handler = Handler(Looper.getMainLooper())

        /**
         * updateAppWidget replaces the whole view set, so the click intent is attached again on
         * every rebuild; otherwise a text change would leave the button without an action.
         */
        fun buildViews(context: Context, text: String = "SOS"): RemoteViews {
            val intent = Intent(context, SOSWidget::class.java)
            intent.action = ACTION_CLICK

            // Request code 0 with the same explicit intent gives one PendingIntent that all
            // instances share. FLAG_UPDATE_CURRENT refreshes it in place.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            return RemoteViews(context.packageName, R.layout.widget_layout).apply {
                setTextViewText(R.id.btn_sos, text)
                setOnClickPendingIntent(R.id.btn_sos, pendingIntent)
            }
        }
    }
}
