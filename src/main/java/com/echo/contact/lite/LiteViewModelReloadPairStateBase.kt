/*
 * Reads the stored base URL from PairStore using the application context.
 */
package com.echo.contact.lite

import com.echo.contact.data.PairStore

internal suspend fun LiteViewModel.reloadPairStateBase(): String? = PairStore.baseUrl(getApplication())
