package route

import android.net.IpPrefix
import io.nekohasekai.libbox.RoutePrefix
import java.net.InetAddress

/** A libbox route as Android's IpPrefix; the address is numeric, so no name is looked up. */
fun RoutePrefix.toIpPrefix() = IpPrefix(InetAddress.getByName(address()), prefix())
