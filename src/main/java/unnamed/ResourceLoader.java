package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Loads animation resources from the JAR. Resource index n of folder dir is two files:
 * dir/n.png (the image) and dir/n.ani (the actions), for example /npc/3.png and /npc/3.ani.
 *
 * dir/n.ani, big-endian (DataInputStream):
 *   u1 actionCount
 *   per action:
 *     u1 frameCount
 *     per frame, 14 x s2:
 *       srcX, srcY, w, h          region of the PNG drawn for this frame
 *       offX, offY                top-left corner of the region relative to the sprite position
 *       box0x, box0y, box0w, box0h   body box relative to the sprite position
 *       box1x, box1y, box1w, box1h   attack box relative to the sprite position (w or h 0: none)
 * The sprite position is the anchor (bottom-centre of an actor: offY is usually -h). The values
 * are for direction 0 (facing left); direction 1 mirrors region and boxes about the anchor x.
 * Each frame shows for one nextFrame() call; repeat a frame to hold it longer.
 */
public final class ResourceLoader {

    /**
     * flag: every caller passes false; it is not used.
     */
    public static ImageData loadImageData(String dir, boolean flag, int index) throws IOException {
        // The PNG is read and closed before the .ani is opened. A missing .ani throws after the
        // image is already decoded.
        InputStream png = open(dir + "/" + index + ".png");
        Image image;
        try {
            image = Image.createImage(png);
        } finally {
            png.close();
        }
        InputStream in = open(dir + "/" + index + ".ani");
        try {
            return readImageData(new DataInputStream(in), image);
        } finally {
            in.close();
        }
    }

    private static InputStream open(String path) throws IOException {
        // getResourceAsStream gives null for a missing path. The IOException puts the path in the
        // message.
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        return in;
    }

    static ImageData readImageData(DataInputStream in, Image image) throws IOException {
        // Counts are unsigned bytes from 0 to 255. An action with 0 frames is kept and draws
        // nothing.
        short[][][] actions = new short[in.readUnsignedByte()][][];
        for (int a = 0; a < actions.length; a++) {
            actions[a] = new short[in.readUnsignedByte()][14];
            for (int f = 0; f < actions[a].length; f++) {
                // 14 shorts (28 bytes) per frame, in the layout above. Sprite reads f[0] to f[13]
                // by that order.
                for (int k = 0; k < 14; k++) {
                    actions[a][f][k] = in.readShort();
                }
            }
        }
        // A file that ends early throws EOFException from DataInputStream before any ImageData
        // exists.
        return new ImageData(image, actions);
    }
}
