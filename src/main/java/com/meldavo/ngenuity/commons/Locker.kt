/*
 * Runs a block while holding one reentrant lock and releases it even when the block throws.
 */
package com.meldavo.ngenuity.commons

import java.util.concurrent.locks.ReentrantLock

class Locker {
    private val lock = ReentrantLock()
    fun withLock(block: () -> Unit) {
        try {
            lock.lock()
            block()
        } finally {
            lock.unlock()
        }
    }
}
