package com.tortanex.zuku.host

/**
 * Forwards upload progress updates to JS as `onUploadProgress` events.
 */
internal class UploadProgressListener(
  private val module: ZukuAppHostModule,
) : (Map<String, Any>) -> Unit {
  /**
   * Each update is passed to JS unchanged as the event payload.
   */
  override fun invoke(params: Map<String, Any>) {
    module.sendEvent("onUploadProgress", params)
  }
}
