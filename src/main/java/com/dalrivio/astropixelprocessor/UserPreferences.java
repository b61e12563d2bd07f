/*
 * Keeps user settings and window geometry across runs in a per-user java.util.prefs node, with all
 * state held in static fields. initDefaults fills the default* fields, several of them from
 * ScreenLayout.computeLayout. loadPreferences then reads each key with its default as fallback and
 * copies the results into static fields of AstroPixelProcessor and ScreenLayout. It falls back to
 * defaults when the store cannot be reached or a stored screen ID is out of range. The save
 * methods work the other way: each reads the live value from those classes, writes and flushes its
 * keys, and reports the outcome on ConsolePanel.
 */
package com.dalrivio.astropixelprocessor;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.System.lineSeparator;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import unnamed.ChartLayoutListener;

//  This class stores and retrieves the user's preferences between sessions of the program.

public class UserPreferences {

    /**
     * Collects the messages from access checking and loading as one growing string, each message
     * ending with the platform line separator. Nothing in this class clears it, so a repeated load
     * keeps appending. The save methods report on ConsolePanel instead and never add to it.
     */
    public static String      log                                   = "";
    /**
     * Put in front of every message. Each message text itself begins with a space, so the prefix's
     * trailing space and that one leave two spaces before the text.
     */
    public static String      logPrefix                             = "USER PREFERENCES : ";
    /**
     * One node shared by every read and write in this class, resolved once when the class
     * initialises. All keys used below live flat in this single node, so a new key must not reuse
     * an existing name.
     */
    private static final Preferences preferences                    = Preferences.userRoot().node("astropixelprocessor");

    /**
     * Set by initDefaults from the user.home system property. It is the fallback value for the
     * working.directory key and the folder used when a stored folder has vanished, so initDefaults
     * has to run before loadPreferences or resetToDefaults.
     */
    public static String      userHome;
    /**
     * Holds the path string as read from the store. saveWorkingDirectory overwrites it from
     * workingDirectoryFile before writing it back.
     */
    private static String     workingDirectory;
    /**
     * The directory in effect: the stored folder if it still exists, otherwise the user home
     * folder.
     */
    public static File        workingDirectoryFile;
    /**
     * Becomes TRUE when the working directory resolves to the user home folder, whether stored as
     * that path, substituted because the stored folder is gone, or set by a reset. No method in
     * this class sets it back to FALSE.
     */
    public static Boolean     defaultDirectoryUsed                  = FALSE;

    // Main frame
    private static int        defaultMainFrameScreenID;
    /**
     * Each window value comes in a pair: the default* field holds the value derived from
     * computeLayout, and the plain field holds the value in effect. Every assignment to a plain
     * geometry field in this class is followed by a copy into the matching ScreenLayout field, so
     * the two stay equal.
     */
    private static int        mainFrameScreenID;
    private static int        defaultMainFrameX;
    private static int        mainFrameX;
    private static int        defaultMainFrameY;
    private static int        mainFrameY;
    private static int        defaultMainFrameWidth;
    private static int        mainFrameWidth;
    private static int        defaultMainFrameHeight;
    private static int        mainFrameHeight;

    // Frame list
    private static int        defaultFrameListScreenID;
    /**
     * The frame list values are only written to the store while the frame list is detached. While
     * it is attached, the stored frame list geometry keeps whatever a detached session last saved.
     */
    private static int        frameListScreenID;
    private static int        defaultFrameListX;
    private static int        frameListX;
    private static int        defaultFrameListY;
    private static int        frameListY;
    private static int        defaultFrameListWidth;
    private static int        frameListWidth;
    private static int        defaultFrameListHeight;
    private static int        frameListHeight;

    // Image viewer
    private static int        defaultImageViewerMode;
    /**
     * Integer viewer kind, mirrored into ScreenLayout.activeViewerKind. The messages in this class
     * label the value 1 as CPU and any other value as OpenGL.
     */
    private static int        imageViewerMode;
    private static int        defaultImageViewerScreenID;
    private static int        imageViewerScreenID;
    private static int        defaultImageViewerX;
    private static int        imageViewerX;
    private static int        defaultImageViewerY;
    private static int        imageViewerY;
    private static int        defaultImageViewerWidth;
    private static int        imageViewerWidth;
    private static int        defaultImageViewerHeight;
    private static int        imageViewerHeight;

    /**
     * Unlike the geometry defaults, the behaviour defaults from here on are fixed values set in
     * initDefaults. The exceptions are the split location and the thread count, which are derived
     * from other values.
     */
    private static boolean    defaultTooltipsMode;
    private static boolean    tooltipsMode;
    private static boolean    defaultConsoleMode;
    private static boolean    consoleMode;
    /**
     * Has no default field. Both loadPreferences and resetToDefaults use a literal false in its
     * place.
     */
    private static boolean    consoleWindowMode;
    private static boolean    defaultSoundOnCompletion;
    private static boolean    soundOnCompletion;
    private static String     defaultSoundTune;
    private static String     soundTune;
    private static boolean    defaultDetachFrameList;
    private static boolean    detachFrameList;
    /**
     * Divider position of the top/bottom split, in the same units as the main frame height.
     * splitRatio, by contrast, is a fraction used for the image viewer split.
     */
    private static int        defaultSplitLocation;
    private static int        splitLocation;
    private static double     defaultSplitRatio;
    private static double     splitRatio;
    private static boolean    defaultDetachImageViewer;
    private static boolean    detachImageViewer;
    /**
     * Derived from AstroPixelProcessor.availableCpuThreads, so that value has to be set before
     * initDefaults runs.
     */
    private static int        defaultCpuThreads;
    private static int        cpuThreads;
    /**
     * Thirteen tune names, publicly readable. loadPreferences accepts any stored tune string and
     * does not check it against this array.
     */
    public static final String[] soundTuneNames = {
            "Alarm 1","Alarm 2","Applause","Arcade","Dog","Flute","Futuristic","Gong","Lion","Little Bird","Retro Game","Sweep","Trumpets"
    };
    /**
     * Set TRUE only at the end of a load that raised none of the caught exceptions. Because
     * loadPreferences takes its else branch when this is already TRUE, a second call resets every
     * setting to its default instead of reloading.
     */
    private static Boolean    preferencesLoaded                     = FALSE;


    /**
     * Must run before loadPreferences, because loading passes the default* fields as fallbacks and
     * resetToDefaults reads userHome. The layout is computed for the state in which neither the
     * frame list nor the image viewer is detached. The geometry defaults therefore describe that
     * state.
     */
    public static void initDefaults() {

        // Read before anything else, since resolveWorkingDirectory and resetToDefaults both fall
        // back to this value.
        userHome = System.getProperty("user.home");

        //  Setup the default screen layout and determine the default Main Frame panel sizes accordingly.
        defaultDetachFrameList = false;
        defaultDetachImageViewer = false;
        // computeLayout fills the ScreenLayout geometry fields, which the lines below read back
        // into the default* fields. This call therefore has to come before them.
        ScreenLayout.computeLayout(defaultDetachFrameList,defaultDetachImageViewer);

        // Main frame
        defaultMainFrameScreenID  = 0;
        defaultMainFrameX = ScreenLayout.mainWindowX;
        defaultMainFrameY = ScreenLayout.mainWindowY;
        defaultMainFrameWidth  = ScreenLayout.mainWindowWidth;
        defaultMainFrameHeight = ScreenLayout.mainWindowHeight;

        // Frame list
        defaultFrameListScreenID  = 0;
        defaultFrameListX = ScreenLayout.frameListX;
        defaultFrameListY = ScreenLayout.frameListY;
        defaultFrameListWidth  = ScreenLayout.frameListWidth;
        defaultFrameListHeight = ScreenLayout.frameListHeight;

        // Image viewer
        defaultImageViewerMode = 0;
        defaultImageViewerScreenID  = 0;
        defaultImageViewerX = ScreenLayout.viewerX;
        defaultImageViewerY = ScreenLayout.viewerY;
        defaultImageViewerWidth  = ScreenLayout.viewerWidth;
        defaultImageViewerHeight = ScreenLayout.viewerHeight;

        defaultTooltipsMode = true;
        defaultConsoleMode = true;
        // The cast truncates toward zero. A default main height of 1000 gives 800, and a height of
        // 1001 gives 800.8, which is stored as 800.
        defaultSplitLocation = (int)(0.8 * defaultMainFrameHeight);
        defaultSplitRatio = 0.33 ;
        defaultSoundOnCompletion = true;
        // Gong is one of the entries in soundTuneNames.
        defaultSoundTune = "Gong";
        // Leaves one thread free: with 8 available threads the default is 7. With a single
        // available thread the default is 0. Loading later raises that to 1 through its clamp, and
        // resetToDefaults raises it through Math.max.
        defaultCpuThreads = AstroPixelProcessor.availableCpuThreads - 1;

    }

    /**
     * The access check runs first on every call, so its test key is toggled even when the load is
     * then skipped. A failed check, a repeated call, or a caught exception during reading all end
     * in resetToDefaults. Inside the try, each key is read with its default as fallback. A missing
     * key, or a stored value the typed getter cannot parse, therefore yields the default rather
     * than an error.
     */
    public static void loadPreferences() {
        if (canAccessPreferences() && ! preferencesLoaded) {
            try {

                // When the key is absent the user home path comes back. resolveWorkingDirectory
                // then finds it equal to userHome and marks the default directory as used.
                workingDirectory = preferences.get("working.directory", userHome);
                workingDirectoryFile = resolveWorkingDirectory();

                // getBoolean returns the default when the stored text is neither true nor false,
                // case ignored.
                tooltipsMode = preferences.getBoolean("tooltips.mode", defaultTooltipsMode);
                // Each loaded setting is mirrored into a static field of AstroPixelProcessor,
                // where the rest of the program reads it. The matching save method reads the value
                // back from that same field.
                AstroPixelProcessor.toolTipsEnabled = tooltipsMode;
                log += logPrefix + " the stored Tool Tip mode is: " + tooltipsMode + System.lineSeparator();

                consoleMode = preferences.getBoolean("console.mode", defaultConsoleMode);
                AstroPixelProcessor.generalConsoleOutput = consoleMode;
                log += logPrefix + " the stored Console mode is: " + consoleMode + System.lineSeparator();

                // No default field exists for this key, so the fallback is the literal false.
                consoleWindowMode = preferences.getBoolean("console.window.mode", false);
                AstroPixelProcessor.consoleInWindow = consoleWindowMode;
                log += logPrefix + " the stored Console in window mode is: " + consoleWindowMode + System.lineSeparator();

                soundOnCompletion = preferences.getBoolean("sound.on.process.completion.mode", defaultSoundOnCompletion);
                AstroPixelProcessor.soundOnCompletion = soundOnCompletion;
                log += logPrefix + " the stored Sound On Process Completion mode is: " + soundOnCompletion + lineSeparator();

                soundTune = preferences.get("sound.on.process.completion.tune", defaultSoundTune);
                AstroPixelProcessor.tuneName = soundTune;
                log += logPrefix + " the stored Sound On Process Completion Tune is: " + soundTune + lineSeparator();

                // The detach flags loaded here are only published. The geometry read further down
                // is taken as stored and is not recomputed for these flags.
                detachFrameList = preferences.getBoolean("detach.framelist.mode", defaultDetachFrameList);
                AstroPixelProcessor.frameListDetached = detachFrameList;
                log += logPrefix + " the stored detach frame list panel mode is: " + detachFrameList + lineSeparator();

                // A stored divider location is used as is, with no range check against the loaded
                // main frame height.
                splitLocation = preferences.getInt("topBottomSplitPane.divider.location", defaultSplitLocation);
                AstroPixelProcessor.frameListDividerLocation = splitLocation;
                log += logPrefix + " the stored top/bottom splitpane divider location is: " + splitLocation + lineSeparator();

                // getDouble returns the default when the stored text does not parse as a double.
                splitRatio = preferences.getDouble("imageViewerSplitPane.divider.ratioLocation", defaultSplitRatio);
                AstroPixelProcessor.viewerSplitRatio = splitRatio;
                log += logPrefix + " the stored image viewer splitpane divider ratio location is: " + splitRatio + lineSeparator();

                detachImageViewer = preferences.getBoolean("detach.imageviewer.mode", defaultDetachImageViewer);
                AstroPixelProcessor.imageViewerDetached = detachImageViewer;
                log += logPrefix + " the stored detach image viewer mode is: " + detachImageViewer + lineSeparator();

                cpuThreads = preferences.getInt("number.cpu.threads", defaultCpuThreads);
                AstroPixelProcessor.numberOfCpuThreads = cpuThreads;
                // The clamp changes only the copy in AstroPixelProcessor. A stored 0 becomes 1,
                // and a stored 12 with 8 available threads becomes 8. Meanwhile cpuThreads and the
                // message logged below keep the stored number, 0 or 12 in those examples.
                if (AstroPixelProcessor.numberOfCpuThreads < 1) {
                    AstroPixelProcessor.numberOfCpuThreads = 1;
                } else {
                    if (AstroPixelProcessor.numberOfCpuThreads > AstroPixelProcessor.availableCpuThreads) {
                        AstroPixelProcessor.numberOfCpuThreads = AstroPixelProcessor.availableCpuThreads;
                    }
                }
                log += logPrefix + " the stored number of CPU threads to use is: " + cpuThreads + lineSeparator();


                // Main frame
                mainFrameScreenID  = preferences.getInt("app.main.frame.screenID",  defaultMainFrameScreenID);
                // Geometry is published to ScreenLayout before the screen check below. When that
                // check fails, the fallback branch overwrites these same ScreenLayout fields with
                // the defaults.
                ScreenLayout.mainScreenIndex = mainFrameScreenID;

                mainFrameX = preferences.getInt("app.main.frame.location.x", defaultMainFrameX);
                ScreenLayout.mainWindowX = mainFrameX;

                mainFrameY = preferences.getInt("app.main.frame.location.y", defaultMainFrameY);
                ScreenLayout.mainWindowY = mainFrameY;

                mainFrameWidth  = preferences.getInt("app.main.frame.width",  defaultMainFrameWidth);
                ScreenLayout.mainWindowWidth = mainFrameWidth;

                mainFrameHeight = preferences.getInt("app.main.frame.height", defaultMainFrameHeight);
                ScreenLayout.mainWindowHeight = mainFrameHeight;


                // Frame list
                frameListScreenID  = preferences.getInt("frame.list.frame.screenID",  defaultFrameListScreenID);
                ScreenLayout.frameListScreenIndex = frameListScreenID;

                frameListX = preferences.getInt("frame.list.frame.location.x", defaultFrameListX);
                ScreenLayout.frameListX = frameListX;

                frameListY = preferences.getInt("frame.list.frame.location.y", defaultFrameListY);
                ScreenLayout.frameListY = frameListY;

                frameListWidth  = preferences.getInt("frame.list.frame.width",  defaultFrameListWidth);
                ScreenLayout.frameListWidth = frameListWidth;

                frameListHeight = preferences.getInt("frame.list.frame.height", defaultFrameListHeight);
                ScreenLayout.frameListHeight = frameListHeight;


                // Image viewer
                imageViewerMode = preferences.getInt("image.viewer.frame.mode", defaultImageViewerMode);
                // The viewer kind is loaded together with the window geometry. It is therefore
                // also replaced by its default when the screen check below fails.
                ScreenLayout.activeViewerKind = imageViewerMode;

                imageViewerScreenID  = preferences.getInt("image.viewer.frame.screenID",  defaultImageViewerScreenID);
                ScreenLayout.viewerScreenIndex = imageViewerScreenID;

                imageViewerX = preferences.getInt("image.viewer.frame.location.x", defaultImageViewerX);
                ScreenLayout.viewerX = imageViewerX;

                imageViewerY = preferences.getInt("image.viewer.frame.location.y", defaultImageViewerY);
                ScreenLayout.viewerY = imageViewerY;

                imageViewerWidth  = preferences.getInt("image.viewer.frame.width",  defaultImageViewerWidth);
                ScreenLayout.viewerWidth = imageViewerWidth;

                imageViewerHeight = preferences.getInt("image.viewer.frame.height", defaultImageViewerHeight);
                ScreenLayout.viewerHeight = imageViewerHeight;


                // Used only in the log text of both branches below.
                String viewerModeName = "OpenGL";
                if (imageViewerMode == 1){
                    viewerModeName = "CPU";
                }

                // Only accept the stored windows when their screen IDs exist on this system.
                if ((mainFrameScreenID < ScreenLayout.screenDeviceCount)
                        && (frameListScreenID < ScreenLayout.screenDeviceCount)
                        && (imageViewerScreenID < ScreenLayout.screenDeviceCount)
                        ) {
                    // Only the three screen IDs are compared with screenDeviceCount. With 2
                    // screens, IDs 0 and 1 pass, while a stored 2 for any window sends all windows
                    // to their defaults. The coordinates are not tested, only logged.
                    log += logPrefix + " the stored main window screen ID: " + mainFrameScreenID + lineSeparator();
                    log += logPrefix + " the stored main window x-location: " + mainFrameX + lineSeparator();
                    log += logPrefix + " the stored main window y-location: " + mainFrameY + lineSeparator();
                    log += logPrefix + " the stored main window width: " + mainFrameWidth + lineSeparator();
                    log += logPrefix + " the stored main window height: " + mainFrameHeight + lineSeparator();

                    log += logPrefix + " the stored frame list window screen ID: " + frameListScreenID + lineSeparator();
                    log += logPrefix + " the stored frame list window x-location: " + frameListX + lineSeparator();
                    log += logPrefix + " the stored frame list window y-location: " + frameListY + lineSeparator();
                    log += logPrefix + " the stored frame list window width: " + frameListWidth + lineSeparator();
                    log += logPrefix + " the stored frame list window height: " + frameListHeight + lineSeparator();

                    log += logPrefix + " the stored image viewer mode: " + viewerModeName + lineSeparator();
                    log += logPrefix + " the stored image viewer window screen ID: " + imageViewerScreenID + lineSeparator();
                    log += logPrefix + " the stored image viewer window x-location: " + imageViewerX + lineSeparator();
                    log += logPrefix + " the stored image viewer window y-location: " + imageViewerY + lineSeparator();
                    log += logPrefix + " the stored image viewer window width: " + imageViewerWidth + lineSeparator();
                    log += logPrefix + " the stored image viewer window height: " + imageViewerHeight + lineSeparator();

                } else {
                    // All three windows fall back together, even when only one screen ID is out of
                    // range. Each stored value is logged next to the screen count or overall
                    // screen bounds it can be compared with.
                    log += logPrefix + " the stored window screen IDs and coordinates are not possible, falling back to default window setup with OpenGL." + lineSeparator();

                    log += logPrefix + " activeAPPMainFrameScreenID " + mainFrameScreenID + " WindowManager.numberOfScreens " + ScreenLayout.screenDeviceCount + lineSeparator();
                    log += logPrefix + " activeAPPMainFrameLocationX " + mainFrameX + " WindowManager.virtualBounds.width " + ScreenLayout.allScreensBounds.width + lineSeparator();
                    log += logPrefix + " activeAPPMainFrameLocationY " + mainFrameY + " WindowManager.virtualBounds.height " + ScreenLayout.allScreensBounds.height + lineSeparator();
                    log += logPrefix + " activeAPPMainFrameLocationX + activeAPPMainFrameWidth " + (mainFrameX + mainFrameWidth) + " WindowManager.virtualBounds.width " + ScreenLayout.allScreensBounds.width + lineSeparator();
                    log += logPrefix + " activeAPPMainFrameLocationY + activeAPPMainFrameHeight " + (mainFrameY + mainFrameHeight) + " WindowManager.virtualBounds.height " + ScreenLayout.allScreensBounds.height + lineSeparator();

                    log += logPrefix + " activeFrameListFrameScreenID " + frameListScreenID + " WindowManager.numberOfScreens " + ScreenLayout.screenDeviceCount + lineSeparator();
                    log += logPrefix + " activeFrameListFrameLocationX " + frameListX + " WindowManager.virtualBounds.width " + ScreenLayout.allScreensBounds.width + lineSeparator();
                    log += logPrefix + " activeFrameListFrameLocationY " + frameListY + " WindowManager.virtualBounds.height " + ScreenLayout.allScreensBounds.height + lineSeparator();
                    log += logPrefix + " activeFrameListFrameLocationX + activeFrameListFrameWidth " + (frameListX + frameListWidth) + " WindowManager.virtualBounds.width " + ScreenLayout.allScreensBounds.width + lineSeparator();
                    log += logPrefix + " activeFrameListFrameLocationY + activeFrameListFrameHeight " + (frameListY + frameListHeight) + " WindowManager.virtualBounds.height " + ScreenLayout.allScreensBounds.height + lineSeparator();

                    log += logPrefix + " imageViewerFrameMode " + viewerModeName + lineSeparator();
                    log += logPrefix + " activeImageViewerFrameScreenID " + imageViewerScreenID + " WindowManager.numberOfScreens " + ScreenLayout.screenDeviceCount + lineSeparator();
                    log += logPrefix + " activeImageViewerFrameLocationX " + imageViewerX + " WindowManager.virtualBounds.width " + ScreenLayout.allScreensBounds.width + lineSeparator();
                    log += logPrefix + " activeImageViewerFrameLocationY " + imageViewerY + " WindowManager.virtualBounds.height " + ScreenLayout.allScreensBounds.height + lineSeparator();
                    log += logPrefix + " activeImageViewerFrameLocationX + activeImageViewerFrameWidth " + (imageViewerX + imageViewerWidth) + " WindowManager.virtualBounds.width " + ScreenLayout.allScreensBounds.width + lineSeparator();
                    log += logPrefix + " activeImageViewerFrameLocationY + activeImageViewerFrameHeight " + (imageViewerY + imageViewerHeight) + " WindowManager.virtualBounds.height " + ScreenLayout.allScreensBounds.height + lineSeparator();

                    // Switch to default window setting by resetting window screen IDs and coordinates to default.
                    mainFrameScreenID  = defaultMainFrameScreenID;
                    // The defaults reached here are those computed by initDefaults for the fully
                    // attached layout, whatever detach flags were loaded above.
                    ScreenLayout.mainScreenIndex = mainFrameScreenID;

                    mainFrameX = defaultMainFrameX;
                    ScreenLayout.mainWindowX = mainFrameX;

                    mainFrameY = defaultMainFrameY;
                    ScreenLayout.mainWindowY = mainFrameY;

                    mainFrameWidth  = defaultMainFrameWidth;
                    ScreenLayout.mainWindowWidth = mainFrameWidth;

                    mainFrameHeight = defaultMainFrameHeight;
                    ScreenLayout.mainWindowHeight = mainFrameHeight;


                    frameListScreenID  = defaultFrameListScreenID;
                    ScreenLayout.frameListScreenIndex = frameListScreenID;

                    frameListX = defaultFrameListX;
                    ScreenLayout.frameListX = frameListX;

                    frameListY = defaultFrameListY;
                    ScreenLayout.frameListY = frameListY;

                    frameListWidth  = defaultFrameListWidth;
                    ScreenLayout.frameListWidth = frameListWidth;

                    frameListHeight = defaultFrameListHeight;
                    ScreenLayout.frameListHeight = frameListHeight;


                    // A fallback also returns the viewer kind to its default, so the next image
                    // viewer save writes that value rather than the stored one.
                    imageViewerMode = defaultImageViewerMode;
                    ScreenLayout.activeViewerKind = imageViewerMode;

                    imageViewerScreenID  = defaultImageViewerScreenID;
                    ScreenLayout.viewerScreenIndex = imageViewerScreenID;

                    imageViewerX = defaultImageViewerX;
                    ScreenLayout.viewerX = imageViewerX;

                    imageViewerY = defaultImageViewerY;
                    ScreenLayout.viewerY = imageViewerY;

                    imageViewerWidth  = defaultImageViewerWidth;
                    ScreenLayout.viewerWidth = imageViewerWidth;

                    imageViewerHeight = defaultImageViewerHeight;
                    ScreenLayout.viewerHeight = imageViewerHeight;

                }

                // Reached only when no caught exception occurred. Any later call therefore takes
                // the else branch.
                preferencesLoaded = TRUE;
            } catch (IllegalStateException | IllegalArgumentException | NullPointerException ex) {
                // Whichever step raised the exception, this same message is logged. Settings
                // already copied out before the failure are then overwritten by resetToDefaults.
                log += logPrefix + " could not retrieve stored Working Directory!" + System.lineSeparator();
                resetToDefaults();
            }
        } else {
            // Reached both when the store cannot be accessed and when the preferences were already
            // loaded. A repeated call therefore replaces the loaded settings with defaults.
            log += logPrefix + " could not retrieve stored Working Directory!" + System.lineSeparator();
            resetToDefaults();
        }
    }

    /**
     * Each call flips the stored test flag: false or absent becomes true, and true becomes false.
     * The flag's value means nothing; only whether the put and flush succeed matters. Returns TRUE
     * on success and FALSE when one of the two caught exceptions occurs.
     */
    private static Boolean canAccessPreferences() {
        //  Read and toggle a test key, then flush, to determine if the preferences are accessible.
        Boolean canProceed;
        try {
            Boolean test = preferences.getBoolean("backing.store.available", false);
            preferences.putBoolean("backing.store.available", !test);
            // flush pushes the change to the backing store, and that is where a
            // BackingStoreException shows up. A put alone may only change the in-memory node.
            preferences.flush();
            log += logPrefix + " the stored user preferences can be accessed." + System.lineSeparator();
            canProceed = TRUE;
        } catch ( NullPointerException | BackingStoreException ex) {
            log += logPrefix + " the stored user preferences can not be accessed!" + System.lineSeparator();
            canProceed = FALSE;
        }
        return canProceed;
    }

    /**
     * Returns every setting to its default and publishes it to AstroPixelProcessor and
     * ScreenLayout. The store is not written, so the stored values stay as they were.
     * preferencesLoaded is left unchanged. The geometry defaults are recomputed by a fresh
     * computeLayout call before they are applied.
     */
    private static void resetToDefaults() {
        // new File throws NullPointerException for a null path. userHome therefore has to be set
        // by initDefaults before this runs.
        workingDirectoryFile = new File(userHome);
        defaultDirectoryUsed = Boolean.TRUE;
        tooltipsMode = defaultTooltipsMode;
        consoleMode = defaultConsoleMode;
        soundOnCompletion = defaultSoundOnCompletion;
        soundTune = defaultSoundTune;
        detachFrameList = defaultDetachFrameList;
        splitLocation = defaultSplitLocation;
        splitRatio = defaultSplitRatio;
        detachImageViewer = defaultDetachImageViewer;
        cpuThreads = defaultCpuThreads;
        // No default field exists for this setting; false matches the fallback used when loading.
        consoleWindowMode = false;
        // The reset values reach AstroPixelProcessor, where the rest of the program reads them, as
        // the loaded ones do.
        AstroPixelProcessor.toolTipsEnabled = tooltipsMode;
        AstroPixelProcessor.generalConsoleOutput = consoleMode;
        AstroPixelProcessor.consoleInWindow = consoleWindowMode;
        AstroPixelProcessor.soundOnCompletion = soundOnCompletion;
        AstroPixelProcessor.tuneName = soundTune;
        AstroPixelProcessor.frameListDetached = detachFrameList;
        AstroPixelProcessor.frameListDividerLocation = splitLocation;
        AstroPixelProcessor.viewerSplitRatio = splitRatio;
        AstroPixelProcessor.imageViewerDetached = detachImageViewer;
        // Math.max covers the single-thread case: one available thread gives a default of 0, which
        // is published as 1. There is no upper clamp here, because the default is one less than
        // the available count.
        AstroPixelProcessor.numberOfCpuThreads = Math.max(1, cpuThreads);

        //  Setup the default screen layout and determine the default Main Frame panel sizes accordingly.
        ScreenLayout.computeLayout(defaultDetachFrameList,detachImageViewer);

        // Main frame
        defaultMainFrameScreenID  = 0;
        // detachImageViewer was set to its default above, so computeLayout ran with both default
        // detach flags. Its results are read back here and replace the defaults that initDefaults
        // had stored.
        defaultMainFrameX = ScreenLayout.mainWindowX;
        defaultMainFrameY = ScreenLayout.mainWindowY;
        defaultMainFrameWidth  = ScreenLayout.mainWindowWidth;
        defaultMainFrameHeight = ScreenLayout.mainWindowHeight;

        // Frame list
        defaultFrameListScreenID  = 0;
        defaultFrameListX = ScreenLayout.frameListX;
        defaultFrameListY = ScreenLayout.frameListY;
        defaultFrameListWidth  = ScreenLayout.frameListWidth;
        defaultFrameListHeight = ScreenLayout.frameListHeight;

        // Image viewer
        defaultImageViewerScreenID  = 0;
        defaultImageViewerX = ScreenLayout.viewerX;
        defaultImageViewerY = ScreenLayout.viewerY;
        defaultImageViewerWidth  = ScreenLayout.viewerWidth;
        defaultImageViewerHeight = ScreenLayout.viewerHeight;



        // Main frame
        mainFrameScreenID  = defaultMainFrameScreenID;
        // The new defaults are then copied into the live fields and into ScreenLayout, in the same
        // order as in the fallback branch of loadPreferences.
        ScreenLayout.mainScreenIndex = mainFrameScreenID;

        mainFrameX = defaultMainFrameX;
        ScreenLayout.mainWindowX = mainFrameX;

        mainFrameY = defaultMainFrameY;
        ScreenLayout.mainWindowY = mainFrameY;

        mainFrameWidth  = defaultMainFrameWidth;
        ScreenLayout.mainWindowWidth = mainFrameWidth;

        mainFrameHeight = defaultMainFrameHeight;
        ScreenLayout.mainWindowHeight = mainFrameHeight;


        // Frame list
        frameListScreenID  = defaultFrameListScreenID;
        ScreenLayout.frameListScreenIndex = frameListScreenID;

        frameListX = defaultFrameListX;
        ScreenLayout.frameListX = frameListX;

        frameListY = defaultFrameListY;
        ScreenLayout.frameListY = frameListY;

        frameListWidth  = defaultFrameListWidth;
        ScreenLayout.frameListWidth = frameListWidth;

        frameListHeight = defaultFrameListHeight;
        ScreenLayout.frameListHeight = frameListHeight;


        // Image viewer
        imageViewerMode = defaultImageViewerMode;
        // The viewer kind returns to defaultImageViewerMode, which only initDefaults sets.
        ScreenLayout.activeViewerKind = imageViewerMode;

        imageViewerScreenID  = defaultImageViewerScreenID;
        ScreenLayout.viewerScreenIndex = imageViewerScreenID;

        imageViewerX = defaultImageViewerX;
        ScreenLayout.viewerX = imageViewerX;

        imageViewerY = defaultImageViewerY;
        ScreenLayout.viewerY = imageViewerY;

        imageViewerWidth  = defaultImageViewerWidth;
        ScreenLayout.viewerWidth = imageViewerWidth;

        imageViewerHeight = defaultImageViewerHeight;
        ScreenLayout.viewerHeight = imageViewerHeight;

    }

    /**
     * Takes the wanted and the present detach states of the frame list and the image viewer. Saved
     * positions are discarded: each window is placed at the default spot computed for the wanted
     * state. A panel is switched only where its state changes. The windows are then laid out and
     * the result is stored. The image viewer kind is left as it is.
     */
    public static void applyDisplayState(boolean desiredDetachFrameList,
                                         boolean desiredDetachImageViewer,
                                         boolean currentDetachFrameList,
                                         boolean currentDetachImageViewer) {

        //
        //  First reset the layout to default values for the desired display state.
        //
        ScreenLayout.usableScreenBounds = null;
        // usableScreenBounds is set to null on the line above, so computeLayout runs without
        // bounds left over from an earlier layout. Its output then becomes both the new defaults
        // and the live values.
        ScreenLayout.computeLayout(desiredDetachFrameList,desiredDetachImageViewer);

        // Main frame
        defaultMainFrameScreenID  = 0;
        defaultMainFrameX = ScreenLayout.mainWindowX;
        defaultMainFrameY = ScreenLayout.mainWindowY;
        defaultMainFrameWidth  = ScreenLayout.mainWindowWidth;
        defaultMainFrameHeight = ScreenLayout.mainWindowHeight;

        // Frame list
        defaultFrameListScreenID  = 0;
        defaultFrameListX = ScreenLayout.frameListX;
        defaultFrameListY = ScreenLayout.frameListY;
        defaultFrameListWidth  = ScreenLayout.frameListWidth;
        defaultFrameListHeight = ScreenLayout.frameListHeight;

        // Image viewer
        defaultImageViewerScreenID  = 0;
        defaultImageViewerX = ScreenLayout.viewerX;
        defaultImageViewerY = ScreenLayout.viewerY;
        defaultImageViewerWidth  = ScreenLayout.viewerWidth;
        defaultImageViewerHeight = ScreenLayout.viewerHeight;



        // Main frame
        mainFrameScreenID  = defaultMainFrameScreenID;
        // Every window gets screen 0 and the freshly computed position and size, whichever screen
        // it was on before.
        ScreenLayout.mainScreenIndex = mainFrameScreenID;

        mainFrameX = defaultMainFrameX;
        ScreenLayout.mainWindowX = mainFrameX;

        mainFrameY = defaultMainFrameY;
        ScreenLayout.mainWindowY = mainFrameY;

        mainFrameWidth  = defaultMainFrameWidth;
        ScreenLayout.mainWindowWidth = mainFrameWidth;

        mainFrameHeight = defaultMainFrameHeight;
        ScreenLayout.mainWindowHeight = mainFrameHeight;


        // Frame list
        frameListScreenID  = defaultFrameListScreenID;
        ScreenLayout.frameListScreenIndex = frameListScreenID;

        frameListX = defaultFrameListX;
        ScreenLayout.frameListX = frameListX;

        frameListY = defaultFrameListY;
        ScreenLayout.frameListY = frameListY;

        frameListWidth  = defaultFrameListWidth;
        ScreenLayout.frameListWidth = frameListWidth;

        frameListHeight = defaultFrameListHeight;
        ScreenLayout.frameListHeight = frameListHeight;


        // Image viewer
        imageViewerScreenID  = defaultImageViewerScreenID;
        ScreenLayout.viewerScreenIndex = imageViewerScreenID;

        imageViewerX = defaultImageViewerX;
        ScreenLayout.viewerX = imageViewerX;

        imageViewerY = defaultImageViewerY;
        ScreenLayout.viewerY = imageViewerY;

        imageViewerWidth  = defaultImageViewerWidth;
        ScreenLayout.viewerWidth = imageViewerWidth;

        imageViewerHeight = defaultImageViewerHeight;
        ScreenLayout.viewerHeight = imageViewerHeight;

        // Each panel is compared separately. Detaching only the image viewer, for example, calls
        // switchImageViewer and leaves the frame list untouched.
        if (desiredDetachFrameList != currentDetachFrameList) {
            ScreenLayout.setFrameListFloating(desiredDetachFrameList);
        }
        if (desiredDetachImageViewer != currentDetachImageViewer) {
            ScreenLayout.switchImageViewer(desiredDetachImageViewer);
        }

        //
        //  Now restore layout and store resulting layout.
        //
        ScreenLayout.restoreWindowLayout(desiredDetachFrameList,desiredDetachImageViewer);

        // Runs after the windows have been laid out and before the layout is saved.
        ChartLayoutListener.scheduleRelayout();

        // Writes the resulting geometry. The frame list part is written only if
        // AstroPixelProcessor.frameListDetached is true at this moment; that flag is read here,
        // not taken from desiredDetachFrameList.
        UserPreferences.saveWindowLayout();
    }

    /**
     * Returns the stored folder when it exists on disk, otherwise a File for the user home.
     * defaultDirectoryUsed is set whenever the result is the home folder. The equality test
     * against userHome is a plain string comparison.
     */
    private static File resolveWorkingDirectory() {
        File requestedFolder = new File(workingDirectory);
        if (requestedFolder.exists()) {
            log += logPrefix + " the stored Working Directory: " + workingDirectory + " still exists so will be used." + System.lineSeparator();
            if (workingDirectory.equals(userHome)) {
                defaultDirectoryUsed = Boolean.TRUE;
            }
            return requestedFolder;
        } else {
            log += logPrefix + " the stored Working Directory: " + workingDirectory + " no longer exists!" + System.lineSeparator();
            defaultDirectoryUsed = Boolean.TRUE;
            // workingDirectory keeps the missing path here; only the returned File points to the
            // home folder. saveWorkingDirectory later overwrites the string from that File.
            return new File(userHome);
        }
    }

    /**
     * Takes the directory from workingDirectoryFile.
     * A failure is only reported on the console, and workingDirectory is updated either way.
     */
    public static void saveWorkingDirectory() {
        // workingDirectoryFile must be non-null. getAbsolutePath resolves a relative path against
        // the current directory, so the stored path is absolute.
        workingDirectory = workingDirectoryFile.getAbsolutePath();
        String message;
        try {
            // put throws IllegalArgumentException when the key or the value exceeds the
            // Preferences length limits, and IllegalStateException when the node has been removed.
            // Both are caught below.
            preferences.put("working.directory", workingDirectory);
            preferences.flush();
            message = logPrefix + " the current Working Directory: " + workingDirectory + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current Working Directory: " + workingDirectory + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    /**
     * Follows the shape of every single-key save: copy the live value from AstroPixelProcessor
     * into the field, put it, flush, then report success or failure on ConsolePanel. The three
     * caught exception types never reach the caller.
     */
    public static void saveTooltipsMode() {
        tooltipsMode = AstroPixelProcessor.toolTipsEnabled;
        String message;
        try {
            preferences.putBoolean("tooltips.mode", tooltipsMode);
            // Flushing after each put means every save reaches the backing store on its own,
            // without waiting for other saves.
            preferences.flush();
            message = logPrefix + " the ToolTip mode: " + tooltipsMode + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the Tool Tip mode: " + tooltipsMode + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    /**
     * The key written here is the same one loadPreferences reads for the console mode, so the two
     * must stay spelled alike.
     */
    public static void saveConsoleMode() {
        consoleMode = AstroPixelProcessor.generalConsoleOutput;
        String message;
        try {
            preferences.putBoolean("console.mode", consoleMode);
            preferences.flush();
            message = logPrefix + " the Console mode: " + consoleMode + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the Console mode: " + consoleMode + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveConsoleWindowMode() {
        // Same flow as the other single-key saves, using a console-window key that has no default
        // field.
        consoleWindowMode = AstroPixelProcessor.consoleInWindow;
        String message;
        try {
            preferences.putBoolean("console.window.mode", consoleWindowMode);
            preferences.flush();
            message = logPrefix + " the Console in window mode: " + consoleWindowMode + " is saved for a next session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the Console in window mode: " + consoleWindowMode + " for a next session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveDetachFrameListMode() {
        // Only the flag is stored here; the frame list geometry is written separately by
        // saveFrameListWindow.
        detachFrameList = AstroPixelProcessor.frameListDetached;
        String message;
        try {
            preferences.putBoolean("detach.framelist.mode", detachFrameList);
            preferences.flush();
            message = logPrefix + " the detach frame list panel mode: " + detachFrameList + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the detach frame list panel mode: " + detachFrameList + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveSplitLocation() {
        // The location is stored as is. loadPreferences reads it back without any range check.
        splitLocation = AstroPixelProcessor.frameListDividerLocation;
        String message;
        try {
            preferences.putInt("topBottomSplitPane.divider.location", splitLocation);
            preferences.flush();
            message = logPrefix + " the top/bottom splitpane divider location: " + splitLocation + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the top/bottom splitpane divider location: " + splitLocation + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveSplitRatio() {
        splitRatio = AstroPixelProcessor.viewerSplitRatio;
        String message;
        try {
            // putDouble stores the text form of the double, and getDouble in loadPreferences
            // parses it back. A ratio of 0.33 therefore returns as 0.33.
            preferences.putDouble("imageViewerSplitPane.divider.ratioLocation", splitRatio);
            preferences.flush();
            message = logPrefix + " the image viewer splitpane divider ratio location: " + splitRatio + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the image viewer splitpane divider ratio location: " + splitRatio + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveDetachImageViewerMode() {
        // As with the frame list flag, the viewer geometry is written separately, by
        // saveImageViewerWindow.
        detachImageViewer = AstroPixelProcessor.imageViewerDetached;
        String message;
        try {
            preferences.putBoolean("detach.imageviewer.mode", detachImageViewer);
            preferences.flush();
            message = logPrefix + " the detach image viewer mode: " + detachImageViewer + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the detach image viewer mode: " + detachImageViewer + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveSoundOnCompletionMode() {
        // Stores the on/off flag only; the tune is saved by saveSoundTune.
        soundOnCompletion = AstroPixelProcessor.soundOnCompletion;
        String message;
        try {
            preferences.putBoolean("sound.on.process.completion.mode", soundOnCompletion);
            preferences.flush();
            message = logPrefix + " the Sound On Process Completion mode: " + soundOnCompletion + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the Sound On Process Completion mode: " + soundOnCompletion + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveSoundTune() {
        // put rejects a null value with NullPointerException, which is not among the caught types.
        // A null tune name therefore reaches the caller.
        soundTune = AstroPixelProcessor.tuneName;
        String message;
        try {
            preferences.put("sound.on.process.completion.tune", soundTune);
            preferences.flush();
            message = logPrefix + " the Sound On Process Completion Tune: " + soundTune + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the Sound On Process Completion Tune: " + soundTune + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    /**
     * Refreshes ScreenLayout first, then writes only the viewer kind. saveImageViewerWindow writes
     * the same key as its first step.
     */
    public static void saveImageViewerMode() {
        ScreenLayout.saveWindowLayout();
        String message;
        String viewerModeName = "OpenGL";
        if (ScreenLayout.activeViewerKind == 1){
            viewerModeName = "CPU";
        }
        try {
            preferences.putInt("image.viewer.frame.mode", ScreenLayout.activeViewerKind);
            preferences.flush();
            message = logPrefix + " the current APP image viewer window mode: " + viewerModeName + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP image viewer window mode: " + viewerModeName + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    /**
     * This saves AstroPixelProcessor.numberOfCpuThreads, while loadPreferences fills
     * numberOfCpuThreads. The value is written unclamped and is only limited to
     * 1..availableCpuThreads on the next load.
     */
    public static void saveCpuThreads() {
        // With 8 available threads, a value of 12 is written as 12 and becomes 8 only after the
        // next load.
        cpuThreads = AstroPixelProcessor.numberOfCpuThreads;
        String message;
        try {
            preferences.putInt("number.cpu.threads", cpuThreads);
            preferences.flush();
            message = logPrefix + " the number of CPU Threads to use: " + cpuThreads + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the number of CPU Threads to use: " + cpuThreads + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    /**
     * Calls the three window saves in order. Each one calls ScreenLayout.saveWindowLayout before
     * reading, so that call happens twice or three times, depending on whether the frame list is
     * detached.
     */
    public static void saveWindowLayout() {
        saveMainFrameWindow();
        saveFrameListWindow();
        saveImageViewerWindow();
    }

    public static void saveMainFrameWindow() {
        // The fields written below are read after this call, so they hold whatever ScreenLayout
        // contains once it returns.
        ScreenLayout.saveWindowLayout();
        String message;
        try {
            preferences.putInt("app.main.frame.screenID", ScreenLayout.mainScreenIndex);
            // Each key has its own try block. A failure on one key is reported and the remaining
            // keys are still written.
            preferences.flush();
            message = logPrefix + " the current APP main window screen ID: " + ScreenLayout.mainScreenIndex + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP main window screen ID: " + ScreenLayout.mainScreenIndex + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("app.main.frame.location.x", ScreenLayout.mainWindowX);
            preferences.flush();
            message = logPrefix + " the current APP main window x-location: " + ScreenLayout.mainWindowX + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP main window x-location: " + ScreenLayout.mainWindowX + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("app.main.frame.location.y", ScreenLayout.mainWindowY);
            preferences.flush();
            message = logPrefix + " the current APP main window y-location: " + ScreenLayout.mainWindowY + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP main window y-location: " + ScreenLayout.mainWindowY + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("app.main.frame.width", ScreenLayout.mainWindowWidth);
            preferences.flush();
            message = logPrefix + " the current APP main window width: " + ScreenLayout.mainWindowWidth + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP main window width: " + ScreenLayout.mainWindowWidth + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("app.main.frame.height", ScreenLayout.mainWindowHeight);
            preferences.flush();
            message = logPrefix + " the current APP main window height: " + ScreenLayout.mainWindowHeight + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP main window height: " + ScreenLayout.mainWindowHeight + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

    public static void saveFrameListWindow() {
        // While the frame list is attached nothing is written, and the stored frame list geometry
        // from the last detached session stays.
        if (AstroPixelProcessor.frameListDetached) {
            ScreenLayout.saveWindowLayout();
            String message;
            try {
                preferences.putInt("frame.list.frame.screenID", ScreenLayout.frameListScreenIndex);
                preferences.flush();
                message = logPrefix + " the current APP frame list window screen ID: " + ScreenLayout.frameListScreenIndex + " is saved for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
                message = logPrefix + " we could NOT save the current APP frame list window screen ID: " + ScreenLayout.frameListScreenIndex + " for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            }
            try {
                preferences.putInt("frame.list.frame.location.x", ScreenLayout.frameListX);
                preferences.flush();
                message = logPrefix + " the current APP frame list window x-location: " + ScreenLayout.frameListX + " is saved for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
                message = logPrefix + " we could NOT save the current APP frame list window x-location: " + ScreenLayout.frameListX + " for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            }
            try {
                preferences.putInt("frame.list.frame.location.y", ScreenLayout.frameListY);
                preferences.flush();
                message = logPrefix + " the current APP frame list window y-location: " + ScreenLayout.frameListY + " is saved for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
                message = logPrefix + " we could NOT save the current APP frame list window y-location: " + ScreenLayout.frameListY + " for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            }
            try {
                preferences.putInt("frame.list.frame.width", ScreenLayout.frameListWidth);
                preferences.flush();
                message = logPrefix + " the current APP frame list window width: " + ScreenLayout.frameListWidth + " is saved for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
                message = logPrefix + " we could NOT save the current APP frame list window width: " + ScreenLayout.frameListWidth + " for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            }
            try {
                preferences.putInt("frame.list.frame.height", ScreenLayout.frameListHeight);
                preferences.flush();
                message = logPrefix + " the current APP frame list window height: " + ScreenLayout.frameListHeight + " is saved for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
                message = logPrefix + " we could NOT save the current APP frame list window height: " + ScreenLayout.frameListHeight + " for a next Astro Pixel Processor session.";
                ConsolePanel.writeLine(message);
            }
        }
    }

    public static void saveImageViewerWindow() {
        // Refreshes ScreenLayout like the other window saves, then writes the viewer kind followed
        // by the five geometry keys, each in its own try block.
        ScreenLayout.saveWindowLayout();
        String message;
        String viewerModeName = "OpenGL";
        if (ScreenLayout.activeViewerKind == 1){
            viewerModeName = "CPU";
        }
        try {
            // The viewer kind is written before the geometry. loadPreferences reads it back
            // together with the geometry and resets both when the screen check fails.
            preferences.putInt("image.viewer.frame.mode", ScreenLayout.activeViewerKind);
            preferences.flush();
            message = logPrefix + " the current APP image viewer window mode: " + viewerModeName + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP image viewer window mode: " + viewerModeName + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            // loadPreferences compares this screen ID against the screen count on the next load.
            // If it no longer fits, all three windows revert to their defaults.
            preferences.putInt("image.viewer.frame.screenID", ScreenLayout.viewerScreenIndex);
            preferences.flush();
            message = logPrefix + " the current APP image viewer window screen ID: " + ScreenLayout.viewerScreenIndex + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP image viewer window screen ID: " + ScreenLayout.viewerScreenIndex + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("image.viewer.frame.location.x", ScreenLayout.viewerX);
            preferences.flush();
            message = logPrefix + " the current APP image viewer window x-location: " + ScreenLayout.viewerX + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP image viewer window x-location: " + ScreenLayout.viewerX + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("image.viewer.frame.location.y", ScreenLayout.viewerY);
            preferences.flush();
            message = logPrefix + " the current APP image viewer window y-location: " + ScreenLayout.viewerY + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP image viewer window y-location: " + ScreenLayout.viewerY + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("image.viewer.frame.width", ScreenLayout.viewerWidth);
            preferences.flush();
            message = logPrefix + " the current APP image viewer window width: " + ScreenLayout.viewerWidth + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP image viewer window width: " + ScreenLayout.viewerWidth + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
        try {
            preferences.putInt("image.viewer.frame.height", ScreenLayout.viewerHeight);
            preferences.flush();
            message = logPrefix + " the current APP image viewer window height: " + ScreenLayout.viewerHeight + " is saved for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        } catch ( IllegalStateException | IllegalArgumentException | BackingStoreException ex) {
            message = logPrefix + " we could NOT save the current APP image viewer window height: " + ScreenLayout.viewerHeight + " for a next Astro Pixel Processor session.";
            ConsolePanel.writeLine(message);
        }
    }

}
