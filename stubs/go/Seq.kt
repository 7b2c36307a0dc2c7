// Stand-in for gomobile's Java runtime (go.Seq): it keeps the Android context and the references
// that Java holds on engine objects. No Go code runs behind it.
package go

import android.content.Context

object Seq {
    private var context: Context? = null
    private val refs = HashMap<Int, Any>()
    private var nextRef = 1

    fun setContext(context: Context) {
        this.context = context
    }

    @Synchronized
    internal fun incRef(obj: Any): Int {
        refs[nextRef] = obj
        return nextRef++
    }

    @Synchronized
    fun destroyRef(refnum: Int) {
        refs.remove(refnum)
    }
}
