/*
 * A window listener that turns the chat dialog's close button into setChatVisible(false), which
 * hides and disposes the dialog.
 */
package app.remoteconsole;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ChatWindowCloser extends WindowAdapter
{
    ChatWindowCloser (ChatWindow win)
    {
        chatWindow = win;
    }
    
    public void windowClosing (WindowEvent evt)
    {
        chatWindow.setChatVisible (false);
    }
    
    private final ChatWindow chatWindow;
}
