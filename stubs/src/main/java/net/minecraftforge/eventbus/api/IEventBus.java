// Stand-in for the host: an event bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An instance: its @SubscribeEvent instance methods; a Class: its static ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Runs the listeners in priority order; true when the event ends cancelled. */
    boolean post(Event event);
}
