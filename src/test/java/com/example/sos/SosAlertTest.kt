/*
 * End-to-end tests of the SOS widget path. Taps on a widget start SendSOSService, which sends the
 * user's name and, when available, a GPS fix to a relay process started by RelayProcess, and shows
 * its progress in the widget's text. configuredWidget() stores a name and the SHA-256 hex of a
 * code in preferences named after the widget id. sendFromWidget() creates and starts the service
 * and drives the main looper until the service stops itself. ShadowWidgetHost, installed through
 * @Config, keeps the last views pushed for the provider so widgetText() can read the label.
 */
package com.example.sos

import android.Manifest
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWidgetHost::class])
class SosAlertTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = AppWidgetManager.getInstance(app)

    private fun configuredWidget(name: String, code: String): Int {
        // createWidget places an instance inflated from widget_layout and returns its id, which
        // names the preferences file below.
        val id = shadowOf(widgets).createWidget(SOSWidget::class.java, R.layout.widget_layout)
        // Only the hash of the code is saved, so a test chooses which code the relay will see by
        // the code it passes here.
        app.getSharedPreferences("widget_prefs_$id", Context.MODE_PRIVATE).edit()
            .putString("user_name", name).putString("code_hash", SosApi.sha256Hex(code)).apply()
        return id
    }

    /** Starts the service as Android does after the third tap, and runs it until it stops itself. */
    private fun sendFromWidget(whileSending: (Service) -> Unit = {}) {
        // create() runs alone first so the foreground notification can be read before startCommand
        // hands work to another thread.
        val controller = Robolectric.buildService(SendSOSService::class.java).create()
        val service = controller.get()
        // Read before the start: the worker thread may post the stop, which drops the notification.
        assertEquals("SOS_CHANNEL_ID", shadowOf(service).lastForegroundNotification.channelId)
        controller.startCommand(0, 1)
        // Runs on the test thread right after the start, while sending may still be under way, so
        // a test can act on the service mid-send.
        whileSending(service)
        // waitUntil idles the main looper every 20 ms, which lets a stop posted from the worker
        // run; it throws after 30 s.
        waitUntil(30_000) { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun threeTapsWithinThreeSecondsStartTheService() {
        val id = configuredWidget("Marie", "1234")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Moves the clock by afterMs, then clicks the widget view and idles so the toast or label
        // update is posted before the check.
        fun tap(afterMs: Long) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs))
            shadowOf(widgets).getViewFor(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap(0)
        assertEquals("Appuyez encore 2 fois", ShadowToast.getTextOfLatestToast())
        // 3500 ms after the first tap is past the three-second limit, so counting restarts and two
        // more taps are still asked for.
        tap(3500)
        assertEquals("Appuyez encore 2 fois", ShadowToast.getTextOfLatestToast())
        tap(2500)
        // The next taps come 2500 ms apart and keep the series going although they span 5000 ms in
        // all, so the limit applies between one tap and the next.
        assertEquals("Appuyez encore 1 fois", ShadowToast.getTextOfLatestToast())
        tap(2500)
        assertEquals("Envoi en cours...", ShadowWidgetHost.widgetText())
        assertEquals(SendSOSService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun alertReachesTheRelayWithNameAndPosition() = RelayProcess("1234").use { relay ->
        configuredWidget("Marie", "1234")
        // Fine location lets the service register for GPS updates, which the wait below depends
        // on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        sendFromWidget { service ->
            // A second start while the first alert is on its way is ignored.
            service.onStartCommand(null, 0, 2)
            // The fix is simulated only once a GPS listener exists; one sent earlier would reach
            // no listener and the alert would carry no position.
            waitUntil(5_000) { locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.8566; longitude = 2.3522; accuracy = 8f; time = System.currentTimeMillis()
            })
        }
        waitUntil(5_000) { relay.lines.any { it.startsWith("ALERTE") } }
        // The pause gives a duplicate alert time to be printed, so the count of one also shows
        // that the second start was ignored.
        Thread.sleep(200)
        val alerts = relay.lines.filter { it.startsWith("ALERTE") }
        assertEquals(1, alerts.size)
        assertTrue(alerts[0], alerts[0].startsWith("ALERTE de Marie à "))
        // The relay parses numbers as Double, so the accuracy 8f prints as "8.0".
        assertTrue(alerts[0], alerts[0].endsWith("position 48.8566, 2.3522 (± 8.0 m)"))
        assertEquals("Envoyé !", ShadowWidgetHost.widgetText())
        // Five seconds of looper time after success the label goes back to "SOS".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("SOS", ShadowWidgetHost.widgetText())
    }

    @Test
    fun withoutAWidgetNothingIsSent() {
        // No widget was configured, so the service stops without contacting any relay and the
        // label reports the missing setup.
        sendFromWidget()
        assertEquals("Non configuré", ShadowWidgetHost.widgetText())
    }

    @Test
    fun unknownCodeFailsAtOnceWhileNetworkErrorsAreRetried() {
        RelayProcess("1234").use {
            // The hash of 9999 is saved while the relay accepts only 1234, so it answers 401.
            configuredWidget("Marie", "9999")
            val start = System.currentTimeMillis()
            sendFromWidget()
            // Finishing in under 2 s shows that a 401 is not retried.
            assertTrue(System.currentTimeMillis() - start < 2_000)
            assertEquals("Échec", ShadowWidgetHost.widgetText())
        }
        val start = System.currentTimeMillis()
        // The relay was closed by use, so nothing listens at the configured URL; two attempts
        // taking at least 2 s show that they are spaced apart.
        assertFalse(SosApi.sendAlert(SosApi.sha256Hex("1234"), "Marie", null, attempts = 2))
        assertTrue(System.currentTimeMillis() - start >= 2_000)
    }
}
