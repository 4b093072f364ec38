/*
 * Draws one grid slot on a GLCanvas from a CLMediaDataEntry: either a pressed-state texture, or a
 * border texture plus the entry's cropped picture, then its label and, in check mode, a checkbox.
 * Layout comes from the current SlotSpec, whose fractions are multiplied by the slot's width and
 * height. renderBorder stores the picture area inside the border in mBorderContent, which
 * renderContent then fills, so the border must be drawn first. Border and pressed textures follow
 * the spec and are rebuilt by setSlotSpec, while checkbox textures live until recycleTexture;
 * every render step returns 0, which renderSlot ORs into its result.
 */
package com.torletro.gridview;

import android.app.Activity;
import android.graphics.RectF;

import com.torletro.gridview.gl.AlbumLabelMaker;
import com.torletro.gridview.gl.GLCanvas;
import com.torletro.gridview.gl.ResourceTexture;
import com.torletro.gridview.gl.Texture;
import com.torletro.gridview.gl.UploadedTexture;
import com.torletro.gridview.util.Utils;
import com.torletro.powerdvd.PDA111031_02.R;

class CLItemRenderer {

    private final Activity mActivity;
    private boolean mDisableLabel = false;
    /**
     * Picture area in slot pixels; it is kept between calls, so a slot drawn later reuses the last
     * area set until a border with borderContentPos sets it again.
     */
    private RectF mBorderContent = new RectF();
    private CLGLConfig.SlotSpec mSlotSpec = null;
    private ResourceTexture mPressedTexture = null;
    private ResourceTexture mBorderTexture = null;
    // for checkbox
    private ResourceTexture mCheckBoxBG = null;
    private ResourceTexture mCheckBoxCheck = null;

    // a texture that is still uploading is treated as not ready
    private static Texture checkTexture(Texture texture) {
        // Returning null makes each caller skip drawing that layer for this call.
        return (texture instanceof UploadedTexture) && ((UploadedTexture) texture).isUploading() ? null : texture;
    }

    CLItemRenderer(Activity activity, CLGLConfig.SlotSpec spec) {
        mActivity = activity;
        mSlotSpec = spec;
        initTexture();
    }

    /**
     * Slot textures are always rebuilt, but the checkbox pair is created only while mCheckBoxBG is
     * null, so a call after recycleTexture restores them and a repeated call does not reload them.
     */
    private synchronized void initTexture() {
        initSlotTexture();

        // Load checkbox resource
        if (mCheckBoxBG == null) {
            mCheckBoxBG = new ResourceTexture(mActivity, R.drawable.checkbox_bg);
            mCheckBoxCheck = new ResourceTexture(mActivity, R.drawable.checkbox_check);
        }
    }

    private synchronized void initSlotTexture() {
        // Recycling first drops the previous spec's textures; a drawable that Utils.checkResExists
        // rejects leaves its field null, which the render steps treat as nothing to draw.
        recycleSlotTexture();
        if (Utils.checkResExists(mSlotSpec.borderDrawable)) {
            mBorderTexture = new ResourceTexture(mActivity, mSlotSpec.borderDrawable);
        }

        if (Utils.checkResExists(mSlotSpec.pressedDrawable)) {
            mPressedTexture = new ResourceTexture(mActivity, mSlotSpec.pressedDrawable);
        }
    }

    private synchronized void recycleSlotTexture() {
        if (mBorderTexture != null) {
            mBorderTexture.recycle();
            mBorderTexture = null;
        }
        if (mPressedTexture != null) {
            mPressedTexture.recycle();
            mPressedTexture = null;
        }
    }

    private synchronized int renderOverlay(GLCanvas canvas, int i, CLMediaDataRenderSlidingWindow.CLMediaDataEntry data, int width, int height, boolean ischeckmode, boolean ischecked) {
        if (ischeckmode) {
            // Placed at the spec's fractional checkbox position as a square whose side is the
            // background texture's width; the check mark is drawn over it in the same box.
            mCheckBoxBG.draw(canvas, (int) (mSlotSpec.checkboxLeft * width), (int) (mSlotSpec.checkboxTop * height), mCheckBoxBG.getWidth(), mCheckBoxBG.getWidth());
            if (ischecked) {
                mCheckBoxCheck.draw(canvas, (int) (mSlotSpec.checkboxLeft * width), (int) (mSlotSpec.checkboxTop * height), mCheckBoxBG.getWidth(), mCheckBoxBG.getWidth());
            }
        }
        return 0;
    }

    private synchronized int renderBorder(GLCanvas canvas, CLMediaDataRenderSlidingWindow.CLMediaDataEntry data, int width, int height) {
        Texture content = checkTexture(mBorderTexture);

        if (content != null) {
            int mywidth = width;
            int myheight = (int) ((float) height*mSlotSpec.contentHeight);
            int offsetx = (int) Math.floor((float) mywidth*mSlotSpec.borderPaddingLeft);
            int offsety = (int) Math.floor((float) myheight*mSlotSpec.borderPaddingTop);

            float aspectratio = (float) content.getHeight() / content.getWidth();
            // Example: width 200, height 300, contentHeight 0.8 and both paddings 0.05 give
            // myheight 240 and offset (10, 12); actualwidth is 180, and a 100x120 texture makes
            // actualheight 216, so the height follows the texture's shape.
            int actualwidth = (int) (mywidth*(1.0-mSlotSpec.borderPaddingLeft*2));
            int actualheight = (int) ((float) actualwidth*aspectratio);

            content.draw(canvas, offsetx, offsety, actualwidth, actualheight);

            // borderContentPos holds fractions of the drawn border, turned here into slot pixels
            // for renderContent.
            if (mSlotSpec.borderContentPos != null) {
                mBorderContent.left = offsetx + mSlotSpec.borderContentPos.left*actualwidth;
                mBorderContent.top = offsety + mSlotSpec.borderContentPos.top*actualheight;
                mBorderContent.right = offsetx + mSlotSpec.borderContentPos.right*actualwidth;
                mBorderContent.bottom = offsety + mSlotSpec.borderContentPos.bottom*actualheight;
            }
        }

        return 0;
    }

    /**
     * Same geometry as renderBorder, drawn only when there is an entry, and mBorderContent is left
     * unchanged.
     */
    private synchronized int renderPressed(GLCanvas canvas, CLMediaDataRenderSlidingWindow.CLMediaDataEntry data, int width, int height) {
        if (data != null) {
            Texture content = checkTexture(mPressedTexture);
            if (content != null) {
                int mywidth = width;
                int myheight = (int) ((float) height*mSlotSpec.contentHeight);
                int offsetx = (int) Math.floor((float) mywidth*mSlotSpec.borderPaddingLeft);
                int offsety = (int) Math.floor((float) myheight*mSlotSpec.borderPaddingTop);

                float aspectratio = (float) content.getHeight()/content.getWidth();
                int actualwidth = (int) (mywidth*(1.0-mSlotSpec.borderPaddingLeft*2));
                int actualheight = (int) ((float) actualwidth*aspectratio);

                content.draw(canvas, offsetx, offsety, actualwidth, actualheight);
            }
        }

        return 0;
    }

    private synchronized int renderContent(GLCanvas canvas, CLMediaDataRenderSlidingWindow.CLMediaDataEntry data, int width, int height) {
        if (data != null) {
            Texture content = checkTexture(data.content);
            if (content != null) {
                // Saving the matrix here and restoring it below keeps the rotation from reaching
                // the label and checkbox drawn afterwards.
                canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
                if (data.rotation != 0) {
                    //draw rotated image
                    canvas.translate(width / 2, height / 2);
                    // Translating to the centre, rotating about the z axis and translating back
                    // turns the picture about the slot centre rather than its top-left corner.
                    canvas.rotate(data.rotation, 0, 0, 1);
                    canvas.translate(-width / 2, -height / 2);
                }

                if (mBorderContent.width() <= 0) { //no set border content
                    mBorderContent.left = 0;
                    mBorderContent.right = width;
                }

                // Without border geometry the picture fills the full width and the contentHeight
                // share of the height.
                if (mBorderContent.height() <= 0) {
                    mBorderContent.top = 0;
                    mBorderContent.bottom = height*mSlotSpec.contentHeight;
                }

                // Picks the largest source crop with the target's shape: full texture width first,
                // or full height if that needs more rows than exist. Example: target 180x120 on a
                // 400x300 texture gives 400x266; target 100x200 would need 800 rows, so it becomes
                // 150x300.
                float aspectratio = mBorderContent.height() / mBorderContent.width();
                //new image size
                int mywidth = content.getWidth();
                int myheight = (int) (mywidth * aspectratio);

                if (myheight > content.getHeight()) {
                    aspectratio = mBorderContent.width() / mBorderContent.height();
                    myheight = content.getHeight();
                    mywidth = (int) (myheight * aspectratio);
                }

                //center the image
                int sourcex = (content.getWidth() - mywidth)/2;
                int sourcey = (content.getHeight() - myheight)/2;

                RectF source = new RectF(sourcex, sourcey, sourcex + mywidth, sourcey + myheight);
                content.draw(canvas, source, mBorderContent);

                canvas.restore();
            }
        }

        return 0;
    }

    public synchronized int renderLabel(GLCanvas canvas, CLMediaDataRenderSlidingWindow.CLMediaDataEntry data, int width, int height) {
        if (mDisableLabel == false) {
            if (data != null) {
                Texture content = checkTexture(data.labelTexture);

                if (content != null) {
                    // The label starts at -b and is widened by b on both sides, so its own border
                    // lies outside the slot edges; y is a fraction of the slot height.
                    int b = AlbumLabelMaker.getBorderSize();
                    int x = -b;
                    int y = (int) (height * mSlotSpec.labelPosition);
                    int w = width + b + b;
                    int h = content.getHeight();

                    content.draw(canvas, x, y, w, h);
                }
            }
        }

        return 0;
    }

    //disable label if you need
    public synchronized void setDisableLabel(boolean set) {
        mDisableLabel = set;
    }

    //custom spec if needed
    public synchronized void setSlotSpec(CLGLConfig.SlotSpec spec) {
        mSlotSpec = spec;
        // Only the border and pressed textures depend on the spec, so the checkbox textures are
        // kept.
        initSlotTexture();
    }

    //reload texture
    public synchronized void loadTexture() {
        initTexture();
    }

    //cleanup when destroy
    public synchronized void recycleTexture() {
        // All four textures are released and nulled, so check-mode rendering needs loadTexture to
        // run first.
        recycleSlotTexture();
        if (mCheckBoxBG != null) {
            mCheckBoxBG.recycle();
            mCheckBoxBG = null;
        }
        if (mCheckBoxCheck != null) {
            mCheckBoxCheck.recycle();
            mCheckBoxCheck = null;
        }
    }

    //render a CLMediaDataEntry including picture, label,...
    public synchronized int renderSlot(CLMediaDataRenderSlidingWindow.CLMediaDataEntry data, GLCanvas canvas, int i, int pass, int width, int height, boolean ischeckmode, boolean ischecked, boolean ispressed) {
        int renderRequestFlags = 0;

        // A pressed slot with a pressed drawable shows only that texture in place of border and
        // picture; label and checkbox are drawn in either case.
        if (ispressed && this.hasPressedEffect()) {
            renderRequestFlags |= renderPressed(canvas, data, width, height);
        } else {
            renderRequestFlags |= renderBorder(canvas, data, width, height);
            renderRequestFlags |= renderContent(canvas, data, width, height);
        }

        renderRequestFlags |= renderLabel(canvas, data, width, height);
        renderRequestFlags |= renderOverlay(canvas, i, data, width, height, ischeckmode, ischecked);

        return renderRequestFlags;
    }

    public boolean hasPressedEffect() {
        // Tests the spec's drawable, not whether mPressedTexture was actually loaded.
        return Utils.checkResExists(mSlotSpec.pressedDrawable);
    }
}
