/*
 * Configuration screen for an app widget. It collects a name and a code, checks the code's hash
 * with the relay on a background thread, and only on success stores the name and hash in
 * per-widget SharedPreferences and returns RESULT_OK. The result is preset to RESULT_CANCELED, so
 * leaving early does not keep the widget. When the widget is configured again, the stored name is
 * prefilled and an empty code field reuses the stored hash.
 */
package com.example.sos

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class WidgetConfigActivity : AppCompatActivity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var etUserName: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSave: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_config)

        etUserName = findViewById(R.id.et_user_name)
        etCode = findViewById(R.id.et_code)
        btnSave = findViewById(R.id.btn_save)

        // Without extras the id stays INVALID_APPWIDGET_ID, and preferences are then read and
        // written under that id.
        intent?.extras?.let { appWidgetId = it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) }

        // ウィジェットを確定しないまま途中でキャンセルされても、誤ったウィジェットを配置しないように
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))

        // 既存の設定の再設定
        val prefs = getSharedPreferences("widget_prefs_$appWidgetId", Context.MODE_PRIVATE)
        // Preferences are keyed by widget id, so each widget instance keeps its own name and hash.
        etUserName.setText(prefs.getString("user_name", ""))
        // 平文のコードはSharedPreferencesに保存しない。検証が通ったときはSHA-256ハッシュのみを保存する。
        val existingHash = prefs.getString("code_hash", null)
        // existingHash is read only once, here; the click handler's checks and its reuse of the
        // stored hash both depend on this value.
        if (existingHash != null) etCode.hint = "Code (laisser vide pour conserver)"

        btnSave.setOnClickListener {
            val name = etUserName.text.toString().trim()
            val codeText = etCode.text.toString()
            if (name.isEmpty()) {
                Toast.makeText(this, "Saisissez votre nom", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // With a stored hash the code field may be left empty; because of this check, the !!
            // below is reached only when existingHash is non-null.
            if (codeText.isEmpty() && existingHash == null) {
                Toast.makeText(this, "Saisissez le code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // 再設定時にコードが空: 既存のハッシュで再検証する。
            val codeHash = if (codeText.isEmpty()) existingHash!! else SosApi.sha256Hex(codeText)

            // The button stays disabled during verification so a second check cannot start. verify
            // blocks on the network, hence the worker thread, and UI changes go back through
            // runOnUiThread.
            btnSave.isEnabled = false
            btnSave.text = "Vérification du code…"
            Thread {
                val result = SosApi.verify(codeHash)
                runOnUiThread {
                    btnSave.isEnabled = true
                    btnSave.text = "Enregistrer"
                    when (result) {
                        // Only OK saves anything; every other result leaves the preferences and
                        // the activity result unchanged.
                        SosApi.VerifyResult.OK -> save(name, codeHash)
                        SosApi.VerifyResult.INVALID_CODE -> Toast.makeText(this, "Code incorrect", Toast.LENGTH_LONG).show()
                        SosApi.VerifyResult.TOO_MANY_ATTEMPTS -> Toast.makeText(this, "Trop de tentatives, réessayez dans 15 minutes", Toast.LENGTH_LONG).show()
                        SosApi.VerifyResult.NETWORK_ERROR -> Toast.makeText(this, "Impossible de joindre le serveur, vérifiez la connexion", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }

    private fun save(name: String, codeHash: String) {
        getSharedPreferences("widget_prefs_$appWidgetId", Context.MODE_PRIVATE)
            .edit()
            .putString("user_name", name)
            .putString("code_hash", codeHash) // SHA-256ハッシュのみ、プレーンテキストのコードは残さない
            .apply()
        // Calls the widget's onUpdate directly for this id so it renders with the newly saved
        // preferences.
        SOSWidget().onUpdate(this, AppWidgetManager.getInstance(this), intArrayOf(appWidgetId))
        Toast.makeText(this, "Code vérifié, widget configuré", Toast.LENGTH_SHORT).show()
        // RESULT_OK with the same widget id replaces the earlier RESULT_CANCELED, so the host
        // keeps the widget.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}
