package ai.garvevel.assettracking.location.engine

/**
 * Presets for [ai.garvevel.assettracking.entity.LocationConfig]; value is what a parcel stores.
 */
enum class TrackingMode(val value: Int) {
    ACTIVE(0),
    BALANCED(1),
    PASSIVE(2);

    companion object {
        /**
         * -1, written for a config built without a mode, gives null.
         */
        @JvmStatic
        fun fromValue(value: Int): TrackingMode? = entries.firstOrNull { it.value == value }
    }
}
