package ai.garvevel.assettracking.entity

/**
 * NONE means no issue is present, while NORMAL means tracking is simply not running. ASSET_*
 * values give the blocking cause.
 */
enum class TrackingDisableType {
    /**
     * Indicates tracking is not disabled by any issue.
     */
    NONE,

    /**
     * Indicates a normal condition where tracking is not running.
     */
    NORMAL,

    /**
     * Indicates tracking is disabled due to the asset ID already being taken.
     */
    ASSET_ID_TAKEN,

    /**
     * Indicates that the asset token has become invalid.
     */
    ASSET_TOKEN_INVALID,

    /**
     * Indicates that tracking is disabled due to a server-side error.
     */
    ASSET_SERVER_ERROR,
}
