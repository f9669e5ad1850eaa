// Stand-in for the remote config service's client: reads key=value lines from the URL that the
// system property remoteConfig names (set it to a file or server on this machine); none, or
// unreachable, gives success false. The listener is told on the main thread.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.Properties

object l {
    interface a {
        fun a(success: Boolean)
    }

    @Volatile private var values = Properties()

    fun a(listener: a) {
        Thread {
            val success = try {
                val loaded = Properties()
                URL(System.getProperty("remoteConfig")).openStream().use { loaded.load(it) }
                values = loaded
                true
            } catch (e: Exception) {
                false
            }
            Handler(Looper.getMainLooper()).post { listener.a(success) }
        }.start()
    }

    fun b(key: String): String = values.getProperty(key, "")
    fun a(key: String) = b(key).toBoolean()
}
