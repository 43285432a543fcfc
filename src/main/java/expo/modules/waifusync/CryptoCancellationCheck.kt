package expo.modules.waifusync

/** Cooperative Crypto-task cancellation for the streaming transforms. */
class CryptoCancellationCheck(
    private val task: WaifuSyncServiceModule.FileTask.Crypto,
) : LibraryObjectStreamCrypto.CancellationCheck {
    /**
     * The same per-call flag read as StreamCancellationCheck, but for Crypto tasks.
     */
    override fun isCancelled(): Boolean = task.cancelled.get()
}
