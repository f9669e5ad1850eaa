// Stand-in for the proxy core's service (the tunnel itself is device work, not rebuilt): in this
// process and plain. Start: Connecting, then a TCP connect to the selected profile's host and port
// gives Connected, or Stopped with the error as msg. Stop: Stopping, then Stopped. Traffic is the
// device's total since Connected, from android.net.TrafficStats.
package com.github.shadowsocks.bg

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.b.c_2
import com.github.shadowsocks.b.e_2
import java.net.InetSocketAddress
import java.net.Socket

object ProxyService : com.github.shadowsocks.b.a {
    internal var current = f_2.Idle
    override val state get() = current.ordinal
    internal val connections = LinkedHashSet<c_2>()
    private val base = LongArray(2)
    private val last = LongArray(2)

    fun start() {
        if (current.b()) return
        val profile = com.github.shadowsocks.database.f_2.a(com.github.shadowsocks.a.profileId)
        change(f_2.Connecting, null, profile?.host)
        Thread {
            val error = try {
                Socket().use { it.connect(InetSocketAddress(profile!!.host, profile.remotePort), 10000) }
                null
            } catch (e: Exception) {
                e.localizedMessage ?: e.toString()
            }
            Handler(Looper.getMainLooper()).post {
                if (current != f_2.Connecting) return@post
                base[0] = TrafficStats.getTotalTxBytes()
                base[1] = TrafficStats.getTotalRxBytes()
                last.fill(0)
                change(if (error == null) f_2.Connected else f_2.Stopped, error, profile?.host)
            }
        }.start()
    }

    fun stop() {
        if (!current.b()) return
        change(f_2.Stopping, null, null)
        change(f_2.Stopped, null, null)
    }

    internal fun traffic(interval: Long): e_2 {
        val tx = TrafficStats.getTotalTxBytes() - base[0]
        val rx = TrafficStats.getTotalRxBytes() - base[1]
        val stats = e_2((tx - last[0]) * 1000 / interval, (rx - last[1]) * 1000 / interval, tx, rx)
        last[0] = tx
        last[1] = rx
        return stats
    }

    private fun change(state: f_2, msg: String?, profileName: String?) {
        current = state
        connections.forEach { it.changed(state, msg, profileName) }
    }
}
