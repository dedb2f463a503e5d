/*
 * Holds one failed segment upload: its seq, cause, note, retry flag and optional detail.
 */
package com.echo.contact.service

data class SegmentUploadFailure(
  val seq: Int,
  val failure: SyncFailure,
  val note: String,
  val retryable: Boolean,
  val detail: SyncFailureDetail? = null,
)
