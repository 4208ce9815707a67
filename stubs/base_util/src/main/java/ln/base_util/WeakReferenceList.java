// Stand-in for the ln.base_util module: only the members ln.base_concurrency calls.
package ln.base_util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Thread-safe list that holds its elements weakly, so they can still be garbage-collected.
 * @param <T> type of the elements
 */
public class WeakReferenceList<T> {

    private final List<WeakReference<T>> references = new ArrayList<>();

    /**
     * Adds an element.
     * @param object element to hold weakly
     */
    public synchronized void add(T object) {
        references.add(new WeakReference<>(object));
    }

    /**
     * Returns the elements that are still alive, in the order they were added; collected ones drop out.
     * @return a new list of the live elements
     */
    public synchronized List<T> getObjects() {
        List<T> objects = new ArrayList<>();
        for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
            T object = it.next().get();
            if (object == null) {
                it.remove();
            } else {
                objects.add(object);
            }
        }
        return objects;
    }
}
