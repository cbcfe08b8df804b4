/*
 * Binary latch built on AbstractQueuedSynchronizer. release opens it, and each successful await
 * closes it again, so each release lets through one waiter. Releases made while it is already open
 * are not stacked: two releases followed by two awaits pass the first await and block the second.
 */
package com.hp.nonstop.net.impl.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public class ReusableLatch {

    private class Sync extends AbstractQueuedSynchronizer {

        private static final long serialVersionUID = -3475411235403448115L;
        private static final int RELEASED = 0;
        private static final int INITIAL = -1;

        private Sync() {
            setState(INITIAL);
        }

        @Override
        protected boolean tryAcquire(int acquires) {
            // compareAndSetState makes sure that only one of several waiters competing for the
            // same release gets through.
            boolean result = getState() == RELEASED;
            if (result) {
                result = compareAndSetState(RELEASED, INITIAL);
            }
            return result;
        }

        @Override
        protected boolean tryRelease(int releases) {
            // Moves the state from closed to open, and leaves it open if it already is. Returning
            // true lets the synchronizer wake the next queued waiter.
            if (getState() == INITIAL) {
                setState(RELEASED);
            }
            return true;
        }
    }

    private final Sync sync;

    public ReusableLatch() {
        sync = new Sync();
    }

    public void release() {
        sync.release(0);
    }

    public void await() throws InterruptedException {
        sync.acquireInterruptibly(0);
    }

    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return sync.tryAcquireNanos(0, unit.toNanos(timeout));
    }

}
