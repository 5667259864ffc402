/*
 * An abstract AWT canvas that flows a list of words and markers into lines no wider than the
 * canvas and paints them top to bottom. Subclasses fill lines through addLine and addBufferedLine.
 * Strings are joined with single spaces, BREAK_MARKER ends the current line, and RULE_MARKER
 * inserts a horizontal rule. layoutLines rebuilds wrappedLines and the preferred size only when
 * needsLayout is set. That flag is set by a size change detected in paint or by a new preferred
 * width, and code that changes lines must set it too.
 */
package app.remoteconsole;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

//******************************************************************************
//******************************************************************************
/** The base class for canvases that wrap their text to the canvas width.
*******************************************************************************
******************************************************************************/

public abstract class WrappingTextCanvas 
    extends Canvas 
{
//******************************************************************************
//******************************************************************************
// Public WrappingTextCanvas Instance Methods

//**********************************************************************************************
//**********************************************************************************************
/** Sets the preferred width of the canvas.

    @param preferredWidth The new preferred width of the canvas.
**/

  public void setPreferredWidth (int preferredWidth)
  {
    // Only the preferred size uses this width. Wrapping uses the actual width that syncSize reads.
    this.preferredWidth = preferredWidth;
    needsLayout = true;
  }
  
//**********************************************************************************************
//**********************************************************************************************
/** Returns the preferred width of the canvas.

    @return The preferred width of the canvas.
**/

  public int getPreferredWidth ()
  {
    return preferredWidth;
  }

   // inherited from Canvas
   public Dimension getPreferredSize ()
   {
    // Before the first paint, wrapping uses the width field, which is 300 by default or the
    // constructor value, because the real size is only read in paint.
    layoutLines ();
    return preferredSize;
   }
   
   public Dimension getMinimumSize ()
   {
     // Without layout sizing, the minimum is a fixed 10x10.
     return useLayoutSize ? getPreferredSize () : defaultSize;
   }

    /**
     * While this is on, getMinimumSize reports the laid-out text size instead of 10x10.
     */
    public void setUseLayoutSize (boolean val)
    {
        useLayoutSize = val;
    }

    /**
     * While this is on, the preferred width is the widest line that fit instead of preferredWidth.
     * The change shows only at the next layout, since preferredSize is computed only then.
     */
    public void setUseTextWidth (boolean val)
    {
        useTextWidth = val;
    }
   
   /**
    * Painting directly skips the default clear in update; paint fills the background itself.
    */
   public void update (Graphics g)
   {
     paint (g);
   }
   
   /**
    * Lines start at the font's max ascent and step down by the line height. A rule is drawn across
    * the full width, half the ascent above its baseline.
    */
   public void  paint (Graphics g)
   {
     // Update the size values
     syncSize ();


    layoutLines ();
    
    Object elem;
    int lineHeight    = fontMetrics.getHeight ();
    int y             = fontMetrics.getMaxAscent ();
    int max           = wrappedLines.size ();
    Dimension size = getSize ();

    g.setColor (getBackground ());
    g.fillRect (0, 0, size.width, size.height);
    g.setColor (getForeground ());
    
    for (int i = 0; i < max; i++)
    {
      elem = wrappedLines.elementAt (i);

      if (elem instanceof String)
        g.drawString ((String) elem, 0, y);
      else if (elem == RULE_MARKER)
      {
        // With a max ascent of 12, the first line's baseline is at y 12, so a rule there sits at y
        // 6.
        int ruleY = y - fontMetrics.getMaxAscent () / 2;
        g.drawLine (0, ruleY, width, ruleY);
      }
      
      y += lineHeight;
    }
   }
   
//******************************************************************************
//******************************************************************************
// Protected WrappingTextCanvas Class Data Members

    protected static final Object BREAK_MARKER = new Object ();
    /**
     * Identity sentinels compared with ==. RULE_MARKER passes through layout into wrappedLines,
     * while BREAK_MARKER only ends a line.
     */
    protected static final Object RULE_MARKER = new Object ();
   
//******************************************************************************
//******************************************************************************
// Protected WrappingTextCanvas Instance Data Members

    protected Vector lines      = new Vector ();
    /**
     * Without this flag set, layoutLines keeps the old wrapping even when lines has changed.
     */
    protected boolean needsLayout = true;
   
//******************************************************************************
//******************************************************************************
// Public WrappingTextCanvas Constructors

   public WrappingTextCanvas ()
   {
   }
   
   /**
    * Sets both the wrap width and the preferred width. The wrap width is replaced by the real size
    * on the first paint.
    */
   public WrappingTextCanvas (int width)
   {
    this.width = width;
    preferredWidth = width;
   }

//******************************************************************************
//******************************************************************************
// Public WrappingTextCanvas Methods

   public abstract void addLine(String line);

//******************************************************************************
//******************************************************************************
// Protected WrappingTextCanvas Methods

    protected void addBufferedLine (StringBuffer buff)
    {
        // An empty buffer adds nothing, so repeated calls do not create empty words. The buffer is
        // cleared for reuse.
        if (buff.length () != 0)
        {
            lines.addElement (buff.toString ());
            buff.setLength (0);
        }
    }

//******************************************************************************
//******************************************************************************
// Private WrappingTextCanvas Instance Methods

   private void syncSize ()
   {
    // Any change in size marks the layout stale. paint calls this before layoutLines so that
    // wrapping follows the current width.
    Dimension size = getSize ();
    
    if ((width != size.width) || (height != size.height))
    {
       width     = size.width;
          height    = size.height;
          needsLayout = true;
       }
   }
   
//******************************************************************************
//******************************************************************************
   private void layoutLines ()
   {
    // Metrics come from the font at the first layout and are not refreshed if the font changes
    // later.
    if (fontMetrics == null)
        fontMetrics = getFontMetrics (getFont ());
    
    if (needsLayout)
    {
      String text = null;
          Object elem;

        // wrappedLines is rebuilt from scratch each time. text holds the line being filled and is
        // null while that line is empty.
        wrappedLines.setSize (0);
        int numLines = lines.size ();
        int maxWidth = 0;
        int i;
      
        for (i = 0; i < numLines; i++)
        {
            elem = lines.elementAt (i);
          if (elem == BREAK_MARKER)
          {
            // A break with nothing pending adds an empty line, so two breaks in a row give a blank
            // line.
            if (text != null)
            {
                wrappedLines.addElement (text);
                text = null;
            }
            else
            {
                wrappedLines.addElement ("");
            }
          }
            else if (elem == RULE_MARKER)
            {
                if (text != null)
                {
                    wrappedLines.addElement (text);
                    text = null;
                }
                wrappedLines.addElement (RULE_MARKER);
            }
          else if (elem instanceof String)
          {
                String newText;

                if (text == null)
                {
                    newText = (String) elem;
                }
                else
                {
                    newText = text + ' ' + elem;
                }

                int stringWidth = fontMetrics.stringWidth (newText);

                // If adding the word would exceed the width, the pending line is emitted and the
                // word starts a new one. Example: at width 100, pending "one two" at 70 px and a
                // next word that makes 110 px, "one two" is emitted and the word carries over.
                // maxWidth counts only joined lines that fit.
                if (stringWidth > width)
                {
                    if (text != null)
                        wrappedLines.addElement (text);
                    text = (String) elem;
                }
                else
                {
                    text = newText;

                    if (stringWidth > maxWidth)
                    {
                        maxWidth = stringWidth;
                    }
                }
            }
        }

        // Flushes the last partial line.
        if (text != null)
        {
            wrappedLines.addElement (text);
        }
        
        needsLayout = false;
        
        // The first line counts its max ascent plus descent, and each further line adds a full
        // line height. For 3 lines with height 15, ascent 12 and descent 3, that is 15*2+12+3 =
        // 45.
        height = fontMetrics.getHeight () * (wrappedLines.size () - 1) +
                       fontMetrics.getMaxAscent () + fontMetrics.getMaxDescent ();
         preferredSize = useTextWidth
        ? new Dimension (maxWidth, height)
        : new Dimension (preferredWidth, height);
      }
    }
    
   private Dimension  defaultSize    = new Dimension (10, 10);
   private Dimension  preferredSize;
   
   private int preferredWidth = 300;
   private int height;
   
    /**
     * The wrap width starts at 300 and follows the canvas's real width once it has been painted.
     */
    private int width = 300;
    private boolean useLayoutSize;
    private boolean useTextWidth;


   
   // This Vector contains either Strings or RULE_MARKERs
   private Vector           wrappedLines   = new Vector ();
   private FontMetrics      fontMetrics;
}
