/*
 * Picks the best OpenGL profile JOGL can supply and builds the matching image viewer, falling back
 * step by step to the CPU viewer. selectOpenGlProfile is the only public entry point. Each private
 * step either creates the OpenGL viewer and sets glAvailable, or logs and calls the next step. The
 * order is hardware programmable, non-favored programmable, hardware fixed-function, non-favored
 * fixed-function, then the CPU viewer. All steps share AstroPixelProcessor.glProfile and append
 * progress lines to AstroPixelProcessor.logBuffer.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;

public class GlProfileSelector {

    /**
     * When openGlEnabled is false, glProfile is cleared and the CPU viewer is created without any
     * JOGL lookup; glAvailable is not touched on that path.
     */
    public static void selectOpenGlProfile(boolean openGlEnabled){
        if(!openGlEnabled){
            AstroPixelProcessor.logBuffer+="IMAGE VIEWER: openGL is permanently disabled in this version."+System.lineSeparator();
            AstroPixelProcessor.glProfile=null;
            ImageViewerSwitcher.createCpuViewer();
        }else {
            AstroPixelProcessor.logBuffer+="IMAGE VIEWER: profiling system for OpenGL compatibility..."+System.lineSeparator();

            try {
                AstroPixelProcessor.logBuffer+="IMAGE VIEWER: trying to get hardware OpenGL profile"+System.lineSeparator();
                // Passing true asks JOGL to favor a hardware rasterizer. If no programmable
                // profile exists, JOGL throws; the exception is swallowed and glProfile keeps its
                // previous value, which the checks below then read.
                AstroPixelProcessor.glProfile = GLProfile.getMaxProgrammable(true);
            } catch (GLException ignore) {
            }
            // Only a GL4 or GL3 profile counts as success here; any other profile, such as a
            // GL2-only one, moves on to the next step exactly like a null result.
            if (AstroPixelProcessor.glProfile != null) {
                if (AstroPixelProcessor.glProfile.isGL4()) {
                    AstroPixelProcessor.logBuffer += "IMAGE VIEWER: found hardware OpenGL 4 profile..." + System.lineSeparator();
                    ImageViewerSwitcher.createOpenGlViewer();
                    AstroPixelProcessor.glAvailable=true;
                } else if (AstroPixelProcessor.glProfile.isGL3()) {
                    AstroPixelProcessor.logBuffer += "IMAGE VIEWER: found hardware OpenGL 3 profile..." + System.lineSeparator();
                    ImageViewerSwitcher.createOpenGlViewer();
                    AstroPixelProcessor.glAvailable=true;
                } else {
                    AstroPixelProcessor.logBuffer += "IMAGE VIEWER: trying software profile" + System.lineSeparator();
                    trySoftwareProgrammableProfile();
                }
            } else {
                AstroPixelProcessor.logBuffer += "IMAGE VIEWER: trying software profile" + System.lineSeparator();
                trySoftwareProgrammableProfile();
            }
        }
    }

    /**
     * Second step: the same GL4/GL3 test, but passing false so JOGL does not favor a hardware
     * rasterizer, which the log lines call a software profile.
     */
    private static void trySoftwareProgrammableProfile(){
        try {
            AstroPixelProcessor.glProfile = GLProfile.getMaxProgrammable(false);
        } catch (GLException ignore) {
        }
        if (AstroPixelProcessor.glProfile != null) {
            if (AstroPixelProcessor.glProfile.isGL4()) {
                AstroPixelProcessor.logBuffer += "IMAGE VIEWER: found software OpenGL 4 profile..." + System.lineSeparator();
                ImageViewerSwitcher.createOpenGlViewer();
                AstroPixelProcessor.glAvailable=true;
            } else if (AstroPixelProcessor.glProfile.isGL3()) {
                AstroPixelProcessor.logBuffer += "IMAGE VIEWER: found software OpenGL 3 profile..." + System.lineSeparator();
                ImageViewerSwitcher.createOpenGlViewer();
                AstroPixelProcessor.glAvailable=true;
            } else {
                AstroPixelProcessor.logBuffer += "IMAGE VIEWER: trying hardware OpenGL 2 profile..." + System.lineSeparator();
                tryHardwareFixedFunctionProfile();
            }
        } else {
            AstroPixelProcessor.logBuffer += "IMAGE VIEWER: trying hardware OpenGL 2 profile..." + System.lineSeparator();
            tryHardwareFixedFunctionProfile();
        }
    }

    /**
     * Third step: drops to the highest fixed-function profile with a hardware rasterizer favored,
     * and accepts it only if it reports GL2.
     */
    private static void tryHardwareFixedFunctionProfile(){
        try {
            AstroPixelProcessor.glProfile = GLProfile.getMaxFixedFunc(true);
        } catch (GLException ignore) {
        }
        if (AstroPixelProcessor.glProfile != null) {
            if (AstroPixelProcessor.glProfile.isGL2()) {
                AstroPixelProcessor.logBuffer += "IMAGE VIEWER: found hardware OpenGL 2 profile..." + System.lineSeparator();
                ImageViewerSwitcher.createOpenGlViewer();
                AstroPixelProcessor.glAvailable=true;
            } else {
                AstroPixelProcessor.logBuffer += "IMAGE VIEWER: trying software OpenGL 2 profile..." + System.lineSeparator();
                trySoftwareFixedFunctionProfile();
            }
        } else {
            AstroPixelProcessor.logBuffer += "IMAGE VIEWER: trying software OpenGL 2 profile..." + System.lineSeparator();
            trySoftwareFixedFunctionProfile();
        }
    }

    /**
     * Last step and the only place that gives up: with no GL2 fixed-function profile, the CPU
     * viewer is created and glAvailable is set false. A failed lookup leaves glProfile unchanged,
     * so a non-GL2 profile left over from an earlier step also lands in the else branch.
     */
    private static void trySoftwareFixedFunctionProfile(){
        try {
            AstroPixelProcessor.glProfile = GLProfile.getMaxFixedFunc(false);
        } catch (GLException ignore) {
        }
        if (AstroPixelProcessor.glProfile != null) {
            if (AstroPixelProcessor.glProfile.isGL2()) {
                AstroPixelProcessor.logBuffer += "IMAGE VIEWER: found software OpenGL 2 profile..." + System.lineSeparator();
                ImageViewerSwitcher.createOpenGlViewer();
                AstroPixelProcessor.glAvailable=true;
            } else {
                AstroPixelProcessor.logBuffer+="IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL"+System.lineSeparator();
                ImageViewerSwitcher.createCpuViewer();
                AstroPixelProcessor.glAvailable=false;
            }
        } else {
            AstroPixelProcessor.logBuffer+="IMAGE VIEWER: did not find any OpenGL profile, so disabling OpenGL"+System.lineSeparator();
            ImageViewerSwitcher.createCpuViewer();
            AstroPixelProcessor.glAvailable=false;
        }
    }

}
