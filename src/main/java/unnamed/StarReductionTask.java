/*
 * reduce() reads the colour bands into 0..1 float planes and averages them into luminance. It then
 * takes the per-tile noise map, the star list and the corrected radii from the window's
 * StarReduction, building only what is missing or stale. Stars are then removed or shrunk in a
 * copy of the planes, every touched pixel is marked in a grey overlay on the preview, and
 * writeImage turns the planes back into an image. done(), on the event thread, publishes the
 * result only while this task is still the window's current one.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Finds the stars of the frame, then removes them (fills each star's corrected area with the
 * background around it) or reduces them (shrinks the size and peak of every star that stands
 * above K times the noise). The star list, the corrected areas and the noise map stay in the
 * window's reduction for the next calculation. Progress goes to the window's bar; done() hands
 * the result to the window and shows it.
 */
class StarReductionTask extends SwingWorker<Object[], Void> implements PropertyChangeListener {

    /** True while doInBackground runs; the settings panel waits for it before tearing down. */
    volatile boolean running;

    /**
     * Supplies the preview, the StarReduction cache, the progress bar, the status label and the
     * buttons that this task reads and updates.
     */
    private final ReductionWindow window;

    private final File inputFile;

    /**
     * Image record of the frame; index 1 holds the BufferedImage, and the result is a clone of
     * this array with index 1 replaced.
     */
    private final Object[] data;

    /**
     * When true, done() also puts the result on screen.
     */
    private final boolean showResult;

    private final boolean removeStars;

    /**
     * Multiplier on each star's measured radius in halos(); compared with the cached value to
     * decide whether the halos are stale.
     */
    private final float radius;

    /**
     * Extra enlargement for bright stars in halos(); also part of the staleness check.
     */
    private final float halo;

    /**
     * Target star size in percent: 50 draws each star at half its radius.
     */
    private final float sizePercent;

    /**
     * Share of the star's light above background that reduce mode keeps, in percent.
     */
    private final float peakPercent;

    /**
     * In reduce mode, only stars whose height is at least this many times their tile noise are
     * changed; remove mode ignores it.
     */
    private final int thresholdK;

    /**
     * Stars changed by the last reduce(); written in the background and read by done() once that
     * work has finished.
     */
    private int corrected;

    StarReductionTask(ReductionWindow window, File inputFile, Object[] data, boolean showResult, boolean removeStars,
                    float radius, float halo, float sizePercent, float peakPercent, int thresholdK) {
        this.window = window;
        this.inputFile = inputFile;
        this.data = data;
        this.showResult = showResult;
        this.removeStars = removeStars;
        this.radius = radius;
        this.halo = halo;
        this.sizePercent = sizePercent;
        this.peakPercent = peakPercent;
        this.thresholdK = thresholdK;
    }

    @Override
    protected Object[] doInBackground() throws Exception {
        running = true;
        try {
            return reduce();
        } finally {
            running = false;
        }
    }

    /**
     * Returns null when cancelled; setProgress climbs through 0, 10, 25 and 60, up to 95 while
     * correcting, then 100.
     */
    private Object[] reduce() throws InterruptedException, ExecutionException {
        setProgress(0);
        BufferedImage source = (BufferedImage) data[1];
        // Raster samples of an indexed image are palette indices, so the image is redrawn into RGB
        // before its bands are read.
        if (source.getColorModel() instanceof IndexColorModel) {
            BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(source, 0, 0, null);
            g.dispose();
            source = rgb;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        ReductionPreview preview = window.preview;
        float[][] planes = preview.planes;
        // The planes are read once per preview and reused by later calculations, together with the
        // source they came from.
        if (planes == null) {
            planes = readPlanes(source);
            preview.planes = planes;
            preview.sourceImage = source;
        }
        // Luminance is the mean of the bands: RGB values 0.3, 0.6 and 0.9 give 0.6.
        float[] lum = new float[w * h];
        for (float[] plane : planes) {
            for (int p = 0; p < lum.length; p++) {
                lum[p] += plane[p] / planes.length;
            }
        }
        setProgress(10);
        StarReduction cache = window.reduction;
        // Created on the first calculation; later calculations reuse whatever parts it still
        // holds.
        if (cache == null) {
            cache = new StarReduction();
            window.reduction = cache;
        }
        float[][] noiseMap = cache.noiseMap;
        if (noiseMap == null) {
            noiseMap = noiseMap(lum, w, h);
            cache.noiseMap = noiseMap;
        }
        // Checked before the star search, so a cancel during the noise map stops here.
        if (isCancelled()) {
            return null;
        }
        setProgress(25);
        float[][] stars = cache.stars;
        if (stars == null) {
            // The star analysis gets a copy of the record holding the RGB-converted image, which
            // leaves data untouched.
            Object[] image = data.clone();
            image[1] = source;
            stars = findStars(image, lum, w, h, noiseMap);
            // Null means the star search was cancelled, and nothing is cached in that case.
            if (stars == null) {
                return null;
            }
            cache.stars = stars;
        }
        setProgress(60);
        float[] halos = cache.halos;
        // Halos depend on radius and halo, so a change to either rebuilds them without searching
        // for stars again.
        if (halos == null || cache.radius != radius || cache.halo != halo) {
            halos = halos(stars);
            cache.radius = radius;
            cache.halo = halo;
            cache.halos = halos;
        }
        // Corrections read the untouched planes and write to these copies, so overlapping stars
        // blend onto already corrected pixels but always sample the original light.
        float[][] out = new float[planes.length][];
        for (int b = 0; b < planes.length; b++) {
            out[b] = planes[b].clone();
        }
        byte[] mask = new byte[w * h];
        // A fixed seed gives the same fill noise on every run with the same stars and settings.
        Random random = new Random(1);
        corrected = 0;
        for (int i = 0; i < stars.length; i++) {
            if (isCancelled()) {
                return null;
            }
            if (removeStars) {
                removeStar(planes, out, mask, w, h, stars[i], halos[i], random);
            } else if (stars[i][3] >= thresholdK * stars[i][5]) {
                reduceStar(planes, out, mask, w, h, stars[i], halos[i]);
            } else {
                continue;
            }
            corrected++;
            // Integer arithmetic: star 50 of 200 gives 60 + 1750 / 200 = 68.
            setProgress(60 + 35 * i / stars.length);
        }
        BufferedImage overlay = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        // The mask bytes become the grey overlay directly, one byte per pixel.
        overlay.getRaster().setDataElements(0, 0, w, h, mask);
        preview.overlay = overlay;
        Object[] result = data.clone();
        // Built from the possibly converted source, so an indexed input comes back as an RGB
        // image.
        result[1] = writeImage(source, out);
        ConsolePanel.writeLine("STAR REDUCTION: " + (inputFile != null ? inputFile.getName() : "image") + ": " + stars.length
                        + " stars found, " + corrected + (removeStars ? " removed" : " reduced"));
        setProgress(100);
        return result;
    }

    /** Colour samples per band, scaled to 0..1 (float images keep their values). */
    static float[][] readPlanes(BufferedImage image) {
        Raster raster = image.getRaster();
        int w = image.getWidth();
        int h = image.getHeight();
        // Colour components only; an alpha band is not read.
        float[][] planes = new float[image.getColorModel().getNumColorComponents()][];
        int type = raster.getDataBuffer().getDataType();
        for (int b = 0; b < planes.length; b++) {
            planes[b] = raster.getSamples(0, 0, w, h, b, (float[]) null);
            if (type != DataBuffer.TYPE_FLOAT && type != DataBuffer.TYPE_DOUBLE) {
                // Integer samples are divided by their full range, 255 for 8 bits or 65535 for 16;
                // the long shift avoids overflow for 32-bit samples.
                float scale = 1f / ((1L << raster.getSampleModel().getSampleSize(b)) - 1);
                for (int p = 0; p < planes[b].length; p++) {
                    planes[b][p] *= scale;
                }
            }
        }
        return planes;
    }

    /** A copy of the image (alpha included) with the colour bands taken from planes. */
    static BufferedImage writeImage(BufferedImage source, float[][] planes) {
        // copyData keeps every band, alpha included, and only the colour bands are overwritten
        // below.
        WritableRaster raster = source.copyData(null);
        int w = source.getWidth();
        int h = source.getHeight();
        int type = raster.getDataBuffer().getDataType();
        boolean floating = type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE;
        float[] samples = new float[w * h];
        for (int b = 0; b < planes.length; b++) {
            float max = floating ? 1f : (float) ((1L << raster.getSampleModel().getSampleSize(b)) - 1);
            for (int p = 0; p < samples.length; p++) {
                float v = planes[b][p];
                // Integer rasters are scaled back, rounded and clamped, so 0.5 in an 8-bit band
                // gives 128 and values above 1 give 255; float rasters keep the value as it is.
                samples[p] = floating ? v : Math.max(0f, Math.min(max, v * max + 0.5f));
            }
            raster.setSamples(0, 0, w, h, b, samples);
        }
        return new BufferedImage(source.getColorModel(), raster, source.isAlphaPremultiplied(), null);
    }

    /** Median background and noise (1.4826 x median absolute deviation) per tile. */
    static float[][] noiseMap(float[] lum, int w, int h) {
        int t = StarReduction.TILE;
        // Ceiling division: a 100-pixel width gives 4 tiles, the last only 4 pixels wide.
        int tilesX = (w + t - 1) / t;
        int tilesY = (h + t - 1) / t;
        float[][] map = new float[2][tilesX * tilesY];
        float[] values = new float[t * t];
        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                // n counts the pixels actually in the tile, fewer for edge tiles, so the shared
                // buffer is only read up to n.
                int n = 0;
                for (int y = ty * t; y < Math.min(h, ty * t + t); y++) {
                    for (int x = tx * t; x < Math.min(w, tx * t + t); x++) {
                        values[n++] = lum[y * w + x];
                    }
                }
                float median = median(values, n);
                for (int i = 0; i < n; i++) {
                    // The buffer is reused for absolute deviations; median() sorted it in place,
                    // which does no harm because each value is replaced.
                    values[i] = Math.abs(values[i] - median);
                }
                map[0][ty * tilesX + tx] = median;
                // 1.4826 times the median absolute deviation estimates a Gaussian sigma; the floor
                // keeps the noise positive on flat tiles where the deviation is zero.
                map[1][ty * tilesX + tx] = Math.max(1e-5f, 1.4826f * median(values, n));
            }
        }
        return map;
    }

    private static float median(float[] values, int n) {
        Arrays.sort(values, 0, n);
        // An even count averages the two middle values; n is never 0 here, because every tile
        // holds at least one pixel and rings take at least 16 samples.
        return n % 2 == 1 ? values[n / 2] : (values[n / 2 - 1] + values[n / 2]) / 2;
    }

    /**
     * The stars of the whole image: the star analysis' star map (background-subtracted luminance,
     * smoothed over 3x3 pixels) gives the peaks; a peak counts when its 3x3 mean stands 5 noise
     * levels of that mean above the local background. Each star gets its centroid, its height
     * above the local background, and its radius: the first ring whose mean falls under the
     * background plus 2 noise levels or 2% of the height. A star inside a brighter star's radius
     * is dropped. Returns null when cancelled.
     */
    float[][] findStars(Object[] image, float[] lum, int w, int h, float[][] noiseMap) throws InterruptedException, ExecutionException {
        // Mean luminance, passed on to the star analysis state.
        float average = 0;
        for (float v : lum) {
            average += v / lum.length;
        }
        ImageAnalysisState state = new ImageAnalysisState();
        state.init(image, 0, w - 1, 0, h - 1, 1, w, h, average, inputFile != null ? inputFile.getName() : "image", false, w * h, false);
        state.starMapWorker = state.new StarMapWorker(true, 3f);
        // A cancel while the star map is being built ends the search with null.
        if (!runStage(state.starMapWorker)) {
            return null;
        }
        // get() rethrows a failure of the stage as ExecutionException.
        state.starMapWorker.get();
        int t = StarReduction.TILE;
        int tilesX = (w + t - 1) / t;
        List<float[]> found = new ArrayList<>();
        // The 2-pixel margin keeps the 3×3 sums below inside the image.
        for (int y = 2; y < h - 2; y++) {
            if (isCancelled()) {
                return null;
            }
            for (int x = 2; x < w - 2; x++) {
                if (!state.isPeak(x, y, 0)) {
                    continue;
                }
                int p = y * w + x;
                int tile = (y / t) * tilesX + x / t;
                // The background is interpolated across tiles, while the noise comes from the
                // peak's own tile.
                float bg = background(noiseMap[0], w, h, x, y);
                float noise = noiseMap[1][tile];
                float sum = 0;
                float sx = 0;
                float sy = 0;
                float mean = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        mean += lum[p + dy * w + dx] / 9;
                        // Pixels below background add nothing, so the centroid weights stay
                        // non-negative.
                        float v = Math.max(0f, lum[p + dy * w + dx] - bg);
                        sum += v;
                        sx += v * (x + dx);
                        sy += v * (y + dy);
                    }
                }
                // The mean of 9 pixels has a third of the pixel noise, hence 5 × noise / 3: with
                // noise 0.006 the mean must exceed the background by more than 0.01.
                if (mean - bg <= 5 * noise / 3) {
                    continue;
                }
                // sum is positive here, since a mean above background means at least one pixel
                // lies above it.
                float cx = sx / sum;
                float cy = sy / sum;
                float height = Math.max(lum[p], mean) - bg;
                // Example: noise 0.01 and height 2 give a limit of max(0.02, 0.04) = 0.04, so
                // bright stars end at 2% of their height.
                float limit = Math.max(2 * noise, 0.02f * height);
                int r = 1;
                // A star whose rings never fall under the limit keeps r = 50.
                for (; r < 50; r++) {
                    // About one sample per pixel of circumference, at least 8: r = 1 takes 8
                    // samples and r = 3 takes 19.
                    int n = Math.max(8, (int) Math.round(2 * Math.PI * r));
                    float ring = 0;
                    for (int k = 0; k < n; k++) {
                        double a = 2 * Math.PI * k / n;
                        int px = Math.min(w - 1, Math.max(0, (int) Math.round(cx + r * Math.cos(a))));
                        int py = Math.min(h - 1, Math.max(0, (int) Math.round(cy + r * Math.sin(a))));
                        ring += lum[py * w + px];
                    }
                    if (ring / n - bg < limit) {
                        break;
                    }
                }
                found.add(new float[]{cx, cy, r, height, bg, noise});
            }
        }
        state.dispose();
        // Brightest first, so a bright star claims its disc before the fainter peaks inside it are
        // reached.
        found.sort((a, b) -> Float.compare(b[3], a[3]));
        boolean[] covered = new boolean[w * h];
        List<float[]> stars = new ArrayList<>();
        for (float[] s : found) {
            // The test uses the rounded centroid, while the disc below uses the exact one.
            if (covered[Math.round(s[1]) * w + Math.round(s[0])]) {
                continue;
            }
            stars.add(s);
            int r = (int) s[2];
            for (int y = Math.max(0, Math.round(s[1]) - r); y <= Math.min(h - 1, Math.round(s[1]) + r); y++) {
                for (int x = Math.max(0, Math.round(s[0]) - r); x <= Math.min(w - 1, Math.round(s[0]) + r); x++) {
                    if ((x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1]) <= r * r) {
                        covered[y * w + x] = true;
                    }
                }
            }
        }
        return stars.toArray(new float[0][]);
    }

    /** The tile medians interpolated (and extrapolated at the edges) between tile centres, so the background follows a sloped sky. */
    static float background(float[] medians, int w, int h, int x, int y) {
        int tilesX = (w + StarReduction.TILE - 1) / StarReduction.TILE;
        int tilesY = (h + StarReduction.TILE - 1) / StarReduction.TILE;
        // Each axis gives a tile index and the fraction of the way to the next tile centre.
        float[] ax = betweenTiles(x, w, tilesX);
        float[] ay = betweenTiles(y, h, tilesY);
        int x0 = (int) ax[0];
        int y0 = (int) ay[0];
        // These clamps only act for a single tile column or row, where the fraction is 0.
        int x1 = Math.min(tilesX - 1, x0 + 1);
        int y1 = Math.min(tilesY - 1, y0 + 1);
        float top = (1 - ax[1]) * medians[y0 * tilesX + x0] + ax[1] * medians[y0 * tilesX + x1];
        float bottom = (1 - ax[1]) * medians[y1 * tilesX + x0] + ax[1] * medians[y1 * tilesX + x1];
        return (1 - ay[1]) * top + ay[1] * bottom;
    }

    /** Along one axis: the tile whose centre comes before the pixel, and the pixel's share of the next tile (a partial last tile has its centre in its middle). */
    private static float[] betweenTiles(int x, int size, int tiles) {
        int t = StarReduction.TILE;
        // With one tile, the background is that tile's median everywhere.
        if (tiles == 1) {
            return new float[]{0, 0};
        }
        // The index stays within 0..tiles-2 so that a next tile exists; pixels before the first
        // centre or past the last get a fraction below 0 or above 1, which extrapolates.
        int i = Math.max(0, Math.min(tiles - 2, (x - t / 2) / t));
        float centre = i * t + t / 2f;
        float next = ((i + 1) * t + Math.min(size, (i + 2) * t)) / 2f;
        // Example with 32-pixel tiles: x = 40 gives tile 0, centre 16, next 48 and fraction 24.5 /
        // 32 ≈ 0.77; in a 100-pixel width, x = 90 gives tile 2, centre 80, next centre 98 in the
        // 4-pixel last tile, and fraction ≈ 0.58.
        return new float[]{i, (x + 0.5f - centre) / (next - centre)};
    }

    /** Runs one stage of the star analysis and waits for it; false when this task was cancelled. */
    private boolean runStage(SwingWorker<?, ?> stage) {
        // The stage runs on the shared pool while this thread polls it every 2 ms, cancelling it
        // when this task is cancelled or interrupted.
        ThreadPools.executor.submit(stage);
        while (!stage.isDone()) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                stage.cancel(true);
                return false;
            }
            if (isCancelled()) {
                stage.cancel(true);
                return false;
            }
        }
        return true;
    }

    /** The corrected area per star: its radius times the correction radius, enlarged for bright stars by the halo setting. */
    float[] halos(float[][] stars) {
        // Every found star has a positive height, so brightest is above 0 whenever there are
        // stars.
        float brightest = 0;
        for (float[] s : stars) {
            brightest = Math.max(brightest, s[3]);
        }
        float[] halos = new float[stars.length];
        for (int i = 0; i < stars.length; i++) {
            // Example: radius 4, correction radius 1.5, halo 0.5 and half the brightest height
            // give 4 × 1.5 × 1.25 = 7.5; the result is at least 1.
            halos[i] = Math.max(1f, stars[i][2] * radius * (1 + halo * stars[i][3] / brightest));
        }
        return halos;
    }

    /** Median per band of the ring just outside the corrected area. */
    private static float[] ringBackground(float[][] planes, int w, int h, float cx, float cy, float r) {
        // The ring lies 1.5 pixels outside the area and takes at least 16 samples; samples is
        // refilled for each band because median() sorts it.
        int n = Math.max(16, (int) (2 * Math.PI * (r + 1.5f)));
        float[] samples = new float[n];
        float[] bg = new float[planes.length];
        for (int b = 0; b < planes.length; b++) {
            for (int k = 0; k < n; k++) {
                double a = 2 * Math.PI * k / n;
                int px = Math.min(w - 1, Math.max(0, (int) Math.round(cx + (r + 1.5f) * Math.cos(a))));
                int py = Math.min(h - 1, Math.max(0, (int) Math.round(cy + (r + 1.5f) * Math.sin(a))));
                samples[k] = planes[b][py * w + px];
            }
            bg[b] = median(samples, n);
        }
        return bg;
    }

    /** Fills the star's area with the background around it plus noise, blended over the last pixel. */
    private static void removeStar(float[][] planes, float[][] out, byte[] mask, int w, int h, float[] star, float area, Random random) {
        float[] bg = ringBackground(planes, w, h, star[0], star[1], area);
        // The bounding box is clamped to the image, and the distance test below trims it to the
        // disc.
        for (int y = Math.max(0, (int) (star[1] - area)); y <= Math.min(h - 1, (int) Math.ceil(star[1] + area)); y++) {
            for (int x = Math.max(0, (int) (star[0] - area)); x <= Math.min(w - 1, (int) Math.ceil(star[0] + area)); x++) {
                float d = (float) Math.hypot(x - star[0], y - star[1]);
                if (d > area) {
                    continue;
                }
                int p = y * w + x;
                // Pixels more than one pixel inside the edge are replaced fully; at d = area -
                // 0.25 the fill has weight 0.25.
                float weight = Math.min(1f, area - d);
                // One Gaussian draw per pixel, shared by all bands and scaled by the star's tile
                // noise.
                float noise = (float) random.nextGaussian() * star[5];
                for (int b = 0; b < out.length; b++) {
                    // Blends with out rather than planes, so where areas overlap the later star
                    // fills over the earlier correction.
                    out[b][p] = weight * (bg[b] + noise) + (1 - weight) * out[b][p];
                }
                mask[p] = (byte) 255;
            }
        }
    }

    /**
     * Scales the star's light above the background in size (sampling the original further out)
     * and in peak. A star that ends up under 2 pixels in radius loses peak in proportion.
     */
    private void reduceStar(float[][] planes, float[][] out, byte[] mask, int w, int h, float[] star, float area) {
        float scale = sizePercent / 100f;
        float peak = peakPercent / 100f;
        // Example: radius 3 at 50% becomes 1.5, which is under 2, so the peak is multiplied by
        // 0.75.
        if (star[2] * scale < 2) {
            peak *= star[2] * scale / 2;
        }
        float[] bg = ringBackground(planes, w, h, star[0], star[1], area);
        for (int y = Math.max(0, (int) (star[1] - area)); y <= Math.min(h - 1, (int) Math.ceil(star[1] + area)); y++) {
            for (int x = Math.max(0, (int) (star[0] - area)); x <= Math.min(w - 1, (int) Math.ceil(star[0] + area)); x++) {
                float d = (float) Math.hypot(x - star[0], y - star[1]);
                if (d > area) {
                    continue;
                }
                int p = y * w + x;
                float weight = Math.min(1f, area - d);
                // Inverse mapping: at scale 0.5, an output pixel 2 pixels from the centre reads
                // the original 4 pixels out.
                float qx = star[0] + (x - star[0]) / scale;
                float qy = star[1] + (y - star[1]) / scale;
                // Source points beyond the area contribute no light, which leaves the background.
                boolean inside = d / scale <= area;
                for (int b = 0; b < out.length; b++) {
                    float light = inside ? sample(planes[b], w, h, qx, qy) - bg[b] : 0f;
                    // Same edge blend as removal, with the scaled light added to the ring
                    // background.
                    out[b][p] = weight * (bg[b] + peak * light) + (1 - weight) * out[b][p];
                }
                mask[p] = (byte) 255;
            }
        }
    }

    /** Bilinear sample, clamped to the image. */
    private static float sample(float[] plane, int w, int h, float x, float y) {
        x = Math.max(0f, Math.min(w - 1f, x));
        y = Math.max(0f, Math.min(h - 1f, y));
        // x0 and y0 stop one short of the edge so the right and lower neighbours exist; at the
        // last column fx becomes 1 and returns that column exactly.
        int x0 = Math.min(w - 2, (int) x);
        int y0 = Math.min(h - 2, (int) y);
        float fx = x - x0;
        float fy = y - y0;
        int p = y0 * w + x0;
        return (1 - fy) * ((1 - fx) * plane[p] + fx * plane[p + 1]) + fy * ((1 - fx) * plane[p + w] + fx * plane[p + w + 1]);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Progress values come from the setProgress calls in reduce().
        if ("progress".equals(evt.getPropertyName())) {
            if (window.progressBar != null) {
                window.progressBar.setValue((Integer) evt.getNewValue());
            }
        } else if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == StateValue.STARTED) {
            if (window.cancelCalculationButton != null) {
                window.cancelCalculationButton.setEnabled(true);
            }
            window.statusLabel.setText("calculating...");
        }
    }

    @Override
    protected void done() {
        // Runs on the event thread after doInBackground, whether cancelled or not, so the cancel
        // button is always disabled here.
        if (window.cancelCalculationButton != null) {
            window.cancelCalculationButton.setEnabled(false);
        }
        // a newer calculation or the end of the session replaced this task
        ReductionPreview preview = window.preview;
        if (window.task != this || preview == null) {
            return;
        }
        // Checked before get(), which would throw on a cancelled task.
        if (isCancelled()) {
            window.statusLabel.setText("calculation cancelled");
            return;
        }
        try {
            // get() rethrows failures of reduce() as ExecutionException.
            Object[] result = get();
            window.reductionResult = result;
            preview.reducedImage = result;
            window.saveButton.setEnabled(true);
            window.statusLabel.setText(corrected + (removeStars ? " stars removed" : " stars reduced"));
            if (showResult) {
                window.displayedImage = result;
                // deselecting the toggle makes its listener show the reduced image
                if (window.showOriginalToggle.isSelected()) {
                    window.showOriginalToggle.setSelected(false);
                } else {
                    // The toggle already shows the reduced side, so its listener does not fire;
                    // the flag is set and the image is shown here.
                    CalibrationState.reducedImageShown = true;
                    ImageViewer.show(result);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            ErrorLogger.log(e, "StarReductionTask");
            window.statusLabel.setText("calculation failed");
        }
    }
}
