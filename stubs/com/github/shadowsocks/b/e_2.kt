// Stand-in for the proxy core's traffic figures: rates in bytes a second, totals in bytes.
package com.github.shadowsocks.b

class e_2(private val txRate: Long, private val rxRate: Long, private val txTotal: Long, private val rxTotal: Long) {
    fun f() = txRate
    fun a() = rxRate
    fun g() = txTotal
    fun e() = rxTotal
}
