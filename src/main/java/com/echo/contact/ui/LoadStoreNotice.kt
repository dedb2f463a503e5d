/*
 * Suspending pass-through to PairStore.notice.
 */
package com.echo.contact.ui

import android.content.Context

import com.echo.contact.data.PairStore

internal suspend fun loadStoreNotice(context: Context): PairStore.Notice = PairStore.notice(context)
