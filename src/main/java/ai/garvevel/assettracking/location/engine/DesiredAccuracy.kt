package ai.garvevel.assettracking.location.engine

/**
 * Accuracy asked of the location provider; value is what a parcel stores.
 */
enum class DesiredAccuracy(val value: Int) {
    HIGH(0);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): DesiredAccuracy? = entries.firstOrNull { it.value == value }
    }
}
