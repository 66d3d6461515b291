/*
 * Represents one photo slot of a product layout: its rectangle in layout units, whether it holds a
 * photo, the photo's bitmaps and metadata, and the matrix placing the image in the slot. The
 * Parcel pair carries everything, including both bitmaps. toJson and the JSON constructor drop the
 * bitmaps and restore the matrix and photo only for populated slots. clear, resetPosition and
 * rescalePreviewBitmap mutate the slot in place. CustomizeProduct.exportImgManip reads the
 * rectangle, matrix, photoData and bitmapManagerScale when it builds the print job.
 */
package print.io.beans;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;

public class CustomizeProductSubimage implements Parcelable {
	public static final Parcelable.Creator<CustomizeProductSubimage> CREATOR = new Parcelable.Creator<CustomizeProductSubimage>() {
		public CustomizeProductSubimage createFromParcel(Parcel in) {
			return new CustomizeProductSubimage(in);
		}

		public CustomizeProductSubimage[] newArray(int size) {
			return new CustomizeProductSubimage[size];
		}
	};
	/**
	 * Slot rectangle in layout units; width is right-left and height is bottom-top.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;

	/**
	 * Gates both export and the JSON restore of matrix and photoData.
	 */
	public boolean isPopulated;

	/**
	 * Source that rescalePreviewBitmap crops from; it must be non-null whenever that method
	 * rescales.
	 */
	public Bitmap fullBitmap;
	public double scale;
	public Bitmap bitmap;
	/**
	 * After rescalePreviewBitmap, this maps full-bitmap pixels into the slot. It is null from the
	 * rect constructor and for unpopulated slots restored from JSON.
	 */
	public Matrix matrix;
	public boolean isMatrixInitialized;

	public GenericPhoto photoData;

	public int quantity;
	/**
	 * Divisor applied together with globalScale in exportImgManip. It is 1 from the rect
	 * constructor and after clear, but 0 when the JSON key is missing.
	 */
	public int bitmapManagerScale;

	/**
	 * Starts unpopulated with a null matrix; scale, quantity and bitmapManagerScale are 1.
	 */
	public CustomizeProductSubimage(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.scale = 1;
		this.quantity = 1;
		this.bitmapManagerScale = 1;
	}

	/**
	 * The matrix and photoData are restored only when isPopulated is true, so an unpopulated slot
	 * keeps a null matrix. Missing fields parse as 0, or 1 for scale as in the rect constructor.
	 */
	public CustomizeProductSubimage(JSONObject json) {
		this.left = json.optInt("left");
		this.top = json.optInt("top");
		this.right = json.optInt("right");
		this.bottom = json.optInt("bottom");
		this.isPopulated = json.optBoolean("isPopulated");
		this.scale = json.optDouble("scale", 1);
		this.bitmapManagerScale = json.optInt("bitmapManagerScale");
		this.quantity = json.optInt("quantity");
		this.isMatrixInitialized = json.optBoolean("isMatrixInitialized");
		if (this.isPopulated) {
			this.matrix = new Matrix();
			JSONArray jsonArray = json.optJSONArray("matrix");
			if (jsonArray != null) {
				float[] values = new float[9];
				// Missing or short matrix entries read as the identity's.
				for (int i = 0; i < 9; ++i) {
					values[i] = (float) jsonArray.optDouble(i, i % 4 == 0 ? 1 : 0);
				}
				this.matrix.setValues(values);
			}
			JSONObject photoObject = json.optJSONObject("photoData");
			if (photoObject != null) {
				this.photoData = new GenericPhoto(photoObject);
			}
		}
	}

	/**
	 * The matrix is duplicated, but both bitmaps and photoData are shared references. A null
	 * source leaves every field at its Java default (0, false, null).
	 */
	public CustomizeProductSubimage(CustomizeProductSubimage source) {
		if (source != null) {
			this.left = source.left;
			this.top = source.top;
			this.right = source.right;
			this.bottom = source.bottom;

			this.isPopulated = source.isPopulated;

			this.fullBitmap = source.fullBitmap;
			this.scale = source.scale;
			this.bitmap = source.bitmap;

			if (source.matrix != null) {
				this.matrix = new Matrix(source.matrix);
			}
			this.isMatrixInitialized = source.isMatrixInitialized;

			this.photoData = source.photoData;

			this.quantity = source.quantity;
			this.bitmapManagerScale = source.bitmapManagerScale;
		}
	}

	/**
	 * Reads in writeToParcel's order. It always builds a matrix, so a slot parcelled with a null
	 * matrix comes back with an all-zero one.
	 */
	private CustomizeProductSubimage(Parcel in) {
		this.left = in.readInt();
		this.top = in.readInt();
		this.right = in.readInt();
		this.bottom = in.readInt();
		this.isPopulated = in.readByte() == 1;

		this.fullBitmap = in.readParcelable(Bitmap.class.getClassLoader());
		this.scale = in.readDouble();
		this.bitmapManagerScale = in.readInt();
		this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());

		float[] values = new float[9];
		in.readFloatArray(values);

		this.matrix = new Matrix();
		this.matrix.setValues(values);
		
		this.isMatrixInitialized = in.readByte() == 1;
		this.photoData = in.readParcelable(GenericPhoto.class.getClassLoader());

		this.quantity = in.readInt();
	}

	/**
	 * Converts atan2(skewY, scaleX) from radians to degrees. A 90° rotation has scaleX 0 and skewY
	 * 1, giving atan2(1, 0) = π/2, i.e. 90. A uniform positive scale leaves the result unchanged.
	 */
	public static double getRotationAngle(Matrix matrix) {
		float values[] = new float[9];
		matrix.getValues(values);
		double angle = Math.atan2(values[3], values[0]);
		return 57.29577951308232 * angle;
	}

	/**
	 * Returns the slot to the rect constructor's defaults while keeping its rectangle, but with an
	 * identity matrix instead of null.
	 */
	public void clear() {
		this.isPopulated = false;

		this.fullBitmap = null;
		this.scale = 1;
		this.bitmap = null;

		this.matrix = new Matrix();
		this.isMatrixInitialized = false;

		this.photoData = null;

		this.quantity = 1;
		this.bitmapManagerScale = 1;
	}

	/**
	 * Takes source's photo content while keeping this slot's own rectangle. If source has no
	 * matrix, this slot keeps its current one. Bitmaps and photoData are shared, not copied.
	 */
	public void copyFrom(CustomizeProductSubimage source) {
		if (source != null) {
			this.isPopulated = source.isPopulated;

			this.bitmap = source.bitmap;
			this.fullBitmap = source.fullBitmap;
			this.scale = source.scale;

			if (source.matrix != null) {
				this.matrix = new Matrix(source.matrix);
			}
			this.isMatrixInitialized = source.isMatrixInitialized;
			this.photoData = source.photoData;

			this.quantity = source.quantity;
			this.bitmapManagerScale = source.bitmapManagerScale;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Compares the given slot's scaled size with this slot's scaled size rounded up, and recrops
	 * only when they differ. When passed this slot itself, that happens only for fractional sizes:
	 * globalScale 0.5 and width 301 give 150.5 versus 151.
	 */
	public void rescalePreviewBitmap(
			CustomizeProductSubimage customizeProductSubimage, float globalScale) {

		float previewCroppedWidth = globalScale * (customizeProductSubimage.right - customizeProductSubimage.left);
		float previewCroppedHeight = globalScale * (customizeProductSubimage.bottom - customizeProductSubimage.top);
		float ceilFactor = 1.0f;
		float printCroppedWidth = (float) Math.ceil(ceilFactor * globalScale * (right - left));
		float printCroppedHeight = (float) Math.ceil(ceilFactor * globalScale * (bottom - top));

		

		
		if (previewCroppedWidth != printCroppedWidth
				|| previewCroppedHeight != printCroppedHeight) {
			// Cover fit: a 1000x500 bitmap into a 200x200 slot has ratios 0.2 and 0.4. That makes
			// zoomFactor 0.4, sends the else branch to scale to 400x200, and gives offsets (100,
			// 0).
			int fullImageWidth = fullBitmap.getWidth();
			int fullImageHeight = fullBitmap.getHeight();
			float zoomFactor = Math.max(printCroppedWidth / fullImageWidth,
					printCroppedHeight / fullImageHeight);

			int offsetX = 0;
			int offsetY = 0;
			Bitmap scaled = null;
			// scale along the dimension that needs the larger factor so the slot is fully covered
			if (printCroppedWidth / fullImageWidth >= printCroppedHeight
					/ fullImageHeight) {
				scaled = Bitmap.createScaledBitmap(fullBitmap,
						(int) (printCroppedWidth * fullImageWidth / fullImageWidth),
						(int) (printCroppedWidth * fullImageHeight / fullImageWidth), true);

				offsetX = (int) (((printCroppedWidth * fullImageWidth / fullImageWidth) - printCroppedWidth) / 2);
				offsetY = (int) (((printCroppedWidth * fullImageHeight / fullImageWidth) - printCroppedHeight) / 2);
			} else {
				scaled = Bitmap.createScaledBitmap(fullBitmap,
						(int) (printCroppedHeight * fullImageWidth / fullImageHeight),
						(int) (printCroppedHeight * fullImageHeight / fullImageHeight), true);
				offsetX = (int) (((printCroppedHeight * fullImageWidth / fullImageHeight) - printCroppedWidth) / 2);
				offsetY = (int) (((printCroppedHeight * fullImageHeight / fullImageHeight) - printCroppedHeight) / 2);
			}

			
			
			Log.i("RescalePreviewBitmap", "Scaled bitmap : "+scaled.getWidth()+" x "+scaled.getHeight());
			Log.i("RescalePreviewBitmap", "Offset: x="+offsetX+" y="+offsetY);
			Log.i("RescalePreviewBitmap", "Slot size: "+(int)printCroppedWidth+" x "+(int)printCroppedHeight);

			
			
			// Centered crop of exactly the slot size from the scaled bitmap.
			this.bitmap = Bitmap.createBitmap(scaled, offsetX, offsetY,
					(int) printCroppedWidth, (int) printCroppedHeight);
			
			this.matrix = new Matrix();
			AppUtils.logMatrix(this.matrix, "original");
			// With the numbers above: translate by -100/0.4 = -250, then scale by 0.4, so
			// full-bitmap x 250 lands at crop x 0 and x 750 lands at 200.
			this.matrix.setTranslate(-offsetX/zoomFactor,-offsetY/zoomFactor);
			this.matrix.postScale(zoomFactor, zoomFactor);
			
		
			
			
			this.isMatrixInitialized = true;
			
			
			

		}
	}

	/**
	 * Discards placement only: the bitmaps, photoData and populated flag stay.
	 */
	public void resetPosition() {
		this.matrix = new Matrix();
		this.isMatrixInitialized = false;
	}

	/**
	 * Emits the keys the JSON constructor reads. The matrix and photoData are omitted when null,
	 * and bitmaps are never written.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("left", this.left);
			json.put("top", this.top);
			json.put("right", this.right);
			json.put("bottom", this.bottom);

			json.put("isPopulated", this.isPopulated);

			json.put("scale", this.scale);
			json.put("bitmapManagerScale", this.bitmapManagerScale);
			json.put("quantity", this.quantity);
			json.put("isMatrixInitialized", this.isMatrixInitialized);
			if (this.matrix != null) {
				JSONArray jsonArray = new JSONArray();
				float[] values = new float[9];
				this.matrix.getValues(values);
				for (float value : values) {
					jsonArray.put(value);
				}
				json.put("matrix", jsonArray);
			}
			if (this.photoData != null) {
				json.put("photoData", this.photoData.toJson());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Order must match the Parcel constructor: bitmapManagerScale sits between scale and bitmap,
	 * and quantity comes last. A null matrix is sent as nine zeros.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.left);
		out.writeInt(this.top);
		out.writeInt(this.right);
		out.writeInt(this.bottom);
		out.writeByte((byte) (this.isPopulated ? 1 : 0));
		out.writeParcelable(this.fullBitmap, 0);
		out.writeDouble(this.scale);
		out.writeInt(this.bitmapManagerScale);
		out.writeParcelable(this.bitmap, 0);
		float[] values = new float[9];
		if (this.matrix != null) {
			this.matrix.getValues(values);
		}
		out.writeFloatArray(values);
		
		out.writeByte((byte) (this.isMatrixInitialized ? 1 : 0));
		out.writeParcelable(this.photoData, 0);
		out.writeInt(this.quantity);
	}
}
