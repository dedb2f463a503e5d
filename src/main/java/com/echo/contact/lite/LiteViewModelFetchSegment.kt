/*
 * Returns the fetcher's outcome for segment index of meeting mid, unchanged.
 */
package com.echo.contact.lite

import com.echo.contact.data.MeetingAudioFetcher

internal suspend fun fetchSegmentOutcome(fetcher: MeetingAudioFetcher, mid: Int, index: Int) =
    fetcher.fetch(mid, index)
