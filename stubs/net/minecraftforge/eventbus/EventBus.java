// Stand-in for Forge's event bus (not served by any registry here): calls @SubscribeEvent methods by event type and priority.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private record Handler(Object target, Method method, EventPriority priority) {}

    private final List<Handler> handlers = new ArrayList<>();

    /** An instance registers its @SubscribeEvent instance methods, a class its static ones. */
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class;
        for (Method method : (isClass ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) continue;
            method.setAccessible(true);
            handlers.add(new Handler(isClass ? null : target, method, subscribe.priority()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls every handler that takes this event's class or a superclass, HIGHEST first; true if it ended cancelled. */
    public boolean post(Event event) {
        List<Handler> current;
        synchronized (this) {
            current = new ArrayList<>(handlers);
        }
        for (Handler handler : current) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.target, event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Event handler " + handler.method + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
