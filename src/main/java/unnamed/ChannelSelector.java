package unnamed;

import java.awt.image.BufferedImage;

/**
 * Copies of the image arrays the tools pass around.
 */
public class ChannelSelector {

	/**
	 * A copy of the array with its own copy of the image in slot 1 and of the double[] background
	 * values in slots 28 and 30; other slots are shared. The flag is false at every call in this
	 * program and changes nothing.
	 */
	public static Object[] select(Object[] data, boolean flag) {
		Object[] copy = data.clone();
		if (data[1] instanceof BufferedImage) {
			copy[1] = ImageUtils.copy((BufferedImage) data[1], false);
		}
		for (int slot : new int[] { 28, 30 }) {
			if (data[slot] instanceof double[]) {
				copy[slot] = ((double[]) data[slot]).clone();
			}
		}
		return copy;
	}

}
