// Stand-in for RuneLite's OverlayManager (the host is not served here): holds the overlays for the
// host to paint.
package net.runelite.client.ui.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverlayManager
{
    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

    public boolean add(Overlay overlay)
    {
        return overlays.add(overlay);
    }

    public boolean remove(Overlay overlay)
    {
        return overlays.remove(overlay);
    }

    public List<Overlay> getOverlays()
    {
        return overlays;
    }
}
