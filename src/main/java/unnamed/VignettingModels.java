package unnamed;

/**
 * The radial vignetting models of the remove vignetting task; combo index i is model number i + 1
 * in VignettingModelTask, the number of even powers of the radius fitted.
 */
public class VignettingModels {

	public static final String[] names = { "radial model r^2", "radial model r^2, r^4", "radial model r^2, r^4, r^6" };

}
