// Stand-in for RuneLite's Plugin (the host is not served here): a Guice module that the host installs
// in the plug-in's own injector, started and stopped by the host.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Module;

public abstract class Plugin implements Module
{
    @Override
    public void configure(Binder binder)
    {
    }

    protected void startUp() throws Exception
    {
    }

    protected void shutDown() throws Exception
    {
    }
}
