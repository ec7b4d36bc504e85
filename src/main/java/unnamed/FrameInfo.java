/*
 * Plain holder of one frame's image, frame index, offset, size and visibility.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FrameInfo {
	public Image image;
	public int frame;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public boolean visible;
}
