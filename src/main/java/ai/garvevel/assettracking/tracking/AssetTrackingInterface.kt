package ai.garvevel.assettracking.tracking

import ai.garvevel.assettracking.callback.AssetTrackingCallBack
import ai.garvevel.assettracking.entity.DataTrackingConfig
import ai.garvevel.assettracking.entity.DefaultConfig
import ai.garvevel.assettracking.entity.FakeGpsConfig
import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.entity.NotificationConfig
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.network.AssetApiCallback
import ai.garvevel.network.AssetProfile
import ai.garvevel.network.create.AssetCreationResponse
import ai.garvevel.network.get.GetAssetResponse
import ai.garvevel.network.trip.TripProfile
import ai.garvevel.network.trip.TripUpdateProfile
import ai.garvevel.network.trip.entity.Trip
import ai.garvevel.network.trip.entity.TripSummary

import android.content.Context

interface AssetTrackingInterface {

    fun initialize(context: Context, apiKey: String)

    fun setKeyOfRequestHeader(key: String)

    /**
     * Per the set* docs below, notification, location, fake gps and data tracking configs must be
     * set before this call. While tracking runs, change them through the update* variants, which
     * also take a Context.
     */
    fun startTracking(context: Context)

    /**
     * Every stop must name a TrackingDisableType, because there is no overload without one.
     */
    fun stopTracking(context: Context, disableType: TrackingDisableType)

    /**
     * Get current api key using.
     */
    fun getApiKey(): String

    /**
     * @return Default asset id alive on this device. Auto generate and will be reused in the same device.
     */
    fun getAssetId(context: Context): String

    /**
     * @return Trip id of last or alive trip if exists.
     */
    fun getTripId(context: Context): String?

    /**
     * Set cluster of which you to use as gateway
     */
    fun setCluster(cluster: String): AssetTrackingInterface
    /**
     * @param config Default config of the asset tracking
     */
    fun setDefaultConfig(config: DefaultConfig): AssetTrackingInterface

    /**
     * The return type is non-null, so an implementation must hand back a config even when
     * setDefaultConfig was never called.
     */
    fun getDefaultConfig(): DefaultConfig


    /**
     * Set notification config, need set once before startTracking and tracking is not started.
     */
    fun setNotificationConfig(config: NotificationConfig): AssetTrackingInterface

    /**
     * Update notification config during tracking, will setup new notification content after called.
     */
    fun updateNotificationConfig(context: Context, config: NotificationConfig): AssetTrackingInterface

    /**
     * This is non-null like the other config getters, and reading it needs no Context, unlike
     * updateNotificationConfig.
     */
    fun getNotificationConfig(): NotificationConfig


    /**
     * Set location config, need set once before startTracking and tracking is not started.
     */
    fun setLocationConfig(config: LocationConfig): AssetTrackingInterface

    /**
     * Update location config during tracking, will restart location after called.
     */
    fun updateLocationConfig(context: Context, config: LocationConfig): AssetTrackingInterface

    /**
     * This is non-null. Set and update both take a LocationConfig, so one config type serves
     * before and during tracking.
     */
    fun getLocationConfig(): LocationConfig

    /**
     * Set fake gps config, need set once before startTracking and tracking is not started.
     */
    fun setMockLocationConfig(config: FakeGpsConfig): AssetTrackingInterface

    /**    Update fake gps config during tracking, will as soon as possible needed.
     */
    fun updateFakeGpsConfig(context: Context, config: FakeGpsConfig): AssetTrackingInterface

    /**
     * The setter is named setMockLocationConfig while get and update say FakeGps, but all three
     * share FakeGpsConfig.
     */
    fun getFakeGpsConfig(): FakeGpsConfig

    /**
     * Set data tracking config, need set once before startTracking and tracking is not started.
     */
    fun setDataTrackingConfig(config: DataTrackingConfig): AssetTrackingInterface

    /**    Update data tracking config during tracking, will as soon as  needed.
     */
    fun updateDataTrackingConfig(context: Context, config: DataTrackingConfig): AssetTrackingInterface

    /**
     * This is non-null, with the same contract as the other config getters.
     */
    fun getDataTrackingConfig(): DataTrackingConfig

    /**
     * Add client Asset Tracking callback
     */
    fun addCallback(context: Context, callBack: AssetTrackingCallBack): AssetTrackingInterface
    /**
     * Remove client Asset Tracking callback
     */
    fun removeCallback(callBack: AssetTrackingCallBack): AssetTrackingInterface

    /**
     * @return true if asset tracking affected
     */
    fun isRunning(context: Context): Boolean

    /**
     * @return true if trip running and tracking is active (not stop by any preferable )
     */
    fun isTripRunning(context: Context): Boolean

    /**
     * Binding to exist asset on this device.
     * @param assetId Exist asset id.
     * @param baseUrl Base url of the http request.
     */
    fun bindAsset(context: Context, assetId: String, callback: AssetApiCallback<Unit>, baseUrl: String)

    /**     Force binding to exist asset on this device and remove past tracking data.
     * @param assetId Exist asset id.
     * @param baseUrl Base url of the http request.
     */
    fun forceBindAsset(context: Context, assetId: String, callback: AssetApiCallback<Unit>, baseUrl: String)

    /**     Register a new asset.
     * @param assetProfile Profile for new created asset.
     * @param baseUrl Base url of the http request.
     * @return New created asset id.
     */
    fun createNewAsset(assetProfile: AssetProfile, callback: AssetApiCallback<AssetCreationResponse>, baseUrl: String)

    /**     Get detail of current asset.
     * @param baseUrl Base url of the http request.
     */
    fun getAssetDetail(callback: AssetApiCallback<GetAssetResponse>, baseUrl: String)

    /**     Update specific asset.
     * @param assetProfile Profile for who need to be updated.
     */
    fun updateAssetDetail(assetProfile: AssetProfile, callback: AssetApiCallback<Unit>, baseUrl: String)

    /**     Create a new trip.
     * @param trip Profile of the trip.
     * @param autoTurnTracking If turn tracking according to SDK (ON when trip start and OFF when trip ended)
     * @return New created trip id.
     */
    fun startTrip(context: Context, trip: TripProfile, autoTurnTracking: Boolean, callback: AssetApiCallback<String>)

    /**     End a specific trip.
     * @return Trip Id of ended one.
     */
    fun endTrip(context: Context, callback: AssetApiCallback<String>)

    /**     Update a specific trip.
     * @param tripProfile Profile needed to be updated. Need trip Id.
     */
    fun updateTrip(context: Context, tripProfile: TripUpdateProfile, callback: AssetApiCallback<String>)

    /**     Get trip info of spacified trip.
     * @param tripId TripId
     */
    fun getTripInfo(context: Context, tripId: String?, callback: AssetApiCallback<Trip>)

    /**     Get summary of a specific trip.
     */
    fun tripSummary(context: Context, tripId: String, callback: AssetApiCallback<TripSummary>)

    /**     Delete a trip according to trip Id.
     * @param tripId Trip's Id for need to be deleted
     * @return Trip Id of deleted one.
     */
    fun deleteTrip(context: Context, tripId: String, callback: AssetApiCallback<String>)

    /**     Mark current platform for next report
     */
    fun setCrossPlatformInfo(crossPlatformInfo: String)

    /**     Current based uniqueId of the client who set.
     */
    fun setUserId(userId:String)

    /**     Current based uniqueId of the client.
     */
    fun getUserId():String
}
