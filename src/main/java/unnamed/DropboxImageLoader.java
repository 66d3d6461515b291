package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import print.io.network.RestClient;

public class DropboxImageLoader {

	MemoryCache memoryCache = new MemoryCache();
	DiskCache fileCache;

	/**
	 * Weak keys do not keep views alive. Each view maps to its latest URL, which decides whether a
	 * result is stale.
	 */
	private Map<ImageView, String> imageViews= Collections.synchronizedMap(
				new WeakHashMap<ImageView, String>());

	ExecutorService executor;

	/**
	 * Shared by all requests. decodeFile and DisplayTask use the values from the latest
	 * displayImage call, not from the call that queued the photo.
	 */
	private int placeholderRes;
	private int maxDimension = 70;

	/**
	 * Boolean values set by checkStorage to tell whether the user's device has a SDcard and is writable or readable.
	 */
	private boolean sdCanRead = false;
	private boolean sdCanWrite = false;

	/**
	 * Session passed to the OAuth requests that download the images.
	 */

	DropboxSession session;

	/**
	 * Constructor that instantiates the image downloader.
	 * @param context Context used for the file cache.
	 */
	public DropboxImageLoader(Context context, DropboxSession session){

		//Make new reference the file (image) cache class specified in this package.
    	fileCache = new DiskCache(context);
    	// Five workers, so downloads can finish out of order. isRequestOutdated discards the stale
    	// ones.
    	executor = Executors.newFixedThreadPool(5);
    	this.session = session;
    	
    	//Execute Check Storage method.
        checkStorage();

	}

	/**
	 * Checks whether or not the SD card can be written and read.
	 */
	private void checkStorage() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    sdCanWrite = true;
		    sdCanRead = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    sdCanRead = true;
		    sdCanWrite = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    sdCanWrite = false;
		    sdCanRead = false;
		}
	}


   public void displayImage(String url, ImageView imageView, int placeholder, int max){

		placeholderRes = placeholder;
		maxDimension = max;
		// Recorded before any check, so an empty URL still makes earlier in-flight requests for
		// this view outdated.
		imageViews.put(imageView, url);

		//don't bother with null or empty urls.
		if(url != null && !url.contentEquals("null") && !url.contentEquals("")){

			Bitmap bitmap = memoryCache.get(url);


			//first check for cached image.
			if(bitmap != null)
			{
				imageView.setImageBitmap(bitmap);

				try{
					// A View tag is a progress indicator hidden once the image shows. Any other
					// tag type is ignored.
					Object tag = imageView.getTag();
					if(tag == null)return;

					View pb = (View) tag;
					pb.setVisibility(View.GONE);

				} catch(ClassCastException e) {
					return;
				}

			} else {
				//if non existent make a thread to download it

				queuePhoto(url, imageView);
				imageView.setImageResource(placeholder);

			}
		} else {
			imageView.setImageResource(placeholder);
		}


	}

    /**
     * Has the imageview been given another url since this request was made?
     * @param photo		PhotoToLoad object
     * @return			true if the request is no longer the imageview's latest one
     */
    boolean isRequestOutdated(PhotoToLoad photo) {
    	String imageUrlForThisImageView = imageViews.get(photo.imageView);
    	if(imageUrlForThisImageView!=null && imageUrlForThisImageView.equals(photo.url))
    		return false;
    	return true;
    }


    /**
     * Execute the PhotosLoader thread.
     * @param url		URL for the resource
     * @param imageView		ImageView to bind to
     */
    private void queuePhoto(String url, ImageView imageView){

    	if(url == null || url.contentEquals("null") || url.contentEquals("")){
    		return;
    	}

    	PhotoToLoad photo = new PhotoToLoad(url, imageView);
    	executor.submit(new PhotosLoader(photo));
    }


    //Task for the queue for photos to load
    class PhotoToLoad {

        public String url;
        public ImageView imageView;

        public PhotoToLoad(String url, ImageView imageView){

            this.url = url;
            this.imageView=imageView;

        }
    }

    //Radi u posebnoj niti.
    class PhotosLoader implements Runnable {

        PhotoToLoad request;

        PhotosLoader(PhotoToLoad request) {
            this.request=request;
        }

        @Override
        public void run() {

        	// Checked before the download to skip work, and again after it to skip display.
        	if(isRequestOutdated(request))
                return;


        	if(request.url == null || request.url.contentEquals("null") || request.url.contentEquals("")){
        		return;
        	}

        	Bitmap bmp = getBitmap(request.url);
            // A null result is stored too, but get returns null for it, so the next displayImage
            // queues the URL again.
            memoryCache.put(request.url, bmp);
            if(isRequestOutdated(request))
                return;

            DisplayTask disp = new DisplayTask(bmp, request);
            // The view's context must be an Activity, or this cast throws on the worker thread.
            Activity a = (Activity)request.imageView.getContext();
            a.runOnUiThread(disp);

        }
    }

    /**
	 * Decodes the (downloaded) Bitmap stream and scales the Bitmap down if it's too large.
	 * @param f		The File containing the bitmap
	 * @return		The decoded and scaled Bitmap
	 */
	public Bitmap decodeFile(File f){

		int scale = 1;

		try {
		    //decode image size
		    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		    boundsOptions.inJustDecodeBounds = true;

		    FileInputStream stream1 = new FileInputStream(f);
		    BitmapFactory.decodeStream(stream1, null, boundsOptions);
		    stream1.close();

		    int w = boundsOptions.outWidth;
			int h = boundsOptions.outHeight;

		    if(maxDimension != 0){

		    	//Find the correct scale value. It should be the power of 2.
	    		while (true) {

	    			// Halves while both halves stay above the limit. Example: 1000×800 with max 70
	    			// gives 500×400, 250×200, 125×100, then stops at scale 8. A maxDimension of 0
	    			// decodes at full size.
	    			if ((w/2) > maxDimension && (h/2) > maxDimension) {
			        	w/=2;
			        	h/=2;
			        	scale *= 2;
	    			} else {
	    				break;
	    			}
	    		}
		    }

		    //decode with inSampleSize
		    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		    decodeOptions.inSampleSize = scale;

		    FileInputStream stream2 = new FileInputStream(f);
		    Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, decodeOptions);
		    stream2.close();

		    return bitmap;

		} catch (IOException e) {
			// A missing cache file ends here with null, which makes getBitmap download it.
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Gets and downloads the bitmap specified in the url string and returns the Bitmap
	 * Keeps a copy in the file cache.
	 * @param url		String - The URL containing the image resource.
	 * @return			Bitmap
	 */
	public Bitmap getBitmap(String url){

		//prvo dohvatanje fajla
		File f=fileCache.fileFor(url);

		//pokusaj dekodirati bitmapu iz fajla
		Bitmap b = decodeFile(f);
		if(b != null)
			return b;

		//fajl ne postoji. pravimo ga, tj downloadujemo bitmapu sa URL-a
		Bitmap bitmap = null;

		InputStream connection;
		ByteArrayOutputStream out;
		try {
			connection = RestClient.oAuthRequest(HttpRequestClient.HttpMethod.GET, url, null, session);
			out = new ByteArrayOutputStream();
		} catch (Exception e) {
			Log.e("ImageLoader", "Error while downloading image: " + e);
			return null;
		}

		if(out == null){
			return null;
		}

		try {
			int read;
			byte[] bytes = new byte[16384];
	        while ((read = connection.read(bytes, 0, bytes.length)) != -1) {
	            out.write(bytes, 0, read);
	        }
	        out.flush();
		} catch (Exception e) {
			// A read that failed midway is no image: nothing partial is decoded or saved.
			Log.e("ImageLoader", "Error while downloading image: " + e);
			return null;
		} finally {
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			//translacija u bitmapu.
	        byte[] resp = out.toByteArray();
			// The downloaded bitmap is decoded at full size. Only later reads from disk are scaled
			// by maxDimension.
			bitmap = BitmapFactory.decodeByteArray(resp, 0, resp.length);

			// Bytes that cannot be decoded are not saved, so a later load downloads them again.
			if(bitmap == null)
				return null;
			OutputStream os = new FileOutputStream(f);
			//pisemo ga na disk
			out.writeTo(os);
			os.close();

			return bitmap;
		} catch (Exception e) {
			Log.e("ImageLoader", "Could not save image: " + e);
			e.printStackTrace();
		}

		return bitmap;
	}

	//Ovaj Task se izvrsava na UI niti, da bi sredio stvari oko prikazivanja novoucitane slike
    class DisplayTask implements Runnable	{

        Bitmap bitmap;
        PhotoToLoad photo;

        public DisplayTask(Bitmap b, PhotoToLoad p) {
            bitmap=b;
            photo=p;
        }

        public void run() {

        	// Checked again on the UI thread, since the view may be rebound between posting and
        	// running.
        	if(isRequestOutdated(photo))
                return;

            //ako je ucitavanje vratilo sliku, prikazujem je
            if(bitmap != null){
                photo.imageView.setImageBitmap(bitmap);

	            try{
	            	Object tag = photo.imageView.getTag();
	            	if(tag == null)
	            		return;
	            	//sakrivamo view iz taga
	            	((View)tag).setVisibility(View.GONE);
	            } catch(ClassCastException e){
	            	return;
	            }

            } else {
            	photo.imageView.setImageResource(placeholderRes);
            }
        }
    }

}
