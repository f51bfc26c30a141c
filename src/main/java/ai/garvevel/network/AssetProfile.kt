/*
 * Asset fields sent on create and update, each defaulting to empty.
 */
package ai.garvevel.network

data class AssetProfile(
    val customId: String = "",
    val name: String = "",
    val description: String = "",
    val attributes: Map<String, String> = emptyMap()
)
