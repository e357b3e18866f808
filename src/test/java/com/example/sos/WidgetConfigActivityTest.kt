/*
 * Tests of the widget configuration screen against a live relay process that accepts the code
 * 1234. Each test places a fresh widget and starts its own relay, which is closed afterwards.
 * configure() opens the screen with the configure action and widget id, fills the fields, taps
 * save and waits for the save button to be enabled. A good code must leave the name and the code's
 * hash in the widget's preferences and return RESULT_OK with the widget id. Empty fields and a
 * wrong code must give toasts and store no hash. The last test calls SosApi.verify directly for
 * each relay status.
 */
package com.example.sos

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetConfigActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var relay: RelayProcess
    private var widgetId = 0

    @Before
    fun placeWidget() {
        // A new process per test starts with no wrong tries counted, so the limit reached in one
        // test does not carry into the next.
        relay = RelayProcess("1234")
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SOSWidget::class.java, R.layout.widget_layout)
    }

    @After
    fun stopRelay() = relay.close()

    /** Opens the screen as the launcher does when the widget is placed, fills what is given and taps "Enregistrer". */
    private fun configure(name: String?, code: String): Activity {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        // A null name leaves the field as the screen filled it, which the reopen test relies on.
        if (name != null) activity.findViewById<EditText>(R.id.et_user_name).setText(name)
        activity.findViewById<EditText>(R.id.et_code).setText(code)
        val save = activity.findViewById<Button>(R.id.btn_save)
        save.performClick()
        // waitUntil keeps idling the main looper, so a result posted back from the relay check can
        // re-enable the button.
        waitUntil(15_000) { save.isEnabled }
        return activity
    }

    /**
     * Same file name scheme as SosAlertTest uses, keyed by the widget id placed in setup.
     */
    private fun prefs() = app.getSharedPreferences("widget_prefs_$widgetId", Context.MODE_PRIVATE)

    @Test
    fun goodCodeSavesNameAndHashAndKeepsTheWidget() {
        val activity = configure("Marie", "1234")
        assertEquals("Marie", prefs().getString("user_name", null))
        assertEquals(SosApi.sha256Hex("1234"), prefs().getString("code_hash", null))
        // No stored value may equal the plain code; only its hash is kept.
        assertFalse(prefs().all.values.contains("1234"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reopenedItShowsTheNameAndChecksTheSavedHash() {
        configure("Marie", "1234")
        // Reopened with an empty code and no new name, the screen still succeeds, checking against
        // the hash saved by the first run.
        val activity = configure(null, "")
        assertEquals("Marie", activity.findViewById<EditText>(R.id.et_user_name).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun emptyFieldsAndWrongCodeAreRefused() {
        // A name of spaces counts as empty.
        configure("  ", "1234")
        assertEquals("Saisissez votre nom", ShadowToast.getTextOfLatestToast())
        configure("Marie", "")
        assertEquals("Saisissez le code", ShadowToast.getTextOfLatestToast())
        val activity = configure("Marie", "9999")
        assertEquals("Code incorrect", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // None of the three refusals stored a hash.
        assertFalse(prefs().contains("code_hash"))
    }

    @Test
    fun verifyAnswersEachRelayStatus() {
        assertEquals(SosApi.VerifyResult.OK, SosApi.verify(SosApi.sha256Hex("1234")))
        // Each wrong code adds one try for this client at the relay: this call makes one, and the
        // four below bring the count to five.
        assertEquals(SosApi.VerifyResult.INVALID_CODE, SosApi.verify(SosApi.sha256Hex("0000")))
        repeat(4) { SosApi.verify(SosApi.sha256Hex("0000")) }
        // With five wrong tries the relay answers 429 before it looks at the code, so even the
        // right code is refused.
        assertEquals(SosApi.VerifyResult.TOO_MANY_ATTEMPTS, SosApi.verify(SosApi.sha256Hex("1234")))
        relay.close()
        // Once the process is gone, nothing answers on the port and verify reports a network
        // error.
        assertEquals(SosApi.VerifyResult.NETWORK_ERROR, SosApi.verify(SosApi.sha256Hex("1234")))
    }
}
