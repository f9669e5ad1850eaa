/*
 * Robolectric tests drive MainActivity end to end against local servers. Each test gets three
 * local pieces: a listening loopback socket that plays the proxy server, an ExpiryServer answering
 * expiry lookups from a temporary accounts file, and a config file whose URL goes into the
 * remoteConfig system property. open() builds the activity and waits for its snackbar panel, and
 * connect() fills the login fields and clicks Connect. settle() alternates main-looper time with
 * real sleeps so that background socket and HTTP work can post back. Assertions read the views,
 * AppPreferences and the profile that database.f_2.a(1) returns.
 */
package com.alrelor.lite

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import backend.ExpiryServer
import com.github.shadowsocks.bg.f_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds accounts.txt and config.txt; JUnit deletes the folder after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * A getter, so every use reads the application Robolectric made for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Port 0 picks a free loopback port. The socket never accepts, but its backlog of 50 lets TCP
     * connects complete. Closing it makes later connects fail with "Connection refused".
     */
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private lateinit var backend: com.sun.net.httpserver.HttpServer
    /**
     * Stays null in tests that never call open; tearDown copes with that.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        // Only alice has a date, so any other username gets an empty body, which the screen shows
        // as "Never".
        val accounts = folder.newFile("accounts.txt").apply { writeText("alice=2027-01-31\n") }
        // Port 0 lets the OS choose, and writeConfig reads it back from backend.address. The
        // backend must therefore start before writeConfig runs.
        backend = ExpiryServer.start(0, accounts.toPath())
        writeConfig(proxy.localPort)
        // Wi-Fi is set so that connect passes the network check unless a test changes it.
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        // With the IMEI set and the permission granted, the device id is "imei-1" by default.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("imei-1")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // A null prepare result means no VPN consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun tearDown() {
        com.github.shadowsocks.a.i()
        // Undoes the serviceMode values that the proxy-mode tests write.
        com.github.shadowsocks.f.a.j().putString("serviceMode", null)
        // Skips close when the activity is already destroyed, as in the service-events test. With
        // no controller, null == false is false, so close is skipped too.
        if (controller?.get()?.isDestroyed == false) controller?.close()
        backend.stop(0)
        proxy.close()
    }

    private fun writeConfig(port: Int, password: String = "secret") {
        val config = folder.root.resolve("config.txt")
        // The keys map onto the profile: port becomes remotePort, text becomes host, and
        // udp_relay=false becomes udpOff true. expireDate is the root URL of the backend.
        config.writeText("port=$port\npassword=$password\nencryption=aes-256-gcm\ntext=localhost\nipv6=true\n" +
                "udp_relay=false\nexpireDate=http://localhost:${backend.address.port}/\n")
        // The URL stays the same across calls, so rewriting the file changes what the next fetch
        // reads.
        System.setProperty("remoteConfig", config.toURI().toString())
    }

    // lets the main looper and the app's background work run until the condition holds
    private fun settle(condition: () -> Boolean) {
        // There are 500 rounds of 20 ms looper time plus 10 ms real sleep, so about 10 s of looper
        // time before failing. The sleep gives worker threads wall time to finish and post.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun open(): MainActivity {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        // The panel appears once the config fetch has ended, whether it succeeded or not, so open
        // returns with the config settled.
        settle { activity.getSnackbar().visibility == View.VISIBLE }
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // every text that the view (the status unless named) shows from now on
    private fun MainActivity.statuses(id: Int = R.id.txtStatus) = mutableListOf<String>().also { seen ->
        findViewById<TextView>(id).doOnText { seen += it }
    }

    /**
     * Only afterTextChanged reports. Each setText therefore adds exactly one entry, and texts
     * shown before registration are missed.
     */
    private fun TextView.doOnText(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = action(s.toString())
    })

    /**
     * The defaults match the alice account. The click runs synchronously, so refusals show without
     * settling.
     */
    private fun MainActivity.connect(username: String = "alice", password: String = "pw") {
        findViewById<EditText>(R.id.edUsername).setText(username)
        findViewById<EditText>(R.id.edPassword).setText(password)
        findViewById<Button>(R.id.btnConnect).performClick()
    }

    private fun MainActivity.settleIn(state: f_2) = settle { getState() == state }

    /**
     * Replaces the capabilities of the active network. With no transports given, the activity sees
     * no network.
     */
    private fun setNetwork(vararg transports: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { caps -> transports.forEach { shadowOf(caps).addTransportType(it) } })
    }

    /**
     * A remembered login refills the fields. The config fetched at open already fills profile 1
     * before any connect.
     */
    @Test fun openFillsRememberedLoginFetchesConfigAndShowsPanel() {
        AppPreferences.instance.putBoolean("LoginRememberMe", true)
        AppPreferences.instance.putString("LoginUsername", "alice")
        AppPreferences.instance.putString("LoginPassword", "pw")
        val activity = open()
        assertEquals("alice", activity.text(R.id.edUsername))
        assertEquals("pw", activity.text(R.id.edPassword))
        val profile = com.github.shadowsocks.database.f_2.a(1)!!
        assertEquals(proxy.localPort, profile.remotePort)
        assertEquals("localhost", profile.host)
        assertEquals("secret", profile.password)
        assertEquals("aes-256-gcm", profile.method)
        assertTrue(profile.ipv6)
        // udp_relay=false in the config yields udpOff true.
        assertTrue(profile.udpOff)
    }

    /**
     * Without the property the fetch fails, yet the panel still shows. The empty expireDate then
     * turns the lookup URL into just "?username=alice", which gives the "no protocol" error.
     */
    @Test fun openShowsPanelWhenConfigFetchFailsAndConnectSaysSo() {
        System.clearProperty("remoteConfig")
        val activity = open()
        val statuses = activity.statuses()
        activity.connect()
        settle { "Could not take the remote config" in statuses && "no protocol: ?username=alice" in statuses }
    }

    /**
     * The checks run in a fixed order: network first, even with empty fields, then username, then
     * password. A cellular network counts as available.
     */
    @Test fun connectRefusesWithoutNetworkUsernameOrPassword() {
        val activity = open()
        setNetwork()
        activity.connect("", "")
        assertEquals("Network is not available, please check!", activity.text(R.id.txtStatus))
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        activity.connect("", "")
        assertEquals("Please enter username", activity.text(R.id.txtStatus))
        activity.connect("alice", "")
        assertEquals("Please enter password", activity.text(R.id.txtStatus))
        // One looper round lets any posted work run before the test asserts that nothing started.
        settle { true }
        assertFalse(activity.getState().b())
    }

    /**
     * Connecting with Remember me checked does several things at once. It saves the login, selects
     * profile 1 and copies the login, IMEI and port into it. It locks the login fields and later
     * shows alice's expiry date.
     */
    @Test fun connectSavesLoginStartsServiceAndShowsExpiry() {
        val activity = open()
        activity.findViewById<CheckBox>(R.id.chkRememberMe).isChecked = true
        val buttonTexts = activity.statuses(R.id.btnConnect)
        activity.connect()
        activity.settleIn(f_2.Connected)
        // The button shows only these two texts, in this order, with nothing in between.
        assertEquals(listOf(R.string.connecting, R.string.connected).map { activity.getString(it) }, buttonTexts)
        assertEquals("Private network is connected", activity.text(R.id.txtStatus))
        assertEquals(activity.getString(R.string.connected), activity.text(R.id.btnConnect))
        assertFalse(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertFalse(activity.findViewById<EditText>(R.id.edPassword).isEnabled)
        assertFalse(activity.findViewById<CheckBox>(R.id.chkRememberMe).isEnabled)
        val profile = com.github.shadowsocks.database.f_2.a(1)!!
        assertEquals(listOf("alice", "pw", "imei-1", proxy.localPort), listOf(profile.username, profile.loginPassword, profile.deviceId, profile.remotePort))
        assertEquals(1L, com.github.shadowsocks.a.profileId)
        // The expiry arrives from the backend after Connected, hence the wait.
        settle { activity.text(R.id.tvExpired) == "2027-01-31" }
        assertEquals("alice", AppPreferences.instance.getString("LoginUsername", ""))
        assertEquals("pw", AppPreferences.instance.getString("LoginPassword", ""))
        assertTrue(AppPreferences.instance.getBoolean("LoginRememberMe", false))
    }

    /**
     * Connecting with the box unchecked erases the stored login, so a fresh activity starts empty.
     * bob is not in accounts.txt, so his expiry is "Never".
     */
    @Test fun uncheckedRememberMeForgetsLoginAndUnknownAccountNeverExpires() {
        AppPreferences.instance.putBoolean("LoginRememberMe", true)
        AppPreferences.instance.putString("LoginUsername", "bob")
        var activity = open()
        activity.findViewById<CheckBox>(R.id.chkRememberMe).isChecked = false
        activity.connect("bob")
        settle { activity.text(R.id.tvExpired) == "Never" }
        // The first activity must be destroyed before open() replaces the controller; tearDown
        // only closes the last one.
        controller!!.close()
        activity = open()
        assertEquals("", activity.text(R.id.edUsername))
        assertFalse(activity.findViewById<CheckBox>(R.id.chkRememberMe).isChecked)
    }

    /**
     * The device id is chosen in a fixed order: IMEI, then ANDROID_ID, then a UUID stored under
     * "UUID". Each connect reads it again, so the test disconnects, by connecting again, between
     * the cases.
     */
    @Test fun deviceIdFallsBackToAndroidIdThenStoredUuid() {
        val activity = open()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        activity.connect()
        activity.settleIn(f_2.Connected)
        assertEquals("android-1", com.github.shadowsocks.database.f_2.a(1)!!.deviceId)
        activity.connect()
        activity.settleIn(f_2.Stopped)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        val statuses = activity.statuses()
        activity.connect()
        activity.settleIn(f_2.Connected)
        assertTrue("Could not take device id, login with UUID" in statuses)
        val uuid = AppPreferences.instance.getString("UUID", "")
        // 36 is the length of a UUID string: 32 hex digits plus 4 hyphens.
        assertEquals(36, uuid.length)
        assertEquals(uuid, com.github.shadowsocks.database.f_2.a(1)!!.deviceId)
        activity.connect()
        activity.settleIn(f_2.Stopped)
        // When the IMEI is refused, the fallback is ANDROID_ID, not the stored UUID, because
        // "android-2" is now set.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false) // as Android 10 and later
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-2")
        activity.connect()
        activity.settleIn(f_2.Connected)
        assertEquals("android-2", com.github.shadowsocks.database.f_2.a(1)!!.deviceId)
    }

    /**
     * On the first refusal the activity asks at once with request code 1000. Once a rationale is
     * due, it first shows a dialog whose positive button asks. A granted result then connects with
     * the IMEI, or with ANDROID_ID when the IMEI is still refused.
     */
    @Test fun phoneStatePermissionIsAskedWithRationaleThenConnects() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val activity = open()
        activity.connect()
        assertEquals(1000, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        shadowOf(activity).clearNextStartedActivities()
        activity.connect()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Robolectric does not deliver the permission result by itself, so the test calls the
        // callback directly.
        activity.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.settleIn(f_2.Connected)
        assertEquals("imei-1", com.github.shadowsocks.database.f_2.a(1)!!.deviceId)
        activity.connect()
        activity.settleIn(f_2.Stopped)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false) // as Android 10 and later
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        activity.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.settleIn(f_2.Connected)
        assertEquals("android-1", com.github.shadowsocks.database.f_2.a(1)!!.deviceId)
    }

    @Config(instrumentedPackages = ["com.alrelor.lite"]) // its clock then follows the looper's
    @Test fun configIsReusedForFiveMinutesThenFetchedAgain() {
        val activity = open()
        writeConfig(proxy.localPort, "secret2")
        activity.connect()
        activity.settleIn(f_2.Connected)
        assertEquals("secret", com.github.shadowsocks.database.f_2.a(1)!!.password)
        activity.connect()
        activity.settleIn(f_2.Stopped)
        // Six minutes of looper time is past the five-minute window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        activity.connect()
        activity.settleIn(f_2.Connected)
        assertEquals("secret2", com.github.shadowsocks.database.f_2.a(1)!!.password)
    }

    /**
     * A non-null prepare result makes the activity launch that intent for a result. Cancelling
     * shows vpn_permission_denied and starts no service, while proxy mode connects without any
     * prompt.
     */
    @Test fun refusedVpnPermissionStartsNothingAndProxyModeNeedsNone() {
        ShadowVpnService.setPrepareResult(Intent("vpn"))
        val activity = open()
        activity.connect()
        // Waits until the expiry lookup has answered before reading which activity was started.
        settle { activity.text(R.id.tvExpired).isNotEmpty() }
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals("vpn", prompt.intent.action)
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.vpn_permission_denied), activity.text(R.id.txtStatus))
        assertFalse(activity.getState().b())
        com.github.shadowsocks.f.a.j().putString("serviceMode", "proxy")
        activity.connect()
        activity.settleIn(f_2.Connected)
    }

    /**
     * With the listener closed before open, the connect is refused. The state falls back to
     * Stopped, the status gets an "Error: " prefix and the login fields unlock.
     */
    @Test fun unreachableServerShowsVpnError() {
        proxy.close()
        val activity = open()
        activity.connect()
        activity.settleIn(f_2.Stopped)
        assertTrue(activity.text(R.id.txtStatus).startsWith("Error: Connection refused"))
        assertTrue(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertEquals(activity.getString(R.string.connect), activity.text(R.id.btnConnect))
    }

    /**
     * Ctrl+G toggles the connection using whatever the fields hold. Ctrl+T is reported as handled
     * but leaves the connection as it was.
     */
    @Test fun ctrlGConnectsAndDisconnectsAndCtrlTIsTaken() {
        val activity = open()
        // The key event carries META_CTRL_ON in its meta state, so the activity sees Ctrl held;
        // the down and event times are 0.
        fun key(code: Int) = activity.onKeyShortcut(code, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_CTRL_ON))
        activity.findViewById<EditText>(R.id.edUsername).setText("alice")
        activity.findViewById<EditText>(R.id.edPassword).setText("pw")
        assertTrue(key(KeyEvent.KEYCODE_G))
        activity.settleIn(f_2.Connected)
        assertTrue(key(KeyEvent.KEYCODE_T))
        settle { true }
        assertEquals(f_2.Connected, activity.getState())
        assertTrue(key(KeyEvent.KEYCODE_G))
        activity.settleIn(f_2.Stopped)
        assertEquals("Private network is disconnected", activity.text(R.id.txtStatus))
        assertTrue(activity.findViewById<EditText>(R.id.edPassword).isEnabled)
        assertEquals(activity.getString(R.string.connect), activity.text(R.id.btnConnect))
    }

    /**
     * The totals at connect, 1000 and 5000, are the baseline. Raising them to 3000 and 9000 gives
     * 2000 and 4000 bytes, shown as 2.00 kB and 4.00 kB. Over half a second those bytes become the
     * 4.00 and 8.00 kB/s rates.
     */
    @Test fun statsBarShowsTrafficWhileStarted() {
        ShadowTrafficStats.setTotalTxBytes(1000)
        ShadowTrafficStats.setTotalRxBytes(5000)
        val activity = open()
        activity.connect()
        activity.settleIn(f_2.Connected)
        ShadowTrafficStats.setTotalTxBytes(3000)
        ShadowTrafficStats.setTotalRxBytes(9000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val figures = "▲ 4.00 kB/s   ▼ 8.00 kB/s\n▲ 2.00 kB   ▼ 4.00 kB"
        assertEquals(figures, activity.text(R.id.stats))
        // After pause and stop no more reports land. A later traffic change leaves the bar as it
        // was.
        controller!!.pause().stop()
        ShadowTrafficStats.setTotalTxBytes(8000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(figures, activity.text(R.id.stats))
    }

    /**
     * A tap before connecting posts no status at all, so the activity allows the test only while
     * connected. Closing the listener turns the next test into a refusal message.
     */
    @Test fun tapOnStatsBarTestsTheConnectionOnlyWhileConnected() {
        val activity = open()
        val statuses = activity.statuses()
        activity.findViewById<View>(R.id.stats).performClick()
        settle { true }
        assertEquals(listOf<String>(), statuses)
        activity.connect()
        activity.settleIn(f_2.Connected)
        activity.findViewById<View>(R.id.stats).performClick()
        settle { Regex("Connection test: \\d+ ms").matches(activity.text(R.id.txtStatus)) }
        proxy.close()
        activity.findViewById<View>(R.id.stats).performClick()
        settle { activity.text(R.id.txtStatus) == "Connection test failed: Connection refused" }
    }

    /**
     * After activity.e() the state reads Idle, and after f() it reaches Connected again. Changing
     * serviceMode after e() brings the service back in proxy mode. Once destroyed, the activity no
     * longer sees stops, so its state stays Connected.
     */
    @Test fun serviceEventsReconnectAndDestroyUnregisters() {
        val activity = open()
        activity.connect()
        activity.settleIn(f_2.Connected)
        activity.e()
        assertEquals(f_2.Idle, activity.getState())
        activity.f()
        activity.settleIn(f_2.Connected)
        activity.e()
        com.github.shadowsocks.f.a.j().putString("serviceMode", "proxy")
        activity.settleIn(f_2.Connected)
        assertEquals("proxy", com.github.shadowsocks.f.a.k())
        controller!!.pause().stop().destroy()
        com.github.shadowsocks.f.a.j().putString("serviceMode", "vpn")
        com.github.shadowsocks.a.i()
        settle { true }
        assertEquals(f_2.Connected, activity.getState())
    }
}
