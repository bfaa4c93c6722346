/*
 * Checks the caching rules of MemoizedSupplier against a call counter: memoize and softMemoize
 * compute once until clear, a validator that throws blocks the computation and caches nothing, and
 * a null result throws and is computed again on the next get. JUnit 5 creates a new test instance
 * for each method by default, so calls starts at zero in each test.
 */
package com.zoho.updatemanager.toolkit.commons.function;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class MemoizedSupplierTest {
    final AtomicInteger calls = new AtomicInteger();

    @Test
    void memoizeComputesOnceUntilCleared() {
        MemoizedSupplier<Integer> s = MemoizedSupplier.memoize(calls::incrementAndGet);
        assertFalse(s.isInitialized());
        assertEquals(1, s.get());
        assertEquals(1, s.get());
        assertTrue(s.isInitialized());
        s.clear();
        assertFalse(s.isInitialized());
        // The result is 2 because clear drops the cached 1 and the counter goes on from there.
        assertEquals(2, s.get());
    }

    @Test
    void softMemoizeComputesOnceUntilCleared() {
        MemoizedSupplier<Integer> s = MemoizedSupplier.softMemoize(calls::incrementAndGet);
        assertEquals(1, s.get());
        assertEquals(1, s.get());
        s.clear();
        assertEquals(2, s.get());
    }

    @Test
    void aThrowingValidatorLeavesNothingCachedAndRunsOnlyOnComputation() {
        AtomicInteger checks = new AtomicInteger();
        MemoizedSupplier<Integer> s = MemoizedSupplier.memoize(() -> {
            if (checks.incrementAndGet() == 1) {
                throw new IllegalStateException("not yet");
            }
        }, calls::incrementAndGet);
        assertThrows(IllegalStateException.class, s::get);
        assertFalse(s.isInitialized());
        // Zero calls shows the supplier did not run when the validator threw.
        assertEquals(0, calls.get());
        assertEquals(1, s.get());
        assertEquals(1, s.get());
        // Two checks ran, one for the failed first get and one for the successful second; the
        // third get comes from the cache without validating.
        assertEquals(2, checks.get());
    }

    @Test
    void aNullResultThrowsAndIsRetried() {
        MemoizedSupplier<String> s = MemoizedSupplier.softMemoize(() -> {
        }, () -> calls.incrementAndGet() == 1 ? null : "value");
        assertThrows(NullPointerException.class, s::get);
        assertFalse(s.isInitialized());
        assertEquals("value", s.get());
        // memoize rejects a null supplier when it is created, not at the first get.
        assertThrows(NullPointerException.class, () -> MemoizedSupplier.memoize(null));
    }
}
