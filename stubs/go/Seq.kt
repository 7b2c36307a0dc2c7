// Stand-in for gomobile's Java runtime (go.Seq): it numbers the references that Java holds on
// engine objects. No Go code runs behind it, so there is no context to keep and no object to hold.
package go

import android.content.Context

object Seq {
    private var nextRef = 1

    fun setContext(context: Context) {}

    @Synchronized
    internal fun incRef(obj: Any): Int = nextRef++

    fun destroyRef(refnum: Int) {}
}
