/*
 * Implements the asset tracking client as one shared object: it stores credentials, keeps the
 * asset, trip and device ids in default shared preferences, and wraps the AssetApiService calls
 * for assets and trips. Configuration objects are held in fields; setX methods only stage them for
 * the next startTracking, while updateX methods also push them into the live mAssetConfig and save
 * it. initCollectionConfig wires the NBAssetData collector to an upload callback, and the outcome
 * of each upload decides whether tracking continues or the asset is dropped. Trip changes are
 * reported both as broadcasts and to every registered AssetTrackingCallBack.
 */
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
import ai.garvevel.assettracking.extension.isTrackingRunning
import ai.garvevel.assettracking.extension.log
import ai.garvevel.assettracking.extension.register
import ai.garvevel.assettracking.extension.sMainHandler
import ai.garvevel.assettracking.extension.saveConfig
import ai.garvevel.assettracking.extension.unregister
import ai.garvevel.assettracking.extension.updateLocation
import ai.garvevel.assettracking.extension.updateNotification
import ai.garvevel.assettracking.extension.initialize as initializeExt
import ai.garvevel.assettracking.extension.updateDataTrackingConfig as updateDataTrackingConfigExt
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

/**
 * Reached through the lazy companion instance, so all callers share one set of ids, keys and
 * configs.
 */
class AssetTrackingImpl : AssetTrackingInterface {
    /**
     * Set by initialize; the upload callback reads this field when it runs, not when the collector
     * is configured.
     */
    private var mApiKey: String = ""
    /**
     * Passed to every request as keyOfRequestHeader; stays null until setKeyOfRequestHeader is
     * called.
     */
    private var mApiHeader: String? = null
    /**
     * Starts as "" and is filled only by updateAssetIdAndSyncConfig or by getAssetId reading
     * preferences, so after a restart startTracking sees "" until one of those runs.
     */
    private var mAssetId: String = ""
    /**
     * In-memory copy of the stored trip id; getTripId reloads it from preferences whenever it is
     * null or empty.
     */
    private var mTripId: String? = null

    /**
     * Combined config that was last built by startTracking; the updateX methods edit it in place
     * and persist it.
     */
    private var mAssetConfig: AssetConfig = AssetConfig()
    private var mNotificationConfig: NotificationConfig = NotificationConfig()
    private var mDefaultConfig: DefaultConfig = DefaultConfig()
    private var mLocationConfig: LocationConfig = LocationConfig()
    private var mMockLocationConfig: FakeGpsConfig = FakeGpsConfig()
    /**
     * Supplies baseUrl and the batch sizes for initCollectionConfig, and is the fallback when a
     * caller passes an empty base URL.
     */
    internal var mDataTrackingConfig: DataTrackingConfig = DataTrackingConfig()
    /**
     * When true, startTracking replaces the freshly built config with the one returned by
     * getPreviousConfig, if that is non-null.
     */
    private var mUsePreviousConfig: Boolean = false
    /**
     * Passed only to the trip endpoints; null until setCluster is called.
     */
    private var cluster: String? = null

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still create a single
         * instance.
         */
        val instance: AssetTrackingImpl by lazy {
            AssetTrackingImpl()
        }
    }

    /**
     * Saves the new asset id (possibly "" to unbind) before the in-memory field changes, then
     * pushes and persists mAssetConfig so stored config and preferences agree.
     */
    internal fun updateAssetIdAndSyncConfig(context: Context, assetId: String) {
        context.getDefaultSharedPreferences().edit()
            .putString("ai.garvevel.assettracking.ASSET_ID_KEY", assetId).apply()
        val dataTrackingConfig = mDataTrackingConfig
        mAssetId = assetId
        setDataTrackingConfig(dataTrackingConfig)
        updateDataTrackingConfigExt(context, mAssetConfig)
        saveConfig(context, mAssetConfig)
    }

    /**
     * Writes preferences first, then the field, so getTripId finds the same value whether or not
     * the field is populated.
     */
    private fun storeTripId(context: Context, tripId: String) {
        context.getDefaultSharedPreferences().edit()
            .putString("ai.garvevel.assettracking.TRIP_ID_KEY", tripId).apply()
        mTripId = tripId
    }

    /**
     * Putting null for a key removes it from SharedPreferences; getSavedTripId then returns "" and
     * isTripRunning reports false.
     */
    private fun removeTripId(context: Context) {
        context.getDefaultSharedPreferences().edit()
            .putString("ai.garvevel.assettracking.TRIP_ID_KEY", null).apply()
        mTripId = null
    }

    private fun getSavedAssetId(context: Context): String {
        // The "" default makes the value non-null whenever the key is absent, so the !! holds on
        // that path.
        return context.getDefaultSharedPreferences().getString("ai.garvevel.assettracking.ASSET_ID_KEY", "")!!
    }

    /**
     * Creates a random UUID on first use and persists it, so every later bind and upload sends the
     * same device id; an empty stored value is also replaced.
     */
    private fun getDeviceId(context: Context): String {
        val sharedPreferences = context.getDefaultSharedPreferences()
        var deviceId = sharedPreferences.getString("ai.garvevel.assettracking.DEVICE_ID_KEY", "")
        if (deviceId.isNullOrEmpty()) {
            deviceId = UUID.randomUUID().toString()
            sharedPreferences.edit().putString("ai.garvevel.assettracking.DEVICE_ID_KEY", deviceId).apply()
        }
        return deviceId
    }

    private fun getSavedTripId(context: Context): String {
        return context.getDefaultSharedPreferences().getString("ai.garvevel.assettracking.TRIP_ID_KEY", "")!!
    }

    /**
     * Order matters: the id must be saved before initCollectionConfig, which reads the asset id
     * from preferences and captures it in the upload callback.
     */
    internal fun onBindAssetSuccessful(context: Context, assetId: String) {
        updateAssetIdAndSyncConfig(context, assetId)
        initCollectionConfig(context)
    }

    /**
     * An empty string means "use the configured default"; for example "" becomes
     * mDataTrackingConfig.baseUrl, while any other value is used exactly as given.
     */
    private fun validatedBaseUrl(baseUrl: String): String {
        return if ("" == baseUrl) {
            mDataTrackingConfig.baseUrl
        } else {
            baseUrl
        }
    }

    private fun getRemainingLocationsCount(): Int {
        return NBAssetData.getRemainingLocationsCount()
    }

    /**
     * Resumes tracking only if the persisted status flag is true, which startTracking sets and
     * stopTracking clears; used after a successful bind.
     */
    internal fun startTrackingIfAvailable(context: Context) {
        if (context.getDefaultSharedPreferences()
                .getBoolean("ai.garvevel.assettracking.CURRENT_TRACKING_STATUS_KEY", false)
        ) {
            startTracking(context)
        }
    }

    /**
     * Broadcasts the change with the trip id under the "trip.id" extra, then notifies each
     * registered callback.
     */
    internal fun postTripStatus(context: Context, status: TripStatus, tripId: String) {
        val action = when (status) {
            TripStatus.STARTED -> AssetTracking.TRIP_STARTED
            TripStatus.ENDED -> AssetTracking.TRIP_ENDED
            TripStatus.UPDATED -> AssetTracking.TRIP_UPDATED
            TripStatus.DELETED -> AssetTracking.TRIP_DELETED
        }
        context.sendBroadcast(Intent(action).putExtra("trip.id", tripId))

        if (Constant.CALLBACKS.isNotEmpty()) {
            for (callback in Constant.CALLBACKS) {
                // The thread choice comes from mAssetConfig, so it follows the config last built
                // by startTracking, or the default one before that.
                if (mAssetConfig.defaultConfig.workOnMainThread) {
                    // Posting hands the call to sMainHandler's queue, so callbacks run after this
                    // method has returned.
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
     * Builds the collector configuration from mDataTrackingConfig and (re)initializes NBAssetData;
     * it must run again after any bind or data config change because deviceId and assetId are
     * captured once here.
     */
    private fun initCollectionConfig(context: Context) {
        val deviceId = getDeviceId(context)
        val assetId = getSavedAssetId(context)
        // Batch size, batch window and storage cap all come from mDataTrackingConfig as it is at
        // the moment of this call.
        val config =
            AssetCollectConfig.Builder().cacheCount(mDataTrackingConfig.dataUploadingBatchSize)
                .interval(mDataTrackingConfig.dataUploadingBatchWindow)
                .maxCacheCount(mDataTrackingConfig.dataStorageSize)
                .shouldReportCallback { dataIds, locationDatas ->
                    val info = AssetTrackingInfo.Builder().setDeviceId(deviceId)
                        .setLocationData(locationDatas).build()
                    NBAssetLogUtil.i("AssetTrackingInfo", "$info")

                    // Read on each invocation, so a later base URL change applies even without
                    // rebuilding the collector.
                    val baseUrl: String = mDataTrackingConfig.baseUrl
                    AssetApiService.uploadLocationData(
                        baseUrl = baseUrl,
                        apiKey = mApiKey,
                        keyOfRequestHeader = mApiHeader,
                        context = context,
                        assetId = assetId,
                        assetTrackInfo = info,
                        dataIds = dataIds,
                        object : AssetApiCallback<Unit> {
                            override fun onSuccess(result: Unit) {
                                NBAssetData.onDataReportSuccess(dataIds)
                                NBAssetLogUtil.i(
                                    "TrackingDataUploadService",
                                    " $dataIds data report success"
                                )
                            }

                            override fun onFailure(exception: AssetException) {
                                // Read only for the log line; the retry decision below depends
                                // solely on the error code.
                                val remainingSize = NBAssetData.getRemainingDataSize()
                                NBAssetLogUtil.e(
                                    "TrackingDataUploadService",
                                    "Data upload failed - Records: $dataIds, Error: ${exception.errorCode}, Message: ${exception.message}, Remaining pending: $remainingSize"
                                )

                                val errorCode = exception.errorCode
                                when (errorCode) {
                                    // These errors cannot be retried: stop tracking and drop the bound asset
                                    460, 401, 500 -> {
                                        var reason = TrackingDisableType.ASSET_ID_TAKEN
                                        when {
                                            errorCode == 401 -> {
                                                reason = TrackingDisableType.ASSET_TOKEN_INVALID
                                                NBAssetLogUtil.e("TrackingDataUploadService", "Token invalid, stopping tracking")
                                            }
                                            errorCode == 500 -> {
                                                reason = TrackingDisableType.ASSET_SERVER_ERROR
                                                NBAssetLogUtil.e("TrackingDataUploadService", "Server error, stopping tracking")
                                            }
                                            else -> {
                                                reason = TrackingDisableType.ASSET_ID_TAKEN
                                                NBAssetLogUtil.e("TrackingDataUploadService", "Asset ID taken by another device, stopping tracking")
                                            }
                                        }
                                        // Runs before the asset id is cleared, because
                                        // stopTracking passes the current mAssetId to unregister.
                                        stopTracking(context, reason)
                                        // An empty id makes startTracking show its bind warning
                                        // and makes asset detail calls fail with
                                        // EmptyAssetIdException until a new bind succeeds.
                                        updateAssetIdAndSyncConfig(context, "")
                                        if (mDataTrackingConfig.shouldClearLocalDataWhenCollision) {
                                            NBAssetLogUtil.i("TrackingDataUploadService", "Clearing local cache data due to collision")
                                            NBAssetData.cleanCacheData(context)
                                        }
                                        NBAssetData.onReportFailedByLogOut()
                                    }

                                    else -> {
                                        // Any other code, such as 503, leaves tracking running and
                                        // reports the failure to NBAssetData.
                                        NBAssetLogUtil.w("TrackingDataUploadService", "Recoverable upload error, will retry - Error: ${exception.errorCode}")
                                        NBAssetData.onDataReportFailed()
                                    }
                                }
                            }
                        })
                }.build()
        // The application context is passed so the collector does not hold on to a caller's
        // Activity.
        NBAssetData.init(context.applicationContext, config)
    }

    /**
     * Must run before tracking or uploads: it sets the key used by requests and configures the
     * collector with whatever asset id is stored.
     */
    override fun initialize(context: Context, apiKey: String) {
        initializeExt(context)
        this.mApiKey = apiKey
        initCollectionConfig(context)
        UserAgentInfo.initialize(context)
    }

    override fun setKeyOfRequestHeader(key: String) {
        this.mApiHeader = key
    }

    /**
     * Always rebuilds mAssetConfig from the staged fields, so values given to setX methods take
     * effect here.
     */
    override fun startTracking(context: Context) {
        mAssetConfig = AssetConfig(
            notificationConfig = mNotificationConfig,
            defaultConfig = mDefaultConfig,
            locationConfig = mLocationConfig,
            dataTrackingConfig = mDataTrackingConfig,
            mockLocationConfig = mMockLocationConfig
        )
        if (mUsePreviousConfig) {
            val cachedConfig = getPreviousConfig(context)
            if (cachedConfig != null) {
                mAssetConfig = cachedConfig
            }
        }

        // Checks the field, not preferences; after a restart call getAssetId first, otherwise this
        // shows the toast and neither saves the running flag nor registers anything.
        if (mAssetId.isEmpty()) {
            Toast.makeText(
                context,
                "You must bind asset before start tracking!",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Persisting true lets startTrackingIfAvailable resume tracking after a later bind.
            context.getDefaultSharedPreferences().edit()
                .putBoolean("ai.garvevel.assettracking.CURRENT_TRACKING_STATUS_KEY", true).apply()
            log("startTracking register")
            register(context, mAssetConfig)
            NBAssetData.startTracking()
        }
    }

    /**
     * Clears the persisted flag first so a bind that completes meanwhile will not restart
     * tracking.
     */
    override fun stopTracking(context: Context, disableType: TrackingDisableType) {
        context.getDefaultSharedPreferences().edit()
            .putBoolean("ai.garvevel.assettracking.CURRENT_TRACKING_STATUS_KEY", false).apply()
        unregister(context, mAssetId, disableType)
        NBAssetData.stopTracking()
    }

    override fun getApiKey(): String {
        return mApiKey
    }

    /**
     * Loads lazily from preferences; returns "" when no asset has ever been bound.
     */
    override fun getAssetId(context: Context): String {
        if (mAssetId.isEmpty()) {
            mAssetId = getSavedAssetId(context)
        }
        return mAssetId
    }

    /**
     * Returns "" rather than null after a trip ends, because getSavedTripId defaults to "".
     */
    override fun getTripId(context: Context): String? {
        if (mTripId.isNullOrEmpty()) {
            mTripId = getSavedTripId(context)
        }
        return mTripId
    }

    override fun setCluster(cluster: String): AssetTrackingInterface {
        this.cluster = cluster
        return this
    }

    /**
     * Staged only; startTracking copies it into mAssetConfig.
     */
    override fun setDefaultConfig(config: DefaultConfig): AssetTrackingImpl {
        mDefaultConfig = config
        return this
    }

    override fun getDefaultConfig(): DefaultConfig = mDefaultConfig

    override fun setNotificationConfig(config: NotificationConfig): AssetTrackingImpl {
        mNotificationConfig = config
        return this
    }

    /**
     * Changes the running notification immediately via updateNotification, then saves the merged
     * config.
     */
    override fun updateNotificationConfig(
        context: Context,
        config: NotificationConfig
    ): AssetTrackingImpl {
        mNotificationConfig = config
        mAssetConfig.notificationConfig = mNotificationConfig
        updateNotification(context, mAssetConfig)
        saveConfig(context, mAssetConfig)
        return this
    }

    override fun getNotificationConfig(): NotificationConfig = mNotificationConfig

    override fun setLocationConfig(config: LocationConfig): AssetTrackingImpl {
        mLocationConfig = config
        return this
    }

    /**
     * Same pattern as updateNotificationConfig: field, then mAssetConfig, then apply, then
     * persist.
     */
    override fun updateLocationConfig(context: Context, config: LocationConfig): AssetTrackingImpl {
        mLocationConfig = config
        mAssetConfig.locationConfig = mLocationConfig
        updateLocation(context, mAssetConfig)
        saveConfig(context, mAssetConfig)
        return this
    }

    override fun getLocationConfig(): LocationConfig = mLocationConfig

    /**
     * Unlike the other setters, this also writes into mAssetConfig right away, but does not save
     * it.
     */
    override fun setMockLocationConfig(config: FakeGpsConfig): AssetTrackingImpl {
        mMockLocationConfig = config
        mAssetConfig.mockLocationConfig = config
        return this
    }

    /**
     * Saved immediately; no apply step is called for this config.
     */
    override fun updateFakeGpsConfig(
        context: Context,
        config: FakeGpsConfig
    ): AssetTrackingImpl {
        mMockLocationConfig = config
        mAssetConfig.mockLocationConfig = config
        saveConfig(context, mAssetConfig)
        return this
    }

    override fun getFakeGpsConfig(): FakeGpsConfig = mMockLocationConfig

    /**
     * Staged only; the collector keeps its old batch settings until initCollectionConfig runs
     * again.
     */
    override fun setDataTrackingConfig(config: DataTrackingConfig): AssetTrackingImpl {
        mDataTrackingConfig = config
        return this
    }

    /**
     * Re-running initCollectionConfig rebuilds the collector so new batch size, window and storage
     * limits apply.
     */
    override fun updateDataTrackingConfig(
        context: Context,
        config: DataTrackingConfig
    ): AssetTrackingImpl {
        mDataTrackingConfig = config
        mAssetConfig.dataTrackingConfig = mDataTrackingConfig
        updateDataTrackingConfigExt(context, mAssetConfig)
        initCollectionConfig(context)
        saveConfig(context, mAssetConfig)
        return this
    }

    override fun getDataTrackingConfig(): DataTrackingConfig = mDataTrackingConfig

    /**
     * The broadcast is posted through sMainHandler with zero delay, so it is sent on a later pass
     * of that handler's queue, after this call returns.
     */
    override fun addCallback(context: Context, callBack: AssetTrackingCallBack): AssetTrackingImpl {
        Constant.CALLBACKS.add(callBack)
        sMainHandler.postDelayed({
            context.sendBroadcast(Intent().setAction(Constant.ASSET_CALLBACK_ADDED))
        }, 0)
        return this
    }

    /**
     * Removes by equality; removing a callback that was never added does nothing.
     */
    override fun removeCallback(callBack: AssetTrackingCallBack): AssetTrackingImpl {
        Constant.CALLBACKS.remove(callBack)
        return this
    }

    override fun isRunning(context: Context): Boolean {
        return isTrackingRunning(context)
    }

    /**
     * A trip counts as running whenever a non-empty trip id is stored, whether or not location
     * tracking is on.
     */
    override fun isTripRunning(context: Context): Boolean {
        return getTripId(context).isNullOrEmpty().not()
    }

    /**
     * Binding the same id again, or binding on a fresh install, skips the checks; only a
     * different, already saved id triggers them.
     */
    override fun bindAsset(
        context: Context,
        assetId: String,
        callback: AssetApiCallback<Unit>,
        baseUrl: String
    ) {
        val deviceId = getDeviceId(context)
        // Example: saved "a1" and requested "a2" gives true; saved "" or saved "a2" gives false.
        val assetIdChanged =
            getSavedAssetId(context).isNotEmpty() && getSavedAssetId(context) != assetId
        if (assetIdChanged) {
            // Switching assets is refused while the tracking service runs, so points from one
            // asset are not uploaded under the other.
            if (AssetTracking.instance.isRunning(context)) {
                callback.onFailure(
                    ServiceRunningDataException(
                        AssetTrackingApiExceptionType.ASSET_TRACKING_ON.exceptionString
                    )
                )
                return
            }

            // When the collector still holds unsent data for the old asset, it is asked to resend
            // it and the bind fails with the remaining count.
            if (!NBAssetData.shouldAllowNewAssetIdBind()) {
                NBAssetData.startReportFailedData()
                callback.onFailure(
                    UnreportedDataException(
                        String.format(
                            "You still have %s unUploaded location data.",
                            getRemainingLocationsCount().toString()
                        )
                    )
                )
                return
            }
        }

        AssetApiService.bindAsset(
            baseUrl = validatedBaseUrl(baseUrl),
            apiKey = mApiKey,
            keyOfRequestHeader = mApiHeader,
            assetId = assetId,
            deviceId = deviceId,
            object : AssetApiCallback<Unit> {
                // Order: drop the old asset's cache, save and rewire the new id, tell the caller,
                // then resume tracking if it was on before.
                override fun onSuccess(result: Unit) {
                    if (assetIdChanged) {
                        NBAssetData.cleanCacheData(context)
                    }
                    onBindAssetSuccessful(context, assetId)
                    callback.onSuccess(result)
                    startTrackingIfAvailable(context)
                }

                override fun onFailure(exception: AssetException) {
                    callback.onFailure(exception)
                }
            })
    }

    /**
     * Same flow as bindAsset except that unsent data does not block the switch; on success the old
     * cache is cleared when the id changed, discarding that data.
     */
    override fun forceBindAsset(
        context: Context,
        assetId: String,
        callback: AssetApiCallback<Unit>,
        baseUrl: String
    ) {
        val deviceId = getDeviceId(context)
        val assetIdChanged =
            getSavedAssetId(context).isNotEmpty() && getSavedAssetId(context) != assetId
        if (assetIdChanged) {
            if (AssetTracking.instance.isRunning(context)) {
                callback.onFailure(
                    ServiceRunningDataException(
                        AssetTrackingApiExceptionType.ASSET_TRACKING_ON.exceptionString
                    )
                )
                return
            }
        }

        AssetApiService.bindAsset(
            baseUrl = validatedBaseUrl(baseUrl),
            apiKey = mApiKey,
            keyOfRequestHeader = mApiHeader,
            assetId = assetId,
            deviceId = deviceId,
            object : AssetApiCallback<Unit> {
                override fun onSuccess(result: Unit) {
                    if (assetIdChanged) {
                        NBAssetData.cleanCacheData(context)
                    }
                    onBindAssetSuccessful(context, assetId)
                    callback.onSuccess(result)
                    startTrackingIfAvailable(context)
                }

                override fun onFailure(exception: AssetException) {
                    callback.onFailure(exception)
                }
            })
    }

    /**
     * Needs no bound asset; the response is passed to the caller unchanged and no local state is
     * updated.
     */
    override fun createNewAsset(
        assetProfile: AssetProfile,
        callback: AssetApiCallback<AssetCreationResponse>,
        baseUrl: String
    ) {
        AssetApiService.createAsset(
            baseUrl = validatedBaseUrl(baseUrl),
            apiKey = mApiKey,
            keyOfRequestHeader = mApiHeader,
            assetProfile,
            callback
        )
    }

    /**
     * Uses the in-memory mAssetId without reading preferences, so after a restart it fails until
     * getAssetId or a bind has run.
     */
    override fun getAssetDetail(
        callback: AssetApiCallback<GetAssetResponse>,
        baseUrl: String
    ) {
        if (mAssetId.isEmpty()) {
            callback.onFailure(
                EmptyAssetIdException(
                    AssetTrackingApiExceptionType.EMPTY_ASSET_ID.exceptionString
                )
            )
        } else {
            AssetApiService.getAssetDetail(
                validatedBaseUrl(baseUrl), mApiKey,
                mApiHeader, mAssetId, callback = callback
            )
        }
    }

    override fun updateAssetDetail(
        assetProfile: AssetProfile,
        callback: AssetApiCallback<Unit>,
        baseUrl: String
    ) {
        if (mAssetId.isEmpty()) {
            callback.onFailure(
                EmptyAssetIdException(
                    AssetTrackingApiExceptionType.EMPTY_ASSET_ID.exceptionString
                )
            )
        } else {
            AssetApiService.updateAssetDetail(
                validatedBaseUrl(baseUrl), mApiKey,
                mApiHeader, mAssetId, assetProfile, callback = callback
            )
        }
    }

    /**
     * Checks run in order: a bound asset, then no trip already stored, then optional auto start of
     * tracking, then the request.
     */
    override fun startTrip(
        context: Context,
        trip: TripProfile,
        autoTurnTracking: Boolean,
        callback: AssetApiCallback<String>
    ) {
        // getAssetId also fills mAssetId from preferences, which startTracking below needs in
        // order to proceed.
        val assetId = getAssetId(context)
        if (assetId.isEmpty()) {
            callback.onFailure(
                EmptyAssetIdException(
                    AssetTrackingApiExceptionType.EMPTY_ASSET_ID.exceptionString
                )
            )
            return
        }

        if (isTripRunning(context)) {
            callback.onFailure(
                ServiceRunningDataException(
                    AssetTrackingApiExceptionType.TRIP_RUNNING.exceptionString
                )
            )
            return
        }

        // Tracking is started before the server replies and is not stopped again if the request
        // fails.
        if (isRunning(context).not() && autoTurnTracking) {
            startTracking(context)
        }

        AssetApiService.startTrip(
            baseUrl = mDataTrackingConfig.baseUrl,
            apiKey = mApiKey,
            keyOfRequestHeader = mApiHeader,
            assetId = assetId,
            tripProfile = trip,
            cluster,
            object : AssetApiCallback<String> {
                override fun onSuccess(result: String) {
                    // An empty id from the server falls back to the profile's customId, so a trip
                    // id is always stored on success.
                    val tripId = result.ifEmpty { trip.customId }
                    // Stored before the caller's callback, so isTripRunning already returns true
                    // inside it.
                    storeTripId(context, tripId)
                    callback.onSuccess(tripId)

                    postTripStatus(context, TripStatus.STARTED, tripId)
                }

                override fun onFailure(exception: AssetException) {
                    callback.onFailure(exception)
                }
            })
    }

    /**
     * Fails immediately when no trip id is stored; the id is taken from memory or preferences.
     */
    override fun endTrip(context: Context, callback: AssetApiCallback<String>) {
        val tripId = getTripId(context)
        if (tripId.isNullOrEmpty()) {
            callback.onFailure(
                ServiceRunningDataException(
                    AssetTrackingApiExceptionType.TRIP_NOT_RUNNING.exceptionString
                )
            )
            return
        }

        AssetApiService.endTrip(
            baseUrl = mDataTrackingConfig.baseUrl,
            apiKey = mApiKey,
            keyOfRequestHeader = mApiHeader,
            tripId = tripId,
            cluster,
            object : AssetApiCallback<Unit> {
                override fun onSuccess(result: Unit) {
                    // Cleared before the callback so the caller sees no running trip, while still
                    // receiving the ended id.
                    removeTripId(context)
                    callback.onSuccess(tripId)

                    postTripStatus(context, TripStatus.ENDED, tripId)
                }

                override fun onFailure(exception: AssetException) {
                    callback.onFailure(exception)
                }
            })
    }

    /**
     * Works only on the currently stored trip; the asset id is sent as stored and may be "".
     */
    override fun updateTrip(
        context: Context,
        tripProfile: TripUpdateProfile,
        callback: AssetApiCallback<String>
    ) {
        val tripId = getTripId(context)
        val assetId = getAssetId(context)
        if (tripId.isNullOrEmpty()) {
            callback.onFailure(
                ServiceRunningDataException(
                    AssetTrackingApiExceptionType.TRIP_NOT_RUNNING.exceptionString
                )
            )
            return
        }

        AssetApiService.updateTrip(
            baseUrl = mDataTrackingConfig.baseUrl,
            apiKey = mApiKey,
            keyOfRequestHeader = mApiHeader,
            tripId = tripId,
            assetId = assetId,
            tripUpdateProfile = tripProfile,
            cluster,
            object : AssetApiCallback<Unit> {
                override fun onSuccess(result: Unit) {
                    callback.onSuccess(tripId)

                    postTripStatus(context, TripStatus.UPDATED, tripId)
                }

                override fun onFailure(exception: AssetException) {
                    callback.onFailure(exception)
                }
            })
    }

    /**
     * A null or empty argument means the stored trip; the request fails with TRIP_ID_NOT_FOUND if
     * neither is available.
     */
    override fun getTripInfo(
        context: Context,
        tripId: String?,
        callback: AssetApiCallback<Trip>
    ) {
        val tripIdToUse = if (tripId.isNullOrEmpty()) {
            getTripId(context)
        } else {
            tripId
        }

        if (tripIdToUse.isNullOrEmpty()) {
            callback.onFailure(
                ServiceRunningDataException(
                    AssetTrackingApiExceptionType.TRIP_ID_NOT_FOUND.exceptionString
                )
            )
            return
        }

        AssetApiService.getTripInfo(
            mDataTrackingConfig.baseUrl,
            mApiKey,
            mApiHeader,
            tripIdToUse,
            cluster,
            callback
        )
    }

    /**
     * Uses the given id directly, with no stored-trip fallback and no empty check.
     */
    override fun tripSummary(
        context: Context,
        tripId: String,
        callback: AssetApiCallback<TripSummary>
    ) {
        AssetApiService.tripSummary(
            mDataTrackingConfig.baseUrl,
            mApiKey,
            mApiHeader,
            tripId,
            cluster,
            callback
        )
    }

    /**
     * Any trip id may be deleted; local state changes only when it matches the stored trip.
     */
    override fun deleteTrip(context: Context, tripId: String, callback: AssetApiCallback<String>) {
        AssetApiService.deleteTrip(
            mDataTrackingConfig.baseUrl,
            mApiKey,
            mApiHeader,
            tripId,
            cluster,
            object : AssetApiCallback<Unit> {
                override fun onSuccess(result: Unit) {
                    // Deleting the current trip clears the stored id and reports DELETED; deleting
                    // another trip only returns success.
                    if (getTripId(context) == tripId) {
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
