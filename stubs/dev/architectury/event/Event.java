// Stand-in for Architectury's Event (the mod cannot be had here).
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

// Listeners of type T; invoker() is one T that calls them in order, built by the event's owner.
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
