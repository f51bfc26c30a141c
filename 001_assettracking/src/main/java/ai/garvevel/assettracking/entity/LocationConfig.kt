package ai.garvevel.assettracking.entity

import ai.garvevel.assettracking.location.engine.DesiredAccuracy
import ai.garvevel.assettracking.location.engine.DesiredAccuracy.HIGH
import ai.garvevel.assettracking.location.engine.TrackingMode
import ai.garvevel.assettracking.location.engine.TrackingMode.ACTIVE
import ai.garvevel.assettracking.location.engine.TrackingMode.BALANCED
import ai.garvevel.assettracking.location.engine.TrackingMode.PASSIVE
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RequiresApi

/**
 * Location request settings, either derived from a [TrackingMode] or given explicitly.
 * @param trackingMode The tracking mode the settings were derived from, or null when given explicitly.
 * @param interval Desired interval for location updates.
 * @param smallestDisplacement Minimum displacement between location updates.
 * @param desiredAccuracy Requested accuracy of the location updates.
 * @param maxWaitTime Maximum time before batched location updates are delivered.
 * @param fastestInterval Fastest rate for location updates.
 * @param enableStationaryCheck Whether the stationary check is enabled.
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

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationConfig> =
            object : Parcelable.Creator<LocationConfig> {
                @RequiresApi(Build.VERSION_CODES.Q)
                override fun createFromParcel(source: Parcel): LocationConfig {
                    return LocationConfig(source)
                }

                override fun newArray(size: Int): Array<LocationConfig?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Interval, smallest displacement and accuracy used for each tracking mode
         * */
        private const val ACTIVE_INTERVAL: Long = 200
        private const val BALANCED_INTERVAL: Long = 400
        private const val PASSIVE_INTERVAL: Long = 600

        private const val ACTIVE_DISPLACEMENT: Float = 5f
        private const val BALANCED_DISPLACEMENT: Float = 20f
        private const val PASSIVE_DISPLACEMENT: Float = 100f

        //Defaults used when the values are given explicitly
        private const val DEFAULT_INTERVAL: Long = 0
        private const val DEFAULT_DISPLACEMENT: Float = 0f
        private const val DEFAULT_MAX_WAIT_TIME: Long = 0
        private const val DEFAULT_FASTEST_INTERVAL: Long = 0
        private const val DEFAULT_STATIONARY_CHECK: Boolean = true

        private fun getIntervalFromMode(mode: TrackingMode): Long = when (mode) {
            ACTIVE -> ACTIVE_INTERVAL
            BALANCED -> BALANCED_INTERVAL
            PASSIVE -> PASSIVE_INTERVAL
        }

        private fun getSmallestDisplacementFromMode(mode: TrackingMode): Float = when (mode) {
            ACTIVE -> ACTIVE_DISPLACEMENT
            BALANCED -> BALANCED_DISPLACEMENT
            PASSIVE -> PASSIVE_DISPLACEMENT
        }

        /**
         * Every mode currently maps to HIGH, so the mode only changes interval and displacement.
         */
        private fun getDesiredAccuracyFromMode(mode: TrackingMode): DesiredAccuracy = when (mode) {
            ACTIVE -> HIGH
            BALANCED -> HIGH
            PASSIVE -> HIGH
        }

    }

    /**
     * The mode's interval is reused as maxWaitTime. For example, BALANCED gives interval 400,
     * maxWaitTime 400, displacement 20f, accuracy HIGH and fastest interval 0.
     */
    constructor(trackingMode: TrackingMode = ACTIVE) : this(
        trackingMode,
        getIntervalFromMode(trackingMode),
        getSmallestDisplacementFromMode(trackingMode),
        getDesiredAccuracyFromMode(trackingMode),
        getIntervalFromMode(trackingMode),
        DEFAULT_FASTEST_INTERVAL,
        DEFAULT_STATIONARY_CHECK
    )

    /**
     * Explicit settings leave trackingMode null. Omitted values fall back to zero, HIGH accuracy
     * and an enabled stationary check.
     */
    constructor(
        interval: Long = DEFAULT_INTERVAL,
        smallestDisplacement: Float = DEFAULT_DISPLACEMENT,
        desiredAccuracy: DesiredAccuracy = HIGH,
        maxWaitTime: Long = DEFAULT_MAX_WAIT_TIME,
        fastestInterval: Long = DEFAULT_FASTEST_INTERVAL,
        enableStationaryCheck: Boolean = DEFAULT_STATIONARY_CHECK,
    ) : this(null, interval, smallestDisplacement, desiredAccuracy, maxWaitTime, fastestInterval, enableStationaryCheck)

    @RequiresApi(Build.VERSION_CODES.Q)
    constructor(source: Parcel) : this(
        TrackingMode.fromValue(source.readInt()),
        source.readLong(),
        source.readFloat(),
        DesiredAccuracy.fromValue(source.readInt())!!,
        source.readLong(),
        source.readLong(),
        source.readBoolean()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel.writeBoolean and readBoolean need API 29, hence the Q requirement here and on the
     * reading constructor.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // -1 marks a config built from explicit values, which has no tracking mode. The read side
        // passes it to TrackingMode.fromValue.
        dest.writeInt(
            if (trackingMode == null) {
                -1
            } else {
                trackingMode.value
            }
        )
        dest.writeLong(interval)
        dest.writeFloat(smallestDisplacement)
        dest.writeInt(desiredAccuracy.value)
        dest.writeLong(maxWaitTime)
        dest.writeLong(fastestInterval)
        dest.writeBoolean(enableStationaryCheck)
    }

    /**
     * Returns true only when every setting except trackingMode matches. An explicit config
     * therefore matches a mode-derived one with the same values.
     */
    fun canUpdate(locationConfig: LocationConfig): Boolean {
        return !(interval != locationConfig.interval ||
                smallestDisplacement != locationConfig.smallestDisplacement ||
                desiredAccuracy != locationConfig.desiredAccuracy ||
                maxWaitTime != locationConfig.maxWaitTime ||
                fastestInterval != locationConfig.fastestInterval ||
                enableStationaryCheck != locationConfig.enableStationaryCheck)
    }
}
