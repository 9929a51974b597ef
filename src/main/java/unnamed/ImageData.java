package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One animation resource as ResourceLoader reads it: the PNG and its actions. Sprites built from
 * it share it; each sprite keeps its own play state.
 */
public final class ImageData {

    public Image image;
    /**
     * actions[a][f] is frame f of action a: 14 values, see ResourceLoader for their order.
     */
    public short[][][] actions;

    public ImageData(Image image, short[][][] actions) {
        // The arrays are stored, not copied. Changing them changes every sprite built from this
        // resource.
        this.image = image;
        this.actions = actions;
    }
}
