package com.example.sos

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Service de premier plan qui envoie l'alerte SOS depuis le widget.
 *
 * Il se déclare comme foreground service de type `location` pour pouvoir lire
 * la position pendant l'envoi.
 */
class SendSOSService : Service() {

    companion object {
        private const val TAG = "SendSOSService"

        // Une position de moins de deux minutes est considérée comme encore valable :
        // pas la peine d'attendre un GPS à froid pour une alerte d'urgence.
        private const val MAX_LOCATION_AGE_MS = 2 * 60 * 1000L

        // Délai maximal d'attente de la position. Au-delà, l'alerte est envoyée telle quelle.
        private const val LOCATION_TIMEOUT_S = 15L

        // Empêche d'empiler plusieurs envois si l'utilisateur martèle le widget.
        @Volatile
        private var running = false
    }

    // Toute l'interface passe par un même fil : celui de l'interface.
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * startForeground is called here to meet the deadline set by startForegroundService. Later
     * starts of a running instance reach onStartCommand only.
     */
    override fun onCreate() {
        super.onCreate()
        startForegroundService()
    }

    private fun startForegroundService() {
        val notificationManager = getSystemService(NotificationManager::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "SOS_CHANNEL_ID",
                "SOS Notifications",
                NotificationManager.IMPORTANCE_LOW
            )
            // Creating a channel that already exists has no effect, so this can run on every
            // start.
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, "SOS_CHANNEL_ID")
            .setContentTitle("Widget SOS")
            .setContentText("Envoi de l'alerte en cours...")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ : le type doit être déclaré au runtime et correspondre au manifeste.
            try {
                // The notification ID must not be 0, because startForeground rejects it.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } catch (e: Exception) {
                // Si le type `location` est refusé, on repart en service de durée
                // limitée (`shortService`) pour que l'alerte parte quand même.
                Log.w(TAG, "Service de localisation refusé, repli en service court", e)
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            }
        } else {
            startForeground(1, notification)
        }
    }

    /**
     * This is called only for the shortService type, that is, after the fallback above.
     */
    override fun onTimeout(startId: Int) {
        // La limite des services de durée limitée est atteinte.
        // On libère tout proprement plutôt que de se faire tuer par le système.
        Log.w(TAG, "Délai du service court dépassé")
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand runs on the main thread, and running is cleared there too, so the check
        // and the set never interleave.
        if (running) {
            Log.d(TAG, "Envoi déjà en cours, demande ignorée")
            return START_NOT_STICKY
        }
        running = true
        // On n'attend pas le GPS sur le fil de l'interface.
        Thread { sendAlert() }.start()
        return START_NOT_STICKY
    }

    private fun sendAlert() {
        var resultText = "Envoyé !"
        try {
            val widgetPrefs = findConfiguredPrefs()
            if (widgetPrefs == null) {
                Log.e(TAG, "Aucun widget configuré")
                resultText = "Non configuré"
                // The return still runs the finally block, so the widget shows "Non configuré" and
                // the service stops.
                return
            }

            val name = widgetPrefs.getString("user_name", null) ?: "Utilisateur inconnu"
            val code = widgetPrefs.getString("code_hash", null)

            val location = getLocation()
            Log.d(TAG, "Position : ${location?.latitude}, ${location?.longitude}")

            // Sans code configuré, l'alerte ne peut pas partir : on l'annonce comme un échec.
            val sent = code != null && SosApi.sendAlert(code, name, location)
            if (!sent) resultText = "Échec"

            Log.d(TAG, "Résultat : api=$sent")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur pendant l'envoi de l'alerte", e)
            resultText = "Échec"
        } finally {
            // The finally block always posts this, so the service stops and running is cleared on
            // every path, including exceptions.
            mainHandler.post {
                // A new widget instance is enough, because the reset handler lives in the widget's
                // companion object.
                SOSWidget().updateWidgetResult(this, resultText)
                running = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /** Retrouve la configuration : la première qui contient un code, sinon celle du premier widget. */
    private fun findConfiguredPrefs(): SharedPreferences? {
        val manager = AppWidgetManager.getInstance(this)
        val ids = manager.getAppWidgetIds(ComponentName(this, SOSWidget::class.java))

        // With widgets 4 and 7 where only 7 has code_hash, 7's preferences are used. If neither
        // has one, 4's are used. With no widgets the result is null.
        return ids.asSequence()
            .map { getSharedPreferences("widget_prefs_$it", MODE_PRIVATE) }
            .firstOrNull { it.contains("code_hash") }
            ?: ids.firstOrNull()?.let { getSharedPreferences("widget_prefs_$it", MODE_PRIVATE) }
    }

    @SuppressLint("MissingPermission")
    private fun getLocation(): Location? {
        val hasFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasCoarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        if (!hasFine && !hasCoarse) {
            Log.e(TAG, "Permission de localisation manquante")
            return null
        }

        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }

        // 1) La dernière position connue suffit si elle est récente.
        val lastKnown = try {
            // The newest fix across the enabled providers is kept.
            providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
        // Location.time is wall-clock UTC, so it is compared with currentTimeMillis. A 90 s old
        // fix is returned, while a 3 min old one leads to a new request.
        if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < MAX_LOCATION_AGE_MS) {
            return lastKnown
        }
        // With no enabled provider nothing can be requested, so the old fix, or null, is returned.
        if (providers.isEmpty()) return lastKnown

        // 2) Sinon, on demande une mise à jour (MainLooper évite un crash sur un fil sans Looper)
        var fresh: Location? = null
        val latch = CountDownLatch(1)
        // Un même écouteur sur plusieurs fournisseurs : l'abonnement est retiré
        // à la sortie, pour ne pas laisser tourner le GPS.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                fresh = location
                // The first fix from any provider releases the waiting thread.
                latch.countDown()
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        try {
            // Registration happens on the main thread while this worker thread waits on the latch
            // for up to LOCATION_TIMEOUT_S.
            mainHandler.post {
                try {
                    // Les callbacks arrivent sur le Looper passé en argument.
                    providers.forEach {
                        manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
                    }
                } catch (e: SecurityException) {
                    // Releasing the latch here avoids waiting out the full timeout when
                    // registration is refused.
                    latch.countDown()
                }
            }
            latch.await(LOCATION_TIMEOUT_S, TimeUnit.SECONDS)
        } finally {
            // Removal sits in the finally block, so it also runs when the wait is interrupted.
            mainHandler.post { manager.removeUpdates(listener) }
        }
        // If no fix arrives in time, the stale last known fix is used, which may be null.
        return fresh ?: lastKnown
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
