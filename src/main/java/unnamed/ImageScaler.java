/*
 * Resizes an image to any size by nearest-neighbour sampling in two passes. Columns are sampled
 * first into a temporary image of the source height, then rows are sampled into the result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler {

    public static Image scaleImage(Image src, int dstW, int dstH) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Horizontal scale
        Image tmp = Image.createImage(dstW, h);
        Graphics g = tmp.getGraphics();
        // 16.16 fixed-point source step per output pixel, starting half a step in to sample pixel
        // centres. With w=100 and dstW=50 the step is 2.0, so source columns 1, 3, 5 and so on are
        // picked.
        int step = (w << 16) / dstW;
        int offset = step / 2;
        for (int x = 0; x < dstW; x++) {
            g.setClip(x, 0, 1, h);
            // Shifting the source left by offset>>16 puts that source column under the one-pixel
            // clip at x.
            g.drawImage(src, x - (offset >> 16), 0, 20);
            offset += step;
        }
        // Vertical scale
        Image dst = Image.createImage(dstW, dstH);
        g = dst.getGraphics();
        step = (h << 16) / dstH;
        offset = step / 2;
        for (int y = 0; y < dstH; y++) {
            g.setClip(0, y, dstW, 1);
            g.drawImage(tmp, 0, y - (offset >> 16), 20);
            offset += step;
        }
        return dst;
    }
}
