package ai.garvevel.network.trip.entity

/**
 * distance in metres, duration in seconds between the first and last fix of the trip.
 */
data class TripSummary(
    val id: String,
    val assetId: String,
    val distance: Double,
    val duration: Double,
    val locationCount: Int
)
