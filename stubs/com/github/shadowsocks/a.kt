// Stand-in for the proxy core's entry point: selects the profile, starts and stops the service.
package com.github.shadowsocks

import com.github.shadowsocks.bg.ProxyService

object a {
    var profileId = 0L

    fun a(id: Long) {
        profileId = id
    }

    fun h() = ProxyService.start()
    fun i() = ProxyService.stop()
}
