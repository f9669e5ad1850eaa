// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the banner shows a plain placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * Shows a placeholder at once; the real AdView loads an ad asynchronously.
     */
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.parseColor("#FFE082"))
    }
}
