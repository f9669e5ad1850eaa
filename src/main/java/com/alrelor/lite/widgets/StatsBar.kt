/*
 * Traffic is shown only after changeState has reported Connected. Every other state blanks the bar
 * and makes traffic updates no-ops. testConnection times a plain TCP connect to the host and port
 * of the profile that database.f_2.a(1) returns. It runs on its own thread and hands its message
 * to MainActivity.showStatus on the UI thread.
 */
package com.alrelor.lite.widgets

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.widget.TextView
import com.alrelor.lite.MainActivity
import com.github.shadowsocks.bg.f_2
import java.net.InetSocketAddress
import java.net.Socket

// The bar below the login panel: traffic while connected; a tap tests the connection.
class StatsBar(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private var connected = false

    fun changeState(state: f_2) {
        // Any state other than Connected, Connecting included, clears the text and blocks later
        // updateTraffic calls.
        connected = state == f_2.Connected
        // Showing zeros at once fills the bar before the first traffic report arrives.
        if (connected) updateTraffic(0, 0, 0, 0) else text = ""
    }

    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        if (!connected) return
        // formatFileSize uses decimal units, so 4000 bytes reads "4.00 kB".
        fun size(bytes: Long) = Formatter.formatFileSize(context, bytes)
        text = "▲ ${size(txRate)}/s   ▼ ${size(rxRate)}/s\n▲ ${size(txTotal)}   ▼ ${size(rxTotal)}"
    }

    fun testConnection() {
        // This cast throws if the bar sits in any activity other than MainActivity.
        val activity = context as MainActivity
        // A null profile ends the test silently, with no status message.
        val profile = com.github.shadowsocks.database.f_2.a(1) ?: return
        Thread {
            val start = System.currentTimeMillis()
            val result = try {
                // Waits at most 10000 ms, and the measured time covers only this connect; use
                // closes the socket at once.
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), 10000) }
                "Connection test: ${System.currentTimeMillis() - start} ms"
            } catch (e: Exception) {
                "Connection test failed: ${e.localizedMessage}"
            }
            // Views may only change on the UI thread, so the worker posts the message there.
            activity.runOnUiThread { activity.showStatus(result) }
        }.start()
    }
}
