/*
 * Wraps a list so that add, size, indexed get and clear all run under one lock, making them
 * mutually exclusive across threads.
 */
package p.haeg.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ThreadSafeList<T> {
    /**
     * Static, so every instance shares this lock, and operations on different lists also wait on
     * each other.
     */
    public static final Object LOCK = new Object();
    public final List<T> trackingEventList = new ArrayList<>();

    public void add(@NonNull T trackingEvent) {
        synchronized (LOCK) {
            trackingEventList.add(trackingEvent);
        }
    }

    public int size() {
        synchronized (LOCK) {
            return trackingEventList.size();
        }
    }

    @Nullable
    public T get(int index) {
        synchronized (LOCK) {
            // An index at or past the end returns null instead of throwing. A negative index still
            // reaches ArrayList.get and throws.
            if (trackingEventList.size() > index) {
                return trackingEventList.get(index);
            }
            return null;
        }
    }

    public void clear(){
        synchronized (LOCK) {
            trackingEventList.clear();
        }
    }
}
