// Stand-in for RuneLite's JagexColor (the host is not served here): turns the game's packed HSL
// colours (6 bits hue, 3 bits saturation, 7 bits lightness) into RGB.
package net.runelite.api;

public final class JagexColor
{
    private JagexColor()
    {
    }

    public static int HSLtoRGB(short hsl, double brightness)
    {
        double hue = (((hsl >> 10) & 63) + 0.5) / 64.0;
        double saturation = (((hsl >> 7) & 7) + 0.5) / 8.0;
        double lightness = (hsl & 127) / 128.0;
        double chroma = (1 - Math.abs(2 * lightness - 1)) * saturation;
        double[] rgb = new double[3];
        for (int i = 0; i < 3; i++)
        {
            // Red, green and blue sit a third of the hue circle apart.
            double k = (5 - 2 * i + hue * 6) % 6;
            double ramp = Math.max(0, Math.min(1, Math.min(k, 4 - k)));
            double value = lightness + chroma / 2 - chroma * ramp;
            rgb[i] = Math.pow(Math.max(0, Math.min(1, value)), brightness);
        }
        return ((int) Math.round(rgb[0] * 255) << 16) | ((int) Math.round(rgb[1] * 255) << 8)
            | (int) Math.round(rgb[2] * 255);
    }
}
