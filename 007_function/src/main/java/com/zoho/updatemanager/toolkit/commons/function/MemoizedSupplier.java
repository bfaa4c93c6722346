package com.zoho.updatemanager.toolkit.commons.function;

import java.lang.ref.SoftReference;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.NonNull;

/**
 * This class represents a memoized supplier.
 * Each sub class specifies the way in which the value that will be supplied by this supplier will be cached.
 */
public abstract class MemoizedSupplier<T> implements Supplier<T> {

    @Override
    public T get() {
        // Fast path: once a value is cached, reads take no lock. This relies on each subclass
        // keeping the value in a volatile field so that a value set under the lock is seen by
        // other threads.
        T internalValue = getInternalValue();
        if (Objects.isNull(internalValue)) {
            synchronized (this) {
                // Check again under the lock. Another thread may have computed the value while
                // this one waited, and this keeps the delegate from running twice for the same
                // cached value.
                internalValue = getInternalValue();
                if (Objects.isNull(internalValue)) {
                    // Null means "not computed" here, so a null result cannot be cached. It throws
                    // NullPointerException and the next call retries. An exception from compute
                    // likewise leaves nothing cached.
                    setInternalValue(Objects.requireNonNull(compute(), "MemoizedSupplier returned a null value"));
                    internalValue = getInternalValue();
                }
            }
        }
        return internalValue;
    }

    /**
     * This will compute the value that will be supplied by this supplier.
     *
     * @return - the computed value.
     */
    abstract T compute();

    /**
     * Used to check whether the value is computed and set.
     *
     * @return - true if the value is computed and set else false.
     */
    public boolean isInitialized() {
        // This check takes no lock, so the answer may be stale by the time it is used. For the
        // soft variant it can turn false after garbage collection.
        return !Objects.isNull(getInternalValue());
    }

    /**
     * This will clear the supplied value so that it can be recomputed for future uses.
     */
    public void clear() {
        // Same monitor as get, so a clear waits for any computation in progress and is never
        // overwritten by it.
        synchronized (this) {
            setInternalValue(null);
        }
    }

    /**
     * This will fetch the value that will be supplied if it is already computed and set.
     *
     * @return - if computed and set, returns the value else returns null.
     */
    abstract T getInternalValue();

    /**
     * This will set the value that will be supplied by this supplier.
     *
     * @param value - value
     */
    abstract void setInternalValue(final T value);

    /**
     * Memoizes the value of a given supplier.
     *
     * @param delegate - supplier whose value needs to be memoized.
     * @param <T>      - generic type of the value to memoized.
     * @return a supplier of the delegate's value (the value will be strongly referenced unless cleared manually).
     */
    public static <T> MemoizedSupplier<T> memoize(@NonNull final Supplier<T> delegate) {
        // Fails when the supplier is created rather than on the first get.
        Objects.requireNonNull(delegate, "delegate is marked non-null but is null");
        return new MemoizedSupplier<T>() {
            // Volatile is needed for the unlocked read in get.
            private volatile T value = null;

            @Override
            protected T getInternalValue() {
                return value;
            }

            @Override
            protected void setInternalValue(T value) {
                this.value = value;
            }

            @Override
            protected T compute() {
                return delegate.get();
            }
        };
    }

    /**
     * Memoizes the value of a given supplier.
     *
     * @param delegate - supplier whose value needs to be memoized.
     * @param <T>      - generic type of the value to memoized.
     * @return a supplier of the delegate's value (the value will be referenced by a soft reference which may be
     * cleared when heap memory runs low).
     */
    public static <T> MemoizedSupplier<T> softMemoize(@NonNull final Supplier<T> delegate) {
        Objects.requireNonNull(delegate, "delegate is marked non-null but is null");
        return new MemoizedSupplier<T>() {
            private volatile SoftReference<T> softReference = null;

            @Override
            protected T getInternalValue() {
                // read the volatile field once so a concurrent clear cannot null it between check and use
                final SoftReference<T> reference = softReference;
                // Returns null once the collector clears the reference, which makes get compute
                // the value again.
                return Objects.nonNull(reference) ? reference.get() : null;
            }

            @Override
            protected void setInternalValue(T value) {
                if (Objects.isNull(value)) {
                    softReference = null;
                } else {
                    softReference = new SoftReference<>(value);
                }
            }

            @Override
            protected T compute() {
                return delegate.get();
            }
        };
    }

    /**
     * Memoizes the value of a given supplier. The condition validator is run before each computation of the value.
     *
     * @param conditionValidator - runs before the delegate whenever the value is computed; an exception thrown by it
     *                           aborts the computation and nothing is cached.
     * @param delegate           - supplier whose value needs to be memoized
     * @param <T>                - generic type of the value to memoized.
     * @return a supplier of the delegate's value (the value will be strongly referenced unless cleared manually).
     */
    public static <T> MemoizedSupplier<T> memoize(@NonNull final Runnable conditionValidator,
                                                  @NonNull final Supplier<T> delegate) {
        Objects.requireNonNull(conditionValidator, "conditionValidator is marked non-null but is null");
        Objects.requireNonNull(delegate, "delegate is marked non-null but is null");
        // The validator sits inside the computed supplier. It runs under the lock on each
        // computation, never on cached reads.
        return memoize(() -> {
            conditionValidator.run();
            return delegate.get();
        });
    }

    /**
     * Memoizes the value of a given supplier. The condition validator is run before each computation of the value.
     *
     * @param conditionValidator - runs before the delegate whenever the value is computed; an exception thrown by it
     *                           aborts the computation and nothing is cached.
     * @param delegate           - supplier whose value needs to be memoized.
     * @param <T>                - generic type of the value to memoized.
     * @return a supplier of the delegate's value (the value will be referenced by a soft reference which may be
     * cleared when heap memory runs low).
     */
    public static <T> MemoizedSupplier<T> softMemoize(@NonNull final Runnable conditionValidator,
                                                      @NonNull final Supplier<T> delegate) {
        Objects.requireNonNull(conditionValidator, "conditionValidator is marked non-null but is null");
        Objects.requireNonNull(delegate, "delegate is marked non-null but is null");
        return softMemoize(() -> {
            conditionValidator.run();
            return delegate.get();
        });
    }
}
