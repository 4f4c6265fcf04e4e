/*
 * Makes message ids from a 12-digit hex time part and 14 random hex characters, keeping a
 * per-instance clock and counter under a lock.
 */
package com.brivafen.mobile

import java.util.UUID

class MessageIdentifier {
    private var timestamp = 0L
    private var counter = 0

    @Synchronized
    fun next(now: Long = System.currentTimeMillis()): String {
        if (now > timestamp) {
            timestamp = now
            counter = 0
        }
        // Past 4095 calls in one millisecond, the time part borrows the next millisecond and the
        // counter restarts at 1.
        if (++counter > 0x0fff) {
            timestamp += 1
            counter = 1
        }
        val time = ((timestamp * 0x1000 + counter) and 0xffffffffffffL)
            .toString(16)
            .padStart(12, '0')
        val random = UUID.randomUUID().toString().replace("-", "").take(14)
        return "msg_$time$random"
    }
}
