/*
 * Listens for this app's stop broadcast and hands the asset id and disable type it carries to a
 * single callback. Constructing an instance registers it at once, so listening starts before
 * register supplies the callback. The receiver unregisters itself on the first matching broadcast,
 * so each instance acts at most once.
 */
package ai.garvevel.assettracking.receiver

import ai.garvevel.assettracking.entity.TrackingDisableType
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

@SuppressLint("UnspecifiedRegisterReceiverFlag")
internal class TrackingStopReceiver private constructor(val context: Context) :
    BroadcastReceiver() {

    companion object {
        internal fun newInstance(context: Context): TrackingStopReceiver {
            return TrackingStopReceiver(context)
        }
    }


    /**
     * Adding the package name gives each app that embeds this code its own stop action.
     */
    private var mActionStop = "ai.garvevel.assettracking.flag.stop.${context.packageName}"

    /**
     * Holds one callback; a later register call replaces the earlier one, and a broadcast that
     * arrives while it is null is dropped.
     */
    private var mBlock: ((String, TrackingDisableType) -> Unit)? = null

    /**
     * From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
     */
    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, IntentFilter(mActionStop))
        } else {
            context.registerReceiver(this, IntentFilter(mActionStop), Context.RECEIVER_NOT_EXPORTED)
        }
    }

    internal fun register(block: (String, TrackingDisableType) -> Unit) {
        mBlock = block
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (intent != null && action != null && action == mActionStop) {
            // Unregistering comes before the extras are read, so even a broadcast with no id or
            // type ends listening for good.
            this.context.unregisterReceiver(this)
            val key = intent.getStringExtra("asset.id")
            val stopType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "disable.type",
                    TrackingDisableType::class.java
                )
            } else {
                intent.getSerializableExtra("disable.type") as? TrackingDisableType
            }
            mBlock?.let {
                // A missing id, or a type that is absent or not a TrackingDisableType, skips the
                // callback without any error.
                if (key == null || stopType == null) {
                    return@let
                }
                it(key, stopType)
            }
        }
    }
}
