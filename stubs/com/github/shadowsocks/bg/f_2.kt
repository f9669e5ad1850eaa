// Stand-in for the proxy core's service states.
package com.github.shadowsocks.bg

enum class f_2 {
    Idle, Connecting, Connected, Stopping, Stopped;

    // true while the service can be stopped
    fun b() = this == Connecting || this == Connected
}
