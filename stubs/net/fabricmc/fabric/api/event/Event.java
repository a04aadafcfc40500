// Stand-in for Fabric API's Event: listeners in registration order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }

    /** A new game instance starts with no listeners registered. */
    public static void clearAll() {
        for (Event<?> e : ALL) e.listeners.clear();
    }
}
