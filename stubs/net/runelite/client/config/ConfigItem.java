// Stand-in for RuneLite's ConfigItem (the host is not served here): one setting, its default being the method's body.
package net.runelite.client.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigItem
{
    String keyName();

    String name();

    String description() default "";

    int position() default -1;
}
