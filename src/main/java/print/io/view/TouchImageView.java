/*
 * Lets the user place a photo inside one subimage slot. setImage sizes the slot from the subimage
 * rect times globalScale and loads the saved matrix into editMatrix. Drags, pinches and rotate()
 * change editMatrix, and onDraw shows the slot scaled into the view with the outside dimmed. Edits
 * stay local until getCroppedBitmap copies editMatrix back into the subimage and renders a bitmap
 * at slot size; discardChanges reloads the saved matrix instead. onDraw sets viewScale and the
 * offsets that gestures use to turn screen pixels into slot units, so gestures depend on an
 * earlier draw.
 */
package print.io.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import print.io.beans.CustomizeProductSubimage;

/**
 * Crop editor for one subimage: the slot (its rect times globalScale) is shown centred in the view
 * and the photo is dragged, pinched and rotated under it. Changes stay in a working matrix until
 * getCroppedBitmap writes them back into the subimage.
 */
public class TouchImageView extends ImageView {

    private CustomizeProductSubimage subimage;
    /** fullBitmap to slot coordinates, the same space as CustomizeProductSubimage.matrix. */
    private final Matrix editMatrix = new Matrix();
    private float slotWidth;
    private float slotHeight;
    /** Fill behind the photo; -2 means none. */
    private int backgroundColor = -2;
    /**
     * Screen pixels per slot unit and the slot's top-left in the view, written by onDraw and read
     * by the gesture code.
     */
    private float viewScale = 1;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint();
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = detector.getScaleFactor();
                // The pinch focus is mapped into slot coordinates, e.g. focus x 300 with offsetX
                // 60 and viewScale 2 gives 120, so the photo grows around the fingers.
                editMatrix.postScale(f, f, (detector.getFocusX() - offsetX) / viewScale,
                        (detector.getFocusY() - offsetY) / viewScale);
                invalidate();
                return true;
            }
        });
    }

    public void setImage(CustomizeProductSubimage subimage, float globalScale, boolean unused, int backgroundColor) {
        this.subimage = subimage;
        this.slotWidth = globalScale * (subimage.right - subimage.left);
        this.slotHeight = globalScale * (subimage.bottom - subimage.top);
        this.backgroundColor = backgroundColor;
        // Setting a new subimage throws away any unsaved edits.
        discardChanges();
    }

    public void discardChanges() {
        editMatrix.reset();
        // With no saved matrix the photo starts at identity, its top-left at the slot's top-left
        // at native pixel size.
        if (subimage != null && subimage.matrix != null) {
            editMatrix.set(subimage.matrix);
        }
        invalidate();
    }

    public void rotate() {
        // A quarter turn about the slot centre, in slot coordinates like the rest of editMatrix.
        editMatrix.postRotate(90, slotWidth / 2, slotHeight / 2);
        invalidate();
    }

    /**
     * Writes the edited matrix into the subimage and re-renders its slot-sized preview bitmap.
     */
    public Bitmap getCroppedBitmap() {
        if (subimage == null || subimage.fullBitmap == null) {
            return null;
        }
        // A copy, so later edits leave the saved matrix alone.
        subimage.matrix = new Matrix(editMatrix);
        subimage.isMatrixInitialized = true;
        // ceil and max(1) give a bitmap of at least 1x1 that covers a fractional slot, e.g. 100.2
        // wide becomes 101.
        Bitmap cropped = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(slotWidth)),
                Math.max(1, (int) Math.ceil(slotHeight)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        if (backgroundColor != -2) {
            canvas.drawColor(backgroundColor);
        }
        canvas.drawBitmap(subimage.fullBitmap, editMatrix, paint);
        subimage.bitmap = cropped;
        return cropped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (subimage == null || subimage.fullBitmap == null || slotWidth <= 0 || slotHeight <= 0) {
            return;
        }
        // The slot fills 85% of the tighter dimension: a 200x100 slot in a 400x400 view gives
        // 0.85*min(2,4)=1.7, drawn 340x170 at offsets 30 and 115.
        viewScale = 0.85f * Math.min(getWidth() / slotWidth, getHeight() / slotHeight);
        offsetX = (getWidth() - slotWidth * viewScale) / 2;
        offsetY = (getHeight() - slotHeight * viewScale) / 2;
        float right = offsetX + slotWidth * viewScale;
        float bottom = offsetY + slotHeight * viewScale;

        // Translating and then scaling puts editMatrix's slot coordinates at the slot's place on
        // screen; restore returns to view pixels for the dimming.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(viewScale, viewScale);
        if (backgroundColor != -2) {
            fill.setColor(backgroundColor);
            canvas.drawRect(0, 0, slotWidth, slotHeight, fill);
        }
        canvas.drawBitmap(subimage.fullBitmap, editMatrix, paint);
        canvas.restore();

        // the part of the photo outside the slot is dimmed
        fill.setColor(0xAA000000);
        // The bands are above, below, and then left and right between them, so no area is darkened
        // twice.
        canvas.drawRect(0, 0, getWidth(), offsetY, fill);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), fill);
        canvas.drawRect(0, offsetY, offsetX, bottom, fill);
        canvas.drawRect(right, offsetY, getWidth(), bottom, fill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // drag by the centre of the fingers still down, so adding or lifting a finger does not jump
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float x = sumX / count;
        float y = sumY / count;
        if (action == MotionEvent.ACTION_MOVE) {
            // Only moves translate; other events just reset lastX and lastY. Dividing by viewScale
            // turns the finger delta into slot units.
            editMatrix.postTranslate((x - lastX) / viewScale, (y - lastY) / viewScale);
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
