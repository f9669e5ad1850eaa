// Stand-in for androidx's CoordinatorLayout (not on a reachable registry): a plain FrameLayout.
package androidx.coordinatorlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Children's layout_behavior is ignored here, unlike androidx, which applies it.
 */
open class CoordinatorLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
