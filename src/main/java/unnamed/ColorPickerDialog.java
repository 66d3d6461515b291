/*
 * Shows a full-screen color chooser whose view fills itself with the current color and prints its
 * hex code. Horizontal touch position picks base channel values by interpolating between adjacent
 * columns of a seven-column table, and vertical position scales them toward 0 above the middle and
 * toward 255 below it. Each down or move recolors the view, and lifting the finger reports the
 * color through a wrapper that also dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
	private OnColorSelectedListener listener;
	private int color;

	public ColorPickerDialog(Context context, OnColorSelectedListener listener, int color) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.listener = listener;
		this.color = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnColorSelectedListener listener = new OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				ColorPickerDialog.this.listener.onColorSelected(color);
				dismiss();
			}
		};
		setContentView(new ColorPickerView(getContext(), listener, color));
		setTitle(AppResources.Strings.pick_a_color);
	}

	static class ColorPickerView extends View {
		// | red | yellow | green | turquoise | blue | violet | red
		private int[][] colorTable = new int[][] { { 191, 191, 63, 63, 63, 191, 191 },
				{ 63, 191, 191, 191, 63, 63, 63 }, { 63, 63, 63, 191, 191, 191, 63 } };
		private Paint paint;
		private int color;
		private OnColorSelectedListener listener;

		private Rect textBounds;

		ColorPickerView(Context context, OnColorSelectedListener listener, int color) {
			super(context);
			paint = new Paint();
			paint.setColor(Color.GRAY);
			paint.setFakeBoldText(true);
			paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					30, getResources().getDisplayMetrics()));

			textBounds = new Rect();

			this.listener = listener;
			this.color = color;
			invalidate();
		}

		/**
		 * Interpolates each channel linearly between column colorPixelIndex and the next; with
		 * colorRectWidth 100 and x 250 the index is 2 and the channel is a + 50 * (b - a) / 100,
		 * where a and b are the values in columns 2 and 3, using integer division.
		 */
		int[] computeChannels(int colorPixelX, int colorRectWidth, int colorPixelIndex) {
			int[] channels = new int[3];
			for (int k = 0; k < channels.length; k++) {
				if (colorTable[k][colorPixelIndex] == colorTable[k][colorPixelIndex + 1]) {
					channels[k] = colorTable[k][colorPixelIndex];
				} else {
					channels[k] = colorTable[k][colorPixelIndex] + (colorPixelX - (colorPixelIndex
									* colorRectWidth))
							* (colorTable[k][colorPixelIndex + 1] - colorTable[k][colorPixelIndex])
							/ colorRectWidth;
				}
			}
			return channels;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(color);

			// With alpha 255 the hex string has eight digits, so dropping the first two leaves six
			// and the text is seven characters, the length measured on the next line.
			String strColor = "#" + Integer.toHexString(color).substring(2);
			paint.getTextBounds(strColor, 0, 7, textBounds);
			canvas.drawText(strColor, (getWidth() - textBounds.width()) / 2,
					(getHeight() + textBounds.height()) / 2, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (x < 0 || x >= getWidth()) return true;
				int colorRectWidth = getWidth() / 6;
				int colorPixelIndex = (int) x / colorRectWidth;
				// The index is capped because computeChannels reads column index + 1; with width
				// 601, colorRectWidth is 100 and x 600 gives index 6, which is ignored.
				if (colorPixelIndex >= 6 || colorPixelIndex < 0) return true;
				int[] channels = computeChannels((int) x, colorRectWidth, colorPixelIndex);
				int[] values = new int[3];
				if (y < 0 || y >= getHeight()) return true;
				// Example with height 800: y 200 gives half of each channel and y 0 gives black; y
				// 600 moves each channel halfway to 255, and the bottom edge comes close to white.
				if (y <= getHeight() / 2) {
					for (int k = 0; k < channels.length; k++) {
						values[k] = (channels[k] * (int) y) / (getHeight() / 2);
					}
				} else {
					for (int k = 0; k < channels.length; k++) {
						values[k] = channels[k] + (255 - channels[k])
								* ((int) y - getHeight() / 2) / (getHeight() / 2);
					}
				}
				color = Color.argb(255, values[0], values[1], values[2]);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				listener.onColorSelected(color);
				break;
			}
			return true;
		}
	}

	public interface OnColorSelectedListener {
		public void onColorSelected(int color);
	}
}
