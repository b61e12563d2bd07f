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
 * static fields of AstroPixelProcessor and ProcessingContext. Each create method first tears down
 * the other kind of viewer.
 */
public class ImageViewerSwitcher {
	
	/**
	 * Does nothing unless a CPU viewer exists. Listeners are detached first, then the viewer is
	 * told to stop, and the method waits for it to stop before dropping the reference.
	 */
	public static void disposeViewers() {
		if( ProcessingContext.cpuViewer != null ) {
			ProcessingContext.cpuViewer.removeMouseListener( ProcessingContext.cpuViewer );
			ProcessingContext.cpuViewer.removeMouseMotionListener( ProcessingContext.cpuViewer );
			ProcessingContext.cpuViewer.removeMouseWheelListener(ProcessingContext.cpuViewer);
			// The drag handler is removed only when drag panning is enabled, so the flag must have
			// the same value it had when the handler was added.
			if(ViewerOptions.dragPanEnabled) {
				ProcessingContext.cpuViewer.removeMouseListener( ProcessingContext.dragHandler );
				ProcessingContext.cpuViewer.removeMouseMotionListener( ProcessingContext.dragHandler );
			}
			AstroPixelProcessor.cpuHorizontalScrollBar.removeAdjustmentListener( ProcessingContext.scrollListener );
			AstroPixelProcessor.cpuVerticalScrollBar.removeAdjustmentListener( ProcessingContext.scrollListener );
			AstroPixelProcessor.rightPanel.removeAll();
			AstroPixelProcessor.cpuHorizontalScrollBar = null;
			AstroPixelProcessor.cpuVerticalScrollBar = null;
			AstroPixelProcessor.cpuScrollPane = null;
			// running = false is the stop signal. Clearing sharedState and pendingImage leaves the
			// viewer nothing further to draw.
			ProcessingContext.cpuViewer.running = false;
			CpuImageViewer.sharedState = null;
			ProcessingContext.cpuViewer.pendingImage = null;
			//wait until the viewer has stopped
			while(!ProcessingContext.cpuViewer.stopped) {
				// An interrupt is swallowed and the wait goes on; this method returns only once
				// the viewer has set stopped, so the listeners and scrollbars are already detached
				// while it winds down.
				try { Thread.sleep( 1 ); } catch (InterruptedException err) { }
			}
			// The reference is cleared only after the viewer reports stopped, so nothing below
			// runs while it may still be drawing.
			ProcessingContext.cpuViewer = null;
			if( AstroPixelProcessor.useAwtRendering ) {
				AstroPixelProcessor.viewerWindow.removeComponentListener( AstroPixelProcessor.viewerResizeListener );
				AstroPixelProcessor.viewerWindow.removeComponentListener( AstroPixelProcessor.panelListener );
				AstroPixelProcessor.viewerWindow.removeAll();
				AstroPixelProcessor.viewerWindow.dispose();
			}
			else {
				AstroPixelProcessor.rightPanel.removeComponentListener( AstroPixelProcessor.panelListener );
				AstroPixelProcessor.rightPanel.removeAll();
				AstroPixelProcessor.splitWidth = AstroPixelProcessor.splitPane.getWidth();
				AstroPixelProcessor.dividerLocation = AstroPixelProcessor.splitPane.getDividerLocation();
				// The divider position is stored as a fraction of the usable width so it can be
				// restored later with setDividerLocation(double). For example, a width of 1224, a
				// divider size of 24 and a location of 900 give 900 / 1200 = 0.75.
				AstroPixelProcessor.dividerRatio = (double)AstroPixelProcessor.dividerLocation / (double)(AstroPixelProcessor.splitWidth - AstroPixelProcessor.splitPane.getDividerSize());
			}
		}
	}

	/**
	 * Disposes any CPU viewer, then builds either a GlImageViewer in a separate window (AWT
	 * rendering) or a GlFallbackImageViewer embedded in the split pane.
	 */
	public static void createOpenGlViewer() {

		AstroPixelProcessor.logText += "IMAGE VIEWER: creating OpenGL image viewer..." 
				+ System.lineSeparator();
		
		//clean up any existing viewers
		disposeViewers();
		
		if( AstroPixelProcessor.useAwtRendering ) {
			// Scrollbars are created only when missing, so they are reused across switches until a
			// destroy call nulls them.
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
			// New Swing scrollbars start hidden with a 0..0 range until an image sets their
			// extent.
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
		
		// The active flags are set before the viewer is constructed.
		ProcessingContext.viewerActive = true;
		ProcessingContext.viewerInitialized = true;
		AstroPixelProcessor.glViewerActive = true;
			
		//create capabilities
		GLCapabilities caps = new GLCapabilities( AstroPixelProcessor.glProfile );

		//enable double buffering
		caps.setDoubleBuffered( true );
		
		// These values are logged before setDepthBits is called below, so the depth bits shown are
		// the capability defaults, not the 24 or 16 requested later.
		AstroPixelProcessor.logText += "IMAGE VIEWER: OpenGL image viewer is hardware accelerated = " 
				+ caps.getHardwareAccelerated() 
				+ System.lineSeparator();
		AstroPixelProcessor.logText += "IMAGE VIEWER: OpenGL image viewer is double buffered = "
				+ caps.getDoubleBuffered() 
				+ System.lineSeparator();
		AstroPixelProcessor.logText += "IMAGE VIEWER: OpenGL image viewer has " 
				+ caps.getDepthBits() + " depth bits." 
				+ System.lineSeparator();
		
		if( AstroPixelProcessor.useAwtRendering ) {
			
			//enable 24 bit depth buffer
			caps.setDepthBits( 24 );

			//create GL viewer
			ProcessingContext.glViewer = new GlImageViewer( caps );
			
			//add scrollbar listeners
			AstroPixelProcessor.glHorizontalScrollBar.addAdjustmentListener( GlImageViewer.scrollListener );
			AstroPixelProcessor.glVerticalScrollBar.addAdjustmentListener( GlImageViewer.scrollListener );
			AstroPixelProcessor.glHorizontalScrollBar.setUnitIncrement( 16 );
			AstroPixelProcessor.glVerticalScrollBar.setUnitIncrement( 16 );
			
			//set OpenGL version label
			if( AstroPixelProcessor.rendererLabel != null ) {
				// If glVersionString matches none of these tokens, the label text stays as it was,
				// but the colour below is still applied.
				if( ProcessingContext.glViewer.glVersionString.equals( "isOpenGL4String" ) )
					AstroPixelProcessor.rendererLabel.setText( "openGL4" );
				else if( ProcessingContext.glViewer.glVersionString.equals( "isOpenGL3String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL3" );
				else if( ProcessingContext.glViewer.glVersionString.equals( "isOpenGL2String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL2" );
				AstroPixelProcessor.rendererLabel.setForeground( AstroPixelProcessor.glLabelColor );
				AstroPixelProcessor.rendererLabel.repaint();
			}

			//add listeners
			AstroPixelProcessor.glWindow.addComponentListener( AstroPixelProcessor.viewerResizeListener );
			AstroPixelProcessor.glWindow.addComponentListener( AstroPixelProcessor.panelListener );

			//add viewer and scrollbars
			AstroPixelProcessor.glWindow.add( AstroPixelProcessor.topComponent, BorderLayout.NORTH );
			AstroPixelProcessor.glWindow.add( ProcessingContext.glViewer, BorderLayout.CENTER );
			AstroPixelProcessor.glWindow.add( AstroPixelProcessor.glVerticalScrollBar, BorderLayout.EAST );
			AstroPixelProcessor.glWindow.add( AstroPixelProcessor.glHorizontalScrollBar, BorderLayout.SOUTH );
			
			ScreenLayout.showGlViewer();
			
			//setup the main frame layout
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
			// The right side gets only a placeholder, with no divider and the location at 1.0, so
			// the left component fills the main window while the image sits in its own window.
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
			ProcessingContext.glFallbackViewer = new GlFallbackImageViewer( caps );
			
			//add scrollbar listeners
			AstroPixelProcessor.cpuHorizontalScrollBar.addAdjustmentListener( GlFallbackImageViewer.scrollListener );
			AstroPixelProcessor.cpuVerticalScrollBar.addAdjustmentListener( GlFallbackImageViewer.scrollListener );
			AstroPixelProcessor.cpuHorizontalScrollBar.setUnitIncrement( 16 );
			AstroPixelProcessor.cpuVerticalScrollBar.setUnitIncrement( 16 );
			
			//set renderer label
			if( AstroPixelProcessor.rendererLabel != null ) {
				if( ProcessingContext.glFallbackViewer.glVersionString.equals( "isOpenGL4String" ) )
					AstroPixelProcessor.rendererLabel.setText( "openGL4" );
				else if( ProcessingContext.glFallbackViewer.glVersionString.equals( "isOpenGL3String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL3" );
				else if( ProcessingContext.glFallbackViewer.glVersionString.equals( "isOpenGL2String" ) ) 
					AstroPixelProcessor.rendererLabel.setText( "openGL2" );
				AstroPixelProcessor.rendererLabel.setForeground( AstroPixelProcessor.glLabelColor );
				AstroPixelProcessor.rendererLabel.repaint();
			}
			
			//add image viewer and scrollbars to cpuContainer
			AstroPixelProcessor.cpuContainer.removeAll();
			AstroPixelProcessor.cpuContainer.add( ProcessingContext.glFallbackViewer, BorderLayout.CENTER );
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
			// Restores the fraction saved when the previous viewer was removed.
			AstroPixelProcessor.splitPane.setDividerLocation( AstroPixelProcessor.dividerRatio );
			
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
			
			//show frame			
			AstroPixelProcessor.contentPanel.setLayout( AstroPixelProcessor.layout );
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
		}
	}
	
	/**
	 * Both branches run only when useAwtRendering is set; otherwise this method changes nothing.
	 * If a GlImageViewer exists, it is torn down and any fallback viewer is left alone.
	 */
	public static void destroyOpenGlViewer() {
		if( AstroPixelProcessor.useAwtRendering ) {
			if( ProcessingContext.glViewer != null ) {
				
				//remove listeners and listener targets
				ProcessingContext.glViewer.removeMouseListener( ProcessingContext.glViewer );
				ProcessingContext.glViewer.removeMouseMotionListener( ProcessingContext.glViewer );
				ProcessingContext.glViewer.removeMouseWheelListener( ProcessingContext.glViewer );
				ProcessingContext.glViewer.removeGLEventListener( ProcessingContext.glViewer );
				if( ViewerOptions.dragPanEnabled ) {
					ProcessingContext.glViewer.removeMouseListener( ProcessingContext.dragHandler );
					ProcessingContext.glViewer.removeMouseMotionListener( ProcessingContext.dragHandler );
				}
				// Each scrollbar must drop the listener before its reference is nulled, because
				// after that the registration can no longer be reached. Nulling the scrollbars
				// makes createOpenGlViewer build fresh ones.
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
				if( GlImageViewer.scrollListener != null ) {
					GlImageViewer.scrollListener = null;
				}
				
				//prepare main frame for the destruction of the OpenGL viewer
				AstroPixelProcessor.rightPanel.removeAll();
				
				//destroy OpenGL viewer
				ProcessingContext.glViewer.destroy();
				
				//null OpenGL viewer object depedent objects
				GlImageViewer.glState = null;
				GlImageViewer.glCache = null;

				//null OpenGL viewer object
				ProcessingContext.glViewer = null;
				
				//remove listeners
				AstroPixelProcessor.glWindow.removeComponentListener( AstroPixelProcessor.viewerResizeListener );
				AstroPixelProcessor.glWindow.removeComponentListener( AstroPixelProcessor.panelListener );
				AstroPixelProcessor.glWindow.removeAll();
				
				AstroPixelProcessor.glHorizontalScrollBar = null;
				AstroPixelProcessor.glVerticalScrollBar = null;
				
				AstroPixelProcessor.glWindow.dispose();
			}
			else if( ProcessingContext.glFallbackViewer != null ) {
				
				//remove listeners and listener targets
				ProcessingContext.glFallbackViewer.removeMouseListener( ProcessingContext.glFallbackViewer );
				ProcessingContext.glFallbackViewer.removeMouseMotionListener( ProcessingContext.glFallbackViewer );
				ProcessingContext.glFallbackViewer.removeMouseWheelListener( ProcessingContext.glFallbackViewer );
				ProcessingContext.glFallbackViewer.removeGLEventListener( ProcessingContext.glFallbackViewer );
				if( ViewerOptions.dragPanEnabled ) {
					ProcessingContext.glFallbackViewer.removeMouseListener( ProcessingContext.dragHandler );
					ProcessingContext.glFallbackViewer.removeMouseMotionListener( ProcessingContext.dragHandler );
				}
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
				AstroPixelProcessor.splitWidth = AstroPixelProcessor.splitPane.getWidth();
				AstroPixelProcessor.dividerLocation = AstroPixelProcessor.splitPane.getDividerLocation();
				// Same ratio as in disposeViewers. It is read while the split pane still holds the
				// viewer, so the later CPU or fallback layout can put the divider back where it
				// was.
				AstroPixelProcessor.dividerRatio = (double)AstroPixelProcessor.dividerLocation / (double)(AstroPixelProcessor.splitWidth - AstroPixelProcessor.splitPane.getDividerSize());
				
				//prepare main frame for the destruction of the OpenGL viewer
				AstroPixelProcessor.rightPanel.removeComponentListener( AstroPixelProcessor.panelListener );
				AstroPixelProcessor.rightPanel.removeAll();
				
				//destroy OpenGL fallback viewer
				ProcessingContext.glFallbackViewer.destroy();
				
				//null OpenGL fallback viewer object depedent objects
				GlFallbackImageViewer.glState = null;
				GlFallbackImageViewer.glCache = null;
				
				//null OpenGL fallback viewer object
				ProcessingContext.glFallbackViewer = null;
				
				AstroPixelProcessor.cpuHorizontalScrollBar = null;
				AstroPixelProcessor.cpuVerticalScrollBar = null;
			}
		}
	}
	
	/**
	 * Destroys any OpenGL viewer, then builds a CPU viewer, either in its own window (AWT
	 * rendering) or embedded in the split pane.
	 */
	public static void createCpuViewer() {
			
		AstroPixelProcessor.logText += "IMAGE VIEWER: creating CPU image viewer..." 
				+ System.lineSeparator();
			
		//clean up any existing viewers
		destroyOpenGlViewer();

		//activate CPU viewer
		ProcessingContext.viewerActive = true;
		ProcessingContext.viewerInitialized = true;
		AstroPixelProcessor.glViewerActive = false;
			
		if( AstroPixelProcessor.rendererLabel != null )
			AstroPixelProcessor.rendererLabel.setText( "  CPU  " );

		//create scroll pane
		AstroPixelProcessor.cpuScrollPane = new JScrollPane();
		AstroPixelProcessor.cpuScrollPane.setBorder( BorderFactory.createEmptyBorder() );
		AstroPixelProcessor.cpuScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		AstroPixelProcessor.cpuScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
		// The scrollbars are taken from the scroll pane rather than created, so they follow its
		// viewport. disposeViewers later removes scrollListener from these same instances.
		AstroPixelProcessor.cpuHorizontalScrollBar = AstroPixelProcessor.cpuScrollPane.getHorizontalScrollBar();
		AstroPixelProcessor.cpuVerticalScrollBar = AstroPixelProcessor.cpuScrollPane.getVerticalScrollBar();
			
		//create a new CPU image viewer
		ProcessingContext.cpuViewer = new CpuImageViewer( true );
		// The viewer listens to its own mouse events. disposeViewers removes exactly these three
		// registrations.
		ProcessingContext.cpuViewer.addMouseListener( ProcessingContext.cpuViewer );
		ProcessingContext.cpuViewer.addMouseMotionListener( ProcessingContext.cpuViewer );
		ProcessingContext.cpuViewer.addMouseWheelListener( ProcessingContext.cpuViewer );
		AstroPixelProcessor.cpuScrollPane.setViewportView( ProcessingContext.cpuViewer );
			
		//add scroll bar listeners
		AstroPixelProcessor.cpuHorizontalScrollBar.addAdjustmentListener( ProcessingContext.scrollListener );
		AstroPixelProcessor.cpuVerticalScrollBar.addAdjustmentListener( ProcessingContext.scrollListener );
		AstroPixelProcessor.cpuHorizontalScrollBar.setUnitIncrement( 16 );
		AstroPixelProcessor.cpuVerticalScrollBar.setUnitIncrement( 16 );
		// Wheel events are left to the viewer's own wheel listener registered above.
		AstroPixelProcessor.cpuScrollPane.setWheelScrollingEnabled( false );	//no wheel panning
			
		if( AstroPixelProcessor.useAwtRendering ) {
				
			// The window must exist before the listeners and components below are added to
			// viewerWindow.
			ScreenLayout.createCpuViewerWindow();
			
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
			AstroPixelProcessor.viewerWindow.addComponentListener( AstroPixelProcessor.viewerResizeListener );
			AstroPixelProcessor.viewerWindow.addComponentListener( AstroPixelProcessor.panelListener );
				
			//add viewer and scrollbars
			AstroPixelProcessor.viewerWindow.add( AstroPixelProcessor.topComponent, BorderLayout.NORTH );
			AstroPixelProcessor.viewerWindow.add( AstroPixelProcessor.cpuScrollPane, BorderLayout.CENTER );
			
			ScreenLayout.showCpuViewer();
		}
		else {
				
			// The border is applied only in the embedded layout.
			ProcessingContext.cpuViewer.setBorder( BorderFactory.createLineBorder( Color.LIGHT_GRAY ) );
			
			AstroPixelProcessor.layout = null;
			AstroPixelProcessor.layout = new GroupLayout( AstroPixelProcessor.contentPanel );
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
			AstroPixelProcessor.splitPane.setDividerLocation( AstroPixelProcessor.dividerRatio );
				
			AstroPixelProcessor.cpuContainer.removeAll();
			AstroPixelProcessor.cpuContainer.add( AstroPixelProcessor.cpuScrollPane, BorderLayout.CENTER );
			AstroPixelProcessor.cpuContainer.validate();
			AstroPixelProcessor.cpuContainer.repaint();
				
			// Component listeners are not de-duplicated, so every add here must be matched by the
			// removeComponentListener in disposeViewers before the next switch. Otherwise
			// panelListener fires once per registration.
			AstroPixelProcessor.rightPanel.addComponentListener( AstroPixelProcessor.panelListener );
			AstroPixelProcessor.rightPanel.add( AstroPixelProcessor.cpuContainer, BorderLayout.CENTER );
			AstroPixelProcessor.rightPanel.validate();
			AstroPixelProcessor.rightPanel.repaint();
			
			AstroPixelProcessor.contentPanel.setLayout( AstroPixelProcessor.layout );
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
		}
			
		//set label color
		if( AstroPixelProcessor.rendererLabel != null ) {
			AstroPixelProcessor.rendererLabel.setForeground( AstroPixelProcessor.cpuLabelColor );
			AstroPixelProcessor.rendererLabel.repaint();
		}
	}
        	
	/**
	 * Falls back to the CPU viewer after an OpenGL failure and shows the given image there.
	 * Four-band images are converted first, and any other band count is written unchanged.
	 */
	public static void showImageWithCpuFallback( BufferedImage image, int bits, String type, int bandCount, String position ) {
		
		//re-create the CPU fallback viewer
		createCpuViewer();
		
		//trigger relayout
		ChartLayoutListener.scheduleRelayout();
		
		ConsolePanel.logError("IMAGE VIEWER: disabling openGL image viewer" 
				+ System.lineSeparator() 
				+ "IMAGE VIEWER: OpenGL image viewer ran into an error...");
		
		if( bandCount == 4 ) {
			// convert the image data to a ushort BufferedImage
			ImageConversionTask converter = new ImageConversionTask( image, 1.0f );
			// The submitted task object itself is polled and read, not the Future that submit
			// returns. The calling thread blocks here in 10 ms steps until the conversion ends.
			ProcessingContext.threadPool.submit( converter );
			while( !converter.isDone() ) {
				try { Thread.sleep( 10 ); } 
				catch( InterruptedException err ) { }
			}
			BufferedImage convertedImage = null;
			try {
				// After the isDone loop, get returns without waiting. On interrupt or cancellation
				// nothing is logged and no image is written. On an execution failure the error is
				// logged and the viewer stays empty.
				convertedImage = converter.get();
			
				//show image on CPU viewer
				ProcessingContext.cpuViewer.writeImage( convertedImage, bits, type, bandCount, position );
			}
			catch( InterruptedException err ) { }
			catch( ExecutionException err ) { ErrorLogger.log( err, "FloatsToUshortBufferedImageConverterWorker" ); } 
			catch( CancellationException err ) { }
		}
		else {
			//show image directly on CPU viewer
			ProcessingContext.cpuViewer.writeImage( image, bits, type, bandCount, position );
		}
		image = null;
	}
}
