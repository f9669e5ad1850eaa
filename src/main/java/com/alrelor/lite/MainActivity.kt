/*
 * Runs the login screen: it collects a username, password and device identifier, merges them with
 * a remotely fetched config into profile 1, saves that profile, and then goes through the system
 * VPN consent before calling com.github.shadowsocks.a.h(). State reports arrive through the
 * overridden a(...) callbacks, and all of them pass into applyState, which keeps the stats bar,
 * status line, button and login fields in step. A connect click goes through attemptLogin: it
 * checks the network and the fields, gets the device id (asking for READ_PHONE_STATE first if
 * needed), then either reuses a config loaded within the last 300 seconds or requests a new one
 * with l.a(this), whose a(success) result finishes the save-and-start path. After each start,
 * ExpireDateFetcher fetches an expiry text over HTTP and shows it. The shared connection and
 * handler are set up in onCreate, adjusted in onStart and onStop, and released in onDestroy.
 */
package com.alrelor.lite

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceDataStore

import com.alrelor.lite.widgets.StatsBar
import com.github.shadowsocks.b.c_2
import com.github.shadowsocks.bg.f_2
import com.github.shadowsocks.bg.l
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.github.shadowsocks.utils.e_2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Implements the c_2.a, com.github.shadowsocks.f.b and l.a callback interfaces; the several a(...)
 * overrides below are those callbacks and differ only in their parameter types.
 */
class MainActivity : AppCompatActivity(), c_2.a, com.github.shadowsocks.f.b, l.a {
    private lateinit var usernameField: EditText
    private lateinit var passwordField: EditText
    private lateinit var rememberCheckBox: CheckBox
    private lateinit var statusText: TextView
    private lateinit var expiredText: TextView
    lateinit var adView: AdView
    /**
     * Taken from the config's expireDate entry only when a config load succeeds, and empty until
     * then; the username query is appended to it unchanged.
     */
    private var serverUrl: String = ""
    /**
     * configLoaded and configTime are set together after profile 1 is saved; attemptLogin reuses
     * the stored config while the current epoch second minus configTime is at most 300.
     */
    private var configLoaded: Boolean = false
    private var configTime: Int = 0
    /**
     * Filled in by attemptLogin or by the permission result, in this order of preference: the
     * telephony id, then ANDROID_ID, then a UUID kept in preferences. It is written into the
     * profile before each save.
     */
    private var deviceId: String = ""

    private lateinit var snackbar: CoordinatorLayout
    private lateinit var connectButton: Button
    private lateinit var statsBar: StatsBar
    /**
     * The last state given to applyState, starting at Idle; toggleConnection and the stats bar
     * click read it.
     */
    private var state = f_2.Idle

    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread, so work posted here runs on the UI thread; onDestroy drops any posts still pending.
     */
    private val handler = Handler()
    private val connection = c_2(handler, true)

    /**
     * Maps the service's numeric state to an f_2 entry by its ordinal; if reading it throws
     * RemoteException, Idle is used instead.
     */
    override fun a(service: com.github.shadowsocks.b.a) {
        val state = try {
            f_2.values()[service.state]
        } catch (_: RemoteException) {
            f_2.Idle  // the well-defined initial state
        }
        applyState(state, null, false)
    }



    /**
     * Forwards every state report to applyState along with its error message, if there is one.
     */
    override fun a(state: f_2, msg: String?, profileName: String?) =
            applyState(state, msg, true)

    /**
     * The one place the UI follows the state. It updates the stats bar, shows msg inside
     * vpn_error, stores the state, notifies statusListener and then styles the button. Stopped
     * unlocks the login fields, Connected locks them, Connecting only restyles the button, and
     * every other state, Idle included, changes nothing more.
     */
    private fun applyState(state: f_2, msg: String?, animate: Boolean) {
        statsBar.changeState(state)
        if (msg != null) showStatus(getString(R.string.vpn_error, msg))
        this.state = state
        // statusListener is private to the companion and never assigned in this class, so ?.invoke
        // does nothing while it is null.
        statusListener?.invoke(this.state)

        when (this.state) {
            f_2.Stopped -> {
                passwordField.isEnabled = true
                usernameField.isEnabled = true
                rememberCheckBox.isEnabled = true

                // The disconnected notice appears only when the stop came without an error, so a
                // vpn_error text shown above stays on screen.
                if (msg == null) showStatus("Private network is disconnected")

                connectButton.setText(R.string.connect)
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#4696ff"))

            }
            f_2.Connecting -> {
                connectButton.setText(R.string.connecting)
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
            }

            f_2.Connected -> {

                passwordField.isEnabled = false
                usernameField.isEnabled = false
                rememberCheckBox.isEnabled = false

                showStatus("Private network is connected")

                connectButton.setText(R.string.connected)
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1c8c05"))

            }
            else -> {
            }
        }
    }


    /**
     * If state.b() is true, calls com.github.shadowsocks.a.i(); otherwise starts the login flow.
     * Both the connect button and Ctrl+G come here.
     */
    private fun toggleConnection() = if (state.b()) com.github.shadowsocks.a.i() else attemptLogin()

    fun getSnackbar() = snackbar
    fun getState() = state

    override fun a(profileId: Long) { }
    /**
     * Only traffic reported for profile id 0 reaches the stats bar; reports for any other id are
     * dropped.
     */
    override fun a(profileId: Long, stats: com.github.shadowsocks.b.e_2) {
        if (profileId == 0L)
            statsBar.updateTraffic(stats.f(), stats.a(), stats.g(), stats.e())
    }

    fun showStatus(text: CharSequence) {
        statusText.text = text
    }
    /**
     * When the serviceMode preference changes, the handler runs connection.a(this) and then
     * connection.a(this, this), the same pair f() uses. Posting it delays the work until the
     * current callback has returned.
     */
    override fun a(store: PreferenceDataStore, key: String) {
        if (key == "serviceMode") {
            handler.post {
                connection.a(this)
                connection.a(this, this)
            }
        }
    }

    override fun e() = applyState(f_2.Idle, null, false)
    override fun f() {
        connection.a(this)
        connection.a(this, this)
    }

    /**
     * The l.a result callback. It loads profile 1, or a new d_2 if that lookup returns null. When
     * success is true it copies the config entries into the profile. In every case it then adds
     * the typed credentials and deviceId, saves the profile, calls com.github.shadowsocks.a.a(1)
     * and e_2.a(), starts the expiry fetch and begins the VPN consent path.
     */
    override fun a(success: Boolean) {

        com.github.shadowsocks.database.f_2.a()
        var profile = com.github.shadowsocks.database.f_2.a(1)
        if (profile == null) profile = com.github.shadowsocks.database.d_2()

        profile.c(1)
        if (success) {
            // Trimming comes before parsing, so " 443 " gives 443; any text that is not a whole
            // number makes toInt throw, and nothing in this method catches it.
            profile.a(l.b("port").trim().toInt())
            profile.i(l.b("password").trim())
            profile.g(l.b("encryption").trim())
            profile.e(l.b("text").trim())
            profile.d(l.a("ipv6"))
            // The stored flag is the opposite of udp_relay: a config with udp_relay true stores
            // false.
            profile.c(!l.a("udp_relay"))

            // Set only on success; after a failed load the URL below uses the previous serverUrl,
            // which may still be empty.
            serverUrl = l.b("expireDate")

        }else{
            showStatus("Could not take the remote config")
        }


        // The credentials and deviceId are written whether or not the config arrived.
        profile.f(usernameField.text.toString())
        profile.d(passwordField.text.toString())
        profile.a(deviceId)


        try {

            // configLoaded and configTime are set only if this save does not throw, and they are
            // set even when success was false.
            com.github.shadowsocks.database.f_2.c(profile)
            configLoaded = true
            configTime = (System.currentTimeMillis() / 1000).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        com.github.shadowsocks.a.a(1)
        e_2.a()

        // p() is URL-encoded as UTF-8, so a value such as "a b" is sent as a+b.
        val url = serverUrl+"?username="+URLEncoder.encode(profile.p(), "UTF-8")
        ExpireDateFetcher().execute(url)

        // When com.github.shadowsocks.f.a.k() returns "vpn", VpnService.prepare returns an Intent
        // if the user has not yet agreed and null if they already have. In the null case
        // onActivityResult is called directly with RESULT_OK, so both routes end in the same
        // branch.
        if (com.github.shadowsocks.f.a.k() == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(intent, 1) else onActivityResult(1, Activity.RESULT_OK, null)
        } else com.github.shadowsocks.a.h()
    }
    /**
     * Request code 1 is the VPN consent: approval calls com.github.shadowsocks.a.h(), while a
     * refusal shows vpn_permission_denied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        1 -> if (resultCode == Activity.RESULT_OK) com.github.shadowsocks.a.h() else showStatus(getString(R.string.vpn_permission_denied))
        else -> super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When SingleInstanceActivity.a(this) returns null, setup stops here and none of the
        // lateinit views below get assigned.
        if(SingleInstanceActivity.a(this) == null ) return
        setContentView(R.layout.activity)

        MobileAds.initialize(this, AdInitListener)

        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder()
                .build()
        adView.loadAd(adRequest)

        usernameField = findViewById(R.id.edUsername)
        passwordField = findViewById(R.id.edPassword)
        rememberCheckBox = findViewById(R.id.chkRememberMe)
        statusText = findViewById(R.id.txtStatus)
        expiredText = findViewById(R.id.tvExpired)

        // The fields are prefilled only when attemptLogin last stored LoginRememberMe as true.
        rememberCheckBox.isChecked = AppPreferences.instance.getBoolean("LoginRememberMe", false)

        if(rememberCheckBox.isChecked){
            usernameField.setText(AppPreferences.instance.getString("LoginUsername", ""))
            passwordField.setText(AppPreferences.instance.getString("LoginPassword", ""))
        }

        snackbar = findViewById(R.id.snackbar)
        snackbar.setOnApplyWindowInsetsListener(com.github.shadowsocks.g.a)

        statsBar = findViewById(R.id.stats)
        // Tapping the stats bar runs testConnection only while the state is Connected; at any
        // other time the tap does nothing.
        statsBar.setOnClickListener {
            if (state == f_2.Connected) statsBar.testConnection()
        }


        connectButton = findViewById(R.id.btnConnect)
        connectButton.setOnClickListener { toggleConnection() }
        // Idle matches none of applyState's styled branches, so the button keeps its layout
        // defaults until the first state report.
        applyState(f_2.Idle, null, false)
        connection.a(this, this)

        // Paired with the b(this) call in onDestroy; in between, this activity's a(store, key)
        // override receives the serviceMode changes.
        com.github.shadowsocks.f.a.j().a(this)


        // The startup config request. This listener copies the config into profile 1 just as
        // a(success) does, but it saves only on success and leaves credentials, start and expiry
        // fetch to a later login. Because configTime is set here, a connect click within 300
        // seconds skips a new request.
        l.a(object : l.a {
            override fun a(success: Boolean) {

                com.github.shadowsocks.database.f_2.a()
                var profile = com.github.shadowsocks.database.f_2.a(1)
                if (profile == null) profile = com.github.shadowsocks.database.d_2()

                profile.c(1)
                if (success) {
                    profile.a(l.b("port").trim().toInt())
                    profile.i(l.b("password").trim())
                    profile.g(l.b("encryption").trim())
                    profile.e(l.b("text").trim())
                    profile.d(l.a("ipv6"))
                    profile.c(!l.a("udp_relay"))

                    serverUrl = l.b("expireDate")
                    try {

                        com.github.shadowsocks.database.f_2.c(profile)
                        configLoaded = true
                        configTime = (System.currentTimeMillis() / 1000).toInt()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    e_2.a()
                }

                // Alpha is reset to 0 before fading to 1 over 700 ms, whether or not the config
                // succeeded; visibility is set to VISIBLE only when the fade ends.
                snackbar.alpha = 0f
                snackbar.animate().alpha(1f)
                        .setDuration(700)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                snackbar.visibility = View.VISIBLE
                            }
                        })
            }
        })

    }

    /**
     * Undoes the setup from onCreate: b(this) on com.github.shadowsocks.f.a.j() and the
     * single-argument connection.a(this) that f() also uses. BackupManager.dataChanged asks the
     * system to schedule a backup, and the handler's pending posts are removed so none of them
     * runs after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        com.github.shadowsocks.f.a.j().b(this)
        connection.a(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }

    // Ctrl+G toggles the connection; Ctrl+T is consumed without action
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent) = when {
        keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
            toggleConnection()
            true
        }
        keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
            true
        }
        else -> false
    }

    override fun onStart() {
        super.onStart()
        // Paired with connection.a(0) in onStop, which runs before super.onStop.
        connection.a(500)
    }

    override fun onStop() {
        connection.a(0)
        super.onStop()
    }

    /**
     * Acts only on request code 1000 when the first result is granted; an empty result array, as
     * happens when the request is interrupted, does nothing. It builds deviceId the same way
     * attemptLogin does, then always calls l.a(this), skipping the 300-second reuse check.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty())
        {

        }
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                1000 -> {
                    val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                    if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // Chooses the identifier by API level: O and later use getImei, and M
                        // through N use getDeviceId, both taking slot 0 when phoneCount is 2,
                        // while older versions use deviceId. A SecurityException gives an empty
                        // string, which lets the fallbacks below take over.
                        deviceId = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                if (telephonyManager.phoneCount == 2) {
                                    telephonyManager.getImei(0)
                                } else {
                                    telephonyManager.imei
                                }
                            }else{
                                if (telephonyManager.phoneCount == 2) {
                                    telephonyManager.getDeviceId(0)
                                } else {
                                    telephonyManager.deviceId
                                }
                            }

                        } else telephonyManager.deviceId } catch (e: SecurityException) { "" }
                        // ANDROID_ID is the second choice, used when the telephony id is empty.
                        if (deviceId.isEmpty()) {

                            deviceId = Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID)
                        }
                        // The last resort reuses the UUID stored under "UUID" or creates a new
                        // one, and stores it back so later logins send the same value.
                        if (deviceId.isEmpty()) {

                            showStatus("Could not take device id, login with UUID")
                            deviceId = AppPreferences.instance.getString("UUID", UUID.randomUUID().toString())
                            AppPreferences.instance.putString("UUID", deviceId)
                        }



                        try {
                            l.a(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showStatus(e.localizedMessage)
                        }

                    }


                }

            }
        }
    }

    /**
     * Returns true when no request is needed (below M, or the permission is already granted) and
     * false after starting one. If the system says a rationale should be shown, a dialog that
     * cannot be dismissed comes first, and its only button asks again with the same code through
     * PhonePermissionClickListener. The answer always arrives in onRequestPermissionsResult.
     */
    fun requestPhoneStatePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) !=

                    PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {

                    AlertDialog.Builder(activity).setTitle("Permission Request")
                            .setMessage("To backup data state to our sever, we need your device id for authenticate")
                            .setCancelable(false).setPositiveButton(android.R.string.yes, PhonePermissionClickListener(activity, requestCode))
                            .show()

                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
                }
                return false
            }
        }
        return true
    }


    /**
     * Stops with a status message at the first failed check: network, username, password. The
     * remember-me choice is saved before the permission step, so it is kept even if the login
     * stops there.
     */
    private fun attemptLogin() {

        if (!isNetworkAvailable()) {
            showStatus("Network is not available, please check!")
            return
        }

        val username = usernameField.text
        if (username.isEmpty()) {
            showStatus("Please enter username")
            return
        }
        val password = passwordField.text
        if (password.isEmpty()) {
            showStatus("Please enter password")
            return
        }
        // When the box is unchecked only the flag is cleared; a username and password saved
        // earlier stay in preferences.
        if (rememberCheckBox.isChecked) {
            AppPreferences.instance.putString("LoginUsername", usernameField.text.toString())
            AppPreferences.instance.putString("LoginPassword", passwordField.text.toString())
            AppPreferences.instance.putBoolean("LoginRememberMe", true)

        } else {
            AppPreferences.instance.putBoolean("LoginRememberMe", false )
        }


        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The return value is ignored, and the login continues in onRequestPermissionsResult
            // under code 1000 if the user grants.
            requestPhoneStatePermission(this, 1000)
            return
        } else{

            deviceId = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    if (telephonyManager.phoneCount == 2) {
                        telephonyManager.getImei(0)
                    } else {
                        telephonyManager.imei
                    }
                }else{
                    if (telephonyManager.phoneCount == 2) {
                        telephonyManager.getDeviceId(0)
                    } else {
                        telephonyManager.deviceId
                    }
                }

            } else telephonyManager.deviceId } catch (e: SecurityException) { "" }
            if (deviceId.isEmpty()) {

                deviceId = Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID)
            }
            if (deviceId.isEmpty()) {

                showStatus("Could not take device id, login with UUID")
                deviceId = AppPreferences.instance.getString("UUID", UUID.randomUUID().toString())
                AppPreferences.instance.putString("UUID", deviceId)
            }
        }

        // a remote config fetched within the last five minutes is reused
        val current = (System.currentTimeMillis() / 1000).toInt()
        // Worked example: if the config was saved at configTime 1000, a login at 1250 (250 ≤ 300)
        // reuses it, while one at 1301 calls l.a(this) again. A clock set backwards gives a
        // negative difference, which also counts as recent.
        if(configLoaded && (current - configTime) <= 300) {


            // The config entries are not copied again here; the port, password and other fields
            // already stored in profile 1 are used as they are.
            com.github.shadowsocks.database.f_2.a()
            var profile = com.github.shadowsocks.database.f_2.a(1)

            if (profile == null) profile = com.github.shadowsocks.database.d_2()
            profile.c(1)
            profile.f(usernameField.text.toString())
            profile.d(passwordField.text.toString())
            profile.a(deviceId)

            // A failed save is only logged, and the start sequence below still runs. configTime is
            // not refreshed on this path, so the 300 seconds still count from the last fetch.
            try {
                com.github.shadowsocks.database.f_2.c(profile)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            com.github.shadowsocks.a.a(1)
            e_2.a()

            val url = serverUrl + "?username=" + URLEncoder.encode(profile.p(), "UTF-8")

            ExpireDateFetcher().execute(url)

            if (com.github.shadowsocks.f.a.k() == "vpn") {
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else {
                    onActivityResult(1, Activity.RESULT_OK, null)
                }

            } else com.github.shadowsocks.a.h()
        }else {

            // Any exception that l.a(this) throws directly is logged and its message is shown as
            // the status.
            try {
                l.a(this)
            } catch (e: Exception) {
                e.printStackTrace()
                showStatus(e.localizedMessage)
            }

        }
    }

    /**
     * An inner class, so onPostExecute can reach expiredText. doInBackground sends one GET to the
     * first URL and returns the whole body. On any exception it posts the error text to the status
     * line through runOnUiThread, because showStatus touches a view, and returns null.
     */
    private inner class ExpireDateFetcher : AsyncTask<String, String, String?>() {

        override fun doInBackground(vararg urls: String): String? {
            val url = urls.first()
            var result: String? = null
            var urlConnection: HttpURLConnection? = null

            try {
                urlConnection = URL(url).openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.doOutput = false


                // use closes the reader even if readText throws, and the connection is
                // disconnected on both the success path and the failure path.
                BufferedReader(InputStreamReader(urlConnection.inputStream)).use {
                    result = it.readText()
                }
                urlConnection.disconnect()
                return result

            } catch (e: Exception) {
                urlConnection?.disconnect()
                runOnUiThread {
                    showStatus(e.localizedMessage ?: e.toString())
                }
            }
            return result
        }


        /**
         * Handles three outcomes: null (the request failed) clears the label, an empty body shows
         * Never, and any other body is shown as it is.
         */
        override fun onPostExecute(text: String?) {
            if(text == null){
                expiredText.text = null
            }else if(text.isEmpty()){
                expiredText.text = "Never"
            }else {
                expiredText.text = text
            }
        }


    }
    /**
     * Because the listener sits on the companion, it is shared by every instance of the activity
     * rather than held by each one.
     */
    companion object {
        private var statusListener: ((f_2) -> Unit)? = null

    }
    /**
     * From M on, the active network must report Wi-Fi, cellular or Ethernet transport, so a
     * network with only Bluetooth transport counts as unavailable. Before M, only TYPE_WIFI or
     * TYPE_MOBILE count. A missing ConnectivityManager or no active network returns false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true
                    }
                }
            }
        } else {
            if (connectivityManager != null) {
                val activeNetwork = connectivityManager.activeNetworkInfo
                if (activeNetwork != null) {
                    return activeNetwork.type == ConnectivityManager.TYPE_WIFI || activeNetwork.type == ConnectivityManager.TYPE_MOBILE
                }
            }
        }
        return false
    }
}
