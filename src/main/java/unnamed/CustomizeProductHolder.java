package unnamed;

import print.io.beans.CustomizeProduct;

/**
 * The design being customized, shared between screens (set by ActivityPhoneCaseGrid, read by
 * SuperActivityCustomizeProduct and ActivityPreviewOnWall).
 */
public class CustomizeProductHolder {
    /**
     * This is a single static slot, null until set; a new design replaces the one the other
     * screens read.
     */
    public static CustomizeProduct customizeProduct;
}
