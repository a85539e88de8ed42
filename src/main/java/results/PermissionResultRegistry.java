/*
 * Holds pending permission callbacks by integer key until a result arrives. complete delivers each
 * callback at most once, and the concurrent map lets register and complete run on different
 * threads.
 */
package results;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class PermissionResultRegistry {

    private static final Map<Integer, Consumer<Boolean>> callbacks = new ConcurrentHashMap<>();

    public static void register(int key, Consumer<Boolean> callback) {
        callbacks.put(key, callback);
    }

    public static void complete(int key, boolean granted) {
        // Removing before calling means that an unknown key, or a second complete for the same
        // key, does nothing.
        Consumer<Boolean> callback = callbacks.remove(key);
        if (callback != null) {
            callback.accept(granted);
        }
    }
}
