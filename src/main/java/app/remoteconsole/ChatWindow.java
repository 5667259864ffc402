/*
 * A text chat dialog tied to a console connection. Lines typed in the input field are sent as
 * strings over the connection, and incoming lines are appended to a read-only log. getChatDialog
 * builds the dialog lazily and reuses it; its owner is the nearest enclosing Frame of the parent
 * component. The status label and title show the local user and host and the remote host, and
 * setConnection refreshes them. Closing the window goes through ChatWindowCloser, which hides and
 * disposes the dialog.
 */
package app.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class ChatWindow 
{
    /**
     * Only stores references. No AWT components exist until the dialog is first requested.
     */
    public ChatWindow (Component parent, PrintStream err, URL server)
    {
        parentComponent = parent;
        errorStream = err;
        serverUrl = server;
    }
    
    public Window getChatDialog ()
    {
        if (dialog == null)
        {
            inputField = new TextField (40);
            inputField.addActionListener (new ChatSendListener ());
            Container inputPanel;
            
            // The log is 10 rows by 60 columns with a vertical scrollbar only, and uses the input
            // field's background color.
            chatLog = new TextArea ("", 10, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
            chatLog.setEditable (false);
            chatLog.setBackground (inputField.getBackground ());
            
            inputPanel = new Panel ();
            inputPanel.setLayout (new BorderLayout ());
            statusLabel = new Label (buildStatusText ());
            beepCheckbox = new Checkbox ("Beep", false);
            inputPanel.add (statusLabel, BorderLayout.WEST);
            inputPanel.add (inputField, BorderLayout.CENTER);
            inputPanel.add (beepCheckbox, BorderLayout.EAST);
            
            // Walks up the parent chain until it finds a Frame, replacing parentComponent along
            // the way, so later positioning is relative to that frame. If no Frame exists,
            // parentComponent ends up null.
            while (! (parentComponent instanceof Frame)
                    && null != (parentComponent = parentComponent.getParent ()));
            
            dialog = new Dialog ((Frame) parentComponent);
            dialog.setLayout (new BorderLayout ());
            dialog.add (chatLog, BorderLayout.CENTER);
            dialog.add (inputPanel, BorderLayout.SOUTH);
            dialog.setTitle (getDialogTitle ());
            dialog.pack ();
            dialog.addWindowListener (new ChatWindowCloser (this));
        }
        
        return dialog;
    }
    
    /**
     * Can be called before or after the dialog exists. The label and title are refreshed only if
     * the dialog is already built; otherwise they are computed when it is built.
     */
    public void setConnection (ConsoleConnection conn)
    {
        connection = conn;
        if (null != dialog)
        {
            statusLabel.setText (buildStatusText ());
            dialog.setTitle (getDialogTitle ());
        }
    }

    
    public void setChatVisible (boolean vis)
    {
        Window dlg = getChatDialog ();
        
        // Positioning happens only while the dialog is not showing, and puts its bottom-right
        // corner on the owner's bottom-right corner. Example: an 800x600 frame at (100,50) with a
        // 400x200 dialog places the dialog at (500,450).
        if (vis && ! dlg.isShowing ())
        {
            Point loc = parentComponent.getLocationOnScreen ();
            Dimension compSize = parentComponent.getSize ();
            Dimension dlgSize = dlg.getSize ();
            
            loc.translate (compSize.width - dlgSize.width, 
                    compSize.height - dlgSize.height);
            dlg.setLocation (loc);
        }
        
        if (vis)
        {
            if (!dlg.isVisible ())
                dlg.setVisible (vis);
        }
        else
        {
            // Hiding also disposes the dialog's native resources. The Dialog object is kept and
            // can be shown again later.
            dlg.setVisible (vis);
            dlg.dispose ();
        }
    }

    /**
     * setChatVisible builds the dialog first, so chatLog and the checkbox exist here. The caret
     * offset is past the end of the text, and TextArea then places the caret after the last
     * character, which scrolls to the newest line.
     */
    public void appendChatLine (String str)
    {
        setChatVisible (true);
        chatLog.append (str + '\n');
        chatLog.setCaretPosition (chatLog.getText().length() + 8192);
        if (beepCheckbox.getState ())
            Toolkit.getDefaultToolkit().beep();
        inputField.requestFocus ();
    }
    
    public void closeChat ()
    {
        if (dialog != null)
        {
            dialog.setVisible (false);
            dialog.dispose ();
        }
    }
    
    /**
     * The local host name is cached and is looked up again only while it is null or "unknown". A
     * name of "localhost" is replaced by the name of the local address used to reach the server.
     * The result looks like "user@pc(remotehost)"; the user part is dropped if the property cannot
     * be read.
     */
    private String buildStatusText ()
    {
       String user, host;

       if (null == localHostName || localHostName.equals (UNKNOWN_HOST))
       {
           try
           {
               localHostName = InetAddress.getLocalHost().getHostName ();
               if (localHostName.equals ("localhost"))
                   localHostName = resolveLocalHostName ();
           }
           catch (Exception x)
           {
               localHostName = resolveLocalHostName ();
           }
       }
       
       host = connection == null ? UNKNOWN_HOST : connection.remoteHost;
       
       try
       {
           user = System.getProperty ("user.name") + '@';
       }
       catch (Exception x)
       {
           user = "";
       }

       return user + localHostName + "(" + host + ")";
    }
    
    /**
     * Opens a TCP connection to the server URL's host and port only to learn which local address
     * is used, then resolves that address to a name. When the URL has no port, 443 is used for
     * https and 80 otherwise. On failure it takes the text between the first and last double quote
     * of the exception message, or "unknown" if it has no such pair of quotes.
     */
    private String resolveLocalHostName ()
    {
        Socket sock = null;
        String rv;
        
        try
        {
            String urlHost = serverUrl.getHost ();
            int port = serverUrl.getPort ();
            
            if (port < 0)
            {
                if (serverUrl.getProtocol ().equals ("https"))
                    port = 443;
                else
                    port = 80;
            }
            sock = new Socket (urlHost, port);
            rv = sock.getLocalAddress ().getHostName ();
            sock.close ();
        }
        catch (Exception x)
        {
            // Fall back to the host name quoted in the exception message, if any
            String msg = String.valueOf (x.getMessage ());
            int firstQuote = msg.indexOf ('"');
            if (firstQuote >= 0 && firstQuote < msg.lastIndexOf ('"'))
            {
                rv = msg.substring (firstQuote+1, msg.lastIndexOf('"'));
            }
            else
            {
                System.out.println ("ERROR: no local hostname: "+x);
                rv = UNKNOWN_HOST;
            }
        }
        // This second close covers the case where an exception was thrown after the socket had
        // been opened.
        if (sock != null)
            try { sock.close (); } catch (Exception ignored) {}
        return rv;
    }
    
    /**
     * The title uses the server name from the connection's config, or a translated "not connected"
     * when no connection is set.
     */
    private String getDialogTitle ()
    {
        String serverName = connection == null ? I18n.translate("not connected") 
                    : connection.config.serverName;
        return serverName + " Chat";
    }

    /**
     * Runs when Enter is pressed in the input field. The message is prefixed with the status label
     * text, so the peer sees who sent it. The field is cleared only after a successful write.
     */
    class ChatSendListener implements ActionListener
    {
        /**
         * Sends a chat message to the remote server.
         */
        public void actionPerformed(ActionEvent evt)
        {
            if (null != connection)
                try
                {
                    String chatstr = statusLabel.getText () + "=> "
                        + inputField.getText ();

                    connection.writeString (chatstr);
                    inputField.setText ("");
                }
                catch (IOException x)
                {
                    errorStream.println (I18n.translate("WARNING: Chat:") + " " + x);
                }
            else
                errorStream.println (I18n.translate("WARNING: Chat not connected!"));
        }
    } // End ChatSendListener

    /**
     * Used both for a missing remote host and as the failed result of local name resolution.
     * buildStatusText tries the lookup again while the cached name holds it.
     */
    private static final String UNKNOWN_HOST = "unknown";
        
    private URL serverUrl;
    private Dialog dialog;
    private Component parentComponent;
    private TextArea chatLog;
    private TextField inputField;
    private Label statusLabel;
    private Checkbox beepCheckbox;
    private ConsoleConnection connection;
    private String localHostName;
    private PrintStream errorStream;
}
