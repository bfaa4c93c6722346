/*
 * Prints how a MemoizedSupplier behaves in five cases. A memoized value is computed once and
 * computed again after clear. A soft-memoized value is shown once. A condition validator's
 * exception reaches the caller, and a supplier's first null result is retried. The counters calls
 * and tries record how many times each supplier ran.
 */
package com.zoho.updatemanager.toolkit.commons.function;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Example: memoize, clear, isInitialized, softMemoize, a failing condition validator and a null result.
 */
public class MemoizedSupplierExample {

    public static void main(String[] args) {
        AtomicInteger calls = new AtomicInteger();
        // Two gets print the same "hello #1" and calls stays at 1; after clear the next get
        // computes "hello #2".
        MemoizedSupplier<String> hello = MemoizedSupplier.memoize(() -> "hello #" + calls.incrementAndGet());
        System.out.println("initialized before get: " + hello.isInitialized());
        System.out.println(hello.get() + ", " + hello.get() + " (computed " + calls.get() + " time)");
        hello.clear();
        System.out.println("after clear: initialized " + hello.isInitialized() + ", then " + hello.get());

        MemoizedSupplier<String> soft = MemoizedSupplier.softMemoize(() -> "soft value");
        System.out.println(soft.get() + ", initialized " + soft.isInitialized());

        // The first lambda is the condition validator; it throws on every get, so the supplier
        // never runs and, as the test checks, nothing is cached.
        MemoizedSupplier<String> guarded = MemoizedSupplier.memoize(() -> {
            throw new IllegalStateException("condition not met");
        }, () -> "never");
        try {
            guarded.get();
        } catch (IllegalStateException e) {
            System.out.println("validator threw '" + e.getMessage() + "', initialized " + guarded.isInitialized());
        }

        AtomicInteger tries = new AtomicInteger();
        // The first computation returns null, which get turns into a NullPointerException; the
        // retry in the catch computes again and gets "ready", because the null was not kept.
        MemoizedSupplier<String> late = MemoizedSupplier.memoize(() -> tries.incrementAndGet() == 1 ? null : "ready");
        try {
            late.get();
        } catch (NullPointerException e) {
            System.out.println("null result: " + e.getMessage() + "; retried: " + late.get());
        }
    }
}
