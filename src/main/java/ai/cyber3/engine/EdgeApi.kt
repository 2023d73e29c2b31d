package ai.cyber3.engine

/** Contract contra Edge API. */
interface EdgeApi {
    /**
     * Its version is compared with the loaded one to decide whether to download.
     */
    suspend fun fetchManifest(): Manifest
    suspend fun downloadBundle(): ByteArray
    /** Lista hex-digest complete (64) din bucket-ul cu prefixul dat. */
    suspend fun lookup(prefix4: String): List<String>
}
