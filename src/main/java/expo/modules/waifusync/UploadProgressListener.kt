/*
 * Forwards each (bytesSent, totalBytes) pair it is invoked with as an onUploadProgress event
 * carrying this task's id. As a (Long, Long) -> Unit it fits any plain two-argument callback.
 */
package expo.modules.waifusync

import androidx.core.os.bundleOf

/** Progress emitter for one streaming upload task. */
class UploadProgressListener(
    private val module: WaifuSyncServiceModule,
    private val taskId: String,
) : (Long, Long) -> Unit {
    override fun invoke(
        bytesSent: Long,
        totalBytes: Long,
    ) {
        module.sendEvent(
            "onUploadProgress",
            bundleOf(
                "taskId" to taskId,
                "bytesSent" to bytesSent,
                "totalBytes" to totalBytes,
            ),
        )
    }
}
