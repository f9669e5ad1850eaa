// Stand-in for the proxy core's service as a connection hands it over.
package com.github.shadowsocks.b

interface a {
    // the ordinal of the service's bg.f_2 state
    val state: Int
}
