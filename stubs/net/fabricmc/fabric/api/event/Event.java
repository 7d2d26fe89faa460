// Stand-in for Fabric API's Event (loader): only what Open Trade calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Callbacks of one kind; {@code invoker()} calls them all through the combining function. */
public final class Event<T> {
    private final List<T> callbacks = new ArrayList<>();
    private final Function<List<T>, T> combine;
    private T invoker;

    public Event(Function<List<T>, T> combine) {
        this.combine = combine;
        this.invoker = combine.apply(List.copyOf(callbacks));
    }

    public void register(T callback) {
        callbacks.add(callback);
        invoker = combine.apply(List.copyOf(callbacks));
    }

    public T invoker() {
        return invoker;
    }
}
