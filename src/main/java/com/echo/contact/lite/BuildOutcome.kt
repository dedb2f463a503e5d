/*
 * Builds the lite view-model's export and returns any thrown Throwable as a failed Result instead
 * of letting it propagate.
 */
package com.echo.contact.lite

/**
 * Builds the view-model export, capturing any [Throwable] as a [Result.failure] instead of
 * letting it propagate.
 */
internal fun buildOutcome(model: LiteViewModel): Result<LiteBuiltExport> =
    try {
        Result.success(model.buildExport())
    } catch (t: Throwable) {
        Result.failure(t)
    }
