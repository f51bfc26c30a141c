package ai.garvevel.network

import android.content.Context
import android.os.Build

/**
 * What every request tells the server about the app: the User-Agent header and the user id.
 */
object UserAgentInfo {
    @Volatile
    private var packageName = ""

    @Volatile
    private var crossPlatformInfo = ""

    @Volatile
    private var userId = ""

    fun initialize(context: Context) {
        packageName = context.packageName
    }

    fun setCrossPlatformInfo(info: String) {
        crossPlatformInfo = info
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun getUserId(): String = userId

    /**
     * "<package>; Android <release>", followed by "; <cross-platform info>" when that is set.
     */
    fun userAgent(): String {
        return listOf(packageName, "Android ${Build.VERSION.RELEASE}", crossPlatformInfo)
            .filter { it.isNotEmpty() }
            .joinToString("; ")
    }
}
