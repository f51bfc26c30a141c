/*
 * Holds the id the server returns for a newly created asset.
 */
package ai.garvevel.network.create

data class AssetCreationResponse(val id: String)
