/*
 * Runs an Android VPN service on top of the libbox core. A start command moves the shared
 * companion status from Stopped to Starting. An IO coroutine then loads the config, either from
 * the live companion field or from the saved and possibly encrypted file, sets up libbox, starts
 * watching the default network and starts a CommandServer that loads the config. While that runs,
 * libbox calls back through the PlatformInterface methods, chiefly openTun to build the TUN and
 * the interface-monitor hooks that read the tracked default network. The Starting-to-Started
 * handoff and the move to Stopping are both taken under the service's lock, so a stop that lands
 * mid-start makes the start path close its own server; stopVpn and stopAndReset both release the
 * network callback and the TUN and end the foreground service.
 */
package app.getlux.app.xlc

import adapter.asStringIterator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import go.Seq

import interfaces.asNetworkInterfaceIterator

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.KeyStore

import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import route.toIpPrefix

class HikariVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Companion state is process-wide and outlives any one service instance; status takes the
     * values "Stopped", "Starting", "Started" and "Stopping".
     */
    companion object {
        /**
         * Volatile makes each write visible across the main thread and the IO coroutine; the
         * compound check-and-set steps in startVpn and stopVpn are done under the instance's lock.
         */
        @Volatile
        var status: String = "Stopped"

        /** 当前正在运行的 service 实例 */
        var instance: HikariVpnService? = null

        /** 当前配置 */
        var config: String = ""

        /** 上次启动时间，用于 crash loop 检测 */
        private var lastStartTime = 0L
        /** 连续快速重启计数 */
        private var restartCount = 0
    }

    private var commandServer: CommandServer? = null
    /**
     * Holds the descriptor returned by builder.establish in openTun; both stop paths close it and
     * null it out.
     */
    private var tunDescriptor: android.os.ParcelFileDescriptor? = null
    /**
     * Set by startDefaultInterfaceMonitor; while it is non-null, the network callback pushes each
     * newly available network to it.
     */
    private var interfaceListener: InterfaceUpdateListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Starts as the active network and is then replaced by each network the callback reports;
     * openTun uses it as the underlying network and notifyCurrentInterfaceSync reads its
     * interface.
     */
    private var defaultNetwork: Network? = null
    /**
     * Becomes true only after setup succeeds, so a failed init is tried again on the next start;
     * being per-instance, a new service object repeats setup.
     */
    private var libboxInitialized = false

    // ===================== 生命周期 =====================

    override fun onCreate() {
        super.onCreate()
        // Published here and cleared in onDestroy after the VPN is stopped.
        instance = this
        // The channel id must match the one used in buildNotification, and the channel exists
        // before onStartCommand posts the foreground notification.
        NotificationChannel(
            "hikari_vpn", "VPN Service", NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
            .also { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(it) }
    }

    override fun onDestroy() {
        stopVpn()
        instance = null
        super.onDestroy()
    }

    override fun onRevoke() {
        // Called when the system takes the VPN away; stopVpn releases everything and stops the
        // service.
        stopVpn()
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs ahead of every early return, so the notification is shown even when
        // the command is then refused.
        startForeground(1, buildNotification(if (status == "Started") "已连接" else "正在连接…"))

        // crash loop 检测：VPN_START action 跳过检测
        if (intent?.action != "app.getlux.test.VPN_START") {
            val now = System.currentTimeMillis()
            // Worked example: starts at 0 s, 10 s, 20 s and 25 s each come within 30 s of the
            // previous start, so restartCount goes 1, 2, 3 and the fourth start gives up; a gap of
            // 30 s or more resets the count.
            if (now - lastStartTime < 30_000) {
                restartCount++
                if (restartCount >= 3) {
                    Log.e("HikariVPN", "Too many rapid restarts ($restartCount), giving up")
                    // Resetting the count lets the next start after giving up begin counting
                    // afresh; lastStartTime is left unchanged on this path.
                    restartCount = 0
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
            } else {
                restartCount = 0
            }
            // The window is measured from the previous accepted start, not from the first start of
            // the burst.
            lastStartTime = now
        }

        // A command that arrives while Starting, Started or Stopping is ignored but still returns
        // START_STICKY.
        if (status != "Stopped") {
            Log.w("HikariVPN", "Service already running, ignoring start")
            return START_STICKY
        }

        // Set before launching, so a second command arriving during the start sees a non-Stopped
        // status and is ignored.
        status = "Starting"

        // The coroutine is not tied to the service lifecycle; file reads, key derivation and
        // libbox setup all run off the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            startVpn()
        }

        // A sticky restart arrives with a null intent, which goes through the crash-loop check,
        // and in a fresh process the companion config is empty, so the saved file is used.
        return START_STICKY
    }

    // ===================== 核心流程 =====================

    private suspend fun startVpn() {
        try {
            // 优先使用传入的 config，否则读 last_config 文件
            val liveConfig = HikariVpnService.config
            // A blank live config falls back to last_config.json; if that file is missing too, the
            // result is empty.
            val configJson: String = if (liveConfig.isBlank()) {
                // 检查加密配置文件
                val encFile = File(filesDir, "last_config.json")
                if (encFile.exists()) {
                    val cipherText = encFile.readText(Charsets.UTF_8)
                    // 读取对应的密钥文件
                    val keyFile = File(filesDir, "config_key")
                    // The passphrase is the config_key file's text when that file exists,
                    // otherwise the package name.
                    val passphrase = if (keyFile.exists()) keyFile.readText(Charsets.UTF_8) else packageName
                    // Any decrypt failure makes the raw file text the config, so a plaintext JSON
                    // file also works; a wrong passphrase likewise passes the ciphertext through,
                    // and it only fails later in startOrReloadService.
                    val restored = try {
                        decrypt(cipherText, passphrase)
                    } catch (e: Exception) {
                        Log.w("HikariVPN", "Decrypt failed, trying as plaintext: ${e.message}")
                        // 不是加密格式，直接用明文
                        cipherText
                    }
                    Log.i("HikariVPN", "Restored config from last_config.json")
                    restored
                } else ""
            } else liveConfig

            // With no config, stopAndReset returns status to Stopped so a later start is accepted.
            if (configJson.isBlank()) {
                Log.e("HikariVPN", "No configuration available")
                stopAndReset()
                return
            }

            // initLibbox catches its own errors, so a failed setup does not end this path.
            initLibbox()
            // Runs before the server starts, so defaultNetwork is already filled in when openTun
            // and startDefaultInterfaceMonitor read it.
            startNetworkMonitoring()

            Libbox.setMemoryLimit(true)

            val server = try {
                // This service is both the platform interface and the command handler. A failure
                // here has stored nothing, so only the status reset is needed.
                CommandServer(this, this).also { it.start() }
            } catch (e: Exception) {
                Log.e("HikariVPN", "Failed to create command server: ${e.message}", e)
                stopAndReset()
                return
            }

            try {
                // Parsing the config and opening the TUN happen inside this call, through
                // callbacks on this object; on failure the server is closed here because it was
                // never stored.
                server.startOrReloadService(configJson, OverrideOptions())
            } catch (e: Exception) {
                Log.e("HikariVPN", "Failed to start service: ${e.message}", e)
                try { server.close() } catch (_: Exception) {}
                stopAndReset()
                return
            }

            // The server is only stored after a successful start, and only when no stop came in
            // meanwhile. Each failure path above, and a stop during the start, closes its own
            // server, so stopVpn never sees a half-started one.
            val stopped = synchronized(this) {
                // The server is handed over only if status is still Starting; a stop that ran
                // meanwhile has left Stopping or Stopped.
                if (status == "Starting") { commandServer = server; status = "Started" }
                // stopped is true whenever the handoff did not happen, for example when
                // serviceStop or onRevoke came in during startOrReloadService.
                status != "Started"
            }
            if (stopped) {
                // Uses the same teardown order as stopVpn: closeService, then close, then drop the
                // Go-side reference.
                try { server.closeService() } catch (_: Exception) {}
                try { server.close(); Seq.destroyRef(server.refnum) } catch (_: Exception) {}
                stopAndReset()
                return
            }

            // The notification is re-posted on the main thread under the same id 1 as the
            // foreground notification, replacing its text.
            withContext(Dispatchers.Main) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(1, buildNotification("已连接"))
            }
            VpnTileService.updateTile(this)
            Log.i("HikariVPN", "VPN started successfully")

        } catch (e: Exception) {
            // Any other exception from this path resets status and releases the callback and TUN;
            // a server already created but not stored is not closed here.
            Log.e("HikariVPN", "Unexpected error: ${e.message}", e)
            stopAndReset()
        }
    }

    /**
     * Called from onDestroy, onRevoke and serviceStop. The lock makes only the first caller
     * proceed; later calls see Stopping or Stopped and return.
     */
    private fun stopVpn() {
        synchronized(this) {
            if (status == "Stopped" || status == "Stopping") return
            status = "Stopping"
        }

        // While a start is still in progress commandServer is null, so only the callback and the
        // TUN are released here and the start path closes its own server.
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }
        interfaceListener = null

        // The TUN fd is closed before the command server's service is shut down.
        tunDescriptor?.let {
            try { it.close() } catch (_: Exception) {}
            tunDescriptor = null
        }

        commandServer?.let {
            try { it.closeService() } catch (_: Exception) {}
            // destroyRef releases the gomobile reference only after close has run.
            try { it.close(); Seq.destroyRef(it.refnum) } catch (_: Exception) {}
            commandServer = null
        }

        // Written last, so a new start command is accepted only after resources are released.
        status = "Stopped"
        VpnTileService.updateTile(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, whose stopVpn call then returns at once because status is
        // Stopped.
        stopSelf()
        Log.i("HikariVPN", "VPN stopped")
    }

    /**
     * This is the failure path during start, and the end of a start that a stop overtook. Any TUN
     * that libbox opened is closed. Status goes straight to Stopped so a later start
     * command is accepted. Stopping the service is posted to the main thread because the caller
     * runs on an IO coroutine.
     */
    private fun stopAndReset() {
        // Status is written without the lock, and commandServer is left alone; each caller closes
        // the server it created.
        status = "Stopped"
        VpnTileService.updateTile(this)
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }
        interfaceListener = null
        tunDescriptor?.let {
            try { it.close() } catch (_: Exception) {}
            tunDescriptor = null
        }
        // 在主线程上结束前台服务
        CoroutineScope(Job() + Dispatchers.Main).launch {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    // ===================== Libbox 初始化 =====================

    private fun initLibbox() {
        // Setup runs once per service instance.
        if (libboxInitialized) return
        try {
            Seq.setContext(applicationContext)
            val basePath = filesDir
            basePath.mkdirs()
            // Falls back to internal storage when external files storage is unavailable;
            // stderr.log is written in this directory.
            val workingPath = getExternalFilesDir(null) ?: filesDir
            workingPath.mkdirs()
            val tempPath = cacheDir
            tempPath.mkdirs()
            val opts = SetupOptions().apply {
                setBasePath(basePath.path)
                setWorkingPath(workingPath.path)
                setTempPath(tempPath.path)
                setFixAndroidStack(true)
            }
            Libbox.setup(opts)
            val stderrFile = File(workingPath, "stderr.log")
            // libbox's stderr output goes to the stderr.log file from here on.
            Libbox.redirectStderr(stderrFile.path)
            libboxInitialized = true
            Log.i("HikariVPN", "libbox initialized in VpnService")
        } catch (e: Exception) {
            // The flag stays false, so the next startVpn tries setup again.
            Log.e("HikariVPN", "libbox init in VpnService failed: ${e.message}", e)
        }
    }



    // ===================== AES 解密 =====================

    private fun decrypt(base64Ciphertext: String, passphrase: String): String {
        // Layout after Base64: bytes 0–15 are the salt, 16–31 the IV and the rest the ciphertext.
        // 33 bytes is the minimum, so at least one ciphertext byte exists; for example, a 64-byte
        // decode leaves 32 bytes, which is two AES blocks.
        val combined = Base64.decode(base64Ciphertext, Base64.DEFAULT)
        if (combined.size < 33) throw IllegalArgumentException("Ciphertext too short")
        val salt = combined.sliceArray(0 until 16)
        val iv = combined.sliceArray(16 until 32)
        val encrypted = combined.sliceArray(32 until combined.size)

        val skf = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // PBKDF2 with 10,000 iterations and a 256-bit length yields a 32-byte key, giving AES-256.
        val spec = javax.crypto.spec.PBEKeySpec(passphrase.toCharArray(), salt, 10_000, 256)
        val keyBytes = skf.generateSecret(spec).encoded
        val secretKey = javax.crypto.spec.SecretKeySpec(keyBytes, "AES")

        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, javax.crypto.spec.IvParameterSpec(iv))
        // A wrong passphrase usually makes doFinal throw a padding error, which startVpn catches
        // before falling back to plaintext.
        val plainBytes = cipher.doFinal(encrypted)
        return String(plainBytes, Charsets.UTF_8)
    }

    // ===================== TUN 建立 =====================

    override fun openTun(options: TunOptions): Int {
        // prepare returns a consent intent when permission is not granted; the exception goes back
        // to libbox.
        if (prepare(this) != null) throw IllegalStateException("missing VPN permission")
        val builder = Builder().setSession(sessionName).setMtu(options.mtu)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        var addresses = options.inet4Address
        while (addresses.hasNext()) {
            val pref = addresses.next()
            builder.addAddress(pref.address(), pref.prefix())
        }
        addresses = options.inet6Address
        while (addresses.hasNext()) {
            val pref = addresses.next()
            builder.addAddress(pref.address(), pref.prefix())
        }

        // Without autoRoute only addresses and MTU are set, with no DNS, routes or app exclusion.
        if (options.autoRoute) {
            builder.addDnsServer(options.dnsServerAddress.value)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                var ia = options.inet4RouteAddress
                if (ia.hasNext()) {
                    while (ia.hasNext()) {
                        builder.addRoute(ia.next().toIpPrefix())
                    }
                } else if (options.inet4Address.hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }
                ia = options.inet6RouteAddress
                if (ia.hasNext()) {
                    while (ia.hasNext()) {
                        builder.addRoute(ia.next().toIpPrefix())
                    }
                } else if (options.inet6Address.hasNext()) {
                    builder.addRoute("::", 0)
                }
                ia = options.inet4RouteExcludeAddress
                while (ia.hasNext()) {
                    builder.excludeRoute(ia.next().toIpPrefix())
                }
                ia = options.inet6RouteExcludeAddress
                while (ia.hasNext()) {
                    builder.excludeRoute(ia.next().toIpPrefix())
                }
            } else {
                // Below API 33 only the range lists are used and there are no exclusions; an empty
                // list adds no route for that family.
                var er = options.inet4RouteRange
                if (er.hasNext()) {
                    while (er.hasNext()) {
                        val pref = er.next()
                        builder.addRoute(pref.address(), pref.prefix())
                    }
                }
                er = options.inet6RouteRange
                if (er.hasNext()) {
                    while (er.hasNext()) {
                        val pref = er.next()
                        builder.addRoute(pref.address(), pref.prefix())
                    }
                }
            }
            // Disallowing this package makes the app's own sockets, including those libbox opens
            // in this process, bypass the TUN.
            try { builder.addDisallowedApplication(packageName) } catch (_: android.content.pm.PackageManager.NameNotFoundException) {}
        }

        // establish returns null when the VPN is not prepared or consent was revoked.
        val pfd = builder.establish() ?: throw IllegalStateException("android: VPN establish failed — permission may be revoked")
        tunDescriptor = pfd
        // The tracked network is declared as underlying only if one is known at this point;
        // onAvailable updates it later.
        defaultNetwork?.let { setUnderlyingNetworks(arrayOf(it)) }
        // The raw fd goes to libbox, while the ParcelFileDescriptor kept above stays the one that
        // is closed on stop.
        return pfd.fd
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        Log.d("HikariVPN", "autoDetectInterfaceControl: protect fd=$fd")
        // protect exempts this socket from the VPN's routing, so it leaves through the physical
        // network.
        protect(fd)
    }

    // ===================== PlatformInterface — 基础 =====================

    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) { Log.d("HikariVPN", "libbox: ${notification.title}") }
    override fun serviceReload() {}
    /**
     * A stop requested by libbox takes the same path as a user stop.
     */
    override fun serviceStop() { stopVpn() }
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    /**
     * Below Q, connection owners are read from procfs; from Q on, findConnectionOwner uses
     * getConnectionOwnerUid, which needs API 29.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    override fun writeDebugMessage(message: String) { Log.d("HikariVPN", message) }
    @OptIn(ExperimentalEncodingApi::class)
    override fun systemCertificates(): StringIterator {
        val list = mutableListOf<String>()
        try {
            // Each CA is emitted as PEM with unwrapped Base64; an exception ends the loop and
            // keeps whatever certificates were added before it.
            KeyStore.getInstance("AndroidCAStore")?.apply {
                load(null, null)
                for (alias in aliases()) {
                    val cert = getCertificate(alias)
                    list.add("-----BEGIN CERTIFICATE-----\n${kotlin.io.encoding.Base64.Default.encode(cert.encoded)}\n-----END CERTIFICATE-----")
                }
            }
        } catch (_: Exception) {}
        return list.iterator().asStringIterator()
    }
    override fun underNetworkExtension(): Boolean = false

    // ===================== PlatformInterface — 网络路由 =====================

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Clears the field regardless of which listener is passed.
        interfaceListener = null
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        val uid = connectivityManager.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort)
        )
        // INVALID_UID is returned when no owning UID is found.
        if (uid == Process.INVALID_UID) throw IllegalStateException("connection owner not found")
        val owner = ConnectionOwner()
        owner.setUserId(uid)
        // A shared UID can map to several packages; the first becomes the user name and all of
        // them are listed.
        val packages = try { packageManager.getPackagesForUid(uid) } catch (_: Exception) { null }
        if (!packages.isNullOrEmpty()) {
            owner.setUserName(packages[0])
            owner.setAndroidPackageNames(packages.toList().iterator().asStringIterator())
        }
        return owner
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val networks = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        // A network is skipped when its link properties, capabilities or Java interface cannot be
        // read.
        for (network in connectivityManager.allNetworks) {
            val lp = connectivityManager.getLinkProperties(network) ?: continue
            val nc = connectivityManager.getNetworkCapabilities(network) ?: continue
            val jlink = try { NetworkInterface.getByName(lp.interfaceName) } catch (_: Exception) { continue } ?: continue
            val iface = io.nekohasekai.libbox.NetworkInterface()
            iface.setName(lp.interfaceName)
            iface.setIndex(jlink.index)
            try { iface.setMTU(jlink.mtu) } catch (_: Exception) {}
            // libbox 接口类型：0 WiFi，1 蜂窝，2 以太网，3 其他
            iface.setType(when {
                // Checks run in order, so a network with both Wi-Fi and cellular transports is
                // typed 0.
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            })
            // IPv6 addresses are rebuilt from raw bytes to drop the scope suffix; for example,
            // fe80::1%wlan0 with prefix 64 becomes "fe80:0:0:0:0:0:0:1/64".
            val addrs = jlink.interfaceAddresses.map { "${if (it.address is Inet6Address) InetAddress.getByAddress(it.address.address).hostAddress else it.address.hostAddress}/${it.networkPrefixLength}" }
            iface.setAddresses(addrs.iterator().asStringIterator())
            iface.setDNSServer(lp.dnsServers.mapNotNull { it.hostAddress }.iterator().asStringIterator())
            networks.add(iface)
        }
        return networks.asNetworkInterfaceIterator()
    }

    // ===================== PlatformInterface — 系统代理 =====================

    override fun getSystemProxyStatus(): SystemProxyStatus {
        // No system proxy is reported, matching the empty setSystemProxyEnabled below.
        return SystemProxyStatus().also {
            it.setAvailable(false)
            it.setEnabled(false)
        }
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) {}

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.i("HikariVPN", "startDefaultInterfaceMonitor called, defaultNetwork=$defaultNetwork")
        // The stored listener lets onAvailable re-notify it; the sync call below gives the current
        // interface right away.
        interfaceListener = listener
        notifyCurrentInterfaceSync(listener)
    }

    /** 同步通知当前网络接口信息（带重试） */
    private fun notifyCurrentInterfaceSync(listener: InterfaceUpdateListener) {
        // Returns without notifying when no default network or interface name is known; the
        // listener then hears only from a later onAvailable.
        val network = defaultNetwork ?: return
        val lp = connectivityManager.getLinkProperties(network) ?: return
        val ifaceName = lp.interfaceName ?: return

        // 重试获取 index，最多等 500ms（10次 * 50ms）
        for (i in 0 until 10) {
            try {
                val nif = NetworkInterface.getByName(ifaceName)
                if (nif != null) {
                    Log.i("HikariVPN", "notifyCurrentInterfaceSync: $ifaceName index=${nif.index}")
                    listener.updateDefaultInterface(ifaceName, nif.index, false, false)
                    return
                }
            } catch (_: Exception) {}
            // The sleep blocks the calling thread, including the main thread when this is reached
            // from onAvailable.
            Thread.sleep(50)
        }
    }

    // ===================== 网络变化监听 =====================

    private fun startNetworkMonitoring() {
        // Registers only once; both stop paths unregister the callback and null the field.
        if (networkCallback != null) return
        defaultNetwork = connectivityManager.activeNetwork
        Log.d("HikariVPN", "startNetworkMonitoring: defaultNetwork=$defaultNetwork")
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Only onAvailable is overridden, so defaultNetwork keeps the last reported network
            // and is not cleared on loss.
            override fun onAvailable(network: Network) {
                defaultNetwork = network
                setUnderlyingNetworks(arrayOf(network))
                interfaceListener?.let { notifyCurrentInterfaceSync(it) }
            }
        }
        // NOT_VPN keeps this VPN's own network from being chosen as the underlying one.
        val request = android.net.NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        try {
            // Callbacks are delivered on the main looper.
            val handler = Handler(Looper.getMainLooper())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivityManager.registerBestMatchingNetworkCallback(request, cb, handler)
            } else {
                connectivityManager.requestNetwork(request, cb, handler)
            }
            // The callback is stored only when registration succeeded, so a failure here lets a
            // later call try again.
            networkCallback = cb
        } catch (e: Exception) {
            Log.e("HikariVPN", "Failed to register network callback: ${e.message}")
        }
    }

    private val connectivityManager by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Used both as the VPN session name and as the notification title.
     */
    private val sessionName = "Hikari VPN"

    // ===================== 通知 =====================

    private fun buildNotification(content: String): Notification {
        // The channel id must match the one created in onCreate.
        val b = NotificationCompat.Builder(this, "hikari_vpn")
        // 应用内的通知小图标资源
        b.setSmallIcon(R.drawable.ic_vpn)
        b.setContentTitle(sessionName)
        b.setContentText(content)
        // Low priority and ongoing, matching the low-importance channel.
        b.setPriority(Notification.PRIORITY_LOW)
        b.setOngoing(true)
        return b.build()
    }
}
