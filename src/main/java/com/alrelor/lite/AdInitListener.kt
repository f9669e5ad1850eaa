package com.alrelor.lite

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal class AdInitListener private constructor() :
    OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) { }
    companion object {
        val INSTANCE = AdInitListener()
    }
}
