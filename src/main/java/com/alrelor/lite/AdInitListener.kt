/*
 * Supplies the mobile ads SDK's initialization callback; onInitializationComplete ignores the
 * status it receives.
 */
package com.alrelor.lite

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal object AdInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) { }
}
