package ai.garvevel.network.trip.entity

/**
 * state is "active" until the trip is ended, then "ended". Times are epoch milliseconds; endedAt
 * is null while the trip runs.
 */
data class Trip(
    val id: String,
    val assetId: String,
    val customId: String,
    val name: String,
    val description: String,
    val attributes: Map<String, String>,
    val state: String,
    val startedAt: Long,
    val endedAt: Long?
)
