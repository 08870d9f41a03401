// Stand-in for RuneLite's EventBus (the host is not served here): calls the one-argument @Subscribe
// methods of registered objects whose parameter takes the posted event.
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus
{
    private static final Logger log = LoggerFactory.getLogger(EventBus.class);

    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public void register(Object object)
    {
        subscribers.add(object);
    }

    public void unregister(Object object)
    {
        subscribers.remove(object);
    }

    public void post(Object event)
    {
        for (Object subscriber : subscribers)
        {
            for (Method method : subscriber.getClass().getDeclaredMethods())
            {
                if (!method.isAnnotationPresent(Subscribe.class)
                    || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isInstance(event))
                {
                    continue;
                }
                try
                {
                    method.setAccessible(true);
                    method.invoke(subscriber, event);
                }
                catch (IllegalAccessException | InvocationTargetException ex)
                {
                    // Like the host, a failing subscriber is logged and the others still run.
                    log.warn("Uncaught exception in event subscriber", ex);
                }
            }
        }
    }
}
