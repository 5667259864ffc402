/*
 * Draws the remote screen from a VolatileImage back buffer, using the inherited image,
 * imageGraphics, imageSize, component and connection fields. resize rebuilds the buffer at the
 * server resolution, and paint validates the buffer against the component's graphics configuration
 * before copying it through the base class paintImage. When the buffer is recreated or its
 * contents are lost, it is cleared to black and a full screen update is requested from the
 * connection, so the server redraws the lost pixels. Repaints are only scheduled on the component
 * and never drawn directly.
 */
package app.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ImageCapabilities;
import java.awt.RenderingHints;
import java.awt.image.ImagingOpException;
import java.awt.image.VolatileImage;
import java.io.IOException;

/**
 * Draws the remote screen using a VolatileImage as back buffer.
 */
public class VolatileRenderer
    extends ImageRenderer
{
    /**
     * Points to the same object as the inherited image once createBuffer has run.
     */
    private VolatileImage volatileImage;

    private boolean pending;

    // flag set to true if ops seem to be supported
    private boolean useHints = true;
    /**
     * Set through setInterpolation; bilinear hints are applied only while this is true.
     */
    private boolean interpolate = false;
    /**
     * One shared, immutable hints object asking for bilinear interpolation when scaling.
     */
    static RenderingHints hints =
        new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    /**
     * Turning off focus traversal keys lets TAB and similar keys reach the component as ordinary
     * key events.
     */
    public VolatileRenderer(Component comp)
    {
        super(comp);
        // don't let the client component use the TAB (and similar) keys
        comp.setFocusTraversalKeysEnabled(false);
    }

    /**
     * Schedules a repaint of the client component.
     * 
     * @throws IOException
     *             in case of problems with the connection
     */
    public void refreshImage()
        throws IOException
    {
        requestRepaint();
    }

    public void resize(Dimension newSize)
    {
        super.resize(newSize);
        imageSize = newSize;
        // A new buffer is created on every resize, so earlier contents are dropped until the
        // server sends new updates.
        createBuffer(newSize);
    }

    public void setInterpolation(boolean on)
    {
        if (interpolate != on)
        {
            interpolate = on;
            requestRepaint();
        }
    }

    /*
     * volatile image our double buffered offscreen image
     */
    public void paint(Graphics destG, boolean useInterpolation, Dimension boundsSize)
    {
        // Nothing is drawn before the first resize has created a buffer.
        if (image == null)
        {
            return;
        }
        // Repeats until the copy completes without the volatile contents being lost in the middle
        // of drawing.
        do
        {
            switch (volatileImage.validate(component.getGraphicsConfiguration()))
            {
                case VolatileImage.IMAGE_INCOMPATIBLE:
                    System.out.println("VolatileImage.IMAGE_INCOMPATIBLE");
                    // An incompatible buffer is rebuilt, then the code falls through so the new
                    // buffer gets the same clearing and full update as a restored one.
                    createBuffer(imageSize);
                    // intentional fall-through
                case VolatileImage.IMAGE_RESTORED:
                    // for some other reason the old volatile image was lost
                    System.out.println("VolatileImage.IMAGE_RESTORED");
                    imageGraphics.dispose();
                    imageGraphics = volatileImage.createGraphics();
                    imageGraphics.setColor(Color.black);
                    imageGraphics.fillRect(0, 0, imageSize.width, imageSize.height);
                    try
                    {
                        // Lost contents can only be rebuilt by the server, so a full update is
                        // requested; a failure here is ignored and the screen stays black.
                        connection.requestFullUpdate();
                    }
                    catch (IOException ignored)
                    {
                        // ignored
                    }
                    break;
            }
            if (useInterpolation)
            {
                // Hints are applied only when scaling is requested, interpolation is on, and hints
                // have not failed before.
                if (useHints && interpolate)
                {
                    ((Graphics2D) destG).setRenderingHints(hints);
                }
                try
                {
                    super.paintImage(destG, useInterpolation, boundsSize);
                }
                catch (ImagingOpException ignored)
                {
                    // After one ImagingOpException, hints stay off for this renderer; the frame
                    // that failed is not drawn again in this pass.
                    useHints = false;
                }
            }
            else
            {
                super.paintImage(destG, useInterpolation, boundsSize);
            }
        }
        while (volatileImage.contentsLost());
    }

    public void requestRepaint()
    {
        component.repaint();
    }

    /**
     * The old image is flushed and its graphics disposed before the new buffer takes their place.
     */
    private void createBuffer(Dimension newSize)
    {
        if (image != null)
        {
            image.flush();
        }
        if (imageGraphics != null)
        {
            imageGraphics.dispose();
        }
        image = volatileImage = component.createVolatileImage(newSize.width, newSize.height);
        imageGraphics = volatileImage.createGraphics();
    }

    public String toString()
    {
        String isAccelerated;
        String isTrueVolatile;
        // Before the first buffer exists, both capabilities are reported as "na".
        if (null == image)
        {
            isTrueVolatile = "na";
            isAccelerated = "na";
        }
        else
        {
            ImageCapabilities cap = volatileImage.getCapabilities();
            isAccelerated = "" + cap.isAccelerated();
            isTrueVolatile = "" + cap.isTrueVolatile();
        }
        return this.getClass().toString() + "Console: TrueVolatile=" + isTrueVolatile + " isAccelerated=" + isAccelerated;
    }
}
