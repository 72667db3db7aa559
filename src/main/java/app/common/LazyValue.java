/*
 * Holds a value produced once by a PageLoader, on the first getValue call, using double-checked
 * locking on the instance itself.
 */
package app.common;

import app.guard.PageLoader;

import app.checks.KotlinChecks;

import java.io.Serializable;

public final class LazyValue implements Serializable {
    public PageLoader initializer;
    public volatile Object value;
    public final Object lock;

    public LazyValue(PageLoader pageLoader) {
        this.initializer = pageLoader;
        this.value = PageFetcher.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        Object obj = this.value;
        PageFetcher pageFetcher = PageFetcher.UNINITIALIZED;
        // Fast path that reads the volatile field without taking the lock once a value is set.
        if (obj != pageFetcher) {
            return obj;
        }
        synchronized (this.lock) {
            // Re-read under the lock, since another thread may have finished loading while this
            // one waited.
            obj = this.value;
            if (obj == pageFetcher) {
                PageLoader pageLoader = this.initializer;
                KotlinChecks.checkNotNull(pageLoader);
                obj = pageLoader.load();
                this.value = obj;
                // The loader is dropped after success; if load throws, both fields stay unchanged,
                // so the next call retries.
                this.initializer = null;
            }
        }
        return obj;
    }

    public final String toString() {
        String obj;
        // toString never triggers loading and only reports a value that is already present.
        if (this.value != PageFetcher.UNINITIALIZED) {
            obj = String.valueOf(getValue());
        } else {
            obj = "Lazy value not initialized yet.";
        }
        return obj;
    }
}
