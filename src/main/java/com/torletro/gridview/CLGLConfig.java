/*
 * Builds the grid browser's slot and label layout settings once per process and hands them out. A
 * lazily created AlbumSetPage singleton reads integers, integer arrays and a dimension from the
 * app resources and fills SlotSpec and LabelSpec objects with them. Most slot specs start as a
 * copy of the photo file spec and then override only the fields that differ, so the base spec must
 * be fully set before it is copied. Border content rectangles are resource integers divided by
 * 1000. All fields stay public and mutable after construction.
 */
package com.torletro.gridview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;

import com.torletro.powerdvd.PDA111031_02.R;

public final class CLGLConfig {
    public static boolean DEBUG_CHECK_DATA = false;

    /**
     * Holds one SlotSpec per kind of grid cell plus two label styles, all filled in by the private
     * constructor.
     */
    static public class AlbumSetPage {
        static private AlbumSetPage sInstance;

        /**
         * Synchronized so that concurrent first calls still create a single instance. Only the
         * context from the first call is read; later calls return the cached specs even if
         * resources have since changed.
         */
        static synchronized public AlbumSetPage get(Context context) {
            if (sInstance == null)
                sInstance = new AlbumSetPage(context);
            return sInstance;
        }

        public SlotSpec photoFileSlotViewSpec;
        public SlotSpec photoDmsFileSlotViewSpec;
        public SlotSpec videoFileSlotViewSpec;
        public SlotSpec videoDmsFileSlotViewSpec;
        public SlotSpec musicFileSlotViewSpec;
        public SlotSpec musicDmsFileSlotViewSpec;

        public SlotSpec musicFolderSlotViewSpec;
        public SlotSpec photoFolderSlotViewSpec;
        public SlotSpec videoFolderSlotViewSpec;
        public SlotSpec dmsFolderSlotViewSpec;
        public SlotSpec dmsSlotViewSpec;
        public LabelSpec labelSpec;
        public LabelSpec musicLabelSpec;

        private AlbumSetPage(Context context) {
            Resources r = context.getResources();

            // Base template for the other specs. Padding, content height, label position and
            // checkbox offsets are stored as fractions, like the normalized border rectangle.
            photoFileSlotViewSpec = new SlotSpec("photoSlotViewSpec");
            photoFileSlotViewSpec.rowsPort = r.getInteger(R.integer.browser_row_size_port);
            photoFileSlotViewSpec.rowsLand = r.getInteger(R.integer.browser_row_size_land);
            photoFileSlotViewSpec.slotGap = 0;
            photoFileSlotViewSpec.borderDrawable = R.drawable.browser_photo_file_bg;
            // Resource values are scaled down by 1000, so 125 becomes 0.125. The array needs at
            // least four entries in left, top, right, bottom order, or the RectF line throws
            // ArrayIndexOutOfBoundsException.
            float[] photofilepos = getNormalizedArray(r, R.array.browser_photo_file_bordercontentpos, 1000f);
            photoFileSlotViewSpec.borderContentPos = new RectF(photofilepos[0], photofilepos[1], photofilepos[2], photofilepos[3]);
            photoFileSlotViewSpec.borderPaddingLeft = 0.05f;
            photoFileSlotViewSpec.borderPaddingTop = 0.05f;
            photoFileSlotViewSpec.contentHeight = 0.6f;
            photoFileSlotViewSpec.labelPosition = 0.65f;
            photoFileSlotViewSpec.checkboxLeft = 0.13f;
            photoFileSlotViewSpec.checkboxTop = 0.1f;

            // Copies every photo file setting and replaces only the border rectangle and drawable.
            photoFolderSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "photoFolderSlotViewSpec");
            float[] photofolderpos = getNormalizedArray(r, R.array.browser_photo_folder_bordercontentpos, 1000f);
            photoFolderSlotViewSpec.borderContentPos = new RectF(photofolderpos[0], photofolderpos[1], photofolderpos[2], photofolderpos[3]);
            photoFolderSlotViewSpec.borderDrawable = R.drawable.browser_photo_folder_bg;

            // Same as the photo file spec except coverSampligSize, which drops from the copied
            // default of 2 to 1.
            photoDmsFileSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "photoDmsFileSlotViewSpec");
            photoDmsFileSlotViewSpec.coverSampligSize = 1;

            videoFileSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "videoSlotViewSpec");
            float[] videofilepos = getNormalizedArray(r, R.array.browser_video_file_bordercontentpos, 1000f);
            videoFileSlotViewSpec.borderContentPos = new RectF(videofilepos[0], videofilepos[1], videofilepos[2], videofilepos[3]);
            videoFileSlotViewSpec.borderDrawable = R.drawable.browser_video_file_bg;

            videoFolderSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "videoFolderSlotViewSpec");
            float[] videofolderpos = getNormalizedArray(r, R.array.browser_video_folder_bordercontentpos, 1000f);
            videoFolderSlotViewSpec.borderContentPos = new RectF(videofolderpos[0], videofolderpos[1], videofolderpos[2], videofolderpos[3]);
            videoFolderSlotViewSpec.borderDrawable = R.drawable.browser_video_folder_bg;

            // Copied from the video spec rather than the photo spec, so it keeps the video border
            // rectangle and drawable.
            videoDmsFileSlotViewSpec = new SlotSpec(videoFileSlotViewSpec, "videoDmsFileSlotViewSpec");
            videoDmsFileSlotViewSpec.coverSampligSize = 1;

            // Content fills the full slot height (1) and the label moves up to 0.55. Row counts
            // come from music-specific resources.
            musicFolderSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "musicFolderSlotViewSpec");
            float[] musicfolderpos = getNormalizedArray(r, R.array.browser_music_grid_bordercontentpos, 1000f);
            musicFolderSlotViewSpec.borderContentPos = new RectF(musicfolderpos[0], musicfolderpos[1], musicfolderpos[2], musicfolderpos[3]);
            musicFolderSlotViewSpec.borderDrawable = R.drawable.browser_music_grid;
            musicFolderSlotViewSpec.contentHeight = 1f;
            musicFolderSlotViewSpec.labelPosition = 0.55f;
            musicFolderSlotViewSpec.rowsLand = r.getInteger(R.integer.browser_music_row_size_land);
            musicFolderSlotViewSpec.rowsPort = r.getInteger(R.integer.browser_music_row_size_port);

            // Reuses the music grid values in a new RectF but copies from the photo spec. It
            // therefore keeps the photo row counts, content height 0.6 and label position 0.65,
            // not the music folder ones.
            musicFileSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "musicFileSlotViewSpec");
            musicFileSlotViewSpec.borderContentPos = new RectF(musicfolderpos[0], musicfolderpos[1], musicfolderpos[2], musicfolderpos[3]);
            musicFileSlotViewSpec.borderDrawable = R.drawable.browser_music_grid;

            // Has its own border rectangle and drawable, and checkbox offsets that differ from the
            // photo base.
            musicDmsFileSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "musicDmsFileSlotViewSpec");
            musicDmsFileSlotViewSpec.coverSampligSize = 1;
            float[] musicfilepos = getNormalizedArray(r, R.array.browser_music_file_bordercontentpos, 1000f);
            musicDmsFileSlotViewSpec.borderContentPos = new RectF(musicfilepos[0], musicfilepos[1], musicfilepos[2], musicfilepos[3]);
            musicDmsFileSlotViewSpec.borderDrawable = R.drawable.browser_music_file_bg;
            musicDmsFileSlotViewSpec.checkboxLeft = 0.17f;
            musicDmsFileSlotViewSpec.checkboxTop = 0.05f;

            // The only spec here that sets pressedDrawable; all others keep -1. Padding is four
            // times the base value.
            dmsSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "dmsSlotViewSpec");
            dmsSlotViewSpec.borderDrawable = R.drawable.browser_dms;
            dmsSlotViewSpec.pressedDrawable = R.drawable.browser_dms_p;
            dmsSlotViewSpec.borderContentPos = new RectF(musicfolderpos[0], musicfolderpos[1], musicfolderpos[2], musicfolderpos[3]);
            dmsSlotViewSpec.rowsPort = r.getInteger(R.integer.browser_dms_row_size_port);
            dmsSlotViewSpec.rowsLand = r.getInteger(R.integer.browser_dms_row_size_land);
            dmsSlotViewSpec.borderPaddingLeft = 0.2f;
            dmsSlotViewSpec.borderPaddingTop = 0.2f;

            // Only the drawable changes, so it keeps the photo file border rectangle and row
            // counts.
            dmsFolderSlotViewSpec = new SlotSpec(photoFileSlotViewSpec, "dmsFolderSlotViewSpec");
            dmsFolderSlotViewSpec.borderDrawable = R.drawable.browser_folder;

            labelSpec = new LabelSpec();
            labelSpec.backgroundHeight = 0.25f;
            // getDimensionPixelSize converts the dimension to whole pixels for the current display
            // density.
            labelSpec.fontSize = r.getDimensionPixelSize(R.dimen.browser_label_fontsize);
            labelSpec.paddingLeft = 0.05f;
            labelSpec.paddingRight = 0.05f;
            labelSpec.backgroundColor = Color.TRANSPARENT;
            labelSpec.fontColor = Color.BLACK;
            labelSpec.marginLeft = 0.10f;
            labelSpec.marginRight = 0.10f;

            musicLabelSpec = new LabelSpec();
            musicLabelSpec.backgroundHeight = 0.25f;
            musicLabelSpec.fontSize = r.getDimensionPixelSize(R.dimen.browser_label_fontsize);
            musicLabelSpec.paddingLeft = 0.05f;
            musicLabelSpec.paddingRight = 0.05f;
            // The string is ARGB: white with alpha 0x88 (136 of 255), so the label background is
            // partly see-through, unlike the transparent one above.
            musicLabelSpec.backgroundColor = Color.parseColor("#88ffffff");
            musicLabelSpec.fontColor = Color.BLACK;
            // Margins are asymmetric here (0.078 left, 0.158 right), unlike the equal 0.10 margins
            // of labelSpec.
            musicLabelSpec.marginLeft = 0.078f;
            musicLabelSpec.marginRight = 0.158f;
        }

        /**
         * Returns an array of the same length, each value divided by d. An empty resource array
         * gives an empty result. A zero divisor would yield infinities or NaN, which is why every
         * call passes 1000.
         */
        private float[] getNormalizedArray(Resources r, int id, float d) {
            int[] ires = r.getIntArray(id);
            float[] res = new float[ires.length];
            for (int i=0; i<ires.length; i++) res[i] = ires[i] / d;
            return res;
        }
    }

    /**
     * Colors are packed ARGB ints and fontSize is in pixels. The remaining floats are fractions.
     */
    static public class LabelSpec {
        public float backgroundHeight;
        public int backgroundColor;
        public int fontColor;
        public int fontSize;
        public float paddingLeft;
        public float paddingRight;
        public float marginLeft;
        public float marginRight;
    }

    /**
     * A value of -1 marks a size, row count or drawable id as not set. name serves only as the
     * label returned by toString.
     */
    static public class SlotSpec {
        public int slotWidth = -1;
        public int slotHeight = -1;
        public int rowsLand = -1;
        public int rowsPort = -1;
        public int slotGap = 0;
        /**
         * Defaults to 2; the DMS file specs lower it to 1.
         */
        public int coverSampligSize = 2;

        public int borderDrawable = -1;
        public RectF borderContentPos = null; // in normalized position
        public float borderPaddingLeft = 0;
        public float borderPaddingTop = 0;

        public float contentHeight = 0;
        public float labelPosition = 0;

        public int pressedDrawable = -1;
        public float checkboxLeft = 0;
        public float checkboxTop = 0;

        private String name = "";

        /**
         * Copies every layout field from spec but takes the new name. borderContentPos is copied
         * by reference, so both specs share one RectF until a new rectangle is assigned. This is
         * why the setup code replaces the rectangle instead of editing it.
         */
        public SlotSpec(SlotSpec spec, String name) {
            this.slotWidth = spec.slotWidth;
            this.slotHeight = spec.slotHeight;
            this.rowsLand = spec.rowsLand;
            this.rowsPort = spec.rowsPort;
            this.slotGap = spec.slotGap;

            this.borderContentPos = spec.borderContentPos;
            this.borderDrawable = spec.borderDrawable;
            this.borderPaddingLeft = spec.borderPaddingLeft;
            this.borderPaddingTop = spec.borderPaddingTop;

            this.contentHeight = spec.contentHeight;
            this.labelPosition = spec.labelPosition;

            this.pressedDrawable = spec.pressedDrawable;
            this.checkboxLeft = spec.checkboxLeft;
            this.checkboxTop = spec.checkboxTop;

            this.coverSampligSize = spec.coverSampligSize;
            this.name = name;
        }

        /**
         * Leaves every other field at its declared default.
         */
        public SlotSpec(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}
