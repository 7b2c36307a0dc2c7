/*
 * Adapts a list of libbox NetworkInterface objects to libbox's NetworkInterfaceIterator by
 * forwarding to one Kotlin iterator.
 */
package interfaces

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/** Hands a list of interfaces to libbox. */
fun List<NetworkInterface>.asNetworkInterfaceIterator(): NetworkInterfaceIterator {
    // Created once per adapter, so each adapter can be walked only once.
    val iterator = iterator()
    return object : NetworkInterfaceIterator {
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
    }
}
