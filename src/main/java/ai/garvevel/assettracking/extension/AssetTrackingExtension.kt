/*
 * Top-level helpers shared by the SDK facade and the tracking service: private preferences, a
 * main-thread Handler, the AssetConfig kept as a Base64 parcel, and the intents that start, stop
 * and update tracking. register starts the service with the config as an extra. unregister and the
 * update helpers reach the service through package-scoped broadcasts, and updates go out only
 * while isTrackingRunning is true. The restart job id is kept in the same preferences.
 */
package ai.garvevel.assettracking.extension

import ai.garvevel.assettracking.AssetConfig
import ai.garvevel.assettracking.AssetTracking
import ai.garvevel.assettracking.entity.Constant
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.assettracking.service.AssetTrackingJobService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import kotlin.random.Random

/**
 * Names an action of this SDK, e.g. "location.success" -> "ai.garvevel.assettracking.location.success".
 */
fun String.toAction(): String = "${Constant.ASSET_PACKAGE}.$this"

fun Context.getDefaultSharedPreferences(): SharedPreferences =
    getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE)

val sMainHandler: Handler = Handler(Looper.getMainLooper())

fun log(msg: String) {
    Log.d(Constant.ASSET_TAG, msg)
}

fun initialize(context: Context) {
    log("AssetTracking initialized for ${context.packageName}")
}

/**
 * Keeps the config in preferences, as its parcel in Base64, for the service to start from.
 */
fun saveConfig(context: Context, config: AssetConfig) {
    val parcel = Parcel.obtain()
    try {
        config.writeToParcel(parcel, 0)
        // apply() writes asynchronously; the marshalled bytes are stored as Base64 without line
        // breaks, and getPreviousConfig decodes them with the same flag.
        context.getDefaultSharedPreferences().edit()
            .putString(Constant.ASSET_CONFIG, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply()
    } catch (e: RuntimeException) {
        // A config holding a PendingIntent can't be marshalled.
        log("saveConfig failed: ${e.message}")
    } finally {
        parcel.recycle()
    }
}

fun getPreviousConfig(context: Context): AssetConfig? {
    // With no saved entry this returns null, and getConfig falls back to a default AssetConfig.
    val saved = context.getDefaultSharedPreferences().getString(Constant.ASSET_CONFIG, null) ?: return null
    val bytes = Base64.decode(saved, Base64.NO_WRAP)
    val parcel = Parcel.obtain()
    // A failure while reading is not caught here; it reaches the caller after the parcel is
    // recycled.
    return try {
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end of the data, so it must be reset to 0 before
        // the config is read.
        parcel.setDataPosition(0)
        AssetConfig.CREATOR.createFromParcel(parcel)
    } finally {
        parcel.recycle()
    }
}

fun getConfig(context: Context): AssetConfig = getPreviousConfig(context) ?: AssetConfig()

/**
 * Starts the tracking service in the foreground with the config.
 */
fun register(context: Context, config: AssetConfig) {
    val intent = Intent(context, AssetTrackingJobService::class.java).putExtra(Constant.ASSET_CONFIG, config)
    // From API 26 startForegroundService is used, and the started service must then call
    // startForeground shortly after.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
    } else {
        context.startService(intent)
    }
}

/**
 * Asks the running service to stop, through the broadcast its TrackingStopReceiver listens for.
 */
fun unregister(context: Context, assetId: String, disableType: TrackingDisableType) {
    // The action ends with the app's package name, and setPackage limits delivery to this app.
    context.sendBroadcast(
        Intent("${Constant.ASSET_STOP_FLAG}.${context.packageName}").setPackage(context.packageName)
            .putExtra(AssetTracking.ASSET_ID, assetId)
            .putExtra(AssetTracking.DISABLE_TYPE_KEY, disableType)
    )
}

fun updateLocation(context: Context, config: AssetConfig) {
    sendUpdate(context, Constant.ASSET_LOCATION_UPDATE, Constant.ASSET_LOCATION_UPDATE_KEY, config.locationConfig)
}

fun updateDataTrackingConfig(context: Context, config: AssetConfig) {
    sendUpdate(
        context, Constant.ASSET_DATA_TRACKING_UPDATE, Constant.ASSET_DATA_TRACKING_UPDATE_KEY,
        config.dataTrackingConfig
    )
}

private fun sendUpdate(context: Context, action: String, key: String, value: Parcelable) {
    // While tracking is not running, the update is dropped and no broadcast is sent.
    if (isTrackingRunning(context)) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(key, value))
    }
}

/**
 * -1 means no job id was saved; newJobId never returns it, since it picks from 1 to Int.MAX_VALUE
 * - 1.
 */
fun getJobId(context: Context): Int = context.getDefaultSharedPreferences().getInt(Constant.ASSET_JOB_ID, -1)

fun saveJobId(context: Context, id: Int) {
    context.getDefaultSharedPreferences().edit().putInt(Constant.ASSET_JOB_ID, id).apply()
}

/**
 * A new id for the restart job.
 */
fun newJobId(): Int = Random.nextInt(1, Int.MAX_VALUE)
