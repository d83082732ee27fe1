// Stand-in for Forge, used only to build, test and run the mod here: the event bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private record Handler(Object listener, Method method) { }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Takes the object's @SubscribeEvent methods of one parameter as handlers. */
    public void register(Object listener) {
        for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1) handlers.add(new Handler(listener, m));
    }

    public void unregister(Object listener) { handlers.removeIf(h -> h.listener() == listener); }

    /** Hands the event to each handler whose parameter type accepts it. */
    public void post(Object event) {
        // Handlers run in the order they were registered; unlike Forge, this stub has no
        // priorities and no cancelling.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
