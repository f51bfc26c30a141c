package ai.garvevel.network

/**
 * errorCode is the HTTP status of a refused request, -1 for an I/O or parse failure and 0 for the
 * local refusals below, which never reach the server.
 */
open class AssetException(val errorCode: Int, override val message: String) : Exception(message)

class EmptyAssetIdException(message: String) : AssetException(0, message)

class ServiceRunningDataException(message: String) : AssetException(0, message)

class UnreportedDataException(message: String) : AssetException(0, message)
