/*
 * Top-level Kotlin shortcuts over the AssetTracking API. Each function and property fetches the
 * instance from AssetTracking.getInstance() on every call and forwards its arguments, so all of
 * them act on whatever object that returns. Most functions are Context extensions, but only some
 * hand the receiver on (initialize, getAssetId, the update*, start/stop, addCallback, status and
 * trip calls, and bindAsset/forceBindAsset). The others ignore it. Configuration and lifecycle
 * calls return the instance for chaining, while network calls report through an AssetApiCallback
 * and return nothing.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.callback.AssetTrackingCallBack
import ai.garvevel.assettracking.entity.DataTrackingConfig
import ai.garvevel.assettracking.entity.DefaultConfig
import ai.garvevel.assettracking.entity.FakeGpsConfig
import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.entity.NotificationConfig
import ai.garvevel.network.AssetApiCallback
import ai.garvevel.network.AssetProfile
import ai.garvevel.network.create.AssetCreationResponse
import ai.garvevel.network.get.GetAssetResponse
import ai.garvevel.network.trip.TripProfile
import ai.garvevel.network.trip.TripUpdateProfile
import ai.garvevel.network.trip.entity.Trip
import ai.garvevel.network.trip.entity.TripSummary

import android.Manifest
import android.content.Context

import androidx.annotation.RequiresPermission

/**
 * Java callers see this function under the static name AssetTracking. The block runs with the
 * fetched instance as receiver, and that same instance is returned, so settings applied here land
 * on the object the extensions below use.
 */
@JvmName("AssetTracking")
fun AssetTracking(block: AssetTracking.() -> Unit): AssetTracking {
    val assetTracking = AssetTracking.getInstance()
    assetTracking.block()
    return assetTracking
}

/**
 * Unlike the setters that follow, this passes the Context along with the key.
 */
fun Context.initialize(apiKey: String): AssetTracking {
    return AssetTracking.getInstance().initialize(this, apiKey)
}

/**
 * The Context receiver is unused here and in the plain set/get functions down to the fake-GPS and
 * data-tracking getters; it only scopes where the call can be made.
 */
fun Context.setKeyOfRequestHeader(key: String): AssetTracking {
    return AssetTracking.getInstance().setKeyOfRequestHeader(key)
}

fun Context.setCrossPlatformInfo(crossPlatformInfo: String): AssetTracking {
    return AssetTracking.getInstance().setCrossPlatformInfo(crossPlatformInfo)
}

fun Context.setUserId(userId: String): AssetTracking {
    return AssetTracking.getInstance().setUserId(userId)
}

fun Context.getUserId(): String {
    return AssetTracking.getInstance().getUserId()
}

fun Context.getApiKey(): String {
    return AssetTracking.getInstance().getApiKey()
}

/**
 * Unlike getUserId and getApiKey, the asset id lookup receives the Context.
 */
fun Context.getAssetId(): String {
    return AssetTracking.getInstance().getAssetId(this)
}

fun Context.assetTrackingSetDefaultConfig(config: DefaultConfig): AssetTracking {
    return AssetTracking.getInstance().setDefaultConfig(config)
}


fun Context.assetTrackingGetDefaultConfig(): DefaultConfig {
    return AssetTracking.getInstance().getDefaultConfig()
}

fun Context.assetTrackingSetNotificationConfig(config: NotificationConfig): AssetTracking {
    return AssetTracking.getInstance().setNotificationConfig(config)
}

/**
 * The set* and update* pairs differ visibly only in that update* passes the Context to the
 * instance; what each does with the config is decided there.
 */
fun Context.assetTrackingUpdateNotificationConfig(config: NotificationConfig): AssetTracking {
    return AssetTracking.getInstance()
        .updateNotification(this, config)
}

fun Context.assetTrackingGetNotificationConfig(): NotificationConfig {
    return AssetTracking.getInstance().getNotificationConfig()
}

fun Context.assetTrackingSetLocationConfig(config: LocationConfig): AssetTracking {
    return AssetTracking.getInstance().setLocationConfig(config)
}

fun Context.assetTrackingUpdateLocationConfig(config: LocationConfig): AssetTracking {
    return AssetTracking.getInstance()
        .updateLocationConfig(this, config)
}

fun Context.assetTrackingGetLocationConfig(): LocationConfig {
    return AssetTracking.getInstance().getLocationConfig()
}

fun Context.assetTrackingSetFakeGpsConfig(config: FakeGpsConfig): AssetTracking {
    return AssetTracking.getInstance().setFakeGpsConfig(config)
}

fun Context.assetTrackingUpdateFakeGpsConfig(config: FakeGpsConfig): AssetTracking {
    return AssetTracking.getInstance()
        .updateFakeGpsConfig(this, config)
}

fun Context.assetTrackingGetFakeGpsConfig(): FakeGpsConfig {
    return AssetTracking.getInstance().getFakeGpsConfig()
}

fun Context.assetTrackingSetDataTrackingConfig(config: DataTrackingConfig): AssetTracking {
    return AssetTracking.getInstance().setDataTrackingConfig(config)
}

fun Context.assetTrackingUpdateDataTrackingConfig(config: DataTrackingConfig): AssetTracking {
    return AssetTracking.getInstance()
        .updateDataTrackingConfig(this, config)
}

fun Context.assetTrackingGetDataTrackingConfig(): DataTrackingConfig {
    return AssetTracking.getInstance().getDataTrackingConfig()
}

@RequiresPermission(
    anyOf = [
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    ]
)
@Throws(SecurityException::class)
fun Context.assetTrackingStart(): AssetTracking {
    return AssetTracking.getInstance().startTracking(this)
}

fun Context.assetTrackingStop(): AssetTracking {
    return AssetTracking.getInstance().stopTracking(this)
}

fun Context.assetTrackingAddCallback(callback: AssetTrackingCallBack): AssetTracking {
    return AssetTracking.getInstance().addCallback(this, callback)
}

/**
 * Removal forwards only the callback, although adding it also passed the Context.
 */
fun Context.assetTrackingRemoveCallback(callback: AssetTrackingCallBack): AssetTracking {
    return AssetTracking.getInstance().removeCallback(callback)
}

/**
 * A getter with no backing field, so every read queries the instance again rather than returning a
 * cached value.
 */
val Context.assetTrackingIsRunning: Boolean
    get() = AssetTracking.getInstance().isRunning(this)

val Context.assetTrackingIsTripInProgress: Boolean
    get() = AssetTracking.getInstance().isTripInProgress(this)

// network

fun Context.bindAsset(
    assetId: String,
    callback: AssetApiCallback<Unit>,
    baseUrl: String = ""
) {
    AssetTracking.getInstance().bindAsset(this, assetId, callback, baseUrl)
}

fun Context.forceBindAsset(
    assetId: String,
    callback: AssetApiCallback<Unit>,
    baseUrl: String = ""
) {
    AssetTracking.getInstance().forceBindAsset(this, assetId, callback, baseUrl)
}

fun Context.createNewAsset(
    assetProfile: AssetProfile,
    callback: AssetApiCallback<AssetCreationResponse>,
    baseUrl: String = ""
) {
    // The receiver is not forwarded here or in the two asset-info calls below; only the profile,
    // callback and baseUrl reach the instance.
    AssetTracking.getInstance().createNewAsset(assetProfile, callback, baseUrl)
}

fun Context.getAssetInfo(callback: AssetApiCallback<GetAssetResponse>, baseUrl: String = "") {
    AssetTracking.getInstance().getAssetInfo(callback, baseUrl)
}

fun Context.updateAssetInfo(
    assetProfile: AssetProfile,
    callback: AssetApiCallback<Unit>,
    baseUrl: String = ""
) {
    AssetTracking.getInstance().updateAssetInfo(assetProfile, callback, baseUrl)
}

fun Context.assetTrackingTripId(): String? {
    return AssetTracking.getInstance().getTripId(this)
}

/**
 * autoTurnOnTracking defaults to true and sits before callback, so Kotlin callers who omit it must
 * pass the callback by name.
 */
fun Context.assetTrackingStartTrip(
    tripProfile: TripProfile,
    autoTurnOnTracking: Boolean = true,
    callback: AssetApiCallback<String>
) {
    AssetTracking.getInstance().startTrip(this, tripProfile, autoTurnOnTracking, callback)
}

fun Context.assetTrackingEndTrip(callback: AssetApiCallback<String>) {
    AssetTracking.getInstance().endTrip(this, callback)
}

fun Context.assetTrackingUpdateTrip(
    tripProfile: TripUpdateProfile,
    callback: AssetApiCallback<String>
) {
    AssetTracking.getInstance().updateTrip(this, tripProfile, callback)
}

/**
 * A null tripId, the default, is forwarded as null; which trip that selects is left to
 * getTripInfo.
 */
fun Context.assetTrackingGetTripInfo(tripId: String? = null, callback: AssetApiCallback<Trip>) {
    AssetTracking.getInstance().getTripInfo(this, tripId, callback)
}

fun Context.assetTrackingTripSummary(tripId: String, callback: AssetApiCallback<TripSummary>) {
    AssetTracking.getInstance().tripSummary(this, tripId, callback)
}

fun Context.assetTrackingDeleteTrip(tripId: String, callback: AssetApiCallback<String>) {
    AssetTracking.getInstance().deleteTrip(this, tripId, callback)
}
