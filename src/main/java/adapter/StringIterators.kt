/*
 * Adapts a Kotlin string iterator to libbox's StringIterator by forwarding hasNext and next to it.
 */
package adapter

import io.nekohasekai.libbox.StringIterator

/** Hands a Kotlin iterator of strings to libbox. */
fun Iterator<String>.asStringIterator(): StringIterator {
    val iterator = this
    return object : StringIterator {
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
    }
}
