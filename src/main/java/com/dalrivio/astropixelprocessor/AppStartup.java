/*
 * Runs the application's startup sequence in order. It constructs AstroPixelProcessor and, if
 * enabled, sets up the console panel. It then hooks one listener to the main window and warns
 * through a report dialog when the LibRaw library did not load. Finally it shows the main window
 * through ScreenLayout and executes a StartupTask. Any exception stops the remaining steps and is
 * only printed.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JTextArea;

import unnamed.MainWindowListener;
import unnamed.ReportDialog;
import unnamed.StartupTask;

class AppStartup implements Runnable {

	@Override
	public void run() {
		MainWindowListener listenerMain;
		StartupTask startupTask;
		
		try {
			// The instance itself is discarded; the steps below work through static fields of
			// AstroPixelProcessor, and mainWindow must be non-null by the time listeners are
			// added.
			new AstroPixelProcessor();
			if (AstroPixelProcessor.generalConsoleOutput) {
				AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.displayMode);
				// With consoleInWindow the console opens in its own window and consoleWindowShown
				// records that; otherwise it is only built and no window is opened.
				if (AstroPixelProcessor.consoleInWindow) {
					AstroPixelProcessor.consolePanel.openWindow();
					AstroPixelProcessor.consoleWindowShown = true;
				} else {
					AstroPixelProcessor.consolePanel.buildConsole();
				}
			}
			listenerMain = new MainWindowListener();
			AstroPixelProcessor.mainWindow.addWindowListener(listenerMain);
			AstroPixelProcessor.mainWindow.addWindowStateListener(listenerMain);
			AstroPixelProcessor.mainWindow.addWindowFocusListener(listenerMain);
			
			if (!AstroPixelProcessor.libRawLoaded) {
				JTextArea infoTextArea;
				ReportDialog reportDialog;

				infoTextArea = new JTextArea();
				infoTextArea.append("Initializing Astro Pixel Processor 2.0.0-beta5 ..."+System.lineSeparator()+System.lineSeparator()
						+"We are unable to load the LibRaw library for raw support for "+System.lineSeparator()
						+"camera RAW (Canon, Nikon, Sony, etc) files... "+System.lineSeparator()+System.lineSeparator()
						+"Please contact support at: "+System.lineSeparator()+System.lineSeparator()
						+"support@imaging-app.example"+System.lineSeparator()+System.lineSeparator()+"to report this issue."+System.lineSeparator()+System.lineSeparator()
						+"Thank you very much,"+System.lineSeparator()
						+"Example Imaging Ltd");
				reportDialog = new ReportDialog();
				reportDialog.show(infoTextArea);
				infoTextArea = null;
				reportDialog = null;
			}
			ScreenLayout.showMainWindow();
			startupTask = new StartupTask();
			startupTask.execute();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
