/*
 * Checks the offline sync rules of the service package with JUnit: the order in which segment
 * uploads are acknowledged, retry backoff timing, which device owns a meeting, and how long
 * uploaded offline drafts are kept. The upload test runs under runTest, so the fake shipper's
 * delay advances virtual time, and the tests set the finishing order exactly with no real waiting.
 * The other tests call the rules directly with fixed numbers and a fixed clock, so they share no
 * state and can run in any order.
 */
package com.echo.contact.sync

import com.echo.contact.service.AutoSyncBackoff
import com.echo.contact.service.BackoffPolicy
import com.echo.contact.service.DraftSegment
import com.echo.contact.service.LocalDraftRef
import com.echo.contact.service.MeetingDraft
import com.echo.contact.service.MeetingDraftStore
import com.echo.contact.service.MeetingOwnership.MINE
import com.echo.contact.service.MeetingOwnership.NONE
import com.echo.contact.service.MeetingOwnership.OTHER
import com.echo.contact.service.OfflineMeetingRetention
import com.echo.contact.service.OfflinePhase
import com.echo.contact.service.SegmentShipOutcome
import com.echo.contact.service.SegmentShipper
import com.echo.contact.service.SegmentUploadPlan
import com.echo.contact.service.SyncFailure
import com.echo.contact.service.meetingOwnership
import com.echo.contact.service.shouldRetryNow
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncRulesTest {
    /**
     * Builds segments in the order given; the third upload case passes them descending on purpose.
     */
    private fun segs(vararg seq: Int) = seq.map { DraftSegment(it, "seg-$it.wav") }

    /** Ships each segment after its delay (virtual ms); the seqs in [failing] fail. */
    private fun shipper(delays: Map<Int, Long>, failing: Set<Int> = emptySet()) = SegmentShipper { s ->
        delay(delays[s.seq] ?: 1)
        // Failure comes after the delay, so a failing segment still takes its full time in flight.
        if (s.seq in failing) SegmentShipOutcome.Failed(s.seq, SyncFailure.SERVER_BUSY, "忙", true)
        else SegmentShipOutcome.Ok(s.seq)
    }

    @Test
    fun uploadPlanAcknowledgesOnlyContiguousSuccesses() = runTest {
        // Segment 1 finishes last: nothing is acknowledged before it, then 1..4 in order.
        val acks = mutableListOf<Int>()
        // Up to 3 in flight: 2 finishes at 10 ms, 4 at about 20 ms and 3 at 30 ms, but nothing can
        // be acknowledged until 1 lands at 60 ms. Then all four are reported in order.
        val all = SegmentUploadPlan.run(segs(1, 2, 3, 4), 0, 3, shipper(mapOf(1 to 60L, 2 to 10L, 3 to 30L, 4 to 10L))) { _, a -> acks += a }
        assertEquals(listOf(1, 2, 3, 4), acks)
        assertTrue(all.allSucceeded)

        // Segment 2 fails after 3, 4 and 5 went through: the count stops at 1, the first failure is 2.
        acks.clear()
        // Seqs with no delay listed take 1 ms, so 3, 4 and 5 succeed long before 2 fails at 30 ms.
        // The counts show later segments are still shipped past the gap, while acknowledgement
        // stops at 1.
        val gap = SegmentUploadPlan.run(segs(1, 2, 3, 4, 5), 0, 3, shipper(mapOf(1 to 5L, 2 to 30L, 3 to 10L), setOf(2))) { _, a -> acks += a }
        assertEquals(listOf(1), acks)
        assertEquals(4, gap.succeeded)
        assertEquals(1, gap.failed)
        assertEquals(2, gap.firstFailure?.seq)
        assertFalse(gap.allSucceeded)

        // One at a time from an acknowledged 3: a failure sends nothing after it.
        acks.clear()
        // Given 6, 5, 4, the expected ack of 4 and skip of 6 show shipping goes by ascending seq:
        // 4 succeeds, 5 fails, and 6 is never sent.
        val stop = SegmentUploadPlan.run(segs(6, 5, 4), 3, 1, shipper(emptyMap(), setOf(5))) { _, a -> acks += a }
        assertEquals(listOf(4), acks)
        assertEquals(listOf(6), stop.skippedSeqs)
    }

    @Test
    fun backoffRules() {
        // 15 s at attempt 1 doubles to 30 s at attempt 2. At attempt 12, doubling alone would give
        // 512 minutes, so the expected 15 minutes shows a cap.
        assertEquals(15_000L, BackoffPolicy.delayMs(1))
        assertEquals(30_000L, BackoffPolicy.delayMs(2))
        assertEquals(15 * 60_000L, BackoffPolicy.delayMs(12))
        assertTrue(BackoffPolicy.shouldAutoRetry(BackoffPolicy.MAX_ATTEMPTS - 1))
        assertFalse(BackoffPolicy.shouldAutoRetry(BackoffPolicy.MAX_ATTEMPTS))

        // 1_000 plus delayMs(1) = 15_000 gives the retry time 16_000. The flag records that the
        // phase was UNREACHABLE.
        val failed = AutoSyncBackoff().after(OfflinePhase.UNREACHABLE, 1_000)
        assertEquals(AutoSyncBackoff(1, 16_000, true), failed)
        // A further failure in another phase raises the attempt to 2 and schedules 1_000 + 30_000,
        // and the flag clears. DONE resets to the default state.
        assertEquals(AutoSyncBackoff(2, 31_000, false), failed.after(OfflinePhase.WAITING_MEETING_END, 1_000))
        assertEquals(AutoSyncBackoff(), failed.after(OfflinePhase.DONE, 1_000))

        // The scheduled time 16_000 is inclusive: one millisecond earlier is still too soon.
        assertFalse(shouldRetryNow(15_999, 1, 16_000, wasUnreachable = false, reachable = false))
        assertTrue(shouldRetryNow(16_000, 1, 16_000, wasUnreachable = false, reachable = false))
        // Back from unreachable: at once, whatever the schedule; but never past the cap.
        assertTrue(shouldRetryNow(2_000, 1, 16_000, wasUnreachable = true, reachable = true))
        // Once MAX_ATTEMPTS is reached, no retry happens, even after returning from unreachable
        // with no schedule set.
        assertFalse(shouldRetryNow(99_000_000, BackoffPolicy.MAX_ATTEMPTS, null, wasUnreachable = true, reachable = true))
    }

    @Test
    fun ownershipRules() {
        val mine = listOf(LocalDraftRef("c1", 7))
        // With the first argument false, the result is NONE whatever the ids.
        assertEquals(NONE, meetingOwnership(false, "phone", "c2", 9, mine, false))
        assertEquals(MINE, meetingOwnership(true, "phone", "c1", 0, mine, false))
        // A client id decides alone, even when the meeting id is ours.
        assertEquals(OTHER, meetingOwnership(true, "phone", "c2", 7, mine, true))
        // With no client id, the meeting id is matched against the local drafts: 7 is in mine, and
        // 8 is not.
        assertEquals(MINE, meetingOwnership(true, "phone", "", 7, mine, false))
        assertEquals(OTHER, meetingOwnership(true, "phone", "", 8, mine, true))
        // No ids at all: only a phone recording while this phone records counts as ours.
        assertEquals(MINE, meetingOwnership(true, "phone", "", 0, mine, true))
        assertEquals(OTHER, meetingOwnership(true, "pc", "", 0, mine, true))
        assertFalse(OTHER.isMine())
    }

    @Test
    fun retentionRules() {
        // The input 8 comes out as 7, so normalization is not a plain clamp into the range 1..30.
        assertEquals(7, OfflineMeetingRetention.normalizeDays(8))
        assertEquals(1, OfflineMeetingRetention.normalizeDays(-5))
        assertEquals(30, OfflineMeetingRetention.normalizeDays(400))
        val now = LocalDateTime.of(2025, 3, 10, 12, 0)
        fun confirmed(daysAgo: Long) = MeetingDraft("c", uploaded = true, uploadedAt = now.minusDays(daysAgo).format(MeetingDraftStore.ISO))
        // Exactly 7 days after the upload counts as expired; 6 days does not.
        assertTrue(OfflineMeetingRetention.isExpired(confirmed(7), 7, now))
        assertFalse(OfflineMeetingRetention.isExpired(confirmed(6), 7, now))
        // Never before the server confirmed the stop, however old.
        val old = now.minusDays(300).format(MeetingDraftStore.ISO)
        // This draft leaves uploaded at its default, so even at 300 days old with a 1-day
        // retention it is kept.
        assertFalse(OfflineMeetingRetention.isExpired(MeetingDraft("c", startedAt = old, endedAt = old, uploadedAt = old), 1, now))
    }
}
