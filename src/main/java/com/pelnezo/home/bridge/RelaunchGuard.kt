/*
 * Decides whether a relaunch may run now, after a wait, or not at all. decide keeps relaunches at
 * least MIN_INTERVAL_MS apart and stops after MAX_IN_A_ROW in a row. answered records the first
 * response after a launch, and the next decide forgives the streak if that response was STABLE_MS
 * or more ago. opened clears the streak directly.
 */
package com.pelnezo.home.bridge

/**
 * Ограничитель повторных запусков: не чаще MIN_INTERVAL_MS и не больше
 * MAX_IN_A_ROW подряд. Счётчик подряд сбрасывается после устойчивой сессии
 * или вызовом opened().
 */
class RelaunchGuard {

    sealed class Decision {
        object Now : Decision()
        data class Wait(val ms: Long) : Decision()
        object Stop : Decision()
    }

    // Не Long.MIN_VALUE: "now - lastAt" тогда переполняется.
    private var lastAtMs = Long.MIN_VALUE / 2
    private var inARow = 0

    /** Когда сессия протянулась дольше, чем нужно, чтобы назвать её устойчивой —
     *  начисленные ей возвраты прощаются. */
    private var upSinceMs: Long? = null

    @Synchronized
    fun decide(nowMs: Long): Decision {
        // For example, answered at 100000 and decide at 135000 gives 35000 ≥ 30000, so the streak
        // resets. upSinceMs is then cleared, so each launch's uptime counts only once.
        upSinceMs?.let { if (nowMs - it >= STABLE_MS) inARow = 0 }
        upSinceMs = null
        if (inARow >= MAX_IN_A_ROW) return Decision.Stop
        // With lastAtMs = 50000 and nowMs = 55000, this returns Wait(5000). A Wait neither records
        // the attempt nor adds to the streak.
        val wait = lastAtMs + MIN_INTERVAL_MS - nowMs
        if (wait > 0) return Decision.Wait(wait)
        lastAtMs = nowMs
        inARow += 1
        return Decision.Now
    }

    /** Отмечает момент первого ответа после запуска. */
    @Synchronized
    fun answered(nowMs: Long) {
        if (upSinceMs == null) upSinceMs = nowMs
    }

    /** Сбрасывает счётчик запусков подряд. */
    @Synchronized
    fun opened() {
        inARow = 0
    }

    companion object {
        const val MIN_INTERVAL_MS = 10_000L
        const val MAX_IN_A_ROW = 3
        const val STABLE_MS = 30_000L
    }
}
