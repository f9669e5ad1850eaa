// Stand-in for the proxy core's settings: the service mode, in a store that tells its listeners.
package com.github.shadowsocks.f

import androidx.preference.PreferenceDataStore

object a {
    private val store = SettingsStore()

    fun j() = store
    fun k() = store.getString("serviceMode", null) ?: "vpn"
}

class SettingsStore : PreferenceDataStore() {
    private val values = HashMap<String, String?>()
    private val listeners = LinkedHashSet<b>()

    override fun getString(key: String, defValue: String?) = values[key] ?: defValue
    override fun putString(key: String, value: String?) {
        values[key] = value
        listeners.toList().forEach { it.a(this, key) }
    }

    fun a(listener: b) = listeners.add(listener)
    fun b(listener: b) = listeners.remove(listener)
}
