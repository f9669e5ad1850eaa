// Stand-in for the proxy core's window-insets listener: the view takes the insets as it would.
package com.github.shadowsocks.g

import android.view.View
import android.view.WindowInsets

object a : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets = view.onApplyWindowInsets(insets)
}
