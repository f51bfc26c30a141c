package ai.garvevel.assettracking.tracking

import ai.garvevel.assettracking.AssetConfig
import ai.garvevel.assettracking.AssetTracking
import ai.garvevel.assettracking.callback.AssetTrackingCallBack
import ai.garvevel.assettracking.entity.AssetTrackingApiExceptionType
import ai.garvevel.assettracking.entity.Constant
import ai.garvevel.assettracking.entity.DataTrackingConfig
import ai.garvevel.assettracking.entity.DefaultConfig
import ai.garvevel.assettracking.entity.FakeGpsConfig
import ai.garvevel.assettracking.entity.LocationConfig
import ai.garvevel.assettracking.entity.NotificationConfig
import ai.garvevel.assettracking.entity.TrackingDisableType
import ai.garvevel.assettracking.entity.TripStatus
import ai.garvevel.assettracking.extension.getDefaultSharedPreferences
import ai.garvevel.assettracking.extension.getPreviousConfig
import ai.garvevel.assettracking.extension.initialize
import ai.garvevel.assettracking.extension.isTrackingRunning
import ai.garvevel.assettracking.extension.log
import ai.garvevel.assettracking.extension.register
import ai.garvevel.assettracking.extension.saveConfig
import ai.garvevel.assettracking.extension.sMainHandler
import ai.garvevel.assettracking.extension.unregister
import ai.garvevel.assettracking.extension.updateDataTrackingConfig
import ai.garvevel.assettracking.extension.updateLocation
import ai.garvevel.assettracking.extension.updateNotification
import ai.garvevel.datacollection.AssetCollectConfig
import ai.garvevel.datacollection.NBAssetData
import ai.garvevel.datacollection.utils.NBAssetLogUtil
import ai.garvevel.network.AssetApiCallback
import ai.garvevel.network.AssetApiService
import ai.garvevel.network.AssetException
import ai.garvevel.network.AssetProfile
import ai.garvevel.network.EmptyAssetIdException
import ai.garvevel.network.ServiceRunningDataException
import ai.garvevel.network.UnreportedDataException
import ai.garvevel.network.UserAgentInfo
import ai.garvevel.network.create.AssetCreationResponse
import ai.garvevel.network.dataupload.AssetTrackingInfo
import ai.garvevel.network.get.GetAssetResponse
import ai.garvevel.network.trip.TripProfile
import ai.garvevel.network.trip.TripUpdateProfile
import ai.garvevel.network.trip.entity.Trip
import ai.garvevel.network.trip.entity.TripSummary

import android.content.Context
import android.content.Intent
import android.widget.Toast

import java.util.UUID

class AssetTrackingImpl : AssetTrackingInterface {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so one instance is created even under concurrent
         * first access.
         */
        val instance: AssetTrackingImpl by lazy {
            AssetTrackingImpl()
        }
    }

    private var mApiKey = ""

    private var mApiHeader: String? = null

    private var mAssetId: String = ""

    private var mTripId: String? = null

    private var mAssetConfig: AssetConfig =
        AssetConfig()

    private var mNotificationConfig: NotificationConfig =
        NotificationConfig()

    private var mDefaultConfig: DefaultConfig =
        DefaultConfig()

    private var mLocationConfig: LocationConfig =
        LocationConfig()

    private var mMockLocationConfig: FakeGpsConfig =
        FakeGpsConfig()

    private var mDataTrackingConfig: DataTrackingConfig =
        DataTrackingConfig()

    private var mUsePreviousConfig = false

    private var cluster:String? = null

    /**
     * The asset id is persisted before the tracking config is pushed and saved.
     */
    internal fun updateAssetIdAndSyncConfig(context: Context, assetId:String) {
        getDefaultSharedPreferences(context).edit()
            .putString("ai.garvevel.assettracking.ASSET_ID_KEY", assetId)
            .apply()
        val trackingConfig = getDataTrackingConfig()
        mAssetId = assetId
        setDataTrackingConfig(trackingConfig)
        updateDataTrackingConfig(context, mAssetConfig)
        saveConfig(context, mAssetConfig)
    }

    private fun storeTripId(context: Context, tripId:String) {
        getDefaultSharedPreferences(context).edit()
            .putString("ai.garvevel.assettracking.TRIP_ID_KEY", tripId)
            .apply()
        mTripId = tripId
    }

    /**
     * Android treats putString with null as removing the key, so retrieveSavedTripId returns ""
     * afterwards.
     */
    private fun removeTripId(context: Context) {
        getDefaultSharedPreferences(context).edit()
            .putString("ai.garvevel.assettracking.TRIP_ID_KEY", null)
            .apply()
        mTripId = null
    }

    private fun retrieveSavedAssetId(context: Context) : String {
        return getDefaultSharedPreferences(context).getString("ai.garvevel.assettracking.ASSET_ID_KEY", "") as String
    }

    /**
     * The id is created once and persisted, so it stays stable across calls and restarts. An empty
     * or missing stored value gets a fresh random UUID.
     */
    private fun retrieveDeviceId(context: Context) : String {
        val sharedPreferences = getDefaultSharedPreferences(context)
        var deviceId = sharedPreferences.getString("ai.garvevel.assettracking.DEVICE_ID_KEY", "")
        if (deviceId.isNullOrEmpty()) {
            deviceId = UUID.randomUUID().toString()
            sharedPreferences.edit().putString("ai.garvevel.assettracking.DEVICE_ID_KEY", deviceId).apply()
        }

        return deviceId
    }

    /**
     * The non-null default makes the cast succeed when the key is absent. A missing trip reads as
     * "", not null.
     */
    private fun retrieveSavedTripId(context: Context) : String {
        return getDefaultSharedPreferences(context).getString("ai.garvevel.assettracking.TRIP_ID_KEY", "") as String
    }

    /**
     * The asset id must be saved before initCollectionConfig runs, because that method reads the
     * asset id back from preferences rather than from mAssetId.
     */
    internal fun onBindAssetSuccessful(context: Context, assetId:String) {
        updateAssetIdAndSyncConfig(context, assetId)
        initCollectionConfig(context)
    }

    /**
     * An empty argument means "use the configured base URL".
     */
    private fun validatedBaseUrl(baseUrl: String) : String {
        return if (baseUrl.isNotEmpty()) {
            baseUrl
        } else {
            getDataTrackingConfig().baseUrl
        }
    }

    private fun getRemainingLocationsCount() : Int  {
        return NBAssetData.getRemainingLocationsCount()
    }

    /**
     * Tracking resumes only if the last recorded state, from startTracking or stopTracking, was
     * on.
     */
    internal fun startTrackingIfAvailable(context: Context) {
        var trackingStatus = getDefaultSharedPreferences(context).getBoolean(
            "ai.garvevel.assettracking.CURRENT_TRACKING_STATUS_KEY", false)
        if (trackingStatus) {
            startTracking(context)
        }
    }

    /**
     * The broadcast is always sent first. Registered callbacks then run on the main thread when
     * workOnMainThread is set, otherwise on the calling thread.
     */
    internal fun postTripStatus(
        context: Context,
        status: TripStatus,
        tripId: String
    ) {
        // The when is exhaustive over TripStatus, so a new status value will not compile until it
        // is mapped here.
        val action = when (status) {
            TripStatus.STARTED -> {
                AssetTracking.TRIP_STARTED
            }
            TripStatus.ENDED -> {
                AssetTracking.TRIP_ENDED
            }
            TripStatus.UPDATED -> {
                AssetTracking.TRIP_UPDATED
            }
            TripStatus.DELETED -> {
                AssetTracking.TRIP_DELETED
            }
        }

        context.sendBroadcast(Intent(action).putExtra("trip.id", tripId))
        if (Constant.CALLBACKS.isNotEmpty()) {
            for (callback in Constant.CALLBACKS) {
                if (mAssetConfig.defaultConfig.workOnMainThread) {
                    sMainHandler.post {
                        callback.onTripStatusChanged(tripId, status)
                    }
                } else {
                    callback.onTripStatusChanged(tripId, status)
                }
            }
        }
    }

    /**
     * The device id and saved asset id are read once, when the config is built, and the upload
     * callback keeps them. Changing the asset id therefore needs this method to run again. Base
     * URL and API key are read inside the callback, so their current values apply at upload time.
     */
    private fun initCollectionConfig(context: Context) {
        val deviceId = retrieveDeviceId(context)
        val assetId = retrieveSavedAssetId(context)
        val collectConfig = AssetCollectConfig.Builder()
            .cacheCount(getDataTrackingConfig().dataUploadingBatchSize)
            .interval(getDataTrackingConfig().dataUploadingBatchWindow)
            .maxCacheCount(getDataTrackingConfig().dataStorageSize)
            .shouldReportCallback { locations, locationData ->

                val assetTrackingInfo = AssetTrackingInfo.Builder()
                    .setDeviceId(deviceId)
                    .setLocationData(locationData)
                    .build()

                NBAssetLogUtil.i("AssetTrackingInfo", assetTrackingInfo.toString())

                AssetApiService.uploadLocationData(getDataTrackingConfig().baseUrl,
                    mApiKey, mApiHeader,
                    context,
                    assetId,
                    assetTrackingInfo,
                    locations,
                    UploadCallback(
                        locations,
                        this,
                        context
                    )
                )
            }.build()

        NBAssetData.init(context.applicationContext, collectConfig)
    }

    override fun initialize(context: Context, apiKey: String) {
        initialize(context)
        mApiKey = apiKey
        initCollectionConfig(context)
        UserAgentInfo.initialize(context)
    }

    override fun setKeyOfRequestHeader(key: String) {
        mApiHeader = key
    }

    /**
     * mAssetConfig is rebuilt from the current set* values on every start. A saved previous config
     * replaces it only when mUsePreviousConfig is set and one exists.
     */
    override fun startTracking(context: Context) {
        mAssetConfig = AssetConfig(mNotificationConfig, mDefaultConfig, mLocationConfig, mDataTrackingConfig, mMockLocationConfig)
        if (mUsePreviousConfig) {
            val config = getPreviousConfig(context)
            if (config != null) {
                mAssetConfig = config
            }
        }
        // Without an in-memory asset id nothing is registered and the tracking flag stays
        // unchanged.
        if (mAssetId.isEmpty()) {
            Toast.makeText(context, "You must bind asset before start tracking!", Toast.LENGTH_LONG).show()
        } else {
            // This flag is what startTrackingIfAvailable reads to restore tracking later.
            getDefaultSharedPreferences(context).edit()
                .putBoolean("ai.garvevel.assettracking.CURRENT_TRACKING_STATUS_KEY", true)
                .apply()
            log("startTracking register")
            register(context, mAssetConfig)
            NBAssetData.startTracking()
        }
    }

    /**
     * The flag is cleared first so startTrackingIfAvailable will not restart tracking after this
     * stop.
     */
    override fun stopTracking(context: Context, disableType: TrackingDisableType) {
        getDefaultSharedPreferences(context)
            .edit()
            .putBoolean("ai.garvevel.assettracking.CURRENT_TRACKING_STATUS_KEY", false)
            .apply()
        unregister(context, mAssetId, disableType)
        NBAssetData.stopTracking()
    }

    override fun getApiKey(): String {
        return mApiKey
    }

    /**
     * An empty cached id is reloaded from preferences each time until one is saved.
     */
    override fun getAssetId(context: Context): String {
        if (mAssetId.isEmpty()) {
            mAssetId = retrieveSavedAssetId(context)
        }
        return mAssetId
    }

    /**
     * A cached null or "" makes this re-read preferences on every call. The result can be ""
     * rather than null, so callers test with isNullOrEmpty.
     */
    override fun getTripId(context: Context): String? {
        if (mTripId.isNullOrEmpty()) {
            mTripId = retrieveSavedTripId(context)
        }
        return mTripId
    }

    override fun setCluster(cluster: String): AssetTrackingInterface {
        this.cluster = cluster
        return this
    }

    override fun setDefaultConfig(config: DefaultConfig): AssetTrackingImpl {
        mDefaultConfig = config
        return this
    }
    override fun getDefaultConfig(): DefaultConfig {
        return mDefaultConfig
    }

    override fun setNotificationConfig(config: NotificationConfig): AssetTrackingImpl {
        mNotificationConfig = config
        return this
    }

    /**
     * The update* variants change the live mAssetConfig, apply it, and persist it. The set*
     * variants only change the fields used at the next startTracking.
     */
    override fun updateNotificationConfig(context: Context, config: NotificationConfig): AssetTrackingImpl {
        mNotificationConfig = config
        mAssetConfig.notificationConfig = mNotificationConfig
        updateNotification(context,mAssetConfig)
        saveConfig(context, mAssetConfig)

        return this
    }

    override fun getNotificationConfig(): NotificationConfig {
        return mNotificationConfig
    }

    override fun setLocationConfig(config: LocationConfig): AssetTrackingImpl {
        mLocationConfig = config
        return this
    }

    override fun updateLocationConfig(context: Context, config: LocationConfig): AssetTrackingImpl {
        mLocationConfig = config
        mAssetConfig.locationConfig = mLocationConfig
        updateLocation(context,mAssetConfig)
        saveConfig(context, mAssetConfig)
        return this
    }

    override fun getLocationConfig(): LocationConfig {
        return mLocationConfig
    }

    /**
     * This writes into the live mAssetConfig but does not persist it. updateFakeGpsConfig also
     * saves.
     */
    override fun setMockLocationConfig(config: FakeGpsConfig): AssetTrackingImpl {
        mMockLocationConfig = config
        mAssetConfig.mockLocationConfig = config
        return this
    }

    override fun updateFakeGpsConfig(context: Context, config: FakeGpsConfig): AssetTrackingImpl {
        mMockLocationConfig = config
        mAssetConfig.mockLocationConfig = config
        saveConfig(context, mAssetConfig)
        return this
    }

    override fun getFakeGpsConfig(): FakeGpsConfig {
        return mMockLocationConfig
    }

    override fun setDataTrackingConfig(config: DataTrackingConfig): AssetTrackingImpl {
        mDataTrackingConfig = config
        return this
    }

    /**
     * initCollectionConfig is called again because batch size, batch window and storage size are
     * fixed into the collection config when it is built.
     */
    override fun updateDataTrackingConfig(context: Context, config: DataTrackingConfig): AssetTrackingImpl {
        mDataTrackingConfig = config
        mAssetConfig.dataTrackingConfig = mDataTrackingConfig
        updateDataTrackingConfig(context, mAssetConfig)
        initCollectionConfig(context)
        saveConfig(context, mAssetConfig)
        return this
    }

    override fun getDataTrackingConfig(): DataTrackingConfig {
        return mDataTrackingConfig
    }

    override fun addCallback(context: Context,callBack: AssetTrackingCallBack): AssetTrackingImpl {
        Constant.CALLBACKS.add(callBack)
        // Posting with zero delay queues the broadcast on the main looper, so it is sent after
        // this method returns.
        sMainHandler.postDelayed({
            context.sendBroadcast(Intent().setAction(Constant.ASSET_CALLBACK_ADDED))
        }, 0)
        return this
    }

    override fun removeCallback(callBack: AssetTrackingCallBack): AssetTrackingImpl {

        Constant.CALLBACKS.remove(callBack)

        return this
    }


    override fun isRunning(context: Context): Boolean {
        return isTrackingRunning(context)
    }

    override fun isTripRunning(context: Context): Boolean {
        return !getTripId(context).isNullOrEmpty()
    }

    override fun bindAsset(
        context: Context,
        assetId: String,
        callback: AssetApiCallback<Unit>,
        baseUrl: String
    ) {

        val deviceId = retrieveDeviceId(context)
        val assetIdHasChanged = retrieveSavedAssetId(context).isNotEmpty() && retrieveSavedAssetId(context) != assetId

        // assetIdHasChanged is true only when a non-empty id is already saved and differs from the
        // new one. A first bind, or a rebind of the same id, skips both guards.
        if (assetIdHasChanged) {
            //If tracking running, callback with error.
            if (AssetTracking.instance.isRunning(context)) {
                callback.onFailure((ServiceRunningDataException(AssetTrackingApiExceptionType.ASSET_TRACKING_ON.exceptionString)))
                return
            }

            //If there are unUploaded location data, can't change the assetId, then callback with error
            if (!NBAssetData.shouldAllowNewAssetIdBind()) {
                // A retry of the failed uploads is started before reporting, so a later bind
                // attempt can succeed once the backlog drains.
                NBAssetData.startReportFailedData()
                // For example, with 37 locations left, the message reads "You still have 37
                // unUploaded location data."
                val errorData = String.format("You still have %s unUploaded location data.", getRemainingLocationsCount().toString())
                callback.onFailure((UnreportedDataException(errorData)))
                return
            }
        }

        AssetApiService.bindAsset(validatedBaseUrl(baseUrl), mApiKey, mApiHeader,
            assetId, deviceId, BindAssetCallback(assetIdHasChanged, context, this, assetId, callback)
        )
    }

    override fun forceBindAsset(
        context: Context,
        assetId: String,
        callback: AssetApiCallback<Unit>,
        baseUrl: String
    ) {
        val deviceId = retrieveDeviceId(context)

        val assetIdHasChanged = retrieveSavedAssetId(context).isNotEmpty() && retrieveSavedAssetId(context) != assetId
        // Unlike bindAsset, pending unuploaded data does not block a forced bind. Only running
        // tracking does.
        if (assetIdHasChanged) {
            //If tracking running, callback with error.
            if (AssetTracking.instance.isRunning(context)) {
                callback.onFailure((ServiceRunningDataException(AssetTrackingApiExceptionType.ASSET_TRACKING_ON.exceptionString)))
                return
            }
        }

        AssetApiService.bindAsset(getDataTrackingConfig().baseUrl, mApiKey, mApiHeader,
            assetId, deviceId, ForceBindAssetCallback(assetIdHasChanged, context, this, assetId, callback)
        )
    }

    override fun createNewAsset(
        assetProfile: AssetProfile,
        callback: AssetApiCallback<AssetCreationResponse>,
        baseUrl: String
    ) {
        AssetApiService.createAsset(validatedBaseUrl(baseUrl), mApiKey, mApiHeader,assetProfile, callback)
    }

    /**
     * Only the in-memory id is checked here; saved preferences are not consulted.
     */
    override fun getAssetDetail(callback: AssetApiCallback<GetAssetResponse>, baseUrl: String) {
        if (mAssetId.isEmpty()) {
            callback.onFailure((EmptyAssetIdException(AssetTrackingApiExceptionType.EMPTY_ASSET_ID.exceptionString)))
            return
        }
        AssetApiService.getAssetDetail(validatedBaseUrl(baseUrl), mApiKey, mApiHeader,mAssetId, callback)
    }

    override fun updateAssetDetail(
        assetProfile: AssetProfile,
        callback: AssetApiCallback<Unit>,
        baseUrl: String
    ) {
        if (mAssetId.isEmpty()) {
            callback.onFailure((EmptyAssetIdException(AssetTrackingApiExceptionType.EMPTY_ASSET_ID.exceptionString)))
            return
        }
        AssetApiService.updateAssetDetail(validatedBaseUrl(baseUrl), mApiKey, mApiHeader,mAssetId, assetProfile, callback)
    }

    override fun startTrip(
        context: Context,
        trip: TripProfile,
        autoTurnTracking: Boolean,
        callback: AssetApiCallback<String>
    ) {
        val assetId = getAssetId(context)
        if (assetId.isEmpty()) {
            callback.onFailure(EmptyAssetIdException(AssetTrackingApiExceptionType.EMPTY_ASSET_ID.exceptionString))
            return
        }

        if (isTripRunning(context)) {
            callback.onFailure(ServiceRunningDataException(AssetTrackingApiExceptionType.TRIP_RUNNING.exceptionString))
            return
        }

        // Tracking is started before the trip request is sent. It stays on even if the request
        // then fails.
        if (!isRunning(context) && autoTurnTracking) {
            startTracking(context)
        }

        AssetApiService.startTrip(getDataTrackingConfig().baseUrl, mApiKey, mApiHeader,assetId, trip, cluster,object :
            AssetApiCallback<String> {
            override fun onSuccess(result: String) {
                var tripId = result
                // An empty id from the server falls back to the caller's customId.
                if (tripId.isEmpty()) {
                    tripId = trip.customId
                }
                // The id is stored before the caller and listeners are notified, so getTripId
                // already returns it inside those callbacks.
                storeTripId(context, tripId)
                callback.onSuccess(tripId)
                postTripStatus(context, TripStatus.STARTED, tripId)
            }

            override fun onFailure(exception: AssetException) {
                callback.onFailure(exception)
            }

        })
    }

    override fun endTrip(context: Context, callback: AssetApiCallback<String>) {
        val tripId = getTripId(context)
        if (tripId.isNullOrEmpty()) {
            callback.onFailure(ServiceRunningDataException(AssetTrackingApiExceptionType.TRIP_NOT_RUNNING.exceptionString))
            return
        }

        AssetApiService.endTrip(getDataTrackingConfig().baseUrl, mApiKey, mApiHeader,tripId, cluster, object :
            AssetApiCallback<Unit> {
            override fun onSuccess(result: Unit) {
                // The id is cleared before notifying, so isTripRunning is already false for
                // listeners.
                removeTripId(context)
                callback.onSuccess(tripId)
                postTripStatus(context, TripStatus.ENDED, tripId)
            }

            override fun onFailure(exception: AssetException) {
                callback.onFailure(exception)
            }

        })
    }

    override fun updateTrip(
        context: Context,
        tripProfile: TripUpdateProfile,
        callback: AssetApiCallback<String>
    ) {
        val tripId = getTripId(context)
        val assetId = getAssetId(context)
        if (tripId.isNullOrEmpty()) {
            callback.onFailure(ServiceRunningDataException(AssetTrackingApiExceptionType.TRIP_NOT_RUNNING.exceptionString))
            return
        }

        AssetApiService.updateTrip(getDataTrackingConfig().baseUrl, mApiKey, mApiHeader,tripId, assetId,tripProfile, cluster, UpdateTripCallback(
            callback,tripId, this, context
        ))
    }

    /**
     * A null or empty argument falls back to the current trip id.
     */
    override fun getTripInfo(context: Context, tripId: String?, callback: AssetApiCallback<Trip>) {

        var savedTripId: String?
        if (tripId.isNullOrEmpty()) {
            savedTripId = getTripId(context)
        } else {
            savedTripId = tripId
        }
        if (savedTripId.isNullOrEmpty()) {
            callback.onFailure(ServiceRunningDataException(AssetTrackingApiExceptionType.TRIP_ID_NOT_FOUND.exceptionString))
            return
        }

        AssetApiService.getTripInfo(getDataTrackingConfig().baseUrl, mApiKey, mApiHeader,savedTripId, cluster, callback)
    }

    override fun tripSummary(
        context: Context,
        tripId: String,
        callback: AssetApiCallback<TripSummary>
    ) {
        AssetApiService.tripSummary(getDataTrackingConfig().baseUrl, mApiKey, mApiHeader,tripId, cluster, callback)
    }

    override fun deleteTrip(context: Context, tripId: String, callback: AssetApiCallback<String>) {

        AssetApiService.deleteTrip(getDataTrackingConfig().baseUrl, mApiKey, mApiHeader, tripId, cluster, object : AssetApiCallback<Unit> {
            override fun onSuccess(result: Unit) {
                // Local state is cleared, and DELETED posted, only when the deleted trip is the
                // in-memory current trip. The caller's success callback fires either way.
                if (mTripId == tripId) {
                    removeTripId(context)
                    postTripStatus(context, TripStatus.DELETED, tripId)
                }
                callback.onSuccess(tripId)
            }

            override fun onFailure(exception: AssetException) {
                callback.onFailure(exception)
            }

        })
    }

    override fun setCrossPlatformInfo(crossPlatformInfo: String) {
        UserAgentInfo.setCrossPlatformInfo(crossPlatformInfo)
    }

    override fun setUserId(userId: String) {
        UserAgentInfo.setUserId(userId)
    }

    override fun getUserId(): String {
        return UserAgentInfo.getUserId()
    }
}
