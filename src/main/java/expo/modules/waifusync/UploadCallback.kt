/*
 * Settles one upload's promise from OkHttp: onFailure rejects with ERR_UPLOAD_NETWORK, and
 * onResponse resolves with the status, lowercased headers and the body as text. Both paths first
 * drop taskId from the module's calls, so that entry is gone before the promise settles.
 */
package expo.modules.waifusync

import expo.modules.kotlin.Promise

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * One-shot OkHttp callback that resolves an upload with the response's
 * status, headers and body.
 */
class UploadCallback(
    private val module: WaifuSyncServiceModule,
    private val taskId: String,
    private val promise: Promise,
) : Callback {
    override fun onFailure(
        call: Call,
        e: IOException,
    ) {
        module.calls.remove(taskId)
        promise.reject(
            "ERR_UPLOAD_NETWORK",
            e.message ?: "upload failed",
            e,
        )
    }

    override fun onResponse(
        call: Call,
        response: Response,
    ) {
        module.calls.remove(taskId)
        try {
            response.use { r ->
                // Header names are lowercased; missing values become "".
                val headers = mutableMapOf<String, String>()
                for (h in r.headers.names()) {
                    headers[h.lowercase(Locale.ROOT)] = r.headers[h] ?: ""
                }
                // string() reads the whole body into memory; a read failure is caught below as
                // ERR_UPLOAD_READ, and a missing body gives an empty string.
                val bodyText = r.body?.string() ?: ""
                promise.resolve(
                    mapOf("status" to r.code, "headers" to headers, "body" to bodyText),
                )
            }
        } catch (e: IOException) {
            promise.reject(
                "ERR_UPLOAD_READ",
                e.message ?: "response read failed",
                e,
            )
        }
    }
}
