/*
 * RelaunchGuard decides from the times of earlier relaunches whether another may happen now, after
 * a wait, or not at all.
 */
package com.pelnezo.home.bridge

import com.pelnezo.home.bridge.RelaunchGuard.Decision
import org.junit.Assert.assertEquals
import org.junit.Test

class RelaunchGuardTest {
    @Test
    fun waitsTenSecondsAndStopsAfterThreeInARowUntilOpened() {
        val guard = RelaunchGuard()
        // At 6000 the guard answers Wait(4000), the rest of 10 s since 0. Relaunches at 0, 10 000
        // and 20 000 make three in a row, so 60 000 is Stop despite the gap; opened() clears it.
        assertEquals(Decision.Now, guard.decide(0))
        assertEquals(Decision.Wait(4_000), guard.decide(6_000))
        assertEquals(Decision.Now, guard.decide(10_000))
        assertEquals(Decision.Now, guard.decide(20_000))
        assertEquals(Decision.Stop, guard.decide(60_000))
        guard.opened()
        assertEquals(Decision.Now, guard.decide(60_000))
    }

    @Test
    fun forgivesTheStreakOnlyAfterAStableAnswer() {
        val stable = RelaunchGuard()
        val brief = RelaunchGuard()
        for (guard in listOf(stable, brief)) {
            repeat(3) { guard.decide(it * 10_000L) }
            guard.answered(20_000)
        }
        // Both guards got three relaunches and an answer at 20 000. At 50 000, 30 s later, the
        // streak is forgiven; at 49 999 it is not.
        assertEquals(Decision.Now, stable.decide(50_000))
        assertEquals(Decision.Stop, brief.decide(49_999))
    }
}
