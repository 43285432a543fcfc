package expo.modules.waifusync

/** Cooperative Stream-task cancellation for the streaming download copy. */
class StreamCancellationCheck(
  private val streamTask: WaifuSyncServiceModule.FileTask.Stream,
) : LibraryStreamCopy.CancellationCheck {
  /**
   * Reads the task's flag on each call, never a cached copy.
   */
  override fun isCancelled(): Boolean = streamTask.cancelled.get()
}
