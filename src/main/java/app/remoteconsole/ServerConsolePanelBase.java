/*
 * The console panel: the remote screen (a ConsolePanel in a ScrollPane) in the center, rows of
 * controls above it (header, toolbar) and below it (status, footer). init stores its arguments,
 * creates the screen and runs buildPanel and layoutPanels; subclasses choose which build and
 * layout steps run. Build steps create the controls and attach their listeners; layout steps
 * place them into rows, each row a BorderLayout whose positions hold FlowLayout cells. A
 * control is placed only when it was built and has no parent yet, so each shows once.
 * setConfig starts the ConsoleSession, which calls back setStatusText, connectionChanged,
 * setKvmPortCount and pairReceived from its own thread.
 */
package app.remoteconsole;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import nn.pp.rckbd.KeyEventHandler;

public abstract class ServerConsolePanelBase extends Panel
    implements ActionListener, ItemListener, AWTEventListener
{
    /** The screen's size until the device announces its own. */
    static final int INITIAL_WIDTH = 800;
    static final int INITIAL_HEIGHT = 600;

    /** PAIR values of the power Choice's commands, after its title item. */
    private static final String[] POWER_COMMANDS = { "on", "off", "cycle" };

    PrintStream m_log = System.out;
    ConsoleSession m_session;
    ConsolePanel m_console;
    ChatWindow m_chat;
    StatsUpdater m_stats;
    MouseHandler m_mouseHandler;
    KeyEventHandler m_keyHandler;
    /** Told about connection changes; null standalone. */
    ConsoleCallbacks handler;

    // init's arguments, as given; the session hands the last six to the device
    URL m_codeBase;
    ClassLoader m_classLoader;
    AppSettings m_settings;
    Locale m_locale;
    String[] m_hotkeys, m_hotkeyCodes, m_hotkeyNames;
    String m_boardName, m_syncKey, m_syncKeycode, m_fullscreenKeycode, m_localCursor;
    String m_localkbdMapping, m_kbdLayout;
    boolean m_clusterMode, m_monitor, m_monitorPersistent, m_exclusive, m_exclusiveMouse;
    boolean m_driveRedirection;
    int m_hotkeyPause;
    int m_preferVS;
    boolean m_vsAbsTall, m_useIip, m_wlanEnabled, m_exclusiveNormal;
    String m_softkbdMapping;

    /** The scaling Button. */
    protected Component scalingButton;
    /** The keyboard locale Choice. */
    protected Component keyboardChoice;
    /** Monitor mode, a ToggleControl. */
    protected Component monitorToggle;
    /** Exclusive access, a ToggleControl. */
    protected Component exclusiveToggle;
    /** A Panel of KVM port radio buttons, one per port of the device. */
    protected Component kvmPortPanel;
    /** A ToggleControl showing the frame's drive-redirection panel; visible while there is one. */
    protected Component driveRedirToggle;
    protected boolean extraControlsEnabled = false;
    protected boolean panelBuilt = false;
    /** The header rows, or createHeader's result in the default layoutPanels. */
    protected Component headerPanel;
    protected Component footerPanel;
    /** No parameter sets it. */
    protected boolean m_showOnlyHeader = false;
    /** Set by layouts without a scaling control: the screen starts fitted to the window. */
    protected boolean m_reducedLayout = false;

    private Choice m_power, m_hotkeyChoice;
    private ToggleControl m_record;
    private Label m_idle, m_helpText, m_status, m_driveLabel;
    private Button m_sync, m_refresh, m_fullscreen, m_chatButton;
    private Checkbox m_localCursorBox, m_fps;
    /** Package access for the tests. */
    PopupMenu m_scaleMenu;
    /** The toolbar and whether it is the full one; filled when it is placed (see toolbar). */
    private Panel m_toolbar;
    private boolean m_fullToolbar;
    private Panel m_reducedFooter;

    private ScrollPane m_scroller;
    /** Control rows below the header, and the status rows above the footer. */
    private Panel m_bar, m_statusRows;
    /** The rows that add*Control and place* fill. */
    private Panel m_rows;

    private ConsoleConfig m_config;
    private ConsoleFrame m_frame;
    private DriveRedirectionPanel m_driveRedirPanel;
    private DelayedAction m_idleTimer;
    private volatile long m_lastInput = System.currentTimeMillis();
    /** From start until disconnect. */
    private volatile boolean m_running;
    /** Set by disconnect; a later connection loss shuts the timer thread down again. */
    private boolean m_closed;


    public void init(URL codeBase, ClassLoader classLoader, boolean clusterMode,
        ConsoleCallbacks handler, AppSettings settings, String boardName, String[] hotkeys,
        String[] hotkeyCodes, String[] hotkeyNames, int hotkeyPause, boolean monitor,
        boolean monitorPersistent, boolean exclusiveNormal, boolean exclusive, Locale locale,
        String syncKey, String syncKeycode, String fullscreenKeycode, String localCursor,
        boolean exclusiveMouse, int preferVS, boolean vsAbsTall, boolean useIip,
        boolean wlanEnabled, boolean driveRedirection, String softkbdMapping,
        String localkbdMapping, String kbdLayout)
    {
        m_codeBase = codeBase;
        m_classLoader = classLoader;
        m_clusterMode = clusterMode;
        this.handler = handler;
        m_settings = settings;
        m_boardName = boardName;
        m_hotkeys = hotkeys;
        m_hotkeyCodes = hotkeyCodes;
        m_hotkeyNames = hotkeyNames;
        m_hotkeyPause = hotkeyPause;
        m_monitor = monitor;
        m_monitorPersistent = monitorPersistent;
        m_exclusiveNormal = exclusiveNormal;
        m_exclusive = exclusive;
        m_locale = locale;
        m_syncKey = syncKey;
        m_syncKeycode = syncKeycode;
        m_fullscreenKeycode = fullscreenKeycode;
        m_localCursor = localCursor;
        m_exclusiveMouse = exclusiveMouse;
        m_preferVS = preferVS;
        m_vsAbsTall = vsAbsTall;
        m_useIip = useIip;
        m_wlanEnabled = wlanEnabled;
        m_driveRedirection = driveRedirection;
        m_softkbdMapping = softkbdMapping;
        m_localkbdMapping = localkbdMapping;
        m_kbdLayout = kbdLayout;

        setLayout(new BorderLayout());
        m_keyHandler = new KeyEventHandler(kbdLayout);
        m_console = new ConsolePanel(this, locale, m_log, INITIAL_WIDTH, INITIAL_HEIGHT, !monitor,
            m_keyHandler, syncKeycode, fullscreenKeycode);
        m_mouseHandler = new MouseHandler(m_console);
        m_console.setMouseHandler(m_mouseHandler);
        setMonitor(monitor);
        m_scroller = new ScrollPane();
        m_scroller.add(m_console);
        m_scroller.setPreferredSize(new Dimension(INITIAL_WIDTH, INITIAL_HEIGHT));
        add(m_scroller, BorderLayout.CENTER);
        m_rows = m_bar = column();
        m_statusRows = column();

        buildPanel();
        layoutPanels();
        applyCursor();
        if (m_reducedLayout && m_scaleMenu != null)
            check(m_scaleMenu.getItem(m_scaleMenu.getItemCount() - 1));
    }

    public void setFrame(ConsoleFrame frame)
    {
        m_frame = frame;
    }

    /** Starts the idle label's timer; the session starts the statistics once connected. */
    public void start()
    {
        m_running = true;
        if (m_idle != null)
        {
            m_idleTimer = new DelayedAction(1000, this);
            m_idleTimer.schedule();
        }
    }

    /** The screen area's starting size in embedded mode. */
    public void setInitialSize(Dimension size)
    {
        m_scroller.setPreferredSize(size);
        validate();
    }

    /**
     * Creates the chat window and starts the session with the device. A reduced layout fits the
     * screen to the window from now on: the screen rescales on resizes only while it has a
     * session, and on the device's first resolution.
     */
    public void setConfig(ConsoleConfig config)
    {
        m_config = config;
        try
        {
            m_chat = new ChatWindow(this, m_log,
                m_codeBase != null ? m_codeBase : new URL("http", config.host, "/"));
        }
        catch (MalformedURLException e)
        {
            m_log.println("Console: " + e);
        }
        m_session = new ConsoleSession(this, config);
        m_console.setClient(m_session);
        applyCursor();
        if (m_reducedLayout)
            m_console.setFitToWindow(true);
        m_session.start();
    }

    public ConsoleConfig getSessionData()
    {
        return m_config;
    }

    /** Closes the session and the chat, and stops the timers. */
    public void disconnect()
    {
        m_running = false;
        close();
    }

    /** Closes the session and the chat, and stops the timers; the applet's status stays. */
    private void close()
    {
        synchronized (this)
        {
            m_closed = true;
            if (m_stats != null)
                m_stats.timer.cancel();
            if (m_idleTimer != null)
                m_idleTimer.cancel();
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        if (m_session != null)
            m_session.close();
        if (m_chat != null)
            m_chat.closeChat();
    }

    /**
     * Closes like disconnect and ends the timer thread, so no thread keeps the standalone
     * process alive after its window closed. isRunning stays true, so the applet goes on
     * showing that the console is disconnected.
     */
    public void closePanel()
    {
        close();
        TimerThread.shutdown();
    }

    /** True from start until disconnect. */
    public boolean isRunning()
    {
        return m_running;
    }

    /** The baseline of the applet's status text: near the bottom. */
    public int getStatusBaseline(int height)
    {
        return height - 10;
    }

    public void setDriveRedirPanel(DriveRedirectionPanel panel)
    {
        m_driveRedirPanel = panel;
        showDriveState();
    }

    public void disableDriveRedirection()
    {
        m_driveRedirPanel = null;
        showDriveState();
    }

    /** Sizes the screen (ConsolePanel calls it when its scaled size changes). */
    public void setConsoleSize(Dimension size)
    {
        m_console.setSize(size);
        Insets i = m_scroller.getInsets();
        m_scroller.setPreferredSize(new Dimension(size.width + i.left + i.right,
            size.height + i.top + i.bottom));
        validate();
        m_console.repaint();
    }

    /**
     * The screen area as it is without scrollbars (the scroll pane's size less its border), so a
     * fitted screen fills it once the scrollbars go away.
     */
    public Dimension getViewportSize()
    {
        Dimension size = m_scroller.getSize();
        Insets i = m_scroller.getInsets();
        return new Dimension(size.width - 2 * i.left, size.height - 2 * i.top);
    }

    /** Switches the nearest Frame between maximized and normal. */
    public void toggleFullscreen()
    {
        Component c = this;
        while (c != null && !(c instanceof Frame))
            c = c.getParent();
        if (c != null)
        {
            Frame f = (Frame) c;
            f.setExtendedState(f.getExtendedState() == Frame.MAXIMIZED_BOTH
                ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
        }
    }

    void setStatusText(String text)
    {
        if (m_status != null)
        {
            m_status.setText(text);
            validate();
        }
    }

    /** A lost connection stops the statistics, so the status text that explains it stays. */
    void connectionChanged(boolean connected)
    {
        if (handler != null)
            handler.setConnected(connected);
        if (!connected)
        {
            synchronized (this)
            {
                m_stats.timer.cancel();
                if (m_closed)
                    TimerThread.shutdown();
            }
        }
    }

    /** Fills the KVM port radio buttons with ports 1..count (called on the session thread). */
    void setKvmPortCount(final int count)
    {
        if (kvmPortPanel == null)
            return;
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                Container ports = (Container) kvmPortPanel;
                ports.removeAll();
                CheckboxGroup group = new CheckboxGroup();
                int selected = m_config != null && m_config.portId > 0 ? m_config.portId : 1;
                for (int n = 1; n <= count; n++)
                {
                    Checkbox port = new Checkbox(String.valueOf(n), group, n == selected);
                    port.addItemListener(ServerConsolePanelBase.this);
                    ports.add(port);
                }
                validate();
            }
        });
    }

    /** A setting the device reports: kvm_port, exclusive and record update their controls. */
    void pairReceived(final String key, final String value)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                if (key.equals("kvm_port") && kvmPortPanel != null)
                {
                    Container ports = (Container) kvmPortPanel;
                    for (int i = 0; i < ports.getComponentCount(); i++)
                    {
                        Checkbox port = (Checkbox) ports.getComponent(i);
                        if (port.getLabel().equals(value))
                            port.setState(true);
                    }
                }
                else if (key.equals("exclusive") || key.equals("record"))
                {
                    Checkbox c = key.equals("record") ? m_record : (Checkbox) exclusiveToggle;
                    if (c != null)
                        c.setState(value.equals("on"));
                }
                else
                    m_log.println("Console: " + key + " = " + value);
            }
        });
    }

    // ---- build steps ----

    /** Runs every build step, the KVM port radios and the drive toggle included. */
    protected void buildPanel()
    {
        buildMainControls();
        buildExtensions();
        buildControls();
        buildButtons();
        buildToggles();
        buildStatusArea();
        buildOptions();
        buildMenus();
        buildListeners();
        buildFullToolbar();
        panelBuilt = true;
    }

    /** The power and hotkey Choices, the record toggle and the idle label. */
    protected void buildMainControls()
    {
        m_power = choice("Power");
        m_power.add(I18n.translate("Power on"));
        m_power.add(I18n.translate("Power off"));
        m_power.add(I18n.translate("Power cycle"));
        m_hotkeyChoice = choice("Hotkeys");
        for (int n = 0; n < m_hotkeyCodes.length; n++)
        {
            String name = n < m_hotkeyNames.length ? m_hotkeyNames[n] : null;
            if (name == null)
                name = n < m_hotkeys.length ? m_hotkeys[n] : m_hotkeyCodes[n];
            m_hotkeyChoice.add(name);
        }
        m_record = toggle("Record", false, false);
        m_idle = new Label(idleText());
    }

    /** The scaling Button and the keyboard locale Choice. */
    protected void buildControls()
    {
        Button scaling = new Button(I18n.translate("Scaling"));
        scaling.addActionListener(this);
        scalingButton = scaling;
        Choice keyboard = new Choice();
        keyboard.add(I18n.translate("English"));
        keyboard.add(I18n.translate("Japanese"));
        String lang = m_localkbdMapping != null ? m_localkbdMapping : m_locale.getLanguage();
        keyboard.select(lang.equals("ja") ? 1 : 0);
        keyboard.addItemListener(this);
        keyboardChoice = keyboard;
        if (m_localkbdMapping != null)
            m_console.setKeyboardLocale(new Locale(m_localkbdMapping));
    }

    /**
     * Monitor (on with MONITOR_MODE, shown only for "sticky") and exclusive access (shown only
     * with EXCLUSIVE_PERM on or off).
     */
    protected void buildToggles()
    {
        monitorToggle = toggle("Monitor mode", m_monitor, !(m_monitor && !m_monitorPersistent));
        exclusiveToggle = toggle("Exclusive access", m_exclusiveNormal, !m_exclusive);
    }

    /** The KVM port radio buttons (filled by setKvmPortCount) and the drive toggle. */
    protected void buildExtensions()
    {
        if (extraControlsEnabled)
            return;
        kvmPortPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        driveRedirToggle = toggle("Drive redirection", false, false);
        driveRedirToggle.setVisible(m_driveRedirPanel != null);
        extraControlsEnabled = true;
    }

    protected void buildButtons()
    {
        m_sync = button("Sync mouse");
        m_helpText = new Label(getHotkeyHelpText());
        m_refresh = button("Refresh");
        m_fullscreen = button("Fullscreen");
        m_chatButton = button("Chat");
    }

    protected void buildStatusArea()
    {
        m_status = new Label();
        m_stats = new StatsUpdater(this);
    }

    protected void buildOptions()
    {
        m_localCursorBox = new Checkbox(I18n.translate("Local cursor"),
            "yes".equals(m_localCursor));
        m_localCursorBox.addItemListener(this);
        m_fps = new Checkbox(I18n.translate("FPS"), false);
        m_fps.addItemListener(this);
    }

    /** The scaling menu: 100, 75, 50 % and fit to window (data null). */
    protected void buildMenus()
    {
        m_scaleMenu = new PopupMenu();
        double[] scales = { 1.0, 0.75, 0.5 };
        for (int i = 0; i < scales.length; i++)
            menuItem((int) (scales[i] * 100) + " %", Double.valueOf(scales[i]), i == 0);
        menuItem(I18n.translate("Fit to window"), null, false);
        if (scalingButton != null)
            scalingButton.add(m_scaleMenu);
    }

    /** Resize and focus forwarding to the screen, and idle tracking. */
    protected void buildListeners()
    {
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK
            | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
            | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    /** Refresh, Fullscreen and FPS. */
    protected void buildFullToolbar()
    {
        m_toolbar = new Panel();
        m_fullToolbar = true;
    }

    /** Sync mouse and Chat. */
    protected void buildReducedToolbar()
    {
        m_toolbar = new Panel();
        m_fullToolbar = false;
    }

    protected void buildReducedFooter()
    {
        m_reducedFooter = new Panel(new BorderLayout());
        m_reducedFooter.add(m_status, BorderLayout.CENTER);
    }

    // ---- layout steps ----

    /** The header, the controls, the footer and the extra panel, then status and bottom. */
    protected void layoutPanels()
    {
        if (shouldShowPanel() && (headerPanel = createHeader()) != null)
        {
            colorHeader();
            addHeader();
        }
        if (shouldShowPanel())
            layoutComponents();
        if (shouldShowPanel() && (footerPanel = createFooter()) != null)
            addFooter();
        if (shouldShowPanel())
            place(createExtraPanel(), m_statusRows, 1, BorderLayout.CENTER);
        layoutStatusPanel();
        layoutBottomPanel();
    }

    protected void layoutHeaderPanel()
    {
        headerPanel = m_rows = column();
        addHeaderComponents();
    }

    protected void layoutFooterPanel()
    {
        footerPanel = m_rows = column();
        place(m_reducedFooter, m_rows, 0, BorderLayout.CENTER);
        addFooterComponents();
    }

    protected void addHeaderComponents()
    {
    }

    protected void addFooterComponents()
    {
    }

    protected void addPowerControl(int row, String position)
    {
        place(m_power, m_rows, row, position);
    }

    protected void addHotkeyControl(int row, String position)
    {
        place(m_hotkeyChoice, m_rows, row, position);
    }

    protected void addVideoRecordingControl(int row, String position)
    {
        place(m_record, m_rows, row, position);
    }

    protected void addIdleLabel(int row, String position)
    {
        place(m_idle, m_rows, row, position);
    }

    /** The toolbar, and the toggles that are not hidden. */
    protected void layoutToolbarPanel()
    {
        place(toolbar(), m_bar, 0, BorderLayout.CENTER);
        for (int i = 0; i < 2; i++)
        {
            ToggleControl t = (ToggleControl) (i == 0 ? monitorToggle : exclusiveToggle);
            if (t != null && !t.isHidden())
                place(t, m_bar, 0, BorderLayout.EAST);
        }
    }

    protected void layoutKeyboardPanel()
    {
        place(keyboardChoice, m_bar, 0, BorderLayout.WEST);
    }

    protected void layoutRadioScreenPanel()
    {
        place(kvmPortPanel, m_bar, 0, BorderLayout.WEST);
    }

    protected void layoutMousePanel()
    {
        place(m_sync, m_bar, 1, BorderLayout.WEST);
        place(m_helpText, m_bar, 1, BorderLayout.WEST);
        place(m_localCursorBox, m_bar, 1, BorderLayout.WEST);
    }

    protected void layoutScalingPanel()
    {
        place(scalingButton, m_bar, 1, BorderLayout.CENTER);
    }

    protected void layoutChatPanel()
    {
        place(m_chatButton, m_bar, 1, BorderLayout.EAST);
    }

    protected void layoutVirtualMediaPanel()
    {
        place(driveRedirToggle, m_bar, 1, BorderLayout.EAST);
    }

    /** A label with the drive redirection state, when DRIVE_REDIRECTION asked for it. */
    protected void layoutDriveRedirPanel()
    {
        if (!m_driveRedirection)
            return;
        m_driveLabel = new Label();
        place(m_driveLabel, m_statusRows, 0, BorderLayout.EAST);
        showDriveState();
    }

    protected void layoutStatusPanel()
    {
        place(m_status, m_statusRows, 0, BorderLayout.CENTER);
    }

    /** Header and controls go NORTH, status and footer SOUTH. */
    protected void layoutBottomPanel()
    {
        add(stack(headerPanel, m_bar), BorderLayout.NORTH);
        add(stack(m_statusRows, footerPanel), BorderLayout.SOUTH);
    }

    /** Called by the default layoutPanels with the controls' rows to fill. */
    protected void layoutComponents()
    {
    }

    protected void placeToolbar(int row, String position)
    {
        place(toolbar(), m_rows, row, position);
    }

    protected void placeLeftPanel(int row, String position)
    {
        place(createLeftPanel(), m_rows, row, position);
    }

    protected void placeCenterPanel(int row, String position)
    {
        place(createCenterPanel(), m_rows, row, position);
    }

    protected void placeRightPanel(int row, String position)
    {
        place(createRightPanel(), m_rows, row, position);
    }

    protected Component createHeader()
    {
        return null;
    }

    protected Component createFooter()
    {
        return null;
    }

    protected Component createLeftPanel()
    {
        return null;
    }

    protected Component createCenterPanel()
    {
        return null;
    }

    protected Component createRightPanel()
    {
        return null;
    }

    protected Component createExtraPanel()
    {
        return null;
    }

    /** layoutBottomPanel stacks the header above the controls. */
    protected void addHeader()
    {
    }

    /** layoutBottomPanel stacks the footer below the status. */
    protected void addFooter()
    {
    }

    protected void colorHeader()
    {
    }

    protected boolean shouldShowPanel()
    {
        return true;
    }

    /** Shown beside Sync mouse: the MOUSESYNC_KEY hotkey, or that none is defined. */
    protected String getHotkeyHelpText()
    {
        if (m_syncKey == null)
            return I18n.translate("No mouse sync hotkey defined.");
        return MessageFormat.format(I18n.translate("Mouse sync hotkey: {0}"),
            new Object[] { m_syncKey });
    }

    // ---- events ----

    public void actionPerformed(ActionEvent e)
    {
        Object s = e.getSource();
        if (s == m_idleTimer)
        {
            m_idle.setText(idleText());
            validate();
        }
        else if (s == scalingButton)
            m_scaleMenu.show(scalingButton, 0, scalingButton.getHeight());
        else if (s == m_sync)
            m_mouseHandler.syncMouse();
        else if (s == m_refresh)
        {
            m_console.refreshSize();
            if (m_session != null)
                m_session.requestFullUpdate();
        }
        else if (s == m_fullscreen)
            toggleFullscreen();
        else if (s == m_chatButton && m_chat != null)
            m_chat.setChatVisible(true);
    }

    public void itemStateChanged(ItemEvent e)
    {
        Object s = e.getSource();
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        if (s == m_power)
        {
            if (m_power.getSelectedIndex() > 0)
                sendPair("power", POWER_COMMANDS[m_power.getSelectedIndex() - 1]);
            m_power.select(0);
        }
        else if (s == m_hotkeyChoice)
        {
            if (m_hotkeyChoice.getSelectedIndex() > 0)
                sendHotkey(m_hotkeyCodes[m_hotkeyChoice.getSelectedIndex() - 1]);
            m_hotkeyChoice.select(0);
        }
        else if (s == m_record)
            sendPair("record", on ? "on" : "off");
        else if (s == monitorToggle)
            setMonitor(on);
        else if (s == exclusiveToggle)
            sendPair("EXCLUSIVE", on ? "on" : "off");
        else if (s == driveRedirToggle)
        {
            if (m_frame != null)
                m_frame.setDriveRedirVisible(on);
        }
        else if (s == keyboardChoice)
            m_console.setKeyboardLocale(((Choice) s).getSelectedIndex() == 1
                ? Locale.JAPANESE : Locale.ENGLISH);
        else if (s == m_localCursorBox)
            applyCursor();
        else if (s == m_fps)
            m_stats.setShowFps(on);
        else if (s instanceof DataCheckboxMenuItem)
            scale((DataCheckboxMenuItem) s);
        else if (on && s instanceof Checkbox)
            m_console.switchKvmPort(Short.parseShort(((Checkbox) s).getLabel()));
    }

    /** Notes the time of each key or mouse event on the screen, for the idle label. */
    public void eventDispatched(AWTEvent e)
    {
        if (e.getSource() == m_console)
            m_lastInput = System.currentTimeMillis();
    }

    /** Forwards resizes to the screen (fit to window). */
    protected void processComponentEvent(ComponentEvent e)
    {
        if (e.getID() == ComponentEvent.COMPONENT_RESIZED)
            m_console.processEvent(e);
        super.processComponentEvent(e);
    }

    /** Hands the focus on to the screen. */
    protected void processFocusEvent(FocusEvent e)
    {
        if (e.getID() == FocusEvent.FOCUS_GAINED)
            m_console.requestFocus();
        super.processFocusEvent(e);
    }

    // ---- helpers ----

    private void sendPair(String key, String value)
    {
        if (m_session != null)
            m_session.sendPair(key, value);
    }

    /**
     * Presses the hex key numbers of code in order and releases them in reverse, m_hotkeyPause
     * ms apart, on a thread of its own.
     */
    private void sendHotkey(String code)
    {
        StringTokenizer st = new StringTokenizer(code);
        final Short[] keys = new Short[st.countTokens()];
        try
        {
            for (int i = 0; i < keys.length; i++)
                keys[i] = Short.valueOf((short) Integer.parseInt(st.nextToken(), 16));
        }
        catch (NumberFormatException e)
        {
            m_log.println("Console: hotkey " + code + ": " + e);
            return;
        }
        new Thread("Hotkey")
        {
            public void run()
            {
                int n = keys.length;
                for (int i = 0; i < 2 * n; i++)
                {
                    try
                    {
                        if (i > 0)
                            Thread.sleep(m_hotkeyPause);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    boolean press = i < n;
                    m_keyHandler.handleHardKbdEvent(keys[press ? i : 2 * n - 1 - i],
                        press ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED);
                }
            }
        }.start();
    }

    /** Monitor mode on: the keyboard and the mouse send nothing. */
    private void setMonitor(boolean on)
    {
        m_console.setKeyboardEnabled(!on);
        m_mouseHandler.setEnabled(!on);
    }

    /**
     * The local cursor option (once the screen has a renderer) and the cursor over the screen:
     * none with EXCLUSIVE_MOUSE, else a crosshair while the option is on.
     */
    private void applyCursor()
    {
        boolean on = m_localCursorBox != null && m_localCursorBox.getState();
        if (m_session != null)
            m_console.setShowCursor(on);
        if (m_exclusiveMouse)
            m_console.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
                new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "none"));
        else
            m_console.setCursor(Cursor.getPredefinedCursor(
                on ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /** Checks the chosen scaling item and applies it: a factor, or fit to window (data null). */
    private void scale(DataCheckboxMenuItem item)
    {
        check(item);
        if (item.data == null)
            m_console.setFitToWindow(true);
        else
        {
            double factor = ((Double) item.data).doubleValue();
            m_console.setFitToWindow(false);
            m_console.setScale(factor, factor);
        }
        m_console.repaint();
    }

    private void check(Object item)
    {
        for (int i = 0; i < m_scaleMenu.getItemCount(); i++)
            ((CheckboxMenuItem) m_scaleMenu.getItem(i)).setState(m_scaleMenu.getItem(i) == item);
    }

    private void showDriveState()
    {
        if (driveRedirToggle != null)
            driveRedirToggle.setVisible(m_driveRedirPanel != null);
        if (m_driveLabel != null)
            m_driveLabel.setText(I18n.translate(m_driveRedirPanel != null
                ? "Drive redirection available" : "Drive redirection not available"));
        validate();
    }

    private String idleText()
    {
        long seconds = (System.currentTimeMillis() - m_lastInput) / 1000;
        return MessageFormat.format(I18n.translate("Idle: {0} s"),
            new Object[] { Long.valueOf(seconds) });
    }

    /** Fills the toolbar, on first placing, with those of its controls not yet placed. */
    private Component toolbar()
    {
        if (m_toolbar != null && m_toolbar.getComponentCount() == 0)
        {
            Component[] items = m_fullToolbar
                ? new Component[] { m_refresh, m_fullscreen, m_fps }
                : new Component[] { m_sync, m_chatButton };
            for (int i = 0; i < items.length; i++)
                if (items[i] != null && items[i].getParent() == null)
                    m_toolbar.add(items[i]);
        }
        return m_toolbar;
    }

    /**
     * Puts c into the cell at position of the given row of rows (rows and cells are made as
     * needed), unless c was not built or already has a parent.
     */
    private void place(Component c, Panel rows, int row, String position)
    {
        if (c == null || c.getParent() != null)
            return;
        while (rows.getComponentCount() <= row)
            addRow(rows, new Panel(new BorderLayout()));
        Container r = (Container) rows.getComponent(row);
        Container cell = (Container) ((BorderLayout) r.getLayout()).getLayoutComponent(position);
        if (cell == null)
        {
            cell = new Panel(new FlowLayout(position.equals(BorderLayout.WEST) ? FlowLayout.LEFT
                : position.equals(BorderLayout.EAST) ? FlowLayout.RIGHT : FlowLayout.CENTER,
                4, 2));
            r.add(cell, position);
        }
        cell.add(c);
    }

    private Choice choice(String title)
    {
        Choice c = new Choice();
        c.add(I18n.translate(title));
        c.addItemListener(this);
        return c;
    }

    private ToggleControl toggle(String label, boolean state, boolean hidden)
    {
        ToggleControl t = new ToggleControl(I18n.translate(label), state, hidden);
        t.addItemListener(this);
        return t;
    }

    private Button button(String label)
    {
        Button b = new Button(I18n.translate(label));
        b.addActionListener(this);
        return b;
    }

    private void menuItem(String label, Object data, boolean state)
    {
        DataCheckboxMenuItem item = new DataCheckboxMenuItem(label, data, state);
        item.addItemListener(this);
        m_scaleMenu.add(item);
    }

    /** A column of rows, each as wide as the column. */
    private static Panel column()
    {
        return new Panel(new GridBagLayout());
    }

    private static void addRow(Panel column, Component row)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        column.add(row, c);
    }

    private static Panel stack(Component top, Component bottom)
    {
        Panel p = column();
        if (top != null && top.getParent() == null)
            addRow(p, top);
        if (bottom != null && bottom.getParent() == null)
            addRow(p, bottom);
        return p;
    }
}
