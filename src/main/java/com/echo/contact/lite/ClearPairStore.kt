/*
 * Deletes the saved pairing data through PairStore, using the view model's application context.
 */
package com.echo.contact.lite

import com.echo.contact.data.PairStore

/** 取消配对：清掉已存的配对信息 */
fun LiteViewModel.clearPairStore() {
    PairStore.clear(getApplication())
}
