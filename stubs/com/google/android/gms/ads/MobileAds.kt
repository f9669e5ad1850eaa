// Stand-in for Google Mobile Ads (an ad service, not rebuilt): initialization that completes at once.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /**
     * Calls back inside the call; the real SDK calls back later.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
            listener.onInitializationComplete(object : InitializationStatus {})
}
