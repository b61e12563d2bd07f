/*
 * Switches the image display between a Swing CPU viewer and two OpenGL viewers. One OpenGL viewer
 * has its own window when the viewer is detached, and the other is embedded in the main frame's
 * split pane. A create method sets the ThreadPools activity flags and glEnabled, builds or takes
 * scrollbars, wires listeners and rebuilds the content panel's GroupLayout for detached or
 * embedded mode. Teardown removes the listeners the create step added and nulls the shared
 * scrollbar fields so the next create builds fresh ones. In embedded mode it also saves the split
 * divider as a ratio that the next embedded layout restores. showImageWithCpuFallback drops to the
 * CPU viewer and shows an image there, converting four-band images on the executor first.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.ScreenLayout;
import com.jogamp.opengl.GLCapabilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Scrollbar;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

/**
 * Swaps the image viewer between the CPU viewer and the OpenGL viewers. All state is held in
 * static fields of AstroPixelProcessor and ThreadPools. Each create method first tears down
 * the other kind of viewer.
 */
public class ImageViewerSwitcher {
	
	/**
	 * Stops and detaches the CPU viewer if one exists, and does nothing when ThreadPools.cpuViewer
	 * is null. Listeners come off first. Then the shared scrollbar and scroll pane fields are
	 * nulled, which makes createOpenGlViewer's embedded branch build new JScrollBars instead of
	 * keeping the scroll pane's bars. The calling thread then blocks until the viewer reports
	 * stopped. Finally either the detached window is disposed, or rightPanel is unhooked and the
	 * split position recorded.
	 */
	public static void disposeCpuViewer() {
		if( ThreadPools.cpuViewer != null ) {
			ThreadPools.cpuViewer.removeMouseListener( ThreadPools.cpuViewer );
			ThreadPools.cpuViewer.removeMouseMotionListener( ThreadPools.cpuViewer );
			ThreadPools.cpuViewer.removeMouseWheelListener(ThreadPools.cpuViewer);
			// The viewerMouseListener registrations are removed only when mouseDragEnabled is set
			// at this moment; the flag is read at teardown, not remembered from creation.
			if(ViewerOptions.mouseDragEnabled) {
				ThreadPools.cpuViewer.removeMouseListener( ThreadPools.viewerMouseListener );
				ThreadPools.cpuViewer.removeMouseMotionListener( ThreadPools.viewerMouseListener );
			}
			// These are the scroll pane bars that createCpuViewer registered cpuScrollListener on,
			// so the listener is removed before the fields below drop the references.
			AstroPixelProcessor.cpuHorizontalScrollBar.removeAdjustmentListener( ThreadPools.cpuScrollListener );
			AstroPixelProcessor.cpuVerticalScrollBar.removeAdjustmentListener( ThreadPools.cpuScrollListener );
			AstroPixelProcessor.rightPanel.removeAll();
			AstroPixelProcessor.cpuHorizontalScrollBar = null;
			AstroPixelProcessor.cpuVerticalScrollBar = null;
			AstroPixelProcessor.scrollPane = null;
			// running = false is the stop signal. Clearing image and pendingImage leaves the
			// viewer nothing further to draw.
			ThreadPools.cpuViewer.running = false;
			// image is a static field of CpuImageViewer, so this clears it for every instance,
			// while pendingImage belongs to this viewer only.
			CpuImageViewer.image = null;
			ThreadPools.cpuViewer.pendingImage = null;
			//wait until the viewer has stopped
			while(!ThreadPools.cpuViewer.stopped) {
				try { Thread.sleep( 1 ); } catch (InterruptedException err) { }
			}
			ThreadPools.cpuViewer = null;
			// In detached mode the viewer lived in cpuViewerWindow, which is unhooked and
			// disposed; the split pane was held at divider 1.0 then, so the saved split ratio is
			// left as it was.
			if( AstroPixelProcessor.imageViewerDetached ) {
				AstroPixelProcessor.cpuViewerWindow.removeComponentListener( AstroPixelProcessor.viewerResizeListener );
				AstroPixelProcessor.cpuViewerWindow.removeComponentListener( AstroPixelProcessor.panelListener );
				AstroPixelProcessor.cpuViewerWindow.removeAll();
				AstroPixelProcessor.cpuViewerWindow.dispose();
			}
			else {
				AstroPixelProcessor.rightPanel.removeComponentListener( AstroPixelProcessor.panelListener );
				AstroPixelProcessor.rightPanel.removeComponentListener( AstroPixelProcessor.viewerResizeListener );
				AstroPixelProcessor.rightPanel.removeAll();
				// Records the divider as a fraction of the usable width. For a 1000 px split pane
				// with the divider at 600 and divider size 24, the ratio is 600 / (1000 - 24) ≈
				// 0.615. The embedded create paths pass it to setDividerLocation(double), which
				// multiplies it by width minus divider size and gives back about 600.
				AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
				AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
				AstroPixelProcessor.viewerSplitRatio = (double)AstroPixelProcessor.viewerSplitDivider / (double)(AstroPixelProcessor.viewerSplitWidth - AstroPixelProcessor.splitPane.getDividerSize());
			}
		}
	}

	/**
	 * Builds an OpenGL viewer after disposing any CPU viewer. When detached, it creates a
	 * GlImageViewer with 24 depth bits in glViewerWindow. Otherwise it creates a
	 * GlFallbackImageViewer with 16 depth bits inside cpuContainer on the split pane. The matching
	 * teardown is destroyOpenGlViewer, which createCpuViewer calls.
	 */
	public static void createOpenGlViewer() {

		// Progress messages from the create methods go to logBuffer rather than the console.
		AstroPixelProcessor.logBuffer += "IMAGE VIEWER: creating OpenGL image viewer..." 
				+ System.lineSeparator();
		
		//clean up any existing viewers
		disposeCpuViewer();
		
		// Detached mode uses AWT Scrollbars, built only when the fields are null so an existing
		// pair is kept; the listener and add calls further down dereference them, so they must be
		// set by then.
		if( AstroPixelProcessor.imageViewerDetached ) {
			if( AstroPixelProcessor.glHorizontalScrollBar == null ) {
				AstroPixelProcessor.glHorizontalScrollBar = new Scrollbar( Scrollbar.HORIZONTAL );
				AstroPixelProcessor.glHorizontalScrollBar.setBackground( Color.DARK_GRAY );
				AstroPixelProcessor.glHorizontalScrollBar.setForeground( Color.lightGray );
			}
			if( AstroPixelProcessor.glVerticalScrollBar == null ) {
				AstroPixelProcessor.glVerticalScrollBar = new Scrollbar( Scrollbar.VERTICAL );
				AstroPixelProcessor.glVerticalScrollBar.setBackground( Color.DARK_GRAY );
				AstroPixelProcessor.glVerticalScrollBar.setForeground( Color.lightGray );
			}
			ScreenLayout.createGlViewerWindow();
		}
		else {
			// Embedded mode uses Swing JScrollBars that start hidden with a 0..0 range. Because
			// disposeCpuViewer nulls these fields, a fresh pair is made here after a CPU viewer
			// rather than reusing the bars owned by its JScrollPane.
			if( AstroPixelProcessor.cpuHorizontalScrollBar == null ) {
				AstroPixelProcessor.cpuHorizontalScrollBar = new JScrollBar();
				AstroPixelProcessor.cpuHorizontalScrollBar.setVisible( false );
				AstroPixelProcessor.cpuHorizontalScrollBar.setOrientation( JScrollBar.HORIZONTAL );
				AstroPixelProcessor.cpuHorizontalScrollBar.setMinimum( 0 );
				AstroPixelProcessor.cpuHorizontalScrollBar.setMaximum( 0 );
			}
			if( AstroPixelProcessor.cpuVerticalScrollBar == null ) {
				AstroPixelProcessor.cpuVerticalScrollBar = new JScrollBar();
				AstroPixelProcessor.cpuVerticalScrollBar.setVisible( false );
				AstroPixelProcessor.cpuVerticalScrollBar.setOrientation( JScrollBar.VERTICAL );
				AstroPixelProcessor.cpuVerticalScrollBar.setMinimum( 0 );
				AstroPixelProcessor.cpuVerticalScrollBar.setMaximum( 0 );
			}
		}
		
		// The flags are set before the viewer is constructed; glEnabled is the flag
		// createCpuViewer sets back to false.
		ThreadPools.viewerActive = true;
		ThreadPools.viewerInitialized = true;
		AstroPixelProcessor.glEnabled = true;
			
		//create capabilities
		GLCapabilities caps = new GLCapabilities( AstroPixelProcessor.glProfile );

		//enable double buffering
		caps.setDoubleBuffered( true );
		
		// These log values held by the requested capabilities object. The depth-bits line is
		// written before setDepthBits further down, so it shows the value prior to the 24 or 16
		// chosen per mode.
		AstroPixelProcessor.logBuffer += "IMAGE VIEWER: OpenGL image viewer is hardware accelerated = " 
				+ caps.getHardwareAccelerated() 
				+ System.lineSeparator();
		AstroPixelProcessor.logBuffer += "IMAGE VIEWER: OpenGL image viewer is double buffered = "
				+ caps.getDoubleBuffered() 
				+ System.lineSeparator();
		AstroPixelProcessor.logBuffer += "IMAGE VIEWER: OpenGL image viewer has " 
				+ caps.getDepthBits() + " depth bits." 
				+ System.lineSeparator();
		
		if( AstroPixelProcessor.imageViewerDetached ) {
			
			//enable 24 bit depth buffer
			caps.setDepthBits( 24 );

			//create GL viewer
			ThreadPools.glViewer = new GlImageViewer( caps );
			
			//add scrollbar listeners
			AstroPixelProcessor.glHorizontalScrollBar.addAdjustmentListener( GlImageViewer.scrollListener );
			AstroPixelProcessor.glVerticalScrollBar.addAdjustmentListener( GlImageViewer.scrollListener );
			// Arrow clicks move 16 units, the same step every viewer kind here uses.
			AstroPixelProcessor.glHorizontalScrollBar.setUnitIncrement( 16 );
			AstroPixelProcessor.glVerticalScrollBar.setUnitIncrement( 16 );
			
			//set OpenGL version label
			if( AstroPixelProcessor.rendererLabel != null ) {
				// glVersionString must be non-null, since equals is called on it. The label text
				// changes only when it equals one of the three strings; otherwise the previous
				// text stays, but the color set below is applied regardless.
				if( ThreadPools.glViewer.glVersionString.equals( "isOpenGL4String" ) )
					AstroPixelProcessor.rendererLabel.setText( "openGL4" );
				else if( ThreadPools.glViewer.glVersionString.equals( "isOpenGL3String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL3" );
				else if( ThreadPools.glViewer.glVersionString.equals( "isOpenGL2String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL2" );
				AstroPixelProcessor.rendererLabel.setForeground( AstroPixelProcessor.glLabelColor );
				AstroPixelProcessor.rendererLabel.repaint();
			}

			//add listeners
			AstroPixelProcessor.glViewerWindow.addComponentListener( AstroPixelProcessor.viewerResizeListener );
			AstroPixelProcessor.glViewerWindow.addComponentListener( AstroPixelProcessor.panelListener );

			//add viewer and scrollbars
			AstroPixelProcessor.glViewerWindow.add( AstroPixelProcessor.topComponent, BorderLayout.NORTH );
			AstroPixelProcessor.glViewerWindow.add( ThreadPools.glViewer, BorderLayout.CENTER );
			AstroPixelProcessor.glViewerWindow.add( AstroPixelProcessor.glVerticalScrollBar, BorderLayout.EAST );
			AstroPixelProcessor.glViewerWindow.add( AstroPixelProcessor.glHorizontalScrollBar, BorderLayout.SOUTH );
			
			ScreenLayout.showGlViewer();
			
			//setup the main frame layout
			AstroPixelProcessor.layout = null;
			// A fresh GroupLayout replaces the previous one on each switch. Here only splitPane is
			// laid out, preferring 590 by 378 and able to grow up to Short.MAX_VALUE in both
			// directions.
			AstroPixelProcessor.layout = new GroupLayout( AstroPixelProcessor.contentPanel );
			AstroPixelProcessor.layout.setHorizontalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addComponent( AstroPixelProcessor.splitPane
								, GroupLayout.DEFAULT_SIZE
								, 590
								, Short.MAX_VALUE ) );
			AstroPixelProcessor.layout.setVerticalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addGroup( AstroPixelProcessor.layout.createSequentialGroup()
							.addComponent( AstroPixelProcessor.splitPane
									, GroupLayout.DEFAULT_SIZE
									, 378
									, Short.MAX_VALUE ) ) );
			// glPlaceholder takes the right side behind a zero-size divider at proportion 1.0. On
			// a 1200 px pane the divider lands at 1200, leaving the placeholder no width and the
			// left component the whole pane.
			AstroPixelProcessor.splitPane.setRightComponent( AstroPixelProcessor.glPlaceholder );
			AstroPixelProcessor.splitPane.setDividerSize( 0 );
			AstroPixelProcessor.splitPane.setDividerLocation( 1.0d );
			AstroPixelProcessor.contentPanel.setLayout( AstroPixelProcessor.layout );
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
		}
		else {
			
			//enable 16 bit depth buffer
			caps.setDepthBits( 16 );
			
			//create GL viewer
			ThreadPools.fallbackViewer = new GlFallbackImageViewer( caps );
			
			//add scrollbar listeners
			AstroPixelProcessor.cpuHorizontalScrollBar.addAdjustmentListener( GlFallbackImageViewer.scrollListener );
			AstroPixelProcessor.cpuVerticalScrollBar.addAdjustmentListener( GlFallbackImageViewer.scrollListener );
			AstroPixelProcessor.cpuHorizontalScrollBar.setUnitIncrement( 16 );
			AstroPixelProcessor.cpuVerticalScrollBar.setUnitIncrement( 16 );
			
			//set renderer label
			if( AstroPixelProcessor.rendererLabel != null ) {
				// Same label logic as the windowed branch, read from the fallback viewer's version
				// string.
				if( ThreadPools.fallbackViewer.glVersionString.equals( "isOpenGL4String" ) )
					AstroPixelProcessor.rendererLabel.setText( "openGL4" );
				else if( ThreadPools.fallbackViewer.glVersionString.equals( "isOpenGL3String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL3" );
				else if( ThreadPools.fallbackViewer.glVersionString.equals( "isOpenGL2String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL2" );
				AstroPixelProcessor.rendererLabel.setForeground( AstroPixelProcessor.glLabelColor );
				AstroPixelProcessor.rendererLabel.repaint();
			}
			
			//add image viewer and scrollbars to cpuContainer
			AstroPixelProcessor.cpuContainer.removeAll();
			AstroPixelProcessor.cpuContainer.add( ThreadPools.fallbackViewer, BorderLayout.CENTER );
			AstroPixelProcessor.cpuContainer.add( AstroPixelProcessor.cpuVerticalScrollBar, BorderLayout.EAST );
			AstroPixelProcessor.cpuContainer.add( AstroPixelProcessor.cpuHorizontalScrollBar, BorderLayout.SOUTH );
			AstroPixelProcessor.cpuContainer.doLayout();
			AstroPixelProcessor.cpuContainer.validate();
			AstroPixelProcessor.cpuContainer.repaint();
			
			//add cpuContainer to rightPanel
			AstroPixelProcessor.rightPanel.add( AstroPixelProcessor.cpuContainer, BorderLayout.CENTER );
			AstroPixelProcessor.rightPanel.doLayout();
			AstroPixelProcessor.rightPanel.validate();
			AstroPixelProcessor.rightPanel.repaint();	
			
			//add rightPanel to split pane
			AstroPixelProcessor.splitPane.setRightComponent( AstroPixelProcessor.rightPanel );
			AstroPixelProcessor.splitPane.setDividerSize( 24 );
			AstroPixelProcessor.splitPane.setDividerLocation( AstroPixelProcessor.viewerSplitRatio );
			
			//setup main frame
			AstroPixelProcessor.layout = null;
			AstroPixelProcessor.layout = new GroupLayout( AstroPixelProcessor.contentPanel );
			AstroPixelProcessor.layout.setHorizontalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addComponent( AstroPixelProcessor.topComponent
								, GroupLayout.DEFAULT_SIZE
								, 10
								, Short.MAX_VALUE )
						.addComponent( AstroPixelProcessor.splitPane
								, GroupLayout.DEFAULT_SIZE
								, 10
								, Short.MAX_VALUE ) );
			// Vertically topComponent is fixed at 60 px, since minimum and maximum both equal its
			// preferred size. After a related gap, splitPane takes the remaining height.
			AstroPixelProcessor.layout.setVerticalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addGroup( AstroPixelProcessor.layout.createSequentialGroup()
							.addComponent( AstroPixelProcessor.topComponent
									, GroupLayout.PREFERRED_SIZE
									, 60
									, GroupLayout.PREFERRED_SIZE )
							.addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
							.addComponent( AstroPixelProcessor.splitPane
									, GroupLayout.DEFAULT_SIZE
									, 378
									, Short.MAX_VALUE )));
						
			//add rightPanel listener
			AstroPixelProcessor.rightPanel.addComponentListener( AstroPixelProcessor.panelListener );
			// destroyOpenGlViewer's fallback branch removes this same pair from rightPanel, so
			// each embedded create and teardown stay paired.
			AstroPixelProcessor.rightPanel.addComponentListener( AstroPixelProcessor.viewerResizeListener );
			
			//show frame			
			AstroPixelProcessor.contentPanel.setLayout( AstroPixelProcessor.layout );
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
		}
	}
	
	/**
	 * Tears down the OpenGL viewer that exists: the GlImageViewer in its own window or else the
	 * embedded GlFallbackImageViewer.
	 */
	public static void destroyOpenGlViewer() {
			// No split ratio is recorded in this branch. The windowed viewer is created only in
			// detached mode, where the split pane is held at divider 1.0, so the ratio from the
			// last embedded layout is kept.
			if( ThreadPools.glViewer != null ) {
				
				//remove listeners and listener targets
				ThreadPools.glViewer.removeMouseListener( ThreadPools.glViewer );
				ThreadPools.glViewer.removeMouseMotionListener( ThreadPools.glViewer );
				ThreadPools.glViewer.removeMouseWheelListener( ThreadPools.glViewer );
				// Removing the viewer as a GLEventListener unhooks its own rendering callbacks
				// before destroy() is called below.
				ThreadPools.glViewer.removeGLEventListener( ThreadPools.glViewer );
				if( ViewerOptions.mouseDragEnabled ) {
					ThreadPools.glViewer.removeMouseListener( ThreadPools.viewerMouseListener );
					ThreadPools.glViewer.removeMouseMotionListener( ThreadPools.viewerMouseListener );
				}
				// A bar is unhooked only when both the static listener and the bar exist; its
				// field is then nulled so the next detached create builds a new AWT Scrollbar.
				if( GlImageViewer.scrollListener != null
						&& AstroPixelProcessor.glHorizontalScrollBar != null ) {
					AstroPixelProcessor.glHorizontalScrollBar
						.removeAdjustmentListener( GlImageViewer.scrollListener );
					AstroPixelProcessor.glHorizontalScrollBar = null;
				}
				if( GlImageViewer.scrollListener != null
						&& AstroPixelProcessor.glVerticalScrollBar != null ) {
					AstroPixelProcessor.glVerticalScrollBar
						.removeAdjustmentListener( GlImageViewer.scrollListener );
					AstroPixelProcessor.glVerticalScrollBar = null;
				}
				// scrollListener is a static field of GlImageViewer, so clearing it drops a
				// reference that would otherwise outlive this viewer instance.
				if( GlImageViewer.scrollListener != null ) {
					GlImageViewer.scrollListener = null;
				}
				
				//prepare main frame for the destruction of the OpenGL viewer
				AstroPixelProcessor.rightPanel.removeAll();
				
				//destroy OpenGL viewer
				ThreadPools.glViewer.destroy();
				
				//null OpenGL viewer object depedent objects
				GlImageViewer.glState = null;
				// Both static fields are cleared only after destroy() has returned, so they are
				// still set while destroy() runs.
				GlImageViewer.glCache = null;

				//null OpenGL viewer object
				ThreadPools.glViewer = null;
				
				//remove listeners
				AstroPixelProcessor.glViewerWindow.removeComponentListener( AstroPixelProcessor.viewerResizeListener );
				// These are the window listeners added in createOpenGlViewer's detached branch;
				// the window itself is disposed last, after its contents are removed.
				AstroPixelProcessor.glViewerWindow.removeComponentListener( AstroPixelProcessor.panelListener );
				AstroPixelProcessor.glViewerWindow.removeAll();
				
				AstroPixelProcessor.glHorizontalScrollBar = null;
				AstroPixelProcessor.glVerticalScrollBar = null;
				
				AstroPixelProcessor.glViewerWindow.dispose();
			}
			else if( ThreadPools.fallbackViewer != null ) {
				
				//remove listeners and listener targets
				ThreadPools.fallbackViewer.removeMouseListener( ThreadPools.fallbackViewer );
				ThreadPools.fallbackViewer.removeMouseMotionListener( ThreadPools.fallbackViewer );
				ThreadPools.fallbackViewer.removeMouseWheelListener( ThreadPools.fallbackViewer );
				ThreadPools.fallbackViewer.removeGLEventListener( ThreadPools.fallbackViewer );
				if( ViewerOptions.mouseDragEnabled ) {
					ThreadPools.fallbackViewer.removeMouseListener( ThreadPools.viewerMouseListener );
					ThreadPools.fallbackViewer.removeMouseMotionListener( ThreadPools.viewerMouseListener );
				}
				// Nulling these fields mirrors disposeCpuViewer, so either teardown path leaves
				// the embedded scrollbar fields null for the next create.
				if( GlFallbackImageViewer.scrollListener != null
						&& AstroPixelProcessor.cpuHorizontalScrollBar != null ) {
					AstroPixelProcessor.cpuHorizontalScrollBar
						.removeAdjustmentListener( GlFallbackImageViewer.scrollListener );
					AstroPixelProcessor.cpuHorizontalScrollBar = null;
				}
				if( GlFallbackImageViewer.scrollListener != null
						&& AstroPixelProcessor.cpuVerticalScrollBar != null ) {
					AstroPixelProcessor.cpuVerticalScrollBar
						.removeAdjustmentListener( GlFallbackImageViewer.scrollListener );
					AstroPixelProcessor.cpuVerticalScrollBar = null;
				}
				if( GlFallbackImageViewer.scrollListener != null ) {
					GlFallbackImageViewer.scrollListener = null;
				}
				
				//remember the divider position
				AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
				AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
				// Same ratio as in disposeCpuViewer. It is read while the split pane still holds the
				// viewer, so the later CPU or fallback layout can put the divider back where it
				// was.
				AstroPixelProcessor.viewerSplitRatio = (double)AstroPixelProcessor.viewerSplitDivider / (double)(AstroPixelProcessor.viewerSplitWidth - AstroPixelProcessor.splitPane.getDividerSize());
				
				//prepare main frame for the destruction of the OpenGL viewer
				AstroPixelProcessor.rightPanel.removeComponentListener( AstroPixelProcessor.panelListener );
				// This is the pair added to rightPanel by the embedded create paths; removing it
				// before removeAll stops resize callbacks reaching a viewer that is about to be
				// destroyed.
				AstroPixelProcessor.rightPanel.removeComponentListener( AstroPixelProcessor.viewerResizeListener );
				AstroPixelProcessor.rightPanel.removeAll();
				
				//destroy OpenGL fallback viewer
				ThreadPools.fallbackViewer.destroy();
				
				//null OpenGL fallback viewer object depedent objects
				GlFallbackImageViewer.glState = null;
				// As with the windowed viewer, the static state and cache are cleared only after
				// destroy() has run.
				GlFallbackImageViewer.glCache = null;
				
				//null OpenGL fallback viewer object
				ThreadPools.fallbackViewer = null;
				
				AstroPixelProcessor.cpuHorizontalScrollBar = null;
				AstroPixelProcessor.cpuVerticalScrollBar = null;
			}
	}
	
	/**
	 * Replaces any OpenGL viewer with a Swing CpuImageViewer inside a new JScrollPane. The viewer
	 * goes into its own window when detached, or into cpuContainer on the split pane otherwise.
	 * destroyOpenGlViewer handles whichever OpenGL viewer exists; an existing CPU viewer is not
	 * disposed by this method.
	 */
	public static void createCpuViewer() {
			
		AstroPixelProcessor.logBuffer += "IMAGE VIEWER: creating CPU image viewer..." 
				+ System.lineSeparator();
			
		//clean up any existing viewers
		destroyOpenGlViewer();

		//activate CPU viewer
		ThreadPools.viewerActive = true;
		ThreadPools.viewerInitialized = true;
		AstroPixelProcessor.glEnabled = false;
			
		// The label text is set here, and its color only at the end after either layout branch.
		if( AstroPixelProcessor.rendererLabel != null )
			AstroPixelProcessor.rendererLabel.setText( "  CPU  " );

		//create scroll pane
		AstroPixelProcessor.scrollPane = new JScrollPane();
		// The scroll pane has no border and shows each bar only when the viewer outgrows the
		// viewport.
		AstroPixelProcessor.scrollPane.setBorder( BorderFactory.createEmptyBorder() );
		AstroPixelProcessor.scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		AstroPixelProcessor.scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
		// The scrollbars are taken from the scroll pane rather than created, so they follow its
		// viewport. disposeCpuViewer later removes scrollListener from these same instances.
		AstroPixelProcessor.cpuHorizontalScrollBar = AstroPixelProcessor.scrollPane.getHorizontalScrollBar();
		AstroPixelProcessor.cpuVerticalScrollBar = AstroPixelProcessor.scrollPane.getVerticalScrollBar();
			
		//create a new CPU image viewer
		ThreadPools.cpuViewer = new CpuImageViewer( true );
		// The viewer listens to its own mouse events. disposeCpuViewer removes exactly these three
		// registrations.
		ThreadPools.cpuViewer.addMouseListener( ThreadPools.cpuViewer );
		ThreadPools.cpuViewer.addMouseMotionListener( ThreadPools.cpuViewer );
		ThreadPools.cpuViewer.addMouseWheelListener( ThreadPools.cpuViewer );
		// With the viewer as the viewport view, the scroll pane's bars and viewport follow the
		// viewer's preferred size.
		AstroPixelProcessor.scrollPane.setViewportView( ThreadPools.cpuViewer );
			
		//add scroll bar listeners
		AstroPixelProcessor.cpuHorizontalScrollBar.addAdjustmentListener( ThreadPools.cpuScrollListener );
		AstroPixelProcessor.cpuVerticalScrollBar.addAdjustmentListener( ThreadPools.cpuScrollListener );
		AstroPixelProcessor.cpuHorizontalScrollBar.setUnitIncrement( 16 );
		AstroPixelProcessor.cpuVerticalScrollBar.setUnitIncrement( 16 );
		// With wheel scrolling off in the pane, wheel events are handled only by the viewer's own
		// wheel listener registered above.
		AstroPixelProcessor.scrollPane.setWheelScrollingEnabled( false );	//no wheel panning
			
		if( AstroPixelProcessor.imageViewerDetached ) {
				
			// The window must exist before the listeners and components below are added to
			// cpuViewerWindow.
			ScreenLayout.createCpuViewerWindow();
			
			// Same detached layout as the OpenGL window case: only splitPane, because topComponent
			// moves into cpuViewerWindow below. glPlaceholder sits on the right behind a zero-size
			// divider at proportion 1.0.
			AstroPixelProcessor.layout = null;
			AstroPixelProcessor.layout = new GroupLayout( AstroPixelProcessor.contentPanel );
			AstroPixelProcessor.layout.setHorizontalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addComponent( AstroPixelProcessor.splitPane
								, GroupLayout.DEFAULT_SIZE
								, 590
								, Short.MAX_VALUE ) );
			AstroPixelProcessor.layout.setVerticalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addGroup( AstroPixelProcessor.layout.createSequentialGroup()
							.addComponent( AstroPixelProcessor.splitPane
									, GroupLayout.DEFAULT_SIZE
									, 378
									, Short.MAX_VALUE ) ) );
			AstroPixelProcessor.splitPane.setRightComponent( AstroPixelProcessor.glPlaceholder );
			AstroPixelProcessor.splitPane.setDividerSize( 0 );
			AstroPixelProcessor.splitPane.setDividerLocation( 1.0d );
			AstroPixelProcessor.contentPanel.setLayout( AstroPixelProcessor.layout );
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
				
			//add listeners
			AstroPixelProcessor.cpuViewerWindow.addComponentListener( AstroPixelProcessor.viewerResizeListener );
			AstroPixelProcessor.cpuViewerWindow.addComponentListener( AstroPixelProcessor.panelListener );
				
			//add viewer and scrollbars
			AstroPixelProcessor.cpuViewerWindow.add( AstroPixelProcessor.topComponent, BorderLayout.NORTH );
			AstroPixelProcessor.cpuViewerWindow.add( AstroPixelProcessor.scrollPane, BorderLayout.CENTER );
			
			ScreenLayout.showCpuViewer();
		}
		else {
				
			// The light gray line border is applied only in embedded mode.
			ThreadPools.cpuViewer.setBorder( BorderFactory.createLineBorder( Color.LIGHT_GRAY ) );
			
			AstroPixelProcessor.layout = null;
			AstroPixelProcessor.layout = new GroupLayout( AstroPixelProcessor.contentPanel );
			// Both rows prefer a 590 px width and may stretch; vertically topComponent is fixed at
			// 60 px and splitPane fills the rest.
			AstroPixelProcessor.layout.setHorizontalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addComponent( AstroPixelProcessor.topComponent
								, GroupLayout.DEFAULT_SIZE
								, 590
								, Short.MAX_VALUE )
						.addComponent( AstroPixelProcessor.splitPane
								, GroupLayout.DEFAULT_SIZE
								, 590
								, Short.MAX_VALUE ) );
			AstroPixelProcessor.layout.setVerticalGroup(
					AstroPixelProcessor.layout.createParallelGroup( GroupLayout.Alignment.LEADING )
						.addGroup( AstroPixelProcessor.layout.createSequentialGroup()
							.addComponent( AstroPixelProcessor.topComponent
									, GroupLayout.PREFERRED_SIZE
									, 60
									, GroupLayout.PREFERRED_SIZE )
							.addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
							.addComponent( AstroPixelProcessor.splitPane
									, GroupLayout.DEFAULT_SIZE
									, 378
									, Short.MAX_VALUE )));
			AstroPixelProcessor.splitPane.setRightComponent( AstroPixelProcessor.rightPanel );
			AstroPixelProcessor.splitPane.setDividerSize( 24 );
			// Uses the ratio saved by the last embedded teardown; see the worked example in
			// disposeCpuViewer.
			AstroPixelProcessor.splitPane.setDividerLocation( AstroPixelProcessor.viewerSplitRatio );
				
			// Clearing cpuContainer removes a fallback OpenGL viewer and its scrollbars if they
			// were still there.
			AstroPixelProcessor.cpuContainer.removeAll();
			AstroPixelProcessor.cpuContainer.add( AstroPixelProcessor.scrollPane, BorderLayout.CENTER );
			AstroPixelProcessor.cpuContainer.validate();
			AstroPixelProcessor.cpuContainer.repaint();
				
			// Component listeners are not de-duplicated, so every add here must be matched by the
			// removeComponentListener in disposeCpuViewer before the next switch. Otherwise
			// panelListener fires once per registration.
			AstroPixelProcessor.rightPanel.addComponentListener( AstroPixelProcessor.panelListener );
			AstroPixelProcessor.rightPanel.addComponentListener( AstroPixelProcessor.viewerResizeListener );
			AstroPixelProcessor.rightPanel.add( AstroPixelProcessor.cpuContainer, BorderLayout.CENTER );
			AstroPixelProcessor.rightPanel.validate();
			AstroPixelProcessor.rightPanel.repaint();
			
			AstroPixelProcessor.contentPanel.setLayout( AstroPixelProcessor.layout );
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
		}
			
		//set label color
		if( AstroPixelProcessor.rendererLabel != null ) {
			// The CPU label color is applied in both modes.
			AstroPixelProcessor.rendererLabel.setForeground( AstroPixelProcessor.cpuLabelColor );
			AstroPixelProcessor.rendererLabel.repaint();
		}
	}
        	
	/**
	 * Switches to the CPU viewer after an OpenGL failure and shows the given image there. The
	 * viewer is rebuilt and a relayout scheduled before the console lines are written. A four-band
	 * image is first converted on ThreadPools.executor while this thread waits. Any other band
	 * count is passed straight to ThreadPools.cpuViewer, which createCpuViewer has just assigned.
	 */
	public static void showImageWithCpuFallback( BufferedImage image, int imageType, String name, int bandCount, String description ) {
		
		//re-create the CPU fallback viewer
		createCpuViewer();
		
		//trigger relayout
		ChartLayoutListener.scheduleRelayout();
		
		// These lines go to ConsolePanel, unlike the logBuffer messages of the create methods.
		ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" 
				+ System.lineSeparator() 
				+ "IMAGE VIEWER: OpenGL image viewer ran into an error...");
		
		if( bandCount == 4 ) {
			// convert the image data to a ushort BufferedImage
			ImageConversionTask converter = new ImageConversionTask( image, 1.0f );
			// The Future returned by submit is discarded; completion is read from the converter
			// itself, polled every 10 ms. Interrupts during the sleep are swallowed, so the loop
			// ends only when isDone is true.
			ThreadPools.executor.submit( converter );
			while( !converter.isDone() ) {
				try { Thread.sleep( 10 ); } 
				catch( InterruptedException err ) { }
			}
			BufferedImage convertedImage = null;
			try {
				// Since isDone is already true, get returns without waiting. If conversion threw,
				// the ExecutionException is logged and no image is shown. An interruption or
				// cancellation is ignored and likewise shows nothing.
				convertedImage = converter.get();
			
				//show image on CPU viewer
				ThreadPools.cpuViewer.show( convertedImage, imageType, name, bandCount, description );
			}
			catch( InterruptedException err ) { }
			catch( ExecutionException err ) { ErrorLogger.log( err, "FloatsToUshortBufferedImageConverterWorker" ); } 
			catch( CancellationException err ) { }
		}
		else {
			//show image directly on CPU viewer
			ThreadPools.cpuViewer.show( image, imageType, name, bandCount, description );
		}
	}
}
