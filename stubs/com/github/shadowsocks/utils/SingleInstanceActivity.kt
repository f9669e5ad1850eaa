// Stand-in for the proxy core's single-instance guard: null, and the activity finishes, while
// another instance of its class is alive.
package com.github.shadowsocks.utils

import android.app.Activity
import java.lang.ref.WeakReference

object SingleInstanceActivity {
    private val live = HashMap<Class<*>, WeakReference<Activity>>()

    fun a(activity: Activity): Activity? {
        val other = live[activity.javaClass]?.get()
        if (other != null && other !== activity && !other.isDestroyed) {
            activity.finish()
            return null
        }
        live[activity.javaClass] = WeakReference(activity)
        return activity
    }
}
