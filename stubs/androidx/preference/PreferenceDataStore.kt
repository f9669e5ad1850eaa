// Stand-in for androidx's PreferenceDataStore (not on a reachable registry): a store of settings.
package androidx.preference

abstract class PreferenceDataStore {
    open fun putString(key: String, value: String?): Unit = throw UnsupportedOperationException()
    open fun getString(key: String, defValue: String?): String? = defValue
}
