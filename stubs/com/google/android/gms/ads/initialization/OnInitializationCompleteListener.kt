// Stand-in for Google Mobile Ads (an ad service): told when initialization is done.
package com.google.android.gms.ads.initialization

interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
