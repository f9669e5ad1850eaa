// Stand-in for the proxy core's connection to its service: the service runs in this process
// (bg.ProxyService), so there is no binder to bind, lose or see die.
package com.github.shadowsocks.b

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.bg.ProxyService
import com.github.shadowsocks.bg.f_2

class c_2(private val handler: Handler, listenForDeath: Boolean) {
    interface a {
        fun a(service: com.github.shadowsocks.b.a)
        fun a(state: f_2, msg: String?, profileName: String?)
        fun a(profileId: Long)
        fun a(profileId: Long, stats: e_2)
        fun e()
        fun f()
    }

    private var callback: a? = null
    private var timeout = 0L
    private val report = object : Runnable {
        override fun run() {
            val callback = callback ?: return
            if (ProxyService.current == f_2.Connected) callback.a(0L, ProxyService.traffic(timeout))
            handler.postDelayed(this, timeout)
        }
    }

    // connects and hands the service over
    fun a(context: Context, callback: a) {
        if (this.callback != null) return
        this.callback = callback
        ProxyService.connections += this
        handler.post { this.callback?.a(ProxyService) }
        a(timeout)
    }

    fun a(context: Context) {
        ProxyService.connections -= this
        callback = null
        handler.removeCallbacks(report)
    }

    // how often traffic is reported, in ms; 0: never
    fun a(timeout: Long) {
        this.timeout = timeout
        handler.removeCallbacks(report)
        if (timeout > 0 && callback != null) handler.postDelayed(report, timeout)
    }

    internal fun changed(state: f_2, msg: String?, profileName: String?) =
            handler.post { callback?.a(state, msg, profileName) }
}
