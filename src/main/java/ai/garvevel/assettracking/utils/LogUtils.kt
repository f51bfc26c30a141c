/*
 * Provides error and warning logging calls that take a tag and a message.
 */
package ai.garvevel.assettracking.utils

object LogUtils {

    fun e(tag: String?, msg: String?) {
    }

    fun w(tag: String?, msg: String?) {
    }


}
