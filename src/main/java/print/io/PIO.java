package print.io;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import print.io.beans.CallbackInfo;

/**
 * Settings of the store as the host application sets them. Every value is static and the
 * defaults let each screen run on its own: no product or photos passed in, help shown, side menu
 * on, no demo exit button and no live analytics.
 */
public class PIO {

	/** Photo sources the image upload screen can show as tiles. */
	public enum PhotoSource {
		INSTAGRAM, FACEBOOK, DROPBOX, PHONE, PICASA, PHOTOBUCKET, FLICKR
	}

	/** Told about cart changes (on the UI thread) and about a placed order. */
	public interface PIOCallback {
		public void onCartChange(int itemCount);

		public void onOrderComplete(CallbackInfo callbackInfo);
	}

	private static String countryCode = null;
	private static int productIdFromApp = -1;
	private static String productSkuFromApp = null;
	private static PIOCallback pioCallback = null;

	/** Null means the tiles of the layout are shown. */
	public static List<PhotoSource> getPhotoSources() {
		return null;
	}

	public static boolean isStepByStep() {
		return false;
	}

	public static PIOCallback getPioCallback() {
		return pioCallback;
	}

	public static void setPioCallback(PIOCallback callback) {
		pioCallback = callback;
	}

	/** Images passed by the host application; null when there are none. */
	public static String[] getImageUrls() {
		return null;
	}

	/** 0 keeps the title bar colour of the layouts. */
	public static int getHeaderColor() {
		return 0;
	}

	public static boolean isShowHelp() {
		return true;
	}

	public static boolean isSdkDemo() {
		return false;
	}

	/** -1 when the host application passes no product. */
	public static int getProductIdFromApp() {
		return productIdFromApp;
	}

	public static void setProductIdFromApp(int productId) {
		productIdFromApp = productId;
	}

	public static String getProductSkuFromApp() {
		return productSkuFromApp;
	}

	public static void setProductSkuFromApp(String sku) {
		productSkuFromApp = sku;
	}

	/** The date that is the given number of days from today, as a medium date text. */
	public static String formatDate(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
	}

	public static boolean isSideMenuEnabled() {
		return true;
	}

	public static boolean isLiveApplication() {
		return false;
	}

	/** 0 keeps the logo of the layouts. */
	public static int getApplicationIconId() {
		return 0;
	}

	public static String getCountryCode() {
		return countryCode;
	}

	public static void setCountryCode(String code) {
		countryCode = code;
	}

	public static boolean isShowPhotosInCustomize() {
		return true;
	}

	public static boolean isShowOptionsInCustomize() {
		return true;
	}

	public static boolean isAutoArrange() {
		return false;
	}

	public static boolean isRotateAllowedInCropScreen() {
		return true;
	}

	public static boolean isTextAllowedInCropScreen() {
		return true;
	}

	public static boolean isEffectsAllowedInCropScreen() {
		return true;
	}

	/** 1 = one image duplicated, 4 = four different images, anything else asks the user. */
	public static int getCoastersType() {
		return 0;
	}

	public static boolean isHideStatusBar() {
		return false;
	}

	public static boolean isCountryOnFeaturedProducts() {
		return false;
	}

	public static boolean isCanUseUpload() {
		return true;
	}

	public static boolean isPassedImageFirstInPhotoSources() {
		return false;
	}

	public static boolean isPassedImageThumb() {
		return false;
	}
}
