/*
 * Passes each info, warning and error message with its tag straight to Android's Log.
 */
package ai.garvevel.datacollection.utils

import android.util.Log

object NBAssetLogUtil {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
