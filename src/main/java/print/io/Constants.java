/*
 * Holds the directory of saved product images and the numeric product ids. ProductIds defines the
 * distinct values 100 to 123. Every other name in ProductIds, ProductId and Products is an alias
 * of one of those values. A switch over these names can therefore list each value only once, and
 * an equality check on one alias also matches its siblings. The path is not final and is computed
 * once, from the external storage directory, when the class is initialised.
 */
package print.io;

import android.os.Environment;

/**
 * Product ids and paths shared by the screens. Ids below 100 are compared as literals in the screens
 * (41 framed print, 42 metal print, 43 canvas wrap, 47 acrylic block, 48-50 books, 57/58 cases, 62 mousepad);
 * the named ids start at 100, and one product under several names has one value.
 */
public class Constants {

    /** Directory of the product images saved by the customize screens, without a trailing "/". */
    public static String PREF_SAVED_IMAGES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/printio/saved_images";

    /**
     * The distinct values run from 100 to 123. From METAL_MAGNETS on, extra names reuse them.
     */
    public static class ProductIds {
        public static final int PHONE_CASE = 100;
        public static final int PHONE_CASE_ALTERNATE = 101;
        public static final int THICK_PRINT = 102;
        public static final int THICK_PRINT_ALTERNATE = 103;
        public static final int CANVAS_WRAP = 104;
        public static final int CANVAS_WRAP_ALTERNATE = 105;
        public static final int CANVAS_GRID = 106;
        public static final int CANVAS_GRID_ALTERNATE = 107;
        public static final int CANVAS = 108;
        public static final int COLOR_STYLE_CASE = 109;
        public static final int METAL_MAGNETS = 110;
        /**
         * MAGNET_ID is 110, the same as METAL_MAGNETS.
         */
        public static final int MAGNET_ID = METAL_MAGNETS;
        public static final int COASTERS = 111;
        public static final int COASTER_ID = COASTERS;
        /**
         * COASTER_ID and MULTI_TYPE_PRODUCT are both 111, so a test for the multi-type product
         * also matches coasters.
         */
        public static final int MULTI_TYPE_PRODUCT = COASTERS;
        public static final int TILE_ID = 112;
        /**
         * PRINTS_ID is 102, the thick print id.
         */
        public static final int PRINTS_ID = THICK_PRINT;
        public static final int FIXED_QUANTITY_PRODUCT = 113;
        public static final int THROW_PILLOW = 114;
        public static final int ACRYLIC_PRINTS = 115;
        public static final int WOVEN_BLANKET = 116;
        public static final int BLANKET = WOVEN_BLANKET;
        public static final int FLEECE_BLANKET = 117;
        public static final int SHOWER_CURTAIN = 118;
        public static final int WOOD_PRINTS = 119;
        public static final int BEACH_BAG = 120;
        public static final int CUSTOM_DESIGN = 121;
        public static final int CUSTOM_TEMPLATE = 122;
        public static final int MESSAGE_GRID_PRODUCT = 123;
        /**
         * The seven customizable slots map to 115, 116, 117, 118, 114, 119 and 120. Slot 5 is the
         * throw pillow, out of numeric order.
         */
        public static final int CUSTOMIZABLE_PRODUCT_1 = ACRYLIC_PRINTS;
        public static final int CUSTOMIZABLE_PRODUCT_2 = WOVEN_BLANKET;
        public static final int CUSTOMIZABLE_PRODUCT_3 = FLEECE_BLANKET;
        public static final int CUSTOMIZABLE_PRODUCT_4 = SHOWER_CURTAIN;
        public static final int CUSTOMIZABLE_PRODUCT_5 = THROW_PILLOW;
        public static final int CUSTOMIZABLE_PRODUCT_6 = WOOD_PRINTS;
        public static final int CUSTOMIZABLE_PRODUCT_7 = BEACH_BAG;
        /**
         * The sticker book slots are 102, 110 and 112.
         */
        public static final int STICKER_BOOK_PRODUCT_1 = THICK_PRINT;
        public static final int STICKER_BOOK_PRODUCT_2 = METAL_MAGNETS;
        public static final int STICKER_BOOK_PRODUCT_3 = TILE_ID;
    }

    /**
     * Singular names for the same values, for example MAGNETGRAM is 112, the tile id.
     */
    public static class ProductId {
        public static final int ACRYLIC_PRINT = ProductIds.ACRYLIC_PRINTS;
        public static final int BEACH_BAG = ProductIds.BEACH_BAG;
        public static final int COASTERS = ProductIds.COASTERS;
        public static final int FLEECE_BLANKET = ProductIds.FLEECE_BLANKET;
        public static final int MAGNETGRAM = ProductIds.TILE_ID;
        public static final int METAL_MAGNET = ProductIds.METAL_MAGNETS;
        public static final int SHOWER_CURTAIN = ProductIds.SHOWER_CURTAIN;
        public static final int THICK_PRINTS = ProductIds.THICK_PRINT;
        public static final int THROW_PILLOW = ProductIds.THROW_PILLOW;
        public static final int WOOD_PRINT = ProductIds.WOOD_PRINTS;
        public static final int WOVEN_BLANKET = ProductIds.WOVEN_BLANKET;
    }

    /**
     * Lower-case names for five of the ids, for example prints is 102.
     */
    public static class Products {
        public static final int prints = ProductIds.THICK_PRINT;
        public static final int coasters = ProductIds.COASTERS;
        public static final int throwPillow = ProductIds.THROW_PILLOW;
        public static final int magnetgram = ProductIds.TILE_ID;
        public static final int metalMagnets = ProductIds.METAL_MAGNETS;
    }
}
