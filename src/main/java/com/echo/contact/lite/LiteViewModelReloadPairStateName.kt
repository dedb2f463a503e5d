/*
 * Reads the stored name from PairStore with the application context; it may be null.
 */
package com.echo.contact.lite

import com.echo.contact.data.PairStore

internal suspend fun LiteViewModel.reloadPairStateName(): String? = PairStore.name(getApplication())
