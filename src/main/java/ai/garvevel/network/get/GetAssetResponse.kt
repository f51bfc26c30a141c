/*
 * Asset details read back from the server. Missing text fields arrive empty.
 */
package ai.garvevel.network.get

data class GetAssetResponse(
    val id: String,
    val customId: String,
    val name: String,
    val description: String,
    val attributes: Map<String, String>
)
