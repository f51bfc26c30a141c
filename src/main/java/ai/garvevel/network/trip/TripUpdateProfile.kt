/*
 * Fields for updating a trip. Unlike TripProfile, it has no customId.
 */
package ai.garvevel.network.trip

data class TripUpdateProfile(
    val name: String = "",
    val description: String = "",
    val attributes: Map<String, String> = emptyMap()
)
