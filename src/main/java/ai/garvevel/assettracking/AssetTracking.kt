/*
 * Exposes the tracking SDK to apps through a single object that forwards every call to
 * AssetTrackingImpl.instance through the AssetTrackingInterface contract. Configuration setters
 * and updaters wrap the forwarded call in apply and return this same object, so calls can be
 * chained. Getters, status checks and asset or trip API calls instead return whatever the
 * interface returns, and API results arrive through the AssetApiCallback passed in. The companion
 * holds the action names built with toAction and the plain string keys that go with them.
 */
package ai.garvevel.assettracking

import ai.garvevel.assettracking.callback.AssetTrackingCallBack
import ai.garvevel.assettracking.entity.DataTrackingConfig
import ai.garvevel.assettracking.entity.DefaultConfig
import ai.garvevel.assettracking.entity.FakeGpsConfig
import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.entity.NotificationConfig
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.assettracking.extension.toAction
import ai.garvevel.assettracking.tracking.AssetTrackingImpl
import ai.garvevel.assettracking.tracking.AssetTrackingInterface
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

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 *
 * AssetTracking provide apis to manager asset/trip and impl tracking feature
 *
 * 1.Configuration Fields:
 *   - [UserId]
 *   - [ApiKey]
 *   - [DefaultConfig]
 *   - [NotificationConfig]
 *   - [LocationConfig]
 *   - [DataTrackingConfig]
 *   - [FakeGpsConfig]
 *
 *
 * 2.Status Check:
 *   - [isRunning]
 *   - [isTripInProgress]
 *
 * 3.Asset Features:
 *   - [bindAsset] Bind the asset by assetId. To bind without checking for an existing active asset, see [forceBindAsset]
 *   - [createNewAsset] Create a new asset
 *   - [getAssetId] Get the id of the currently bound asset
 *   - [getAssetInfo] Obtain asset info
 *   - [updateAssetInfo] Update asset properties
 *
 * 4.Trip Features:
 *   -[startTrip] Start a trip
 *   -[endTrip] End a trip
 *   -[updateTrip] Update a trip
 *   -[tripSummary] Obtain trip summary info
 *   -[getTripId]Obtain the trip currently in progress.
 *
 * 5.Callback Methods:
 *   - [addCallback]
 *   - [removeCallback]
 *
 *
 */
class AssetTracking private constructor() {
    /**
     * Action names are computed at runtime by toAction, so they must be val, while the plain keys
     * are compile-time literals and can be const, which Java sees as static final fields.
     */
    companion object {
        @JvmField
        val ASSET_LOCATION_SUCCESS = "location.success".toAction()
        @JvmField
        val ASSET_LOCATION_FAILURE = "location.failure".toAction()
        const val ASSET_LOCATION = "location"
        const val ASSET_ERROR = "error"
        @JvmField
        val ASSET_LOW_BATTERY = "low.battery".toAction()
        const val ASSET_BATTERY_LEVEL = "battery.level"
        val ASSET_START = "asset.start".toAction()
        val ASSET_STOP = "asset.stop".toAction()
        const val ASSET_ID = "asset.id"
        val TRIP_STARTED = "trip.start".toAction()
        val TRIP_ENDED = "trip.stop".toAction()
        val TRIP_UPDATED = "trip.updated".toAction()
        val TRIP_DELETED = "trip.delete".toAction()
        const val TRIP_ID = "trip.id"
        const val DISABLE_TYPE_KEY = "disable.type"

        /**
         * lazy defaults to synchronized initialization, so concurrent first calls still share one
         * instance, and internal lets code in the same module use it without getInstance.
         */
        internal val instance by lazy { AssetTracking() }

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Resolved on first use, so AssetTrackingImpl.instance is not touched until some method here
     * needs it, and every later call reuses this one reference.
     */
    private val trackingInterface: AssetTrackingInterface by lazy { AssetTrackingImpl.instance }


    /**
     * 1.Init Sdk
     */
    fun initialize(context: Context, apiKey: String): AssetTracking =
        apply { trackingInterface.initialize(context, apiKey) }


    /**
     * 2.Sdk Config
     */
    fun setKeyOfRequestHeader(key: String): AssetTracking =
        apply { trackingInterface.setKeyOfRequestHeader(key) }


    /**
     * The string is passed through unchanged; this class neither parses nor checks it.
     */
    fun setCrossPlatformInfo(crossPlatformInfo: String): AssetTracking =
        apply { trackingInterface.setCrossPlatformInfo(crossPlatformInfo) }


    /**
     * Returns this object, so it can be chained with initialize and the other setters.
     */
    fun setUserId(userId: String): AssetTracking =
        apply { trackingInterface.setUserId(userId) }

    /**
     * Declared non-null, so the interface must supply a String even before setUserId has been
     * called.
     */
    fun getUserId(): String = trackingInterface.getUserId()

    fun getApiKey(): String = trackingInterface.getApiKey()


    /**
     * 3.Get Asset Id and Trip Id
     */
    fun getAssetId(context: Context): String = trackingInterface.getAssetId(context)
    /**
     * Unlike getAssetId, the result is nullable, so callers must handle the case where the
     * interface has no trip id to report.
     */
    fun getTripId(context: Context): String? = trackingInterface.getTripId(context)


    /**
     * 4.Default Configuration
     *
     */
    fun setDefaultConfig(config: DefaultConfig): AssetTracking =
        apply { trackingInterface.setDefaultConfig(config) }

    fun getDefaultConfig(): DefaultConfig = trackingInterface.getDefaultConfig()

    /**
     * 5.Notification Configuration
     *
     */
    fun setNotificationConfig(config: NotificationConfig): AssetTracking =
        apply { trackingInterface.setNotificationConfig(config) }

    /**
     * Unlike setNotificationConfig, this variant also hands a Context to the interface, and it
     * forwards to updateNotificationConfig rather than to the setter.
     */
    fun updateNotification(context: Context, config: NotificationConfig): AssetTracking =
        apply { trackingInterface.updateNotificationConfig(context, config) }

    fun getNotificationConfig(): NotificationConfig = trackingInterface.getNotificationConfig()

    /**
     * 6.Location Configuration
     *
     */
    fun setLocationConfig(config: LocationConfig): AssetTracking =
        apply { trackingInterface.setLocationConfig(config) }

    /**
     * Same split as for notifications: the set method forwards only the config, while this one
     * adds a Context and calls updateLocationConfig.
     */
    fun updateLocationConfig(context: Context, config: LocationConfig): AssetTracking =
        apply { trackingInterface.updateLocationConfig(context, config) }

    fun getLocationConfig(): LocationConfig = trackingInterface.getLocationConfig()

    /**
     * 7.FakeGps Configuration
     *
     */
    fun setFakeGpsConfig(config: FakeGpsConfig): AssetTracking =
        apply { trackingInterface.setMockLocationConfig(config) }

    /**
     * setFakeGpsConfig above forwards to setMockLocationConfig, while this method forwards to
     * updateFakeGpsConfig together with a Context.
     */
    fun updateFakeGpsConfig(context: Context, config: FakeGpsConfig): AssetTracking =
        apply { trackingInterface.updateFakeGpsConfig(context, config) }

    fun getFakeGpsConfig(): FakeGpsConfig = trackingInterface.getFakeGpsConfig()

    /**
     * 8.Data Tracking Configuration
     *
     */
    fun setDataTrackingConfig(config: DataTrackingConfig): AssetTracking =
        apply { trackingInterface.setDataTrackingConfig(config) }

    fun updateDataTrackingConfig(context: Context, config: DataTrackingConfig): AssetTracking =
        apply { trackingInterface.updateDataTrackingConfig(context, config) }

    fun getDataTrackingConfig(): DataTrackingConfig = trackingInterface.getDataTrackingConfig()


    /**
     * 9.StartTracking
     *
      */
    @RequiresPermission(
        anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]
    )
    @Throws(SecurityException::class)
    fun startTracking(context: Context): AssetTracking =
        apply { trackingInterface.startTracking(context) }


    /**
     * 10.StopTracking
     *
     */
    fun stopTracking(context: Context): AssetTracking =
        apply { trackingInterface.stopTracking(context, TrackingDisableType.NORMAL) }


    /**
     * 11.Callback Methods
     *
     */
    fun addCallback(context: Context, callBack: AssetTrackingCallBack): AssetTracking =
        apply { trackingInterface.addCallback(context, callBack) }


    /**
     * Takes no Context, unlike addCallback, so removal must rely on the callback reference alone.
     */
    fun removeCallback(callBack: AssetTrackingCallBack): AssetTracking =
        apply { trackingInterface.removeCallback(callBack) }


    /**
     * 12.Check Tracking State
     *
     */
    fun isRunning(context: Context): Boolean = trackingInterface.isRunning(context)


    /**
     * Named differently from what it calls: it forwards to isTripRunning on the interface.
     */
    fun isTripInProgress(context: Context): Boolean = trackingInterface.isTripRunning(context)


    /**
     * 13.Asset Api Methods
     *
     * bindAsset
     * createNewAsset
     * getAssetInfo
     * updateAssetInfo
     *
     */
    fun bindAsset(
        context: Context,
        assetId: String,
        callback: AssetApiCallback<Unit>,
        baseUrl: String = ""
    ) = trackingInterface.bindAsset(context, assetId, callback, baseUrl)

    /**
     * Same arguments and callback type as bindAsset, but it forwards to the interface's separate
     * forceBindAsset method.
     */
    fun forceBindAsset(
        context: Context,
        assetId: String,
        callback: AssetApiCallback<Unit>,
        baseUrl: String = ""
    ) = trackingInterface.forceBindAsset(context, assetId, callback, baseUrl)

    /**
     * Takes no Context, unlike bindAsset. The result is delivered as an AssetCreationResponse
     * through the callback.
     */
    fun createNewAsset(
        assetProfile: AssetProfile,
        callback: AssetApiCallback<AssetCreationResponse>,
        baseUrl: String = ""
    ) = trackingInterface.createNewAsset(assetProfile, callback, baseUrl)

    /**
     * Forwards to getAssetDetail with no asset id argument, so which asset is read is left to the
     * interface.
     */
    fun getAssetInfo(
        callback: AssetApiCallback<GetAssetResponse>,
        baseUrl: String = ""
    ) = trackingInterface.getAssetDetail(callback, baseUrl)

    /**
     * Forwards to updateAssetDetail; success carries only Unit, so the callback reports completion
     * and no updated data.
     */
    fun updateAssetInfo(
        assetProfile: AssetProfile,
        callback: AssetApiCallback<Unit>,
        baseUrl: String = ""
    ) = trackingInterface.updateAssetDetail(assetProfile, callback, baseUrl)


    /**
     * 14.Trip Api Methods
     *
     * startTrip
     * endTrip
     * updateTrip
     * getTripInfo
     * tripSummary
     * deleteTrip
     *
     */
    fun startTrip(
        context: Context,
        trip: TripProfile,
        autoTurnTracking: Boolean = true,
        callback: AssetApiCallback<String>
    ) =
        trackingInterface.startTrip(context, trip, autoTurnTracking, callback)

    fun endTrip(context: Context, callback: AssetApiCallback<String>) =
        trackingInterface.endTrip(context, callback)

    /**
     * Takes a TripUpdateProfile, not a TripProfile, and passes no trip id, so the target trip is
     * left to the interface.
     */
    fun updateTrip(context: Context, trip: TripUpdateProfile, callback: AssetApiCallback<String>) =
        trackingInterface.updateTrip(context, trip, callback)


    /**
     * tripId is nullable here, unlike in tripSummary and deleteTrip, so null is passed through to
     * the interface as is.
     */
    fun getTripInfo(context: Context, tripId: String?, callback: AssetApiCallback<Trip>) =
        trackingInterface.getTripInfo(context, tripId, callback)

    /**
     * tripId is non-null, so Kotlin callers cannot pass the nullable result of getTripId without
     * checking it first.
     */
    fun tripSummary(context: Context, tripId: String, callback: AssetApiCallback<TripSummary>) =
        trackingInterface.tripSummary(context, tripId, callback)

    /**
     * Success is reported to the callback as a String, the same result type used by startTrip,
     * endTrip and updateTrip.
     */
    fun deleteTrip(context: Context, tripId: String, callback: AssetApiCallback<String>) =
        trackingInterface.deleteTrip(context, tripId, callback)


}
