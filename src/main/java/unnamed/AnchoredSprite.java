package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a strip image so the anchor point lands at x, y. Orientation 0 stacks frames
 * vertically, 1 places them side by side.
 */
public final class AnchoredSprite {
	public AnchoredSprite(String resource, int nframes, int anchorX, int anchorY, byte orientation) {
		loadImage(resource, nframes, anchorX, anchorY);
		if (orientation == 0) {
			width  = (short)image.getWidth();
			// Example: a 32x96 image with 3 frames gives 32x32 frame cells.
			height = (short)(image.getHeight() / nframes);
		} else if (orientation == 1) {
			width  = (short)(image.getWidth() / nframes);
			height = (short)image.getHeight();
		}
		this.orientation = orientation;
		this.originX = this.anchorX;
	}

	private void loadImage(String resource, int nframes, int anchorX, int anchorY) {
		image = RandomUtil.loadImage(resource);
		this.anchorX = (byte)anchorX;
		this.anchorY = (byte)anchorY;
	}

	public final void draw(int frame, Graphics g, int x, int y, boolean directMode) {
		if (directMode) {
			// Clip to one cell, then shift the image so only that frame shows. The strip is drawn
			// turned half round, so its frames run from the far end. The clip is reset to the full
			// 240x320 screen afterwards.
			g.setClip(x - originX, y - anchorY, width, height);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			if (orientation == 0)
				dg.drawImage(image, x - originX, y - anchorY - image.getHeight() + (frame + 1) * height, 20, 180);
			else
				dg.drawImage(image, (x - originX) - image.getWidth() + (frame + 1) * width, y - anchorY, 20, 180);
		} else {
			g.setClip(x - anchorX, y - anchorY, width, height);
			if (orientation == 0)
				g.drawImage(image, x - anchorX, y - anchorY - frame * height, 20);
			else
				g.drawImage(image, (x - anchorX) - frame * width, y - anchorY, 20);
		}
        g.setClip(0, 0, 240, 320);
	}

	private Image image;
	private byte anchorX;
	private byte anchorY;
	private byte orientation = 0;
	private byte originX;
	public short width;
	public short height;
}
