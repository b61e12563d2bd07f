package unnamed;

import java.awt.image.BufferedImage;

/**
 * The images of one star reduction session: the frame's image the task reads, the original and
 * reduced data arrays the show original/reduced toggle switches between, and the task's working
 * copy of the source samples.
 */
class ReductionPreview {

    BufferedImage sourceImage;

    Object[] originalImage;

    Object[] reducedImage;

    /** Marks the pixels the last calculation changed (255), the rest 0. */
    BufferedImage overlay;

    /** Colour samples of sourceImage per band, scaled to 0..1; built once per session. */
    float[][] planes;

    /** Drops the working samples; the panel drops the images itself before calling this. */
    void release() {
        planes = null;
    }
}
