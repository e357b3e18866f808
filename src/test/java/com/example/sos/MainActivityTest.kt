/*
 * Robolectric tests of the launcher activity's location permission flow. It first asks for fine
 * and coarse location. Once that is granted, a dialog's positive button leads to a separate
 * background location request, and refusals end in French toasts or a settings page. launch()
 * finds and starts the launcher activity. answer() replies to its latest request and idles the
 * main looper, so dialogs, toasts and follow-up requests posted by the activity exist before the
 * assertions.
 */
package com.example.sos

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first request, in the order the activity must ask; the tests compare lists, so a swapped
     * order fails.
     */
    private val foreground = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Asked alone, in a second request that comes only after the dialog.
     */
    private val background = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** Starts the activity that the launcher entry of the manifest names. */
    private fun launch(): Activity {
        // Resolving the launcher category within this package starts whatever activity the
        // manifest marks as entry point; the !! fails at once if there is none.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
        // The class is loaded by name, hence the unchecked cast; setup() runs create, start and
        // resume, so the first request is already made when launch returns.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher).setup().get()
    }

    private fun answer(activity: Activity, result: Int) {
        // Reusing the last request's code and permissions lets the activity match the reply to its
        // own request; a request for two permissions gets an array of two equal results.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun asksForegroundLocationThenBackgroundLocation() {
        val activity = launch()
        assertEquals(foreground.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // The grant is recorded before the reply so the app's permission state agrees with the
        // result passed.
        shadowOf(app).grantPermissions(*foreground)
        answer(activity, PackageManager.PERMISSION_GRANTED)
        // A granted foreground pair brings up an AlertDialog, and its positive button triggers the
        // background request checked below.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(background.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Refusing background location keeps foreground access, so the toast only warns that no
        // position goes out once the alert runs in the background.
        answer(activity, PackageManager.PERMISSION_DENIED)
        assertEquals("Position non disponible quand l'alerte part en arrière-plan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everythingGrantedOnlyToasts() {
        // With all three permissions granted before launch, the activity makes no request at all
        // and just confirms with a toast.
        shadowOf(app).grantPermissions(*foreground, *background)
        val activity = launch()
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        assertEquals("Toutes les permissions sont accordées", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun foregroundRefusedToastsAndOpensTheAppSettings() {
        val activity = launch()
        // Refusing both foreground permissions toasts and opens this package's details page in
        // system settings, checked by its action and package URI.
        answer(activity, PackageManager.PERMISSION_DENIED)
        assertEquals("Sans la localisation, l'alerte partira sans position", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.example.sos", settings.dataString)
    }

    @Test
    fun approximateLocationOnlyGoesOnToBackgroundLocation() {
        val activity = launch()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Results pair with foreground by position, so fine is denied and coarse granted; the
        // activity goes on with no toast and no settings page, and shows the same dialog.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, foreground,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(background.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
