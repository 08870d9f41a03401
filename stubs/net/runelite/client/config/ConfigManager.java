// Stand-in for RuneLite's ConfigManager (the host is not served here): hands out a settings interface
// whose items return what setConfiguration stored, or else their default.
package net.runelite.client.config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings live only in this in-memory map, and unlike RuneLite, setConfiguration posts no
 * ConfigChanged event to subscribers.
 */
public class ConfigManager
{
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void setConfiguration(String groupName, String key, String value)
    {
        values.put(groupName + "." + key, value);
    }

    public <T extends Config> T getConfig(Class<T> type)
    {
        final String group = type.getAnnotation(ConfigGroup.class).value();
        final Object config = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
            (proxy, method, args) ->
            {
                final ConfigItem item = method.getAnnotation(ConfigItem.class);
                final String value = item == null ? null : values.get(group + "." + item.keyName());
                if (value != null)
                {
                    return parse(method, value);
                }
                if (method.isDefault())
                {
                    return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                        .unreflectSpecial(method, type)
                        .bindTo(proxy)
                        .invokeWithArguments(args == null ? new Object[0] : args);
                }
                return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
            });
        return type.cast(config);
    }

    private static Object parse(Method method, String value)
    {
        final Class<?> type = method.getReturnType();
        if (type == boolean.class)
        {
            return Boolean.parseBoolean(value);
        }
        if (type == int.class)
        {
            return Integer.parseInt(value);
        }
        // Other return types get the raw string, where RuneLite also converts enums and more
        // types.
        return value;
    }
}
