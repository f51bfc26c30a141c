/*
 * Runs tracking inside the service from shared top-level state: the service context and
 * AssetConfig, the LocationConfig currently requested, a running flag, the engine receiver and the
 * pending stop request. registerAssetTracking registers the receiver and requests GPS updates; on
 * success it broadcasts ASSET_START and notifies callbacks. Each fix or failure is then broadcast
 * and passed to Constant.CALLBACKS, and config changes, added callbacks, screen and battery events
 * come back through EngineReceiver. stopService reports the stop request recorded by
 * registerStopReceiver and resets the state, so a later start begins fresh.
 */
package ai.garvevel.assettracking.extension

import ai.garvevel.assettracking.AssetConfig
import ai.garvevel.assettracking.AssetTracking
import ai.garvevel.assettracking.activity.OnePixActivity
import ai.garvevel.assettracking.callback.AssetTrackingCallBack
import ai.garvevel.assettracking.entity.Constant
import ai.garvevel.assettracking.entity.DataTrackingConfig
import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.entity.NotificationConfig
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.assettracking.location.engine.DesiredAccuracy
import ai.garvevel.assettracking.location.engine.LocationEngineRequest
import ai.garvevel.assettracking.location.permissions.LocationPermissionsManager
import ai.garvevel.assettracking.receiver.TrackingStopReceiver
import ai.garvevel.datacollection.NBAssetData
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import java.lang.ref.WeakReference

/**
 * Fixed ids, so each notify replaces the earlier notification of the same kind; NOTIFICATION_ID is
 * also the foreground notification's id.
 */
private const val NOTIFICATION_ID = 1001
private const val LOW_BATTERY_NOTIFICATION_ID = 1002
private const val ASSET_ID_TAKEN_NOTIFICATION_ID = 1003

/**
 * Set by registerAssetTracking and cleared by stopService; while it is null the location listener
 * does nothing.
 */
private var sContext: Context? = null
private var sConfig: AssetConfig? = null
/**
 * The config of the last accepted location request. When it is null, any location update arriving
 * while running re-requests, because canUpdate is never reached.
 */
private var sLocationConfig: LocationConfig? = null
/**
 * True only between a successful start and stopService; isTrackingRunning returns this flag.
 */
private var sRunning = false
private var sReceiver: BroadcastReceiver? = null
/**
 * Asset id and type of the last stop request; when it is null, stopService reports "" with NORMAL.
 */
private var sStop: Pair<String, TrackingDisableType>? = null
private var sOnePix: WeakReference<Activity>? = null
/**
 * Callbacks already told onTrackingStart in this run; it is cleared on each start and stop, so
 * each callback hears it once per run.
 */
private val sStarted = HashSet<AssetTrackingCallBack>()

/**
 * Fixes arrive on the main thread: through the main executor from API 31 and through the main
 * Looper before that.
 */
private val locationListener = object : LocationListener {
    override fun onLocationChanged(location: Location) {
        sContext?.let { onLocation(it, location) }
    }

    // A disabled provider is reported as a location failure, but updates stay requested.
    override fun onProviderDisabled(provider: String) {
        sContext?.let { locationFailure(it, IllegalStateException("Location provider $provider is disabled")) }
    }
}

fun isTrackingRunning(context: Context): Boolean = sRunning

/**
 * Starts tracking in the service: location updates as the LocationConfig asks, the engine's receivers,
 * and ASSET_START with onTrackingStart. A refused location request leaves tracking off for the restart
 * job to try again.
 */
@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun registerAssetTracking(context: Context, config: AssetConfig) {
    sContext = context
    sConfig = config
    // This guard keeps the receiver from being registered twice when this runs again before
    // stopService.
    if (sReceiver == null) {
        val filter = IntentFilter().apply {
            addAction(Constant.ASSET_LOCATION_UPDATE)
            addAction(Constant.ASSET_DATA_TRACKING_UPDATE)
            addAction(Constant.ASSET_CALLBACK_ADDED)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        sReceiver = EngineReceiver().also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 it is registered as not exported; system broadcasts such as screen
                // and battery still arrive. Battery changed is sticky, so onReceive gets the
                // current level right after registering.
                context.registerReceiver(it, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(it, filter)
            }
        }
    }
    // Location is requested on every call, even while running, and this replaces the earlier
    // request. Only the first successful start sends ASSET_START.
    if (!requestLocation(context, config.locationConfig) || sRunning) return
    sRunning = true
    sStarted.clear()
    val assetId = AssetTracking.instance.getAssetId(context)
    context.sendBroadcast(
        Intent(AssetTracking.ASSET_START).setPackage(context.packageName).putExtra(AssetTracking.ASSET_ID, assetId)
    )
    notifyStart(context)
}

/**
 * Tells each callback that has not heard it yet that tracking runs.
 */
private fun notifyStart(context: Context) {
    val assetId = AssetTracking.instance.getAssetId(context)
    // sStarted.add returns false for a callback already present, so filter keeps only newcomers
    // and records them in the same step.
    callbacks(Constant.CALLBACKS.filter { sStarted.add(it) }) { it.onTrackingStart(assetId) }
}

private fun callbacks(list: List<AssetTrackingCallBack>, block: (AssetTrackingCallBack) -> Unit) {
    val onMain = sConfig?.defaultConfig?.workOnMainThread ?: true
    for (callback in list) {
        // Posted blocks run later on the main looper; otherwise the block runs on the caller's
        // thread inside this loop.
        if (onMain) sMainHandler.post { block(callback) } else block(callback)
    }
}

private fun requestLocation(context: Context, config: LocationConfig): Boolean {
    val request = LocationEngineRequest.Builder()
        .setInterval(config.interval)
        .setSmallestDisplacement(config.smallestDisplacement)
        .setDesiredAccuracy(config.desiredAccuracy)
        .setMaxWaitTime(config.maxWaitTime)
        .setFastestInterval(config.fastestInterval)
        .build()
    // HIGH is DesiredAccuracy's only entry, so this when is exhaustive and always picks GPS.
    val provider = when (request.desiredAccuracy) {
        DesiredAccuracy.HIGH -> LocationManager.GPS_PROVIDER
    }
    // Checked before LocationManager is touched, so a denial is reported as a failure and returns
    // false without requesting updates.
    if (!LocationPermissionsManager.areAllLocationPermissionGranted(context)) {
        locationFailure(context, SecurityException("Location permission not granted or location service disabled"))
        return false
    }
    val manager = context.getSystemService(LocationManager::class.java)!!
    return try {
        manager.removeUpdates(locationListener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // fastestInterval becomes the minimum update interval and maxWaitTime the batching
            // delay; 0 for both means no minimum and no batching.
            val locationRequest = LocationRequest.Builder(request.interval)
                .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                .setMinUpdateDistanceMeters(request.smallestDisplacement)
                .setMinUpdateIntervalMillis(request.fastestInterval)
                .setMaxUpdateDelayMillis(request.maxWaitTime)
                .build()
            manager.requestLocationUpdates(provider, locationRequest, context.mainExecutor, locationListener)
        } else {
            // Before API 31 only the interval and distance are passed, so fastestInterval and
            // maxWaitTime have no effect there.
            manager.requestLocationUpdates(
                provider, request.interval, request.smallestDisplacement, locationListener, Looper.getMainLooper()
            )
        }
        // Recorded only once the request has been accepted.
        sLocationConfig = config
        true
    } catch (e: RuntimeException) {
        // E.g. IllegalArgumentException without the provider.
        locationFailure(context, e)
        false
    }
}

private fun onLocation(context: Context, location: Location) {
    val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        location.isMock
    } else {
        @Suppress("DEPRECATION")
        location.isFromMockProvider
    }
    // A mock fix is reported as a failure unless the fake GPS config allows it; it is then neither
    // broadcast nor stored.
    if (mock && !AssetTracking.instance.getFakeGpsConfig().allowUseVirtualLocation) {
        locationFailure(context, SecurityException("Mock location is not allowed"))
        return
    }
    context.sendBroadcast(
        Intent(AssetTracking.ASSET_LOCATION_SUCCESS).setPackage(context.packageName)
            .putExtra(AssetTracking.ASSET_LOCATION, location)
    )
    callbacks(Constant.CALLBACKS) { it.onLocationSuccess(location) }
    NBAssetData.addLocation(location)
}

private fun locationFailure(context: Context, exception: Exception) {
    context.sendBroadcast(
        Intent(AssetTracking.ASSET_LOCATION_FAILURE).setPackage(context.packageName)
            .putExtra(AssetTracking.ASSET_ERROR, exception)
    )
    callbacks(Constant.CALLBACKS) { it.onLocationFailure(exception) }
}

@Suppress("DEPRECATION")
private class EngineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val config = sConfig ?: return
        when (intent.action) {
            Constant.ASSET_LOCATION_UPDATE -> {
                val locationConfig =
                    intent.getParcelableExtra<LocationConfig>(Constant.ASSET_LOCATION_UPDATE_KEY) ?: return
                config.locationConfig = locationConfig
                // Re-requests only while running and only when the new settings differ from the
                // active ones. A config that differs only in trackingMode is just stored.
                if (sRunning && sLocationConfig?.canUpdate(locationConfig) != true) {
                    requestLocation(sContext ?: context, locationConfig)
                }
            }
            Constant.ASSET_DATA_TRACKING_UPDATE ->
                intent.getParcelableExtra<DataTrackingConfig>(Constant.ASSET_DATA_TRACKING_UPDATE_KEY)
                    ?.let { config.dataTrackingConfig = it }
            // Callbacks added late get onTrackingStart, and those already in sStarted are skipped.
            Constant.ASSET_CALLBACK_ADDED -> if (sRunning) notifyStart(context)
            // The activity is started from a non-activity context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            Intent.ACTION_SCREEN_OFF -> context.startActivity(
                Intent(context, OnePixActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Intent.ACTION_SCREEN_ON -> finishOnePix()
            Intent.ACTION_BATTERY_CHANGED -> {
                // The level is a percentage: level 30 with scale 200 gives 15.0, and a missing
                // scale counts as 100. A missing level gives -1 * 100 / scale, a negative number,
                // which the check below rejects.
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100f /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                val lowBattery = config.notificationConfig.lowBatteryNotificationConfig
                // With a threshold of 20, a level of 15.0 sends the notification and
                // ASSET_LOW_BATTERY. This repeats on every battery broadcast while the level stays
                // below the threshold, and each time the notification with the same id is
                // replaced.
                if (level >= 0 && level < lowBattery.threshold) {
                    notify(
                        context, LOW_BATTERY_NOTIFICATION_ID, buildNotification(
                            context, lowBattery.channelId, lowBattery.channelName, lowBattery.title,
                            lowBattery.content, lowBattery.smallIcon, lowBattery.pendingIntent
                        )
                    )
                    context.sendBroadcast(
                        Intent(AssetTracking.ASSET_LOW_BATTERY).setPackage(context.packageName)
                            .putExtra(AssetTracking.ASSET_BATTERY_LEVEL, level)
                    )
                }
            }
        }
    }
}

/**
 * Registers the service's TrackingStopReceiver; the asset id and type it brings are kept for [stopService].
 */
fun registerStopReceiver(context: Context, block: (String, TrackingDisableType) -> Unit) {
    // The request is stored in sStop before block runs, so a stopService reached from block
    // already reports it.
    TrackingStopReceiver.newInstance(context).register { assetId, type ->
        sStop = assetId to type
        block(assetId, type)
    }
}

/**
 * Ends tracking in the service: location updates and receivers off, ASSET_STOP and onTrackingStop with
 * the asset id and type of the stop request, and the service stopped.
 */
fun stopService(service: Service) {
    val (assetId, type) = sStop ?: ("" to TrackingDisableType.NORMAL)
    sStop = null
    // Updates and the receiver are removed and the flags reset before ASSET_STOP and
    // onTrackingStop, so isTrackingRunning already returns false when listeners hear of the stop.
    service.getSystemService(LocationManager::class.java)!!.removeUpdates(locationListener)
    sLocationConfig = null
    sReceiver?.let { service.unregisterReceiver(it) }
    sReceiver = null
    sRunning = false
    sStarted.clear()
    service.sendBroadcast(
        Intent(AssetTracking.ASSET_STOP).setPackage(service.packageName)
            .putExtra(AssetTracking.ASSET_ID, assetId)
            .putExtra(AssetTracking.DISABLE_TYPE_KEY, type)
    )
    callbacks(Constant.CALLBACKS) { it.onTrackingStop(assetId, type) }
    // Only ASSET_ID_TAKEN adds a notification, with the asset id formatted into its content; with
    // no config, NotificationConfig defaults are used.
    if (type == TrackingDisableType.ASSET_ID_TAKEN) {
        val config = sConfig?.notificationConfig ?: NotificationConfig()
        notify(
            service, ASSET_ID_TAKEN_NOTIFICATION_ID, buildNotification(
                service, config.channelId, config.channelName, config.title,
                String.format(Constant.ASSET_ID_TAKEN_NOTIFICATION_CONTENT, assetId), config.smallIcon
            )
        )
    }
    // Once this is cleared, any location callback still arriving is ignored.
    sContext = null
    service.stopSelf()
}

/**
 * Puts the service in the foreground with the tracking notification.
 */
fun setNotification(service: Service, config: NotificationConfig) {
    val notification = trackingNotification(service, config)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else {
        service.startForeground(NOTIFICATION_ID, notification)
    }
}

/**
 * Shows the new notification config on the running service.
 */
fun updateNotification(context: Context, config: AssetConfig) {
    if (!sRunning) return
    sConfig?.notificationConfig = config.notificationConfig
    notify(context, NOTIFICATION_ID, trackingNotification(context, config.notificationConfig))
}

private fun trackingNotification(context: Context, config: NotificationConfig) = buildNotification(
    context, config.channelId, config.channelName, config.title, config.content, config.smallIcon
)

private fun buildNotification(
    context: Context,
    channelId: String,
    channelName: String,
    title: String,
    content: String,
    smallIcon: Int,
    pendingIntent: PendingIntent? = null
): Notification {
    // From API 26 a channel is required; creating one with an existing id does not add another.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        )
        Notification.Builder(context, channelId)
    } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context)
    }
    return builder.setContentTitle(title).setContentText(content).setSmallIcon(smallIcon)
        .setContentIntent(pendingIntent).build()
}

private fun notify(context: Context, id: Int, notification: Notification) {
    context.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
}

fun setOnePix(activity: Activity) {
    sOnePix = WeakReference(activity)
}

/**
 * The activity is finished only if it is still alive and not already finishing, and the reference
 * is always dropped.
 */
fun finishOnePix() {
    sOnePix?.get()?.let { if (!it.isFinishing) it.finish() }
    sOnePix = null
}

fun isScreenOn(context: Context): Boolean = context.getSystemService(PowerManager::class.java)!!.isInteractive
