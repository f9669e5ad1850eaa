// Stand-in for the proxy core's profile reload: a running service takes up the saved profile anew.
package com.github.shadowsocks.utils

import com.github.shadowsocks.bg.ProxyService

object e_2 {
    fun a() {
        if (ProxyService.current.b()) {
            ProxyService.stop()
            ProxyService.start()
        }
    }
}
