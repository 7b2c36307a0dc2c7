/*
 * Robolectric tests for HikariVpnService and VpnTileService. The shadow classes replace
 * VpnService.Builder, protect and getConnectionOwnerUid, so the tests can read what the service
 * asked of Android without a real TUN device. The libbox stub's CommandServer calls back into the
 * service's openTun and interface monitor. The shadows and the service keep their state in
 * companion objects that outlive a single test, so reset restores them first. Work that finishes
 * after startCommand returns is waited for with await, which idles the main looper between polls.
 */
package app.getlux.app.xlc

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.service.quicksettings.Tile
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.StringIterator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Test-side stand-in for the TUN device: records what openTun adds and hands out a temp file. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * Companion fields are static, so a test can read what any builder instance recorded. reset
     * clears added and establishNull before each test.
     */
    companion object {
        /**
         * A copy-on-write list lets the test thread read entries while another thread appends
         * them.
         */
        val added = CopyOnWriteArrayList<String>()
        /**
         * When true, establish returns null, as Android's establish does when the VPN may not
         * start.
         */
        @Volatile var establishNull = false
        /**
         * The last descriptor handed out, kept so a test can check afterwards that the service
         * closed it.
         */
        @Volatile var tun: ParcelFileDescriptor? = null
        /**
         * A latch with count 0 lets establish pass at once. A test sets count 1 to hold establish
         * until it counts the latch down.
         */
        @Volatile var gate = CountDownLatch(0)
    }

    /**
     * Robolectric injects the real Builder here, so every recording method can return it and
     * chained builder calls keep working.
     */
    @RealObject lateinit var builder: VpnService.Builder

    /**
     * Records the entry, then returns the builder, just as the real setters return it for
     * chaining.
     */
    private fun add(entry: String): VpnService.Builder = builder.also { added += entry }

    @Implementation fun setMtu(mtu: Int) = add("mtu $mtu")
    @Implementation fun addAddress(address: String, prefixLength: Int) = add("address $address/$prefixLength")
    @Implementation fun addDnsServer(address: String) = add("dns $address")
    @Implementation fun addRoute(address: String, prefixLength: Int) = add("route $address/$prefixLength")
    /**
     * IpPrefix prints its address through the JVM's InetAddress, so IPv6 prefixes are recorded in
     * full form, such as "fd00:0:0:0:0:0:0:0/8".
     */
    @Implementation fun addRoute(prefix: IpPrefix) = add("route $prefix")
    @Implementation fun excludeRoute(prefix: IpPrefix) = add("exclude $prefix")
    @Implementation fun addDisallowedApplication(packageName: String) = add("disallow $packageName")
    /**
     * Waits up to five seconds on gate and then goes on even if it is still closed. A temp file
     * opened read-write supplies a real descriptor whose validity a test can check after stop.
     */
    @Implementation fun establish(): ParcelFileDescriptor? {
        gate.await(5, TimeUnit.SECONDS)
        return if (establishNull) null else
            ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE).also { tun = it }
    }
}

/** Records the sockets that the service protects from its own tunnel. */
@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    /**
     * Every descriptor passed to protect, in call order.
     */
    companion object { val protectedFds = CopyOnWriteArrayList<Int>() }

    /**
     * Adding to a list gives true, so protect always reports success.
     */
    @Implementation fun protect(fd: Int): Boolean = protectedFds.add(fd)
}

/** Lets a test choose the uid that owns a connection. */
@Implements(ConnectivityManager::class)
class ShadowOwnerConnectivityManager : ShadowConnectivityManager() {
    /**
     * The uid returned for every connection. A test sets -1 to get the answer Android gives when
     * no owner is found.
     */
    companion object { @Volatile var ownerUid = 0 }

    /**
     * Ignores the protocol and both addresses, so only ownerUid decides the result.
     */
    @Implementation
    fun getConnectionOwnerUid(protocol: Int, local: java.net.InetSocketAddress, remote: java.net.InetSocketAddress) = ownerUid
}

/** A certificate that is only its encoded bytes. */
class EncodedCertificate(private val bytes: ByteArray) : Certificate("X.509") {
    /**
     * Only the encoded bytes matter here. verify accepts every key and there is no public key.
     */
    override fun getEncoded() = bytes
    override fun verify(key: PublicKey?) = Unit
    override fun verify(key: PublicKey?, sigProvider: String?) = Unit
    override fun getPublicKey(): PublicKey? = null
    override fun toString() = "certificate"
}

/** Test-side stand-in for Android's AndroidCAStore, holding two certificates. */
class CaStoreSpi : KeyStoreSpi() {
    /**
     * mapOf keeps insertion order, so the aliases enumerate as "a" then "b".
     * handsOverTheSystemCertificates relies on this order for its expected PEM list.
     */
    companion object { val certs = mapOf("a" to EncodedCertificate(byteArrayOf(1, 2, 3)), "b" to EncodedCertificate(byteArrayOf(-1, 0))) }

    /**
     * Nothing to read: the two entries are fixed in certs.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineAliases() = Collections.enumeration(certs.keys)
    override fun engineGetCertificate(alias: String?) = certs[alias]
    override fun engineSize() = certs.size
    override fun engineContainsAlias(alias: String?) = alias in certs
    override fun engineIsCertificateEntry(alias: String?) = alias in certs
    /**
     * Holds only certificate entries. Key lookups give null, and every write or delete does
     * nothing.
     */
    override fun engineIsKeyEntry(alias: String?) = false
    override fun engineGetKey(alias: String?, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String?): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = Unit
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = Unit
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = Unit
    override fun engineDeleteEntry(alias: String?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class, ShadowOwnerConnectivityManager::class])
class HikariVpnServiceTest {
    /**
     * A minimal config with one tun inbound: an IPv4 /30 and an IPv6 /126 address, MTU 1400 and
     * auto_route, but no route lists. The stub therefore adds a default route for each family.
     */
    private val tunConfig = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe::1/126"],"mtu":1400,"auto_route":true}]}"""
    /**
     * Getters, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun reset() {
        // These statics carry over from earlier tests. Setting the prepare result to null makes
        // VpnService.prepare report that permission is already granted.
        HikariVpnService.status = "Stopped"
        HikariVpnService.config = ""
        ShadowTunBuilder.added.clear()
        ShadowTunBuilder.establishNull = false
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * The config is set before the service is built, because the service reads it from the
     * companion. The default action is the test action, which the rapid-start test shows is not
     * counted. startCommand passes flags 0 and startId 1.
     */
    private fun start(config: String = tunConfig, action: String? = "app.getlux.test.VPN_START"): ServiceController<HikariVpnService> {
        HikariVpnService.config = config
        return Robolectric.buildService(HikariVpnService::class.java, Intent(action)).create().startCommand(0, 1)
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds plus looper time. Idling the
     * main looper first runs posted work such as notification updates and network callbacks.
     */
    private fun await(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Returns the controller once the status reads "Started", so the caller can stop or destroy
     * it.
     */
    private fun startTunnel(config: String = tunConfig) = start(config).also { await { HikariVpnService.status == "Started" } }

    /**
     * A failed start must stop the service by itself, return the status to "Stopped" and leave no
     * network callback registered.
     */
    private fun awaitFailedStart(service: HikariVpnService) {
        await { shadowOf(service).isStoppedBySelf }
        assertEquals("Stopped", HikariVpnService.status)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    /**
     * Drains the iterator. A libbox iterator can be read only once.
     */
    private fun StringIterator.toList() = buildList { while (hasNext()) add(next()) }

    /**
     * Builds the encrypted saved-config format: Base64 of a 16-byte salt, a 16-byte IV and the
     * AES-CBC ciphertext, keyed by PBKDF2-HMAC-SHA256 with 10,000 rounds and 256 bits.
     * startsFromTheSavedConfig passes only if the service reads this layout back.
     */
    private fun encrypt(plain: String, passphrase: String): String {
        // Fixed salt and IV make the output the same on every run.
        val salt = ByteArray(16) { it.toByte() }
        val iv = ByteArray(16) { (it * 3).toByte() }
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, 10_000, 256)
        val key = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
        // PKCS5 padding pads the ciphertext to a multiple of 16 bytes, so the decoded blob is 32
        // bytes of salt and IV followed by whole AES blocks.
        return java.util.Base64.getEncoder().encodeToString(salt + iv + cipher.doFinal(plain.toByteArray()))
    }

    @Test
    fun startsTheTunnelFromTheGivenConfig() {
        // get returns the service right after startCommand. The first foreground notification
        // shows the connecting text before the tunnel is up.
        val service = start().get()
        assertEquals("正在连接…", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 1 is replaced in place once the tunnel comes up, so the test waits for its
        // text to change.
        await { notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "已连接" }
        assertEquals("Started", HikariVpnService.status)
        // containsAll, not equality, because routes, DNS and disallow entries are recorded as
        // well.
        assertTrue(ShadowTunBuilder.added.containsAll(listOf("mtu 1400", "address 172.19.0.1/30")))
    }

    @Test
    fun startsFromTheSavedConfig() {
        // Each saved form gets its own MTU (1301, 1302, 1303), so the builder's record shows that
        // all three were read.
        val saved = File(app.filesDir, "last_config.json")
        val keyFile = File(app.filesDir, "config_key")
        fun config(mtu: Int) = tunConfig.replace("1400", "$mtu")
        keyFile.writeText("secret")
        saved.writeText(encrypt(config(1301), "secret"))
        // An empty config makes the service fall back to the saved file. Destroying the service
        // returns it to "Stopped", without which the next start would be ignored.
        startTunnel("").destroy()
        keyFile.delete()
        // With config_key deleted, the passphrase is the package name.
        saved.writeText(encrypt(config(1302), app.packageName))
        startTunnel("").destroy()
        // Plain JSON is read as it stands.
        saved.writeText(config(1303))
        startTunnel("")
        assertTrue(ShadowTunBuilder.added.containsAll(listOf("mtu 1301", "mtu 1302", "mtu 1303")))
    }

    @Test
    fun refusesAStartWithNoConfig() {
        // With no config passed and no saved file, the start fails. The tunnel started next shows
        // that the failure left the service able to start again.
        awaitFailedStart(start(config = "").get())
        startTunnel()
    }

    @Test
    fun failedStartsEndStoppedAndTheNextIsAccepted() {
        // Three failures, each reset before the next: JSON that does not parse, a prepare result
        // that is an Intent (VPN permission not granted), and establish returning null. After all
        // three, a normal start still succeeds.
        awaitFailedStart(start(config = "not json").get())
        ShadowVpnService.setPrepareResult(Intent())
        awaitFailedStart(start().get())
        ShadowVpnService.setPrepareResult(null)
        ShadowTunBuilder.establishNull = true
        awaitFailedStart(start().get())
        ShadowTunBuilder.establishNull = false
        startTunnel()
    }

    @Test
    fun theFourthRapidStartGivesUpAndTestStartsAreNotCounted() {
        // The first start uses the test action and is not counted. Three null-action starts count
        // 1, 2 and 3, the test action is skipped, and the fourth null start makes the service stop
        // itself and leave the foreground.
        val controller = startTunnel()
        // Calls onStartCommand directly on the running service with startId 2, bypassing the
        // controller.
        fun startWith(action: String?) = controller.get().onStartCommand(Intent(action), 0, 2)
        startWith(null)
        startWith(null)
        startWith(null)
        startWith("app.getlux.test.VPN_START")
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        startWith(null)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        controller.destroy()
    }

    @Test
    fun aStartWhileNotStoppedIsIgnored() {
        // In every state except "Stopped", a start must leave the status as it was.
        for (state in listOf("Starting", "Started", "Stopping")) {
            HikariVpnService.status = state
            start()
            assertEquals(state, HikariVpnService.status)
        }
        // Gives any background start time to run before checking that the builder was never used.
        Thread.sleep(100)
        assertTrue(ShadowTunBuilder.added.isEmpty())
    }

    @Test
    fun stopTearsDownOnceAndASecondStopDoesNothing() {
        val controller = startTunnel()
        val service = controller.get()
        // A single stop must set "Stopped", unregister callbacks, close the TUN descriptor and
        // leave the foreground.
        service.serviceStop()
        assertEquals("Stopped", HikariVpnService.status)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertFalse(ShadowTunBuilder.tun!!.fileDescriptor.valid())
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        // Destroying after the stop must not change the status again.
        controller.destroy()
        assertEquals("Stopped", HikariVpnService.status)
        // A stop while the engine is still opening the TUN leaves neither the TUN nor the engine running.
        ShadowTunBuilder.tun = null
        // Holds establish so onRevoke arrives while openTun is blocked. The latch is released
        // afterwards.
        ShadowTunBuilder.gate = CountDownLatch(1)
        start().get().onRevoke()
        ShadowTunBuilder.gate.countDown()
        // Ends the wait on either outcome, a closed TUN or a started tunnel, so the assertion
        // below decides which happened without waiting out the timeout.
        await { ShadowTunBuilder.tun?.fileDescriptor?.valid() == false || HikariVpnService.status == "Started" }
        assertEquals("Stopped", HikariVpnService.status)
    }

    @Test
    fun buildsTheTunWithGivenOrDefaultRoutes() {
        // Adds one IPv4 and one IPv6 route and one excluded IPv4 range to the base config.
        val routed = tunConfig.replace("\"auto_route\":true", "\"auto_route\":true,\"route_address\":[\"10.0.0.0/8\",\"fd00::/8\"],\"route_exclude_address\":[\"192.168.0.0/16\"]")
        startTunnel(routed).destroy()
        // Exact order: MTU, IPv4 then IPv6 address, DNS (the stub's first IPv4 address), given
        // routes, exclusion, and finally the app's own package kept out of the tunnel.
        assertEquals(
            listOf("mtu 1400", "address 172.19.0.1/30", "address fdfe::1/126", "dns 172.19.0.1", "route 10.0.0.0/8",
                "route fd00:0:0:0:0:0:0:0/8", "exclude 192.168.0.0/16", "disallow app.getlux.app.xlc"),
            ShadowTunBuilder.added
        )
        ShadowTunBuilder.added.clear()
        // With no route lists, each family that has an address gets its default route from the
        // stub.
        startTunnel()
        assertTrue(ShadowTunBuilder.added.containsAll(listOf("route 0.0.0.0/0", "route ::/0")))
    }

    @Test
    fun protectsSocketsAndAnswersPlatformQuestions() {
        // Only created, not started, so the platform methods below are called directly without a
        // tunnel.
        val service = Robolectric.buildService(HikariVpnService::class.java).create().get()
        service.autoDetectInterfaceControl(42)
        assertEquals(listOf(42), ShadowProtectingVpnService.protectedFds)
        // The service answers that no system proxy is available or enabled, and it declines procfs
        // lookups.
        val proxy = service.getSystemProxyStatus()
        assertFalse(proxy.available || proxy.enabled)
        assertFalse(service.useProcFS())
    }

    @Test
    fun findsTheConnectionOwner() {
        val service = Robolectric.buildService(HikariVpnService::class.java).create().get()
        // uid 10123 maps to two packages. The owner's userName is expected to be the first one,
        // and all package names are listed in order.
        ShadowOwnerConnectivityManager.ownerUid = 10123
        shadowOf(app.packageManager).setPackagesForUid(10123, "com.example.a", "com.example.b")
        val owner = service.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443)
        assertEquals(10123, owner.userId)
        assertEquals("com.example.a", owner.userName)
        assertEquals(listOf("com.example.a", "com.example.b"), owner.androidPackageNames!!.toList())
        // -1 is the no-owner answer, which must become an IllegalStateException.
        ShadowOwnerConnectivityManager.ownerUid = -1
        assertThrows(IllegalStateException::class.java) { service.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443) }
    }

    @Test
    fun listsTheNetworkInterfacesJavaCanResolve() {
        // The network's interface is named "lo", which the JVM host can resolve through
        // java.net.NetworkInterface, so index and MTU come from the real loopback.
        val network = cm.allNetworks[0]
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "lo"
            setDnsServers(listOf(InetAddress.getByName("9.9.9.9")))
        })
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val service = Robolectric.buildService(HikariVpnService::class.java).create().get()
        val interfaces = service.getInterfaces()
        val lo = java.net.NetworkInterface.getByName("lo")
        val iface = interfaces.next()
        assertFalse(interfaces.hasNext())
        // The expected index and MTU are read from java.net.NetworkInterface for the same name.
        assertEquals(listOf("lo", lo.index, lo.mtu, 0), listOf(iface.name, iface.index, iface.mtu, iface.type))
        val addresses = iface.addresses!!.toList()
        // Addresses are CIDR strings, and none may carry an IPv6 "%" scope suffix.
        assertTrue("127.0.0.1/8" in addresses && addresses.none { '%' in it })
        assertEquals(listOf("9.9.9.9"), iface.dnsServer!!.toList())
    }

    @Test
    fun followsTheDefaultNetworkUntilClosed() {
        // Both networks point at "lo", so either one resolves when it becomes the default.
        val (first, second) = cm.allNetworks
        for (network in listOf(first, second)) shadowOf(cm).setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
        val service = startTunnel().get()
        val told = CopyOnWriteArrayList<Pair<String, Int>>()
        val listener = InterfaceUpdateListener { name, index, _, _ -> told += name to index }
        // Starting the monitor reports the current default interface once, at once.
        service.startDefaultInterfaceMonitor(listener)
        assertEquals(listOf("lo" to java.net.NetworkInterface.getByName("lo").index), told)
        // Exactly one callback is registered, although both the engine stub's listener and this
        // test's listener are active.
        val callback = shadowOf(cm).networkCallbacks.single()
        // A new default network reaches the listener again, making two reports.
        callback.onAvailable(second)
        assertEquals(2, told.size)
        service.closeDefaultInterfaceMonitor(listener)
        // After the listener is closed, later network changes no longer reach it.
        callback.onAvailable(first)
        assertEquals(2, told.size)
    }

    @Test
    fun handsOverTheSystemCertificates() {
        // Registers CaStoreSpi as the AndroidCAStore KeyStore type, which the JVM otherwise lacks.
        // The provider is removed in finally so later tests don't see it.
        val provider = object : Provider("TestAndroidCAStore", "1", "") {
            init { put("KeyStore.AndroidCAStore", CaStoreSpi::class.java.name) }
        }
        Security.addProvider(provider)
        try {
            val service = Robolectric.buildService(HikariVpnService::class.java).create().get()
            val pems = service.systemCertificates().toList()
            // Each certificate becomes a PEM block around the Base64 of its encoded bytes, in
            // alias order.
            assertEquals(listOf("AQID", "/wA=").map { "-----BEGIN CERTIFICATE-----\n$it\n-----END CERTIFICATE-----" }, pems)
        } finally {
            Security.removeProvider(provider.name)
        }
    }

    @Test
    fun theTileShowsWhetherTheVpnIsStarted() {
        // The tile is created directly and onStartListening is called by hand, as Android would
        // call it after updateTile.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        HikariVpnService.status = "Started"
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        HikariVpnService.status = "Stopping"
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
