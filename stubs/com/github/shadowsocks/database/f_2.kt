// Stand-in for the proxy core's profile store: kept in memory, each profile saved and read as a copy.
package com.github.shadowsocks.database

object f_2 {
    private val profiles = HashMap<Long, d_2>()

    fun a() = profiles.values.toList()
    fun a(id: Long) = profiles[id]?.copy()
    fun c(profile: d_2) {
        profiles[profile.id] = profile.copy()
    }
}
