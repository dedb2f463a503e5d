/*
 * Asks PairStore, via the application context, whether pairing has been recorded.
 */
package com.echo.contact.lite

import com.echo.contact.data.PairStore

internal suspend fun LiteViewModel.reloadPairStatePaired(): Boolean = PairStore.isPaired(getApplication())
