/*
 * Asks for location permissions in two stages so that an alert sent from the widget can carry a
 * position. onCreate starts the chain by requesting foreground location. Only once approximate
 * location is held does the activity explain and request background location, on Android 10 and
 * later. Each request carries its own request code, which onRequestPermissionsResult uses to pick
 * the next step: the background stage, a warning toast, or the app's settings page.
 */
package com.example.sos

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * These request codes link each permissions result back to the stage that asked for it.
         * Only the foreground result can lead to another request.
         */
        private const val REQUEST_FOREGROUND = 1
        private const val REQUEST_BACKGROUND = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkAndRequestPermissions()
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Only the permissions still missing are requested. If coarse is granted and fine is denied,
     * the array holds just fine location. If both are granted, the flow goes straight to the
     * background stage.
     */
    private fun checkAndRequestPermissions() {
        // Étape 1 — localisation au premier plan (obligatoire pour joindre sa position)
        val foreground = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).filterNot { isGranted(it) }

        if (foreground.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, foreground.toTypedArray(), REQUEST_FOREGROUND)
        } else {
            requestBackgroundLocationIfNeeded()
        }
    }

    /**
     * On Android 9 and below, or once background location is held, only the success toast is
     * shown. The dialog comes first so the user knows what to pick before the system screen opens.
     * "Plus tard" closes it without any request.
     */
    private fun requestBackgroundLocationIfNeeded() {
        // Étape 2 — localisation en arrière-plan (Android 10+), à demander séparément,
        // après la localisation au premier plan. L'utilisateur doit choisir
        // « Toujours autoriser » sur l'écran système qui s'ouvre.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            AlertDialog.Builder(this)
                .setTitle("Localisation en arrière-plan")
                .setMessage(
                    "Pour joindre votre position à l'alerte envoyée depuis le widget, " +
                    "choisissez « Toujours autoriser » sur l'écran suivant."
                )
                .setPositiveButton("Continuer") { _, _ ->
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        REQUEST_BACKGROUND
                    )
                }
                .setNegativeButton("Plus tard", null)
                .show()
        } else {
            Toast.makeText(this, "Toutes les permissions sont accordées", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array counts as not granted. This value is read only in the background
        // branch.
        val granted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }

        when (requestCode) {
            REQUEST_FOREGROUND -> {
                if (isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Background location is asked for only after foreground location has been
                    // granted; approximate location alone is enough.
                    requestBackgroundLocationIfNeeded()
                } else {
                    Toast.makeText(this,
                        "Sans la localisation, l'alerte partira sans position",
                        Toast.LENGTH_LONG).show()
                    // « Ne plus demander » a été coché : la boîte de dialogue système
                    // ne s'affichera plus — on propose les réglages de l'application.
                    val permanentlyDenied = permissions.filterNot { isGranted(it) }.any {
                        // Any denied permission whose rationale should not be shown is taken as
                        // permanently denied.
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, it)
                    }
                    // Settings open only when a permission that is still denied has no rationale
                    // to show.
                    if (permanentlyDenied) openAppSettings()
                }
            }
            REQUEST_BACKGROUND -> {
                // Only a refusal is reported. A grant ends the flow without a message.
                if (!granted) {
                    Toast.makeText(this,
                        "Position non disponible quand l'alerte part en arrière-plan",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The package URI built from this app's own package name opens this app's details screen,
     * where location can be enabled by hand.
     */
    private fun openAppSettings() {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null))
        )
    }
}
