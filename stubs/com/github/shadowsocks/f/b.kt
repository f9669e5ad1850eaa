// Stand-in for the proxy core's settings listener: told which key of the store changed.
package com.github.shadowsocks.f

import androidx.preference.PreferenceDataStore

interface b {
    fun a(store: PreferenceDataStore, key: String)
}
