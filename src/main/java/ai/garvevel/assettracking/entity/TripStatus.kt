package ai.garvevel.assettracking.entity

/**
 * Lifecycle states of a trip. DELETED is listed separately from ENDED.
 */
enum class TripStatus {
    /**
     * Started status
     */
    STARTED,
    /**
     * Ended status
     */
    ENDED,
    /**
     * Updated status
     */
    UPDATED,
    /**
     * Deleted status
     */
    DELETED
}
