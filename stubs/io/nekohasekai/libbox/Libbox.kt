// Stand-in for libbox, the Go proxy engine bound to Java by gomobile, which no registry serves and
// whose native code cannot load on the JVM. It runs no proxy: CommandServer reads the config's tun
// inbound, asks the platform for the TUN and starts the default interface monitor, as the service
// expects of the engine. Only the members that HikariVpnService calls or overrides are here.
package io.nekohasekai.libbox

import go.Seq
import org.json.JSONArray
import org.json.JSONObject

/** With no Go runtime behind it, the engine's setup has nothing to configure. */
object Libbox {
    fun setMemoryLimit(enabled: Boolean) {}
    fun setup(options: SetupOptions) {}
    fun redirectStderr(path: String) {}
}

class SetupOptions {
    /**
     * Every setter here drops its value, whereas gomobile's generated setters store it in the Go
     * struct.
     */
    fun setBasePath(value: String) {}
    fun setWorkingPath(value: String) {}
    fun setTempPath(value: String) {}
    fun setFixAndroidStack(value: Boolean) {}
}

class OverrideOptions

interface CommandServerHandler {
    fun serviceReload()
    fun serviceStop()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
}

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun useProcFS(): Boolean
    fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun systemCertificates(): StringIterator
    fun clearDNSCache()
    fun localDNSTransport(): LocalDNSTransport?
    fun sendNotification(notification: Notification)
    fun writeDebugMessage(message: String)
}

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    val refnum = Seq.incRef(this)
    private var started = false
    private var monitor: InterfaceUpdateListener? = null

    fun start() {
        started = true
    }

    /** Throws on a config that does not parse, and passes on whatever the platform throws. */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        closeService()
        val inbounds = JSONObject(config).optJSONArray("inbounds") ?: JSONArray()
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("type") == "tun" }
        if (tun != null) platform.openTun(TunOptions(tun))
        val listener = InterfaceUpdateListener { _, _, _, _ -> }
        monitor = listener
        platform.startDefaultInterfaceMonitor(listener)
    }

    fun closeService() {
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        monitor = null
    }

    fun close() {
        closeService()
        started = false
    }
}

class TunOptions internal constructor(tun: JSONObject) {
    private val addresses = prefixes(tun.optJSONArray("address"))
    private val routes = prefixes(tun.optJSONArray("route_address"))
    private val excludedRoutes = prefixes(tun.optJSONArray("route_exclude_address"))

    val mtu = tun.optInt("mtu", 9000)
    val autoRoute = tun.optBoolean("auto_route")
    val dnsServerAddress = StringBox(addresses.firstOrNull { !it.isIPv6 }?.address() ?: "")
    val inet4Address get() = iterate(addresses, false)
    val inet6Address get() = iterate(addresses, true)
    val inet4RouteAddress get() = iterate(routes, false)
    val inet6RouteAddress get() = iterate(routes, true)
    val inet4RouteExcludeAddress get() = iterate(excludedRoutes, false)
    val inet6RouteExcludeAddress get() = iterate(excludedRoutes, true)
    val inet4RouteRange get() = routeRange(false)
    val inet6RouteRange get() = routeRange(true)

    /** The given routes of a family, or its default route when none are given and it has an address. */
    private fun routeRange(ipv6: Boolean): RoutePrefixIterator {
        if (routes.any { it.isIPv6 == ipv6 } || addresses.none { it.isIPv6 == ipv6 }) return iterate(routes, ipv6)
        return iterate(listOf(RoutePrefix(if (ipv6) "::" else "0.0.0.0", 0)), ipv6)
    }

    private fun prefixes(array: JSONArray?) = (0 until (array?.length() ?: 0)).map {
        val (address, prefix) = array!!.getString(it).split('/')
        RoutePrefix(address, prefix.toInt())
    }

    private fun iterate(list: List<RoutePrefix>, ipv6: Boolean): RoutePrefixIterator {
        val iterator = list.filter { it.isIPv6 == ipv6 }.iterator()
        return object : RoutePrefixIterator {
            override fun hasNext() = iterator.hasNext()
            override fun next() = iterator.next()
        }
    }
}

class StringBox(val value: String)

class RoutePrefix(private val address: String, private val prefix: Int) {
    internal val isIPv6 get() = ':' in address
    fun address() = address
    fun prefix() = prefix
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

class NetworkInterface {
    @JvmField var name: String? = null
    @JvmField var index = 0
    @JvmField var mtu = 0
    @JvmField var type = 0
    @JvmField var addresses: StringIterator? = null
    @JvmField var dnsServer: StringIterator? = null

    fun setName(value: String?) { name = value }
    fun setIndex(value: Int) { index = value }
    fun setMTU(value: Int) { mtu = value }
    fun setType(value: Int) { type = value }
    fun setAddresses(value: StringIterator) { addresses = value }
    fun setDNSServer(value: StringIterator) { dnsServer = value }
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

fun interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

class ConnectionOwner {
    @JvmField var userId = 0
    @JvmField var userName = ""
    @JvmField var androidPackageNames: StringIterator? = null

    fun setUserId(value: Int) { userId = value }
    fun setUserName(value: String) { userName = value }
    fun setAndroidPackageNames(value: StringIterator) { androidPackageNames = value }
}

class SystemProxyStatus {
    @JvmField var available = false
    @JvmField var enabled = false

    fun setAvailable(value: Boolean) { available = value }
    fun setEnabled(value: Boolean) { enabled = value }
}

class WIFIState

interface LocalDNSTransport

class Notification {
    var title = ""
}
