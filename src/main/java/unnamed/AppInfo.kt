/*
 * instance is null until MainActivity.onCreate sets it. Tests set it back to null.
 */
package unnamed

/** The running app's version; the launcher sets instance, and requests send versionName. */
class AppInfo(val versionName: String?) {
    companion object {
        var instance: AppInfo? = null
    }
}
