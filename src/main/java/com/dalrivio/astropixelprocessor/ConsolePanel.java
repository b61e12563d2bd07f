/*
 * Hosts the console output as a read-only text area inside a scroll pane, placed either as the
 * third tab of the shared tabbed pane or in a separate frame, depending on
 * AstroPixelProcessor.consoleInWindow. Text arrives through the static write methods, which target
 * the current AstroPixelProcessor.consolePanel and hand commands to its ConsoleWriter while that
 * writer is enabled. The writer is started at the end of buildConsole, so buildConsole or
 * openWindow must run before output can flow. Auto-scrolling follows the user's drags of the
 * vertical scroll bar, and removeConsole stops the writer and takes the tab or window down on the
 * event thread.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;

import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;

import unnamed.ConsolePanelWindowListener;

public class ConsolePanel extends JPanel {

    /**
     * Starts true in the constructor. The vertical scroll bar listener in buildConsole clears it
     * when the thumb is dragged above the bottom and sets it again when the thumb is dragged back.
     */
    public boolean autoScroll;
    boolean ready;
    boolean active;
    JScrollPane scrollPane;
    public JFrame consoleWindow;
    public JTextArea outputArea;
    int displayMode;
    /**
     * Created with the panel and started by buildConsole. ConfigDialog replaces a panel whose
     * writer was stopped with a new ConsolePanel instead of reusing it.
     */
    protected ConsoleWriter writer;
    /**
     * removeConsole cancels this task with interruption if it is still running, then clears it.
     */
    Future<?> task;
    /**
     * ConsoleTrimmer removes the oldest 1000 lines once the console holds more than this.
     */
    int maxLines = 10000;

    public ConsolePanel(int newUIMode) {
        displayMode = newUIMode;
        autoScroll = true;
        ready = false;
        writer = new ConsoleWriter(this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public void removeConsole() {
        // The writer is stopped only while it is still running.
        if (writer != null && !writer.isDone()) {
            writer.stop();
        }
        if (task != null) {
            if (!task.isDone()) {
                task.cancel(true);
            }
            task = null;
        }
        // The tab or window is removed later on the event thread, chosen by the placement flags at
        // that moment. Tab index 2 is removed only when exactly three tabs exist.
        SwingUtilities.invokeLater(() -> {
            if (!AstroPixelProcessor.consoleInWindow && !AstroPixelProcessor.consoleWindowShown && AstroPixelProcessor.tabbedPane.getTabCount() == 3) {
                AstroPixelProcessor.tabbedPane.removeTabAt(2);
            } else if (AstroPixelProcessor.consoleInWindow && AstroPixelProcessor.consoleWindowShown && consoleWindow != null) {
                consoleWindow.dispose();
                // A null window is what ConfigDialog checks for to decide that a recorded window
                // must be reopened.
                consoleWindow = null;
            }
        });
    }

    public void openWindow() {
        consoleWindow = new JFrame("Astro Pixel Processor Console");
        consoleWindow.getContentPane().setForeground(Color.WHITE);
        consoleWindow.setMaximumSize(new Dimension(7680, 4320));
        consoleWindow.setMinimumSize(new Dimension(600, 480));
        consoleWindow.setSize(new Dimension(ScreenLayout.mainWindowWidth, ScreenLayout.mainWindowHeight));
        consoleWindow.setLocation(ScreenLayout.mainWindowX, ScreenLayout.mainWindowY);
        // The close button does nothing by itself; any reaction to closing is left to the
        // ConsolePanelWindowListener added below.
        consoleWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        consoleWindow.setExtendedState(JFrame.MAXIMIZED_BOTH);
        consoleWindow.setTitle(AstroPixelProcessor.appName + " - Console");
        consoleWindow.getContentPane().setBackground(Color.BLACK);
        consoleWindow.setIconImage(AstroPixelProcessor.appIcon);
        // Makes the console frame the application's current panel frame.
        AstroPixelProcessor.panelFrame = consoleWindow;
        ConsolePanelWindowListener consoleWindowListener = new ConsolePanelWindowListener(this.consoleWindow);
        consoleWindow.addWindowListener(consoleWindowListener);
        consoleWindow.addWindowFocusListener(consoleWindowListener);
        consoleWindow.addWindowStateListener(consoleWindowListener);
        // consoleWindow is already set at this point, so buildConsole places the scroll pane in
        // the frame rather than leaving it only in this panel.
        buildConsole();
    }

    public void buildConsole() {
        setBackground(Color.BLACK);
        scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        ConsoleWheelListener consoleWheelListener = new ConsoleWheelListener(this);
        scrollPane.addMouseWheelListener(consoleWheelListener);
        ScrollBarMouseListener scrollBarMouseListener = new ScrollBarMouseListener(this);
        scrollPane.getVerticalScrollBar().addMouseListener(scrollBarMouseListener);
        scrollPane.getHorizontalScrollBar().addMouseListener(scrollBarMouseListener);
        // dragging the scroll bar away from the bottom turns auto-scrolling off, back to the bottom turns it on
        scrollPane.getVerticalScrollBar().addAdjustmentListener((AdjustmentEvent ae) -> {
            if (ae.getValueIsAdjusting()) {
                if (ae.getAdjustmentType() == AdjustmentEvent.TRACK) {
                    int maximum = scrollPane.getVerticalScrollBar().getModel().getMaximum();
                    int extent = scrollPane.getVerticalScrollBar().getModel().getExtent();
                    if (scrollPane.getVerticalScrollBar().getValue() < (maximum - extent) - 1) {
                        if (autoScroll) {
                            autoScroll = false;
                        }
                    } else if (!autoScroll) {
                        autoScroll = true;
                    }
                }
            }
        });
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        if (consoleWindow != null) {
            // Adding the scroll pane to the frame moves it out of this panel, because a Swing
            // component has only one parent.
            consoleWindow.getContentPane().add(scrollPane);
        }
        EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.DARK_GRAY, Color.black);
        JPanel scrollPanePanel = new JPanel();
        scrollPanePanel.setBackground(Color.DARK_GRAY);
        scrollPanePanel.setBorder(etchedBorder);
        scrollPanePanel.setLayout(new BorderLayout());
        scrollPane.setViewportView(scrollPanePanel);
        outputArea = new JTextArea("starting console output..." + System.lineSeparator());
        outputArea.setMargin(new Insets(10, 10, 10, 10));
        outputArea.setFont(AstroPixelProcessor.consoleFont);
        outputArea.setBackground(Color.DARK_GRAY);
        outputArea.setForeground(new Color(204, 255, 255));
        ((DefaultCaret) outputArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        outputArea.setEditable(false);
        outputArea.getDocument().addDocumentListener(new ConsoleTrimmer(this));
        scrollPanePanel.add(outputArea, BorderLayout.CENTER);
        // Tab mode expects two tabs to exist already, so the console lands at index 2, the index
        // used for its colours and selection.
        if (!AstroPixelProcessor.consoleInWindow) {
            AstroPixelProcessor.tabbedPane.addTab("CONSOLE OUTPUT", null, this, null);
            AstroPixelProcessor.tabbedPane.setForegroundAt(2, Color.WHITE);
            AstroPixelProcessor.tabbedPane.setBackgroundAt(2, Color.BLACK);
            AstroPixelProcessor.tabbedPane.setFont(AstroPixelProcessor.consoleFont);
            AstroPixelProcessor.tabbedPane.setSelectedIndex(2);
        }
        if (consoleWindow != null) {
            consoleWindow.setExtendedState(JFrame.NORMAL);
            consoleWindow.setVisible(true);
            consoleWindow.repaint();
        }
        // The writer starts only after outputArea and its trimmer exist, so commands always have a
        // text area to act on.
        writer.execute();
    }

    /**
     * Each static write method targets whatever panel AstroPixelProcessor.consolePanel holds at
     * call time and does nothing while general console output is off. Being static synchronized,
     * calls are serialized on the class.
     */
    public synchronized static void writeLine(String line) {
        if (AstroPixelProcessor.generalConsoleOutput) {
            AstroPixelProcessor.consolePanel.sendCommand("writeLineToConsoleString", 0, 0, line, null, 0);
        }
    }

    public synchronized static void writeLineAndGetStart(String line) {
        if (AstroPixelProcessor.generalConsoleOutput) {
            AstroPixelProcessor.consolePanel.sendCommand("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, line, null, 0);
        }
    }

    public synchronized static void replaceLastLine(String line) {
        if (AstroPixelProcessor.generalConsoleOutput) {
            AstroPixelProcessor.consolePanel.sendCommand("replaceLastLineOfConsoleString", 0, 0, line, null, 0);
        }
    }

    /**
     * Passes a character range through to the writer with no line text; the meaning of the range
     * is left to ConsoleWriter.
     */
    public synchronized static void removeBlock(int firstChar, int lastChar) {
        if (AstroPixelProcessor.generalConsoleOutput) {
            AstroPixelProcessor.consolePanel.sendCommand("removeBlockFromConsoleString", firstChar, lastChar, null, null, 0);
        }
    }

    /**
     * Commands are dropped, not queued, while the writer is not enabled.
     */
    private synchronized void sendCommand(String type, int firstChar, int lastChar, String line, String separator, int wide) {
        if (writer.enabled) {
            writer.send(type, firstChar, lastChar, line, separator, wide);
        }
    }

}
