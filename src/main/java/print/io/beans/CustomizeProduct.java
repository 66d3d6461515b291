/*
 * Holds one printable product layout (print size, background URL, subimage slots, overlays, a
 * global preview scale and two ProductBuildInfo blocks) and moves it between JSON, Android Parcels
 * and a JSON image-manipulation command tree. The JSON constructor and toJson use the same keys,
 * and the Parcel constructor reads fields in the exact order writeToParcel writes them, so each
 * pair round-trips the layout. exportImgManip walks the populated subimages in list order, turns
 * each slot's matrix into a child canvas layer, and records the slot's position in the root
 * combine map. Export divides the subimage matrices by globalScale, so that value has to be set
 * first.
 */
package print.io.beans;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.productvariants.ProductBuildInfo;

import unnamed.Logger;
import unnamed.AppUtils;

public class CustomizeProduct implements Parcelable {
	public static final Parcelable.Creator<CustomizeProduct> CREATOR = new Parcelable.Creator<CustomizeProduct>() {
		public CustomizeProduct createFromParcel(Parcel in) {
			return new CustomizeProduct(in);
		}

		public CustomizeProduct[] newArray(int size) {
			return new CustomizeProduct[size];
		}
	};

	private String id;
	private int printWidth;
	private int printHeight;
	private String backgroundUrl;
	/**
	 * Slots in layout order; exportImgManip numbers only the populated ones, in this order.
	 */
	private ArrayList<CustomizeProductSubimage> subimages;
	private ArrayList<CustomizeProductOverlay> overlays;
	/**
	 * exportImgManip divides each UI matrix by this value times the slot's bitmapManagerScale.
	 */
	private float globalScale;
	private ProductBuildInfo productInfoDesign;
	private ProductBuildInfo productInfoImage;
	
	/**
	 * Parse errors in the string propagate as JSONException here, whereas the other paths catch
	 * and print them.
	 */
	public CustomizeProduct(String jSon) throws JSONException {
		this(new JSONObject(jSon));
	}

	/**
	 * Missing keys fall back to optX defaults: empty string and 0 (globalScale too, as the field
	 * constructor leaves it). Array entries that are not objects are skipped.
	 */
	public CustomizeProduct(JSONObject json) {
		this.id = json.optString("id");
		this.printWidth = json.optInt("printWidth");
		this.printHeight = json.optInt("printHeight");
		this.backgroundUrl = json.optString("backgroundUrl");
		this.subimages = new ArrayList<CustomizeProductSubimage>();
		JSONArray jsonArray = json.optJSONArray("subimages");
		if (jsonArray != null) {
			int count = jsonArray.length();
			for (int i = 0; i < count; ++i) {
				JSONObject element = jsonArray.optJSONObject(i);
				if (element != null) {
					this.subimages.add(new CustomizeProductSubimage(element));
				}
			}
		}
		this.overlays = new ArrayList<CustomizeProductOverlay>();
		jsonArray = json.optJSONArray("overlays");
		if (jsonArray != null) {
			int count = jsonArray.length();
			for (int i = 0; i < count; ++i) {
				JSONObject element = jsonArray.optJSONObject(i);
				if (element != null) {
					this.overlays.add(new CustomizeProductOverlay(element));
				}
			}
		}
		this.globalScale = (float) json.optDouble("globalScale", 0);
		
		
		
		// optJSONObject yields null for a missing or non-object key, and that null is handed to
		// ProductBuildInfo as is.
		this.productInfoImage=new ProductBuildInfo(json.optJSONObject("productInfoImage"));
		this.productInfoDesign=new ProductBuildInfo(json.optJSONObject("productInfoDesign"));
		
		
	}

	/**
	 * Starts with empty slot and overlay lists and leaves globalScale at 0, so setGlobalScale must
	 * run before exportImgManip.
	 */
	public CustomizeProduct(String id, int printWidth, int printHeight, String backgroundUrl,ProductBuildInfo productInfoImage,ProductBuildInfo productInfoDesign) {
		this.id = id;
		this.printWidth = printWidth;
		this.printHeight = printHeight;
		this.backgroundUrl = backgroundUrl;
		this.subimages = new ArrayList<CustomizeProductSubimage>();
		this.overlays = new ArrayList<CustomizeProductOverlay>();
		
		this.productInfoDesign=productInfoDesign;
		this.productInfoImage=productInfoImage;
	}

	/**
	 * Must consume values in the order writeToParcel produced them; the two ProductBuildInfo
	 * blocks travel as JSON strings.
	 */
	private CustomizeProduct(Parcel in) {
		this.id = in.readString();
		this.printWidth = in.readInt();
		this.printHeight = in.readInt();
		this.backgroundUrl = in.readString();
		this.subimages = new ArrayList<CustomizeProductSubimage>();
		in.readTypedList(this.subimages, CustomizeProductSubimage.CREATOR);
		this.overlays = new ArrayList<CustomizeProductOverlay>();
		in.readTypedList(this.overlays, CustomizeProductOverlay.CREATOR);
		this.globalScale = in.readFloat();
		
		try {
			// Design is read before image, mirroring writeToParcel. If the first string fails to
			// parse, neither field is assigned; if only the second fails, productInfoImage stays
			// null. Either way the exception is only printed.
			this.productInfoDesign=new ProductBuildInfo(new JSONObject(in.readString()));
			this.productInfoImage=new ProductBuildInfo(new JSONObject(in.readString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds a root canvas of printWidth x printHeight with one child canvas per populated slot,
	 * each holding the slot's image under an affine transform. It then adds a combine command
	 * placing those layers and, except for product type 40, a jpg convert.
	 */
	public JSONObject exportImgManip(String backgroundTexString,
			int productType) {
		
		Log.i("exportImgManip", "---------Background color: "+backgroundTexString);
		
		
		String combineStr = "";
		JSONObject rootObj = new JSONObject();
		try {

			rootObj.put("name", "canvas");
			JSONObject setting = new JSONObject();

			setting.put("height", Integer.toString(this.printHeight));
			setting.put("width", Integer.toString(this.printWidth));
			
			// The color drops the first three characters of backgroundTexString and prefixes '#';
			// the same rule is applied to every child canvas.
			if(!backgroundTexString.equals(""))
				setting.put("color", "#"+backgroundTexString.substring(3));
			
			rootObj.put("settings", setting);
			JSONObject combineObj = new JSONObject();
			combineObj.put("name", "combine");
			StringBuilder stringBuilder = new StringBuilder();
			JSONArray layersArray = new JSONArray();
			// Counts only populated slots, so layer indices stay consecutive even when empty slots
			// sit between them.
			int index = 0;
			for (CustomizeProductSubimage subimage : this.subimages) {
				if (subimage.isPopulated) {
					
					
					String path = subimage.photoData.getUploadedImageUrl(); 
					
					
					Log.i("----------CustomizeProduct--------", "----------Full image width="+ subimage.photoData.getWidth()+"  full image height="+subimage.photoData.getHeight());
					
					int left = subimage.left;
					int top = subimage.top;
					
					
					Logger.debug("scale bitmap manager-------------------:"+subimage.bitmapManagerScale);
					
					float[] values = new float[9];
					float[] scaledValues = new float[9];
					
					subimage.matrix.getValues(values);
					AppUtils.logMatrix(subimage.matrix,"Initial matrix from UI");
					// Undoes both scales at once: globalScale 0.25 with bitmapManagerScale 2 gives
					// 1/(0.25*2) = 2.
					float factor = 1.0f/(this.globalScale*subimage.bitmapManagerScale);
					
					
					
					Logger.debug("scaleFactor -------------------:"+factor);
					
					// Indices 2 and 5 are the translation terms. Scaling them here, before the
					// uniform postScale, divides translations by globalScale alone, while scale
					// and skew are divided by globalScale*bitmapManagerScale. With the numbers
					// above, a translation of 10 becomes 20, then 40.
					values[2]=subimage.bitmapManagerScale*values[2];
					values[5]=subimage.bitmapManagerScale*values[5];
					
					Matrix scaleMatrix = new Matrix();
					scaleMatrix.setValues(values);
					AppUtils.logMatrix(scaleMatrix,"Translated matrix ");
					
					
					scaleMatrix.postScale(factor, factor);
					AppUtils.logMatrix(scaleMatrix,"----Scaled matrix");
					scaleMatrix.getValues(scaledValues);
					
					
					// Emits the 2x2 linear part as scaleX, skewY, skewX, scaleY with zero
					// translation; the position is carried instead by the child combine offset
					// built from outputRect.
					String matrix = ""+scaledValues[0]+","+scaledValues[3]+","+scaledValues[1]+","+scaledValues[4]+",0,0";
					
					// Photo bounds times bitmapManagerScale. mapRect returns the axis-aligned
					// bounding box of these after the full transform, so for a rotated image
					// left/top are the box's corner.
					RectF inputRect = new RectF(0,0,subimage.photoData.getWidth()*subimage.bitmapManagerScale,subimage.photoData.getHeight()*subimage.bitmapManagerScale);
					
					
					RectF outputRect = new RectF();
					
					scaleMatrix.mapRect(outputRect,inputRect);
					
					Log.i("Position", "-------------New rectangle left="+outputRect.left+" right="+outputRect.right+" top="+outputRect.top+" bottom="+outputRect.bottom);
					
					
					
					
					// %+d always writes a sign, so left -12 and top 5 give "0=-12+5"; the casts
					// truncate toward zero.
					String data = String.format("0=%+d%+d", (int)outputRect.left,(int)outputRect.top);
					
					int subWidth=subimage.right-subimage.left;
					int subHeight=subimage.bottom-subimage.top;
					
					JSONObject childLayerObj = new JSONObject();
					childLayerObj.put("name", "canvas");
					JSONObject settingObj = new JSONObject();
					settingObj.put("index", Integer.toString(index));
					settingObj.put("height", Integer.toString(subHeight));
					settingObj.put("width", Integer.toString(subWidth));
					
					if(!backgroundTexString.equals(""))
						settingObj.put("color", "#"+backgroundTexString.substring(3));
					
					childLayerObj.put("settings", settingObj);
					JSONArray childCommandsArray = new JSONArray();
					JSONObject combineJsonObject = new JSONObject();
					combineJsonObject.put("name", "combine");
					JSONObject mapObject = new JSONObject();
					mapObject.put("map", data);
					combineJsonObject.put("args", mapObject);
					childCommandsArray.put(combineJsonObject);
					childLayerObj.put("commands", childCommandsArray);
					
					JSONArray childLayerArray = new JSONArray();
					JSONObject imageObj = new JSONObject();
					imageObj.put("name", "image");
					JSONObject imageSettingObj = new JSONObject();
					imageSettingObj.put("index", "0");
					imageSettingObj.put("uri", path);
					imageObj.put("settings", imageSettingObj);
					JSONArray imageCommandsArray = new JSONArray();
					JSONObject affineObj = new JSONObject();
					affineObj.put("name", "affine");
					JSONObject affineArgsObj = new JSONObject();
					affineArgsObj.put("matrix", matrix);
					affineObj.put("args", affineArgsObj);
					imageCommandsArray.put(affineObj);
					imageObj.put("commands", imageCommandsArray);
					childLayerArray.put(imageObj);
					childLayerObj.put("layers", childLayerArray);
					layersArray.put(childLayerObj);
					// Places layer index at the slot's top-left, so slots at (0,0) and (300,10)
					// give "0=+0+0,1=+300+10" once the trailing comma is removed.
					stringBuilder.append(String.format("%d=%+d%+d,", index,
							left, top));
					index++;
				}
			}
			JSONArray commandArray = new JSONArray();
			JSONObject argsObj = new JSONObject();
			// With no populated slots the map is an empty string and the layers array is empty.
			if (stringBuilder.length() > 0) {
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}
			combineStr = stringBuilder.toString();
			argsObj.put("map", combineStr);
			combineObj.put("args", argsObj);
			commandArray.put(combineObj);
			// product type 40 gets no jpg conversion step
			if (productType != 40) {
				JSONObject convertObj = new JSONObject();
				convertObj.put("name", "convert");
				convertObj.put("index", 99);
				JSONObject convertArgsObj = new JSONObject();
				convertArgsObj.put("format", "jpg");
				convertObj.put("args", convertArgsObj);
				commandArray.put(convertObj);
			}
			rootObj.put("commands", commandArray);
			rootObj.put("layers", layersArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rootObj;
	}

	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public float getGlobalScale() {
		return this.globalScale;
	}

	public String getId() {
		return id;
	}

	public ArrayList<CustomizeProductOverlay> getOverlays() {
		return overlays;
	}

	public int getPrintHeight() {
		return printHeight;
	}

	public int getPrintWidth() {
		return printWidth;
	}

	public ProductBuildInfo getProductInfoDesign() {
		return productInfoDesign;
	}

	public ProductBuildInfo getProductInfoImage() {
		return productInfoImage;
	}

	public ArrayList<CustomizeProductSubimage> getSubimages() {
		return subimages;
	}

	public void setGlobalScale(float globalScale) {
		this.globalScale = globalScale;
	}

	/**
	 * Writes the keys the JSONObject constructor reads. Both ProductBuildInfo blocks are embedded
	 * by reparsing their toString output, so both must be non-null and must print valid JSON.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("printWidth", this.printWidth);
			json.put("printHeight", this.printHeight);
			json.put("backgroundUrl", this.backgroundUrl);
			JSONArray jsonArray = new JSONArray();
			for (CustomizeProductSubimage subimage : this.subimages) {
				jsonArray.put(subimage.toJson());
			}
			json.put("subimages", jsonArray);
			jsonArray = new JSONArray();
			for (CustomizeProductOverlay overlay : this.overlays) {
				jsonArray.put(overlay.toJson());
			}
			json.put("overlays", jsonArray);
			json.put("globalScale", this.globalScale);
			json.put("productInfoImage", new JSONObject(this.productInfoImage.toString()));
			json.put("productInfoDesign", new JSONObject(this.productInfoDesign.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * This order is the wire format read by the private Parcel constructor; changing one side
	 * alone shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeInt(this.printWidth);
		out.writeInt(this.printHeight);
		out.writeString(this.backgroundUrl);
		out.writeTypedList(this.subimages);
		out.writeTypedList(this.overlays);
		out.writeFloat(this.globalScale);
		out.writeString(this.productInfoDesign.toString());
		out.writeString(this.productInfoImage.toString());
	}
}
