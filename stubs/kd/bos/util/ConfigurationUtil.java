package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Stand-in for the business platform that loads this module: its configuration, kept in system
 * properties, and the listeners told of a change.
 */
public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, Object>>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, BiConsumer<String, Object> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * The host's change of a value: sets the system property (null removes it), then tells the
     * key's listeners.
     */
    public static void setProperty(String key, String newValue) {
        if (newValue == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, newValue);
        }
        for (BiConsumer<String, Object> listener : LISTENERS.getOrDefault(key, List.of())) {
            listener.accept(key, newValue);
        }
    }
}
