package unnamed;

/**
 * What the star reduction task keeps between calculations of one session. The correction radius,
 * halo and threshold sliders drop it; the task rebuilds whatever is null, and the halos also when
 * they were made with another radius or halo setting.
 */
class StarReduction {

    /** One row per star: x, y (centroid), radius, peak above background, background, noise. */
    float[][] stars;

    /** Per star, the radius of the area that is corrected. */
    float[] halos;

    /** Background [0] and noise [1] per tile of TILE x TILE pixels, tiles row by row. */
    float[][] noiseMap;

    static final int TILE = 32;

    float radius;

    float halo;

    void dispose() {
        stars = null;
        halos = null;
        noiseMap = null;
    }
}
