/*
 * Fields for starting a trip. customId is sent as custom_id.
 */
package ai.garvevel.network.trip

data class TripProfile(
    val customId: String = "",
    val name: String = "",
    val description: String = "",
    val attributes: Map<String, String> = emptyMap()
)
