package com.alrelor.lite

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private lateinit var backend: com.sun.net.httpserver.HttpServer
    private var controller: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        val accounts = folder.newFile("accounts.txt").apply { writeText("alice=2027-01-31\n") }
        backend = ExpiryServer.start(0, accounts.toPath())
        writeConfig(proxy.localPort)
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("imei-1")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun tearDown() {
        com.github.shadowsocks.a.i()
        com.github.shadowsocks.f.a.j().putString("serviceMode", null)
        controller?.close()
        backend.stop(0)
        proxy.close()
    }

    private fun writeConfig(port: Int) {
        val config = folder.root.resolve("config.txt")
        config.writeText("port=$port\npassword=secret\nencryption=aes-256-gcm\ntext=localhost\nipv6=true\n" +
                "udp_relay=false\nexpireDate=http://localhost:${backend.address.port}/\n")
        System.setProperty("remoteConfig", config.toURI().toString())
    }

    // lets the main looper and the app's background work run until the condition holds
    private fun settle(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun open(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        settle { activity.getSnackbar().visibility == View.VISIBLE }
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // every status the screen shows from now on
    private fun MainActivity.statuses() = mutableListOf<String>().also { seen ->
        findViewById<TextView>(R.id.txtStatus).doOnText { seen += it }
    }

    private fun TextView.doOnText(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = action(s.toString())
    })

    private fun MainActivity.connect(username: String = "alice", password: String = "pw") {
        findViewById<EditText>(R.id.edUsername).setText(username)
        findViewById<EditText>(R.id.edPassword).setText(password)
        findViewById<Button>(R.id.btnConnect).performClick()
    }

    private fun MainActivity.settleIn(state: f_2) = settle { getState() == state }

    private fun setNetwork(vararg transports: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { caps -> transports.forEach { shadowOf(caps).addTransportType(it) } })
    }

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
        assertTrue(profile.udpOff)
    }

    @Test fun openShowsPanelWhenConfigFetchFailsAndConnectSaysSo() {
        System.clearProperty("remoteConfig")
        val activity = open()
        val statuses = activity.statuses()
        activity.connect()
        settle { "Could not take the remote config" in statuses }
    }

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
        settle { true }
        assertFalse(activity.getState().b())
    }

    @Test fun connectSavesLoginStartsServiceAndShowsExpiry() {
        val activity = open()
        activity.findViewById<CheckBox>(R.id.chkRememberMe).isChecked = true
        activity.connect()
        activity.settleIn(f_2.Connected)
        assertEquals("Private network is connected", activity.text(R.id.txtStatus))
        assertEquals(activity.getString(R.string.connected), activity.text(R.id.btnConnect))
        assertFalse(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertFalse(activity.findViewById<EditText>(R.id.edPassword).isEnabled)
        assertFalse(activity.findViewById<CheckBox>(R.id.chkRememberMe).isEnabled)
        val profile = com.github.shadowsocks.database.f_2.a(1)!!
        assertEquals(listOf("alice", "pw", "imei-1", proxy.localPort), listOf(profile.username, profile.loginPassword, profile.deviceId, profile.remotePort))
        assertEquals(1L, com.github.shadowsocks.a.profileId)
        settle { activity.text(R.id.tvExpired) == "2027-01-31" }
        assertEquals("alice", AppPreferences.instance.getString("LoginUsername", ""))
        assertEquals("pw", AppPreferences.instance.getString("LoginPassword", ""))
        assertTrue(AppPreferences.instance.getBoolean("LoginRememberMe", false))
    }

    @Test fun uncheckedRememberMeForgetsLoginAndUnknownAccountNeverExpires() {
        AppPreferences.instance.putBoolean("LoginRememberMe", true)
        AppPreferences.instance.putString("LoginUsername", "bob")
        var activity = open()
        activity.findViewById<CheckBox>(R.id.chkRememberMe).isChecked = false
        activity.connect("bob")
        settle { activity.text(R.id.tvExpired) == "Never" }
        controller!!.close()
        activity = open()
        assertEquals("", activity.text(R.id.edUsername))
        assertFalse(activity.findViewById<CheckBox>(R.id.chkRememberMe).isChecked)
    }
}
