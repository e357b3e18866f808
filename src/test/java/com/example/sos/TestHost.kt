package com.example.sos

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import java.io.File
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.TimeUnit

/** The relay stand-in from stubs/, started as the README starts it, on a free port of this machine. */
class RelayProcess(vararg codes: String) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    private val process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/relay/Relay.java", "$port") + codes
    ).redirectErrorStream(true).start()

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { println(it); lines.add(it) } }.apply { isDaemon = true }.start()
        waitUntil(30_000) { lines.any { it.contains("à l'écoute") } }
        System.setProperty("sos.relay.url", "http://127.0.0.1:$port")
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/** Runs the main looper, as Android would, until the condition holds. */
fun waitUntil(timeoutMs: Long, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "délai dépassé" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Robolectric's AppWidgetManager drops updates sent for a whole provider; this one keeps the last,
 * as the home screen would show it on every instance.
 */
@Implements(AppWidgetManager::class)
class ShadowWidgetHost : ShadowAppWidgetManager() {
    private var providerViews: RemoteViews? = null

    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
        providerViews = views
    }

    companion object {
        fun widgetText(): String? {
            val context = RuntimeEnvironment.getApplication()
            val host = shadowOf(AppWidgetManager.getInstance(context)) as ShadowWidgetHost
            val views = host.providerViews ?: return null
            return (views.apply(context, FrameLayout(context)) as TextView).text.toString()
        }
    }
}
