/*
 * The base of the renderers that keep the remote screen in an off-screen image. The session draws
 * the decoded pixels of each update into imageGraphics through drawPixels, and the console panel
 * paints the image, scaled to the displayed size when asked. Subclasses own the image itself.
 */
package app.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public abstract class ImageRenderer
{
    /** The off-screen copy of the remote screen; null until the first resize. */
    protected Image image;
    protected Graphics imageGraphics;
    /** The server resolution the image was made for. */
    protected Dimension imageSize;
    /** The component the image is painted on. */
    protected Component component;
    /** Asked for a full update when the image has lost its contents. */
    protected ConsoleConnection connection;

    public ImageRenderer(Component component)
    {
        this.component = component;
    }

    public void resize(Dimension newSize)
    {
        imageSize = newSize;
    }

    /**
     * Copies the image to g, stretched to bounds when scaled is true, else pixel for pixel.
     */
    public void paintImage(Graphics g, boolean scaled, Dimension bounds)
    {
        if (scaled)
            g.drawImage(image, 0, 0, bounds.width, bounds.height, null);
        else
            g.drawImage(image, 0, 0, null);
    }

    /**
     * Draws a rectangle of decoded pixels (0x00RRGGBB, row by row) at x, y into the image and
     * schedules a repaint. Pixels that arrive before the first resize are dropped.
     */
    public synchronized void drawPixels(int x, int y, int w, int h, int[] rgb)
    {
        if (imageGraphics == null || w <= 0 || h <= 0)
            return;
        BufferedImage rect = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        rect.setRGB(0, 0, w, h, rgb, 0, w);
        imageGraphics.drawImage(rect, x, y, null);
        requestRepaint();
    }

    public abstract void paint(Graphics g, boolean useInterpolation, Dimension boundsSize);

    public abstract void setInterpolation(boolean interpolate);

    public abstract void refreshImage() throws IOException;

    public abstract void requestRepaint();
}
