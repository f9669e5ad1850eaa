// Stand-in for androidx AppCompat (not on a reachable registry): the framework's Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
