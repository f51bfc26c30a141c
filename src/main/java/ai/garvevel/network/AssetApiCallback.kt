package ai.garvevel.network

/**
 * Result of an asset API call; AssetApiService calls it on the main thread.
 */
interface AssetApiCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(exception: AssetException)
}
