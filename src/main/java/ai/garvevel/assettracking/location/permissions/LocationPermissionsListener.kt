package ai.garvevel.assettracking.location.permissions

/**
 * Hears from [LocationPermissionsManager] why permissions are asked and whether they were granted.
 */
interface LocationPermissionsListener {
    fun onExplanationNeeded(permissionsToExplain: MutableList<String>)

    fun onPermissionResult(granted: Boolean)
}
