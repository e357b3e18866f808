/*
 * Talks to the SoS relay server over HTTP POST, sending as a bearer token the lowercase hex
 * SHA-256 of the code. Both verify and sendAlert go through post, which returns the raw HTTP
 * status, or null if anything throws. The callers turn those statuses into outcomes. sendAlert
 * builds its JSON body once and resends it, sleeping between tries, so it blocks and must run off
 * the main thread.
 */
package com.example.sos

import android.location.Location
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.min

/**
 * 通信ライン SoS 中継サーバーとの連携。
 *
 * セキュリティ: 平文の合図コードは端末の外に一切出ない。常に
 * SHA-256(合図コード) を認証ヘッダーに使う。
 */
object SosApi {
    private const val TAG = "SosApi"
    private const val TIMEOUT_MS = 10_000

    fun sha256Hex(code: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(code.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, negative bytes included, so the 32-byte
        // digest yields a 64-character string; for example, byte 0x0a becomes "0a".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** ウィジェット設定時のコード検証結果。 */
    enum class VerifyResult { OK, INVALID_CODE, TOO_MANY_ATTEMPTS, NETWORK_ERROR }

    fun verify(codeHash: String): VerifyResult {
        // A null status means post threw; any status other than 204, 401 or 429 is also reported
        // as NETWORK_ERROR.
        val status = post("/verify", codeHash, null) ?: return VerifyResult.NETWORK_ERROR
        return when (status) {
            204 -> VerifyResult.OK
            401 -> VerifyResult.INVALID_CODE
            429 -> VerifyResult.TOO_MANY_ATTEMPTS
            else -> VerifyResult.NETWORK_ERROR
        }
    }

    /**
     * SoSを送信する。ブロッキング — 失敗時は attempts 回まで
     * バックオフ(2秒、5秒、10秒)を挟んで再試行する。
     */
    fun sendAlert(codeHash: String, name: String, location: Location?, attempts: Int = 3): Boolean {
        // Latitude and longitude are added only when a location is given, and accuracy only when
        // that fix reports one.
        val payload = JSONObject().apply {
            put("name", name)
            put("timestamp", System.currentTimeMillis())
            if (location != null) {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                if (location.hasAccuracy()) put("accuracy", location.accuracy.toDouble())
            }
        }
        val backoffs = longArrayOf(2_000, 5_000, 10_000)
        repeat(attempts) { i ->
            val status = post("/alert", codeHash, payload)
            Log.d(TAG, "alert tentative ${i + 1} → $status")
            // A null status or any non-200 status other than 400 and 401 falls through to another
            // attempt.
            if (status == 200) return true
            if (status == 400 || status == 401) return false // 再試行しても無意味な状態
            // There is no wait after the last try. With attempts=3 the waits are 2 s, then 5 s.
            // With more attempts, min keeps the index at the table's end, so 10 s repeats.
            if (i < attempts - 1) Thread.sleep(backoffs[min(i, backoffs.lastIndex)])
        }
        return false
    }

    private fun post(path: String, codeHash: String, body: JSONObject?): Int? {
        var conn: HttpURLConnection? = null
        return try {
            // The base URL comes from the sos.relay.url system property when it is set, with path
            // appended to it.
            conn = (URL(System.getProperty("sos.relay.url", "https://sos.relay.example") + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Authorization", "Bearer $codeHash")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
            }
            // A call without a body still sends an empty JSON object; reading responseCode after
            // the write is what completes the exchange.
            conn.outputStream.use { it.write((body?.toString() ?: "{}").toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } catch (e: Exception) {
            Log.e(TAG, "Erreur réseau sur $path", e)
            null
        } finally {
            // Runs on success and failure alike; conn is still null if building the URL or opening
            // the connection threw.
            conn?.disconnect()
        }
    }
}
