/* Stand-in for Fabric API's Event: keeps registered listeners in order and builds one invoker over them. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> invokerFactory;
    private T invoker;

    /** @param invokerFactory turns the current listener list into one invoker that calls them in order */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(new ArrayList<>());
    }

    public void register(T listener) {
        listeners.add(listener);
        invoker = invokerFactory.apply(new ArrayList<>(listeners));
    }

    public T invoker() {
        return invoker;
    }
}
