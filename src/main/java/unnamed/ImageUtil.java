package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources. A packed file holds several entries: an int count, an int length per entry, then the
 * entries' bytes one after another (big-endian, as DataInputStream reads them).
 */
public final class ImageUtil {
    /** Sprite images by GameConstants.spriteKinds index. */
    public static Image[] cache = new Image[0];
    /** 0 the field map, 1 the battlefield image pack. */
    public static String[] mapPaths = {"/map/field", "/fight/fields"};
    private static Hashtable icons = new Hashtable();

    public static byte[] readAll(String path) throws IOException {
        InputStream in = ImageUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Entry index of the packed file at path, or null when it cannot be read. */
    public static byte[] readResource(String path, int index) {
        try {
            InputStream in = ImageUtil.class.getResourceAsStream(path);
            if (in == null) {
                throw new IOException("no resource " + path);
            }
            DataInputStream data = new DataInputStream(in);
            int count = data.readInt();
            int skip = 0;
            int length = 0;
            for (int i = 0; i < count; i++) {
                int len = data.readInt();
                if (i < index) {
                    skip += len;
                } else if (i == index) {
                    length = len;
                }
            }
            data.skipBytes(skip);
            byte[] entry = new byte[length];
            data.readFully(entry);
            data.close();
            return entry;
        } catch (IOException e) {
            System.out.println(e.toString());
            return null;
        }
    }

    /** Icon id of group's icon pack (/icons/iconN), loaded once. */
    public static Image getIcon(int group, int id) {
        String key = group + "/" + id;
        Image icon = (Image) icons.get(key);
        if (icon == null) {
            byte[] png = readResource("/icons/icon" + group, id);
            icon = Image.createImage(png, 0, png.length);
            icons.put(key, icon);
        }
        return icon;
    }

    public static void clear() {
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
        icons.clear();
    }
}
