package print.io;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import print.io.beans.CallbackInfo;

/**
 * Settings of the store as the host application sets them before it starts PIOActivity. Every
 * value is static and the defaults let each screen run on its own: no product or photos passed
 * in, help shown, side menu on, no demo exit button and no live analytics.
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

	/**
	 * Every setting is static, so it holds across screens and later starts within the same process
	 * until it is set again.
	 */
	private static String countryCode = null;
	private static int productIdFromApp = -1;
	private static String productSkuFromApp = null;
	private static PIOCallback pioCallback = null;
	private static List<PhotoSource> photoSources = null;
	private static boolean stepByStep = false;
	private static String[] imageUrls = null;
	private static int headerColor = 0;
	private static boolean showHelp = true;
	private static boolean sdkDemo = false;
	private static boolean sideMenuEnabled = true;
	private static boolean liveApplication = false;
	private static int applicationIconId = 0;
	private static boolean showPhotosInCustomize = true;
	private static boolean showOptionsInCustomize = true;
	private static boolean autoArrange = false;
	private static boolean rotateAllowedInCropScreen = true;
	private static boolean textAllowedInCropScreen = true;
	private static boolean effectsAllowedInCropScreen = true;
	private static int coastersType = 0;
	private static boolean hideStatusBar = false;
	private static boolean countryOnFeaturedProducts = false;
	private static boolean canUseUpload = true;
	private static boolean passedImageFirstInPhotoSources = false;
	private static boolean passedImageThumb = false;

	/** Null means the tiles of the layout are shown. */
	public static List<PhotoSource> getPhotoSources() {
		return photoSources;
	}

	public static void setPhotoSources(List<PhotoSource> sources) {
		// The host's list itself is kept and returned, so later changes the host makes to it show
		// here.
		photoSources = sources;
	}

	public static boolean isStepByStep() {
		return stepByStep;
	}

	public static void setStepByStep(boolean on) {
		stepByStep = on;
	}

	public static PIOCallback getPioCallback() {
		return pioCallback;
	}

	public static void setPioCallback(PIOCallback callback) {
		pioCallback = callback;
	}

	/** Images passed by the host application; null when there are none. */
	public static String[] getImageUrls() {
		return imageUrls;
	}

	/**
	 * The host's array itself is kept, not copied.
	 */
	public static void setImageUrls(String[] urls) {
		imageUrls = urls;
	}

	/** 0 keeps the title bar colour of the layouts. */
	public static int getHeaderColor() {
		return headerColor;
	}

	public static void setHeaderColor(int color) {
		headerColor = color;
	}

	public static boolean isShowHelp() {
		return showHelp;
	}

	public static void setShowHelp(boolean on) {
		showHelp = on;
	}

	public static boolean isSdkDemo() {
		return sdkDemo;
	}

	public static void setSdkDemo(boolean on) {
		sdkDemo = on;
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
		// Negative days give a past date, and the count rolls over into the next or previous year.
		// The medium style follows the default locale.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
	}

	public static boolean isSideMenuEnabled() {
		return sideMenuEnabled;
	}

	public static void setSideMenuEnabled(boolean on) {
		sideMenuEnabled = on;
	}

	public static boolean isLiveApplication() {
		return liveApplication;
	}

	public static void setLiveApplication(boolean on) {
		liveApplication = on;
	}

	/** 0 keeps the logo of the layouts. */
	public static int getApplicationIconId() {
		return applicationIconId;
	}

	public static void setApplicationIconId(int iconId) {
		applicationIconId = iconId;
	}

	/**
	 * This is null until the host sets it. ActivityFeaturedProducts passes it as it is to
	 * getAllProducts.
	 */
	public static String getCountryCode() {
		return countryCode;
	}

	public static void setCountryCode(String code) {
		countryCode = code;
	}

	public static boolean isShowPhotosInCustomize() {
		return showPhotosInCustomize;
	}

	public static void setShowPhotosInCustomize(boolean on) {
		showPhotosInCustomize = on;
	}

	public static boolean isShowOptionsInCustomize() {
		return showOptionsInCustomize;
	}

	public static void setShowOptionsInCustomize(boolean on) {
		showOptionsInCustomize = on;
	}

	public static boolean isAutoArrange() {
		return autoArrange;
	}

	public static void setAutoArrange(boolean on) {
		autoArrange = on;
	}

	public static boolean isRotateAllowedInCropScreen() {
		return rotateAllowedInCropScreen;
	}

	public static void setRotateAllowedInCropScreen(boolean on) {
		rotateAllowedInCropScreen = on;
	}

	public static boolean isTextAllowedInCropScreen() {
		return textAllowedInCropScreen;
	}

	public static void setTextAllowedInCropScreen(boolean on) {
		textAllowedInCropScreen = on;
	}

	public static boolean isEffectsAllowedInCropScreen() {
		return effectsAllowedInCropScreen;
	}

	public static void setEffectsAllowedInCropScreen(boolean on) {
		effectsAllowedInCropScreen = on;
	}

	/** 1 = one image duplicated, 4 = four different images, anything else asks the user. */
	public static int getCoastersType() {
		return coastersType;
	}

	public static void setCoastersType(int type) {
		coastersType = type;
	}

	public static boolean isHideStatusBar() {
		return hideStatusBar;
	}

	public static void setHideStatusBar(boolean on) {
		hideStatusBar = on;
	}

	public static boolean isCountryOnFeaturedProducts() {
		return countryOnFeaturedProducts;
	}

	public static void setCountryOnFeaturedProducts(boolean on) {
		countryOnFeaturedProducts = on;
	}

	public static boolean isCanUseUpload() {
		return canUseUpload;
	}

	public static void setCanUseUpload(boolean on) {
		canUseUpload = on;
	}

	public static boolean isPassedImageFirstInPhotoSources() {
		return passedImageFirstInPhotoSources;
	}

	public static void setPassedImageFirstInPhotoSources(boolean on) {
		passedImageFirstInPhotoSources = on;
	}

	public static boolean isPassedImageThumb() {
		return passedImageThumb;
	}

	public static void setPassedImageThumb(boolean on) {
		passedImageThumb = on;
	}
}
