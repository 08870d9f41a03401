// Stand-in for RuneLite's PluginDescriptor (the host is not served here): how the plug-in is listed.
package net.runelite.client.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDescriptor
{
    String name();

    String description() default "";
}
