// Stand-in for the host: the event bus. @SubscribeEvent methods take the event type of their one
// parameter; a Consumer added with addListener takes the type its lambda casts to, learned the
// first time an event of another type fails that cast. Listeners run by priority, then in the
// order they were added; once an event is cancelled, only receiveCanceled listeners still run.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> eventType;
        final Consumer<Event> call;
        final Set<Class<?>> refused = new HashSet<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Consumer<Event> call) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.eventType = eventType;
            this.call = call;
        }
    }

    /** Kept in priority order; the sort is stable, so equal priorities stay in the order added. */
    private static final Comparator<Listener> BY_PRIORITY = Comparator.comparing(l -> l.priority);

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            listeners.add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], event -> {
                try {
                    m.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
        listeners.sort(BY_PRIORITY);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(EventPriority.NORMAL, false, null, (Consumer<Event>) listener));
        listeners.sort(BY_PRIORITY);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> ordered;
        synchronized (this) {
            ordered = new ArrayList<>(listeners);
        }
        for (Listener l : ordered) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.eventType != null && !l.eventType.isInstance(event)) continue;
            if (l.eventType == null && l.refused.contains(event.getClass())) continue;
            try {
                l.call.accept(event);
            } catch (ClassCastException e) {
                // The lambda's own cast fails before its body runs, so the top frame is this method.
                StackTraceElement[] trace = e.getStackTrace();
                if (l.eventType != null || trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())) {
                    throw e;
                }
                l.refused.add(event.getClass());
            }
        }
        return event.isCanceled();
    }

    /** The loader empties the buses before it loads the mod again in the same process. */
    public synchronized void clear() {
        listeners.clear();
    }
}
