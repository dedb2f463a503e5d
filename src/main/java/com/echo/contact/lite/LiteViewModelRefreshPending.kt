/*
 * Wraps refreshPending as an internal suspend extension with no added logic.
 */
package com.echo.contact.lite

internal suspend fun LiteViewModel.refreshPendingTask() {
        refreshPending()
}
