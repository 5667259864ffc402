/*
 * Receives AWT key, mouse, focus and resize events for the remote screen and turns them into
 * server input, and paints the screen through the session's Renderer. Key events are translated to
 * key numbers and passed to the KeyEventHandler. Every key event also updates two hotkey tables,
 * which trigger mouse sync and fullscreen toggling. Mouse events are scaled back to server
 * coordinates before they go to the MouseHandler. baseSize holds the server resolution, and
 * scaleX/scaleY with currentSize hold the displayed size; setDisplaySize, setScale and
 * setFitToWindow keep these consistent and push the size to the enclosing ServerConsolePanelBase.
 * setClient and setMouseHandler must be called before input arrives, because processEvent uses
 * both.
 */
package app.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.KeyTranslator_ja;

public class ConsolePanel
    extends Panel
{
    ServerConsolePanelBase consolePanel;
    PrintStream log;
    ConsoleSession session;

    KeyEventHandler keyHandler;
    KeyTranslator keyTranslator;
    MouseHandler mouseHandler;
    Locale locale;
    /**
     * Maps each hotkey number (Short) to a Boolean that is true while that key is held down.
     */
    Hashtable mouseSyncKeys;
    /**
     * True when the mouse sync action is armed; it is re-armed only after every key of the
     * combination has been released.
     */
    boolean mouseSyncPending;
    Hashtable fullscreenKeys;
    boolean fullscreenPending;
    int port;
    String[] hotkeys;
    /** size of the remote desktop */
    Dimension baseSize;
    /**
     * Size on screen after scaling; it is also returned as the preferred and minimum size, so
     * layouts follow the scaled size.
     */
    Dimension currentSize;
    double scaleX = 1;
    double scaleY = 1;
    /**
     * True while both scale factors are exactly 1.0, so mouse coordinates need no conversion and
     * the renderer paints without scaling.
     */
    boolean unscaled = true;
    boolean fitToWindow = false;
    boolean showCursor = false;

    // set to true to have key events dumped to log
    boolean debug = false;

    // current keyboard state.  Normally, enabled,
    // but could be disabled under special conditions.
    boolean keyboardEnabled;

    // Renderer for server display images
    ImageRenderer renderer;

    int mode = 0;

    public ConsolePanel(ServerConsolePanelBase consolePanel_,
                        Locale locale_, PrintStream logstream_,
                        int width_, int height_, boolean keyboardEnabled_,
                        KeyEventHandler keyHandler_,
                        String mouseSyncKeys_,
                        String fullscreenKeys_)
    {
        log = logstream_;
        keyboardEnabled = keyboardEnabled_;
        keyHandler = keyHandler_;
        consolePanel = consolePanel_;
        locale = locale_;
        try
        {
            // Input methods are disabled so raw key events reach processEvent; a Throwable from
            // this call is ignored.
            enableInputMethods(false);
        }
        catch (Throwable ignored)
        {
        }
        // The key translator is picked from the name of the handler's active layout together with
        // the locale.
        keyTranslator = KbdFactory.getInstance().getKeyTranslator(keyHandler.getActualLayout().getName(), locale);
        baseSize = new Dimension(width_, height_);
        currentSize = baseSize;
        long eventMask = AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
                | AWTEvent.MOUSE_WHEEL_EVENT_MASK;
        // Enabling these masks delivers the events to processEvent directly, without listeners.
        enableEvents(eventMask);
        try
        {
            // A bad hotkey string is only logged; the table keeps any keys parsed before the bad
            // token.
            setMouseSyncKeys(mouseSyncKeys_);
        }
        catch (ParseException pe)
        {
            log.println(I18n.translate("Console: Mousesync hotkey error:") + " " + pe);
        }
        try
        {
            setFullscreenKeys(fullscreenKeys_);
        }
        catch (ParseException pe)
        {
            log.println(I18n.translate("Console: Fullscreen hotkey error:") + " " + pe);
        }
    }

    public void setClient(ConsoleSession newSession)
    {
        // The keyboard listener is moved from the old session to the new one, so only one session
        // gets key events.
        if (session != null)
            keyHandler.removeKeyboardListener(session);
        session = newSession;
        keyHandler.addKeyboardListener(session);
        // The session's renderer replaces any renderer set earlier, and the current cursor setting
        // is applied to it.
        renderer = session.getRenderer();
        renderer.setInterpolation(showCursor);
    }

    public void setRenderer(ImageRenderer r)
    {
        renderer = r;
    }

    public void setMouseHandler(MouseHandler mh)
    {
        mouseHandler = mh;
    }

    /**
     * Calls paint directly, skipping the default clear of the background before painting.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Callback from AWT to paint this panel.
     */
    public void paint(Graphics g)
    {
        // Scaled drawing is requested only when the panel is not unscaled, and the target size is
        // currentSize.
        if (renderer != null)
            renderer.paint(g, !unscaled, currentSize);
    }

    public String toString()
    {
        if (session == null)
            return I18n.translate("Console not connected");
        return MessageFormat.format(I18n.translate("Console({0}): Desktop size is {1} x {2}"),
                                    session, new Integer(baseSize.width), new Integer(baseSize.height));
    }

    public Dimension getPreferredSize()
    {
        return currentSize;
    }

    public Dimension getMinimumSize()
    {
        return currentSize;
    }

    public void setKeyboardLocale(Locale newLocale)
    {
        // Keeps the current hardware layout name and changes only the locale used for translation.
        keyTranslator = KbdFactory.getInstance().getKeyTranslator(keyHandler.getActualLayout().getName(), newLocale);
    }

    // Intended for disabling keyboard when left window
    // loses focus
    public void setKeyboardEnabled(boolean b)
    {
        // The session's keyboard is updated only when a session exists; otherwise only the flag is
        // kept.
        keyboardEnabled = b;
        if (session != null)
            session.keyboard.setEnabled(b);
    }

    /**
     * Set the actual size of the server display.
     *
     * @param newSize New size of the display in pixels.
     * @param force   Pass <code>true</code> to force a size change even if the
     *                new Dimension is equal to the old one or <code>false</code> to
     *                resize only when there is really a new size.
     */
    public void setDisplaySize(Dimension newSize, boolean force)
    {
        // Without force, an equal size does nothing, which lets refreshSize reapply the same size.
        if ((force) ||
            newSize.width != baseSize.width ||
            newSize.height != baseSize.height)
        {
            // The renderer's buffer is resized first, so it matches the new resolution before any
            // scaled size is computed.
            baseSize = newSize;
            if (renderer != null)
                renderer.resize(baseSize);
            // In fit-to-window mode the scale is recomputed from the viewport; otherwise the
            // current scale factors are applied to the new resolution.
            if (fitToWindow)
            {
                scaleToSize(consolePanel.getViewportSize());
            }
            else
            {
                Dimension size = computeScaledSize(newSize.width, newSize.height);
                consolePanel.setConsoleSize(size);
            }
            log.println(this);
        }
    }

    /**
     * Reapplies the current server size, rebuilding the renderer buffer and the panel size.
     */
    public void refreshSize()
    {
        setDisplaySize(baseSize, true);
    }

    public void setShowCursor(boolean showC)
    {
        showCursor = showC;
        // Needs a renderer, so it can only be used after setClient or setRenderer.
        renderer.setInterpolation(showCursor);
    }

    /** 
     * Set the display scale.
     * 
     * @param scaleX_ scale factor in horizontal direction
     * @param scaleY_ scale factor in vertical direction
     */
    public void setScale(double scaleX_, double scaleY_)
    {
        // Factors within 5% of 1 in both directions snap to exact 1.0. For example (0.97, 1.02)
        // becomes unscaled, while (0.5, 0.5) turns 1024x768 into 512x384.
        if (0.95 < scaleX_
            && scaleX_ < 1.05
            && 0.95 < scaleY_
            && scaleY_ < 1.05)
        {
            // Already unscaled and still near 1, so nothing changes and no resize is pushed.
            if (unscaled)
            {
                return;
            }
            unscaled = true;
            scaleY = scaleX = 1.0;
        }
        else
        {
            unscaled = false;
            scaleX = scaleX_;
            scaleY = scaleY_;
        }
        // computeScaledSize also updates currentSize and this component's size, even when the
        // console panel is not told about it.
        Dimension size = computeScaledSize(baseSize.width, baseSize.height);
        // In fit-to-window mode the enclosing panel already has the viewport size, so only this
        // panel is resized.
        if (!fitToWindow)
        {
            consolePanel.setConsoleSize(size);
        }
    }

    /** 
     * Set the fit-to-window mode.
     * 
     * @param on true: set the console panel to fit its parent window
     */
    public void setFitToWindow(boolean on)
    {
        if (on == fitToWindow)
        {
            return;
        }
        fitToWindow = on;
        if (fitToWindow)
        {
            scaleToSize(consolePanel.getViewportSize());
        }
        else
        {
            // Leaving fit-to-window mode always goes back to the server's native size.
            setScale(1.0, 1.0);
        }
    }

    private void scaleToSize(Dimension size)
    {
        // Each axis is scaled on its own, so the aspect ratio can change. For example an 800x600
        // viewport over 1024x768 gives 0.78125 on both axes.
        setScale((double) size.width / baseSize.width,
                 (double) size.height / baseSize.height);
    }

    private Dimension computeScaledSize(int w, int h)
    {
        // Scaled sizes are truncated toward zero, and setting the size here is a side effect that
        // every caller relies on.
        currentSize = new Dimension((int) (scaleX * w), (int) (scaleY * h));
        setSize(currentSize);
        return currentSize;
    }

    /**
     * super.processEvent is not called, so registered listeners never see these events. Nothing is
     * handled until a session is set.
     */
    public void processEvent(AWTEvent evt)
    {
        if (session == null)
        {
            return;
        }
        if (debug && evt instanceof KeyEvent)
        {
            log.println(evt);
        }
        try
        {
            int evid = evt.getID();
            // process display panel resize
            if (evt instanceof ComponentEvent)
            {
                // In fit-to-window mode a resize of the source panel rescales to its new viewport.
                if (evid == ComponentEvent.COMPONENT_RESIZED
                    && fitToWindow)
                {
                    scaleToSize(((ServerConsolePanelBase) (evt.getSource())).getViewportSize());
                }
            }
            if (evt instanceof MouseEvent)
            {
                MouseEvent mevt = (MouseEvent) evt;
                if (!unscaled)
                {
                    int x = mevt.getX();
                    int y = mevt.getY();
                    // translatePoint adds an offset, so the offset is chosen to make the final
                    // point x / scaleX. For example, at scale 0.5 and x 100 the offset is 100,
                    // giving 200.
                    x = (int) (x / scaleX) - x;
                    y = (int) (y / scaleY) - y;
                    mevt.translatePoint(x, y);
                }
                // If coordinates are outside server resolution, ignore event
                if (mevt.getX() >= 0 && mevt.getY() >= 0
                    && mevt.getX() < baseSize.width && mevt.getY() < baseSize.height)
                {
                    // Only points inside the server resolution reach the MouseHandler, and mouse
                    // events end processing here.
                    mouseHandler.handleMouseEvent(mevt);
                }
                return;
            }
            if (!(evt instanceof KeyEvent))
            {
                if (evt instanceof FocusEvent)
                {
                    // Any focus change releases every key, so a key held while focus moved does
                    // not stay pressed on the server.
                    keyHandler.releaseAllKeys();
                }
                return;
            }
            KeyEvent ke = (KeyEvent) evt;
            // A null key number means the translator has no mapping for this event.
            Short keyNo = keyTranslator.translateKeyEvent(ke);
            if (null != keyNo)
            {
                if (debug)
                {
                    System.out.println("Key Translator " + keyTranslator.getLocale() + " found key number: " + keyNo);
                }
                // Now see if keyNo is part of a hotkey sequence
                syncKey(keyNo, evid);
                // Both hotkey tables see the event before it is forwarded, so hotkey keys are
                // still sent to the server.
                syncFullscreenKey(keyNo, evid);
                // With the Japanese translator, key numbers of 108 and above, and 0, are sent only
                // once, on press, as a typed event; their releases are dropped.
                if (keyTranslator instanceof KeyTranslator_ja && (keyNo.intValue() >= 108 || keyNo.intValue() == 0x0))
                {
                    // only the press is forwarded, as a typed event
                    if (evid == KeyEvent.KEY_PRESSED)
                    {
                        keyHandler.handleHardKbdEvent(keyNo, KeyEvent.KEY_TYPED);
                    }
                }
                else
                {
                    keyHandler.handleHardKbdEvent(keyNo, evid);
                }
                // Consumed so the event goes no further once it has been forwarded.
                ke.consume();
            }
            else if (KeyEvent.KEY_TYPED != evid)
            {
                // Typed events without a key number are expected and are not logged.
                System.out.println("ERROR: no key number found for " + evt);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Handles key and mouse sync sequences. Reports when the last key
     * of a sequence is pressed, ignores others.
     * 
     * @param hotkeys A list of mandatory keys (and their status) that
     *                need to be pressed to enable an action
     * @param srcKey The key that was clicked
     * @param eid The type of the event that was executed by the user
     * @param actionPending True if one or more of the mandatory keys is pressed
     * @return An array of booleans. The first indicates whether all mandatory
     *         keys were clicked and can be used for triggering an action.
     *         The second value indicates whether the state of the key sequence
     *         has changed and the action is still pending.
     */
    private boolean[] updateSyncState(Hashtable hotkeys, Short srcKey, int eid, boolean actionPending)
    {
        // Tracks one hotkey combination in the given table. For keys {1D, 38} with pending true:
        // pressing 1D leaves the state unchanged; pressing 38 makes all keys true, so result[0] is
        // true and pending becomes false; releasing 38 keeps pending false; releasing 1D makes all
        // keys false and re-arms pending. This gives one trigger per full press.
        boolean syncActivated = false;
        boolean newActionPending = actionPending;
        boolean[] result = new boolean[2];
        // A null or empty table never triggers and keeps the pending flag unchanged.
        if (hotkeys == null || hotkeys.isEmpty())
        {
            result[1] = actionPending;
            return result;
        }
        switch (eid)
        {
            // Only keys listed in the table change state, and the table is updated in place.
            case KeyEvent.KEY_PRESSED:
                {
                    // Is the pressed key needed to activate the sequence?
                    if (hotkeys.containsKey(srcKey))
                    {
                        hotkeys.put(srcKey, new Boolean(true));
                    }
                    break;
                }
            // Prevent unknown keys from deactivating the sequence
            case KeyEvent.KEY_RELEASED:
                {
                    if (hotkeys.containsKey(srcKey))
                    {
                        hotkeys.put(srcKey, new Boolean(false));
                    }
                    break;
                }
            default:
                break;
        }
        // Have we finished the serie of key presses and does
        // the action has to be triggered?
        if (!hotkeys.contains(new Boolean(false)))
        {
            // All keys are held, but the action fires only if it was armed, which prevents repeats
            // while the keys stay down.
            if (debug)
            {
                System.out.println("Sync: all keys pressed");
            }
            if (actionPending)
            {
                syncActivated = true;
                newActionPending = false;
            }
        }
        // Are all keys released and the action can be
        // executed next time again?
        if (!hotkeys.contains(new Boolean(true)))
        {
            // Re-arming happens only when every key is up, so a partial release does not allow a
            // second trigger.
            newActionPending = true;
        }
        result[0] = syncActivated;
        result[1] = newActionPending;
        return result;
    }

    /**
     * Performs actions for Mouse sync.
     * 
     * @param keyNo The key that was clicked
     * @param evid The type of the event that was executed by the user
     */
    public void syncKey(Short keyNo, int evid)
    {
        // The stored pending flag is read and then written back with the result, so the state
        // carries over between key events.
        boolean[] result = updateSyncState(mouseSyncKeys, keyNo, evid, mouseSyncPending);
        if (result[0])
        {
            mouseHandler.syncMouse();
        }
        mouseSyncPending = result[1];
    }

    /**
     * Performs actions for fullscreen viewing.
     * 
     * @param keyNo The key that was clicked
     * @param evid The type of the event that was executed by the user
     */
    public void syncFullscreenKey(Short keyNo, int evid)
    {
        // Same state handling as syncKey, but a completed combination toggles fullscreen on the
        // enclosing panel.
        boolean[] result = updateSyncState(fullscreenKeys, keyNo, evid, fullscreenPending);
        if (result[0])
        {
            consolePanel.toggleFullscreen();
        }
        fullscreenPending = result[1];
    }

    /**
     * Parses a list of space separated key numbers into the passed
     * table. Interprets each key as down key and sets its value to false.
     * 
     * @param table A hashtable into which the parsed key numbers are
     *              returned
     * @param strKeys A string with a space separated list of keys
     * 
     * @throws ParseException
     */
    private void parseKeyList(Hashtable table, String strKeys)
        throws ParseException
    {
        // A null string leaves the table empty, which disables that hotkey.
        StringTokenizer st;
        int keyNo;

        // Check if any keys have been passed
        if (strKeys == null)
        {
            return;
        }
        // Parse the hex numbers, separated by whitespaces
        st = new StringTokenizer(strKeys);
        while (st.hasMoreTokens())
        {
            try
            {
                // Tokens are hex, so "1d 38" gives key numbers 29 and 56; values are cast to short
                // and lose any bits above 16.
                keyNo = Integer.parseInt(st.nextToken(), 16);
                if (debug)
                {
                    System.out.println("Sync: parsed keyNo: " + keyNo);
                }
                // We will always pass the keys at key-down
                table.put(new Short((short) keyNo), new Boolean(false));
            }
            catch (NumberFormatException ne)
            {
                // The whole input string is reported at offset 0, and keys added before the bad
                // token stay in the table.
                throw new ParseException(strKeys, 0);
            }
        }
    }

    /**
     * Sets the key combination to enable mouse sync
     * 
     * @param strKeys A string with space separated key numbers that interprets each key as down key and
     *                sets its value to false
     * 
     * @throws ParseException
     */
    public void setMouseSyncKeys(String strKeys)
        throws ParseException
    {
        // A new table replaces the old one, and the action starts armed with all keys marked up.
        mouseSyncPending = true;
        mouseSyncKeys = new Hashtable();
        parseKeyList(mouseSyncKeys, strKeys);
    }

    public void setFullscreenKeys(String strKeys)
        throws ParseException
    {
        // Same as setMouseSyncKeys, for the fullscreen combination.
        fullscreenPending = true;
        fullscreenKeys = new Hashtable();
        parseKeyList(fullscreenKeys, strKeys);
    }

    public void switchKvmPort(short kvmPortNo)
    {
        // Ignored until a session exists, and connection errors are only logged.
        if (session == null)
        {
            return;
        }
        try
        {
            session.switchKvmPort(kvmPortNo);
        }
        catch (IOException ioe)
        {
            log.println(I18n.translate("Console: Kvm port switch error:") + " " + ioe.getMessage());
        }
    }
}
