package ai.garvevel.assettracking.entity

import ai.garvevel.assettracking.location.engine.DesiredAccuracy
import ai.garvevel.assettracking.location.engine.TrackingMode
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RequiresApi

/**
 *
 * Configuration for location tracking settings.
 *
 * This class allows customization of various parameters related to location tracking, 
 * including update frequency, accuracy level, and stationary check settings. 
 *
 * @see TrackingMode
 * @see DesiredAccuracy
 *
 * @param trackingMode An optional tracking mode that determines the tracking frequency and accuracy. 
 *      Defaults to `TrackingMode.ACTIVE`.
 * @param interval Location update interval. Zero indicates to get location as soon as possible. Defaults is 0.
 * @param smallestDisplacement Distance in meters for location update trigger.
 *      Automatically set based on trackingMode.
 * @param desiredAccuracy Desired accuracy level. Defaults to [DesiredAccuracy.HIGH].
 * @param maxWaitTime Max wait time to wait for location update. Defaults to the value of `interval` when
 *      built from a tracking mode, otherwise 0.
 * @param fastestInterval Maximum update rate when locations are available faster than the desired interval.
 *      Defaults is 0.
 * @param enableStationaryCheck Whether to check if the device is stationary. Defaults to `true`.
 *
 */
data class LocationConfig private constructor(
    val trackingMode: TrackingMode?,
    val interval: Long,
    val smallestDisplacement: Float,
    val desiredAccuracy: DesiredAccuracy,
    val maxWaitTime: Long,
    val fastestInterval: Long,
    val enableStationaryCheck: Boolean
) : Parcelable {

    /**
     * Presets used only by the tracking-mode constructor. Intervals are in the same unit as
     * interval and maxWaitTime; displacements are in meters.
     */
    companion object {
        private const val ACTIVE_INTERVAL = 200L
        private const val BALANCED_INTERVAL = 400L
        private const val PASSIVE_INTERVAL = 600L
        private const val ACTIVE_DISPLACEMENT = 5.0f
        private const val BALANCED_DISPLACEMENT = 20.0f
        private const val PASSIVE_DISPLACEMENT = 100.0f

        private const val DEFAULT_INTERVAL = 0L
        private const val DEFAULT_DISPLACEMENT = 0.0f
        private const val DEFAULT_MAX_WAIT_TIME = 0L
        private const val DEFAULT_FASTEST_INTERVAL = 0L
        private const val DEFAULT_STATIONARY_CHECK = true

        private fun getIntervalFromMode(mode: TrackingMode) = when(mode) {
            TrackingMode.ACTIVE -> ACTIVE_INTERVAL
            TrackingMode.BALANCED -> BALANCED_INTERVAL
            TrackingMode.PASSIVE -> PASSIVE_INTERVAL
        }

        private fun getSmallestDisplacementFromMode(mode: TrackingMode) = when(mode) {
            TrackingMode.ACTIVE -> ACTIVE_DISPLACEMENT
            TrackingMode.BALANCED -> BALANCED_DISPLACEMENT
            TrackingMode.PASSIVE -> PASSIVE_DISPLACEMENT
        }

        /**
         * Every mode maps to HIGH, so a mode changes only interval, displacement and maxWaitTime.
         */
        private fun getDesiredAccuracyFromMode(mode: TrackingMode) = when(mode) {
            TrackingMode.ACTIVE -> DesiredAccuracy.HIGH
            TrackingMode.BALANCED -> DesiredAccuracy.HIGH
            TrackingMode.PASSIVE -> DesiredAccuracy.HIGH
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<LocationConfig> {
            @RequiresApi(Build.VERSION_CODES.Q)
            override fun createFromParcel(source: Parcel) = LocationConfig(source)
            override fun newArray(size: Int) = arrayOfNulls<LocationConfig?>(size)
        }
    }

    /**
     * Builds the config from a preset, with maxWaitTime equal to interval. For example, BALANCED
     * gives interval 400, maxWaitTime 400, displacement 20 m, fastestInterval 0 and the stationary
     * check on.
     */
    constructor(trackingMode: TrackingMode = TrackingMode.ACTIVE): this(
        trackingMode = trackingMode,
        interval = getIntervalFromMode(trackingMode),
        smallestDisplacement = getSmallestDisplacementFromMode(trackingMode),
        desiredAccuracy = getDesiredAccuracyFromMode(trackingMode),
        maxWaitTime = getIntervalFromMode(trackingMode),
        fastestInterval = DEFAULT_FASTEST_INTERVAL,
        enableStationaryCheck = DEFAULT_STATIONARY_CHECK
    )

    /**
     * Custom settings leave trackingMode null. With no arguments, interval, displacement,
     * maxWaitTime and fastestInterval are all 0.
     */
    constructor(
        interval: Long = DEFAULT_INTERVAL,
        smallestDisplacement: Float = DEFAULT_DISPLACEMENT,
        desiredAccuracy: DesiredAccuracy = DesiredAccuracy.HIGH,
        maxWaitTime: Long = DEFAULT_MAX_WAIT_TIME,
        fastestInterval: Long = DEFAULT_FASTEST_INTERVAL,
        enableStationaryCheck: Boolean = DEFAULT_STATIONARY_CHECK
    ): this(
        trackingMode = null,
        interval = interval,
        smallestDisplacement = smallestDisplacement,
        desiredAccuracy = desiredAccuracy,
        maxWaitTime = maxWaitTime,
        fastestInterval = fastestInterval,
        enableStationaryCheck = enableStationaryCheck
    )

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null mode arrives as -1 and
     * goes to fromValue. If fromValue returns null for the accuracy, the !! throws
     * NullPointerException.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    constructor(source: Parcel) : this(
        trackingMode = TrackingMode.fromValue(source.readInt()),
        interval = source.readLong(),
        smallestDisplacement = source.readFloat(),
        desiredAccuracy = DesiredAccuracy.fromValue(source.readInt())!!,
        maxWaitTime = source.readLong(),
        fastestInterval = source.readLong(),
        enableStationaryCheck = 1 == source.readInt()
    )

    /**
     * Compares every setting except trackingMode. A preset config and a custom one with the same
     * values therefore count as equal here.
     */
    fun canUpdate(locationConfig: LocationConfig): Boolean {
        return (this.interval == locationConfig.interval
                && this.smallestDisplacement == locationConfig.smallestDisplacement
                && this.desiredAccuracy == locationConfig.desiredAccuracy
                && this.maxWaitTime == locationConfig.maxWaitTime
                && this.fastestInterval == locationConfig.fastestInterval
                && this.enableStationaryCheck == locationConfig.enableStationaryCheck)
    }

    override fun describeContents() = 0

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // -1 stands for a null tracking mode, so the Int slot is always written.
        writeInt(trackingMode?.value ?: -1)
        writeLong(interval)
        writeFloat(smallestDisplacement)
        writeInt(desiredAccuracy.value)
        writeLong(maxWaitTime)
        writeLong(fastestInterval)
        // 1 or 0, as Parcel.writeBoolean needs API 29.
        writeInt(if (enableStationaryCheck) 1 else 0)
        // Makes with() return Unit to match writeToParcel's return type; otherwise the last write
        // call's result would be returned.
        Unit
    }
}
