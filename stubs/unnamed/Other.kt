// Stand-ins for outside pieces: the log helper and the pull-to-refresh listener types.
package unnamed

import android.util.Log

/** Writes to android.util.Log. */
class Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        fun getInstance(): Logger = Logger()
    }
}

/** Told when the user pulls the list down to refresh it. */
interface RefreshListener {
    fun onRefresh(refreshLayout: Refreshable)
}

/** A layout that can be pulled down to refresh. */
interface Refreshable
