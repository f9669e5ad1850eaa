// Stand-in for the proxy core's profile: the server settings and the login, set as MainActivity sets them.
package com.github.shadowsocks.database

data class d_2(
        var id: Long = 0, var host: String = "", var remotePort: Int = 0, var password: String = "",
        var method: String = "", var ipv6: Boolean = false, var udpOff: Boolean = false,
        var username: String = "", var loginPassword: String = "", var deviceId: String = "") {
    fun c(id: Long) { this.id = id }
    fun a(port: Int) { remotePort = port }
    fun i(password: String) { this.password = password }
    fun g(method: String) { this.method = method }
    fun e(host: String) { this.host = host }
    fun d(ipv6: Boolean) { this.ipv6 = ipv6 }
    fun c(udpOff: Boolean) { this.udpOff = udpOff }
    fun f(username: String) { this.username = username }
    fun d(loginPassword: String) { this.loginPassword = loginPassword }
    fun a(deviceId: String) { this.deviceId = deviceId }
    fun p() = username
}
