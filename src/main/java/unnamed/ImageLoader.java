package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import print.io.superactivities.SuperActivityCustomizeProduct;

public class ImageLoader
{
	/**
	 * Access order is on, so iteration starts at the least recently read or written entry, and
	 * evictEntries drops those first. Both get() and put() count as access; containsKey() does
	 * not. Synchronized, since the loading threads read it while the main thread fills it.
	 */
	private static Map<String,CacheEntry> cache = Collections.synchronizedMap(new LinkedHashMap<String,CacheEntry>(100, 0.9f, true));       // Cache dostupnih objekata
	/**
	 * One worker, so queued loads run one at a time in the order they were submitted.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);             // executor koji pokrece niti za ucitavanje
	private static Map<ImageView,Future> loadingTasks = Collections.synchronizedMap(new HashMap<ImageView,Future>());     // objekti koji se trenutno ucitavaju
	/**
	 * One Handler per view, created on the first request and reused for every later request on
	 * that view by either displayImage overload. Weak keys, and handlers that hold their view
	 * weakly, so views of closed screens can be collected; shutdown empties it.
	 */
	private static WeakHashMap<ImageView,Handler> viewHandlers = new WeakHashMap<ImageView,Handler>();   // po Handler objekat za svaki

	/**
	 * Set by trimCache and cleared by evictEntries only once the cache size is at or below
	 * targetSize.
	 */
	private static boolean needsTrim;

	private static int entryCount;          // Trenutni broj zapisa u kesu
	private static int targetSize;          // Koliko zapisa treba da ima kes posle odsecanja
	/**
	 * Stays 0 until setMaxDimension is called, and then the width loop in loadBitmap halves the
	 * width all the way to 0.
	 */
	private static int maxDimension;        // Maksimalna sirina bitmape koja se ucitava
	/**
	 * Checked only by the displayImage overload that takes a listener.
	 */
	private static int maxEntries = 30;     // Maksimalni broj zapisa u kesu

	/**
	 * Klasa koja sluzi za cuvanje ucitanih objekata, uz faktor skaliranja.
	 */
	public static class CacheEntry
	{
		Drawable drawable;              //referenca na objekat
		int sampleSize;                 //faktor skaliranja
	}

	/**
	 * Ucitava bitmapu sa zadate putanje
	 *
	 * @param context kontekst
	 * @param path putanja
	 * @param halfResolution da li se ucitava u pola rezolucije
	 * @return zapis sa ucitanom bitmapom ili null
	 */
	public static CacheEntry loadBitmap(Context context, String path, boolean halfResolution)
	{
		CacheEntry entry = null;
		int sampleSize = 1;

		// Prvo proverimo da li vec imamo bitmapu u kesu
		if(path == null)
			return null;
		else
			entry = cache.get(path);

		if(entry == null)
		{
			try
			{
				//ucitajmo bitmapu
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Bounds-only pass. It fills outWidth and outHeight without allocating pixels, so
				// the memory check can run before the real decode.
				opt.inJustDecodeBounds = true;

				// Pogledajmo velicinu
				FileInputStream stream = new FileInputStream(path);
				BitmapFactory.decodeStream(stream, null, opt);
				stream.close();

				// Ucitajmo bitmapu. Da bi se sacuvala memorija, ako je zatrazeno uzimamo samo 1/2 rezolucije
				if(halfResolution)
					sampleSize = 2;
				else
					sampleSize = 1;

				int w = opt.outWidth;
				int h = opt.outHeight;

				// Proveravamo da li se radi o velikoj bitmapi. U tom slucaju smanjujemo velicinu (da se usteduje memorija).
				while(w > maxDimension)
				{
					sampleSize *= 2;
					w /= 2;
					h /= 2;
				}

				// Fresh options so inJustDecodeBounds is false and the second decode returns
				// pixels.
				opt = new BitmapFactory.Options();
				opt.inSampleSize = sampleSize;

				// Ukoliko ima dovoljno memorije za bitmapu, ucitaj je, inace odustajemo od ucitavanja
				if(hasMemoryFor(w,h,4))
				{
					stream = new FileInputStream(path);
					Bitmap bmp = BitmapFactory.decodeStream(stream, null, opt);
					stream.close();

					entry = new CacheEntry();
					entry.drawable = new BitmapDrawable(context.getResources(), bmp);
					entry.sampleSize = sampleSize;
				}
				else
					Logger.warn("PictureApp","Bitmap will not fit in available memory");
			}
			catch(FileNotFoundException e)
			{
				Logger.error("PictureApp","FileNotFound: "+e);
			}
			catch(IOException e)
			{
				Logger.error("PictureApp","IOException: "+e);
			}
			catch(OutOfMemoryError e)   //desio se error
			{
				Logger.error("PictureApp","Out of memory!");
				// This only sets the flag. Entries are evicted on the next displayImage call.
				trimCache();
				System.gc();
			}
		}

		return entry;
	}

	public static void trimCache()
	{
		// postavimo oznaku da je potrebno odsecanje kesa
		entryCount = cache.size();
		// Example: with 30 entries the target is 15. Each evictEntries call removes 20%:
		// 30→24→20→16→13. The call that sees 13 clears the flag and still removes 2.
		targetSize = entryCount*50/100;
		needsTrim = true;
	}

	/**
	 * Postavlja maksimalnu sirinu bitmape koja se ucitava.
	 *
	 * @param maxDimension max vrednost
	 */
	public static void setMaxDimension(int maxDimension)
	{
		ImageLoader.maxDimension = maxDimension;
	}

	/**
	 * Prikazuje zadatu bitmapu u datom view-u
	 *
	 * @param context kontekst
	 * @param path putanja do slike
	 * @param imgView Imageview u koji prikazujemo sliku
	 * @param placeholderId Id resursa za placeholder
	 * @param halfResolution Da li se slika ucitava u pola rezolucije
	 */
	public static void displayImage(final Context context, final String path,
									final ImageView imgView, final int placeholderId,
									final boolean halfResolution)
	{
		if(needsTrim)
			evictEntries();

		if(!viewHandlers.containsKey(imgView))
		{

			final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imgView);
			// Binds to the calling thread's Looper. This overload must therefore run on a Looper
			// thread, normally the main thread, and handleMessage runs there.
			Handler handler = new Handler()
			{
				private CacheEntry entry;  //drzi referencu na ucitani objekat, da se ne bi uklonio iz memorije

				@Override
				public void handleMessage(Message msg)
				{
					ImageView imgView = viewRef.get();
					Bundle data = msg.getData();
					// The path comes from the message, not the captured one, because this handler
					// serves every later request on the view. placeholderId is still the value
					// from the first call.
					String filePath = data.getString("path");

					entry = (CacheEntry)msg.obj;
					// Only this overload's handler fills the cache. A null result is not stored,
					// so the next request for that path tries again.
					if(entry != null)
						cache.put(filePath, entry);     //dodaje ga u kes

					if(imgView != null)
					{
						if(entry != null)
						{
							imgView.setImageDrawable(entry.drawable);

							//postavimo u tagu putanju i faktor od interesa
							Bundle binding = new Bundle();
							binding.putString("path", filePath);
							binding.putInt("scale", entry.sampleSize);
							// The tag lets code reading the view map its coordinates back to the
							// file through path and sample factor.
							imgView.setTag(binding);
						}
						else
							imgView.setImageResource(placeholderId);
					}
				}
			};
			viewHandlers.put(imgView, handler);
		}

		final Handler viewHandler = viewHandlers.get(imgView);    // dohvatamo handler viewa

		Future future = loadingTasks.get(imgView);
		if(future != null)      //ako je bilo zadataka, cancelujemo ih jer ovom prilikom zahtevamo novu sliku
		{
			// Interrupts a running load or stops a queued one. A load already past its second
			// interrupted() check still delivers its result.
			future.cancel(true);
			loadingTasks.remove(imgView);
		}

		//znamo od ranije ovu
		if(cache.containsKey(path))
		{
			CacheEntry entry = cache.get(path);

			imgView.setImageDrawable(entry.drawable);
			Bundle binding = new Bundle();
			binding.putString("path", path);
			binding.putInt("scale",  entry.sampleSize);
			imgView.setTag(binding);

		}
		else
		{
			// ako treba postaviti placeholder
			if(placeholderId != 0)
				imgView.setImageResource(placeholderId);

			// ucitaj bitmapu u posebnoj niti koja signalizira kada je zavrseno
			Future futureLoadingThread = executor().submit(new Thread()
			{
				@Override
				public void run()
				{
					// Ako prekinemo nit, nalozili smo ucitavanje nove bitmape i nastavak nema smisla.
					if(interrupted())
						return;

					CacheEntry entry = loadBitmap(context, path, halfResolution);

					// Slicna stvar kao gore; ako smo u medjuvremenu nalozili ucitavanje nove
					if(interrupted())
						return;

					Message msg = viewHandler.obtainMessage(2,entry);

					//drzimo putanju da bi je bind-ovali sa odgovarajucim fajlom
					Bundle bundle = new Bundle();
					bundle.putString("path", path);

					msg.setData(bundle);
					viewHandler.sendMessage(msg);
					// A cancelled load leaves the entry alone: it may already hold the newer load.
					synchronized(loadingTasks) {
						if(!interrupted())
							loadingTasks.remove(imgView);
					}
				}
			});

			loadingTasks.put(imgView, futureLoadingThread);
		}
	}

	/**
	 * Same as above, except that it also evicts at maxEntries, may be called from any thread,
	 * always goes through loadBitmap, and never adds results to the cache. If the view already got
	 * a handler from the other overload, that handler is used and the listener is never called.
	 */
	public static void displayImage(final Context context, final String path,
									final ImageView imgView, final int placeholderId,
									final boolean halfResolution, final SuperActivityCustomizeProduct.LoadListener listener)
	{
		int numberOfCached = cache.keySet().size();
		// odsecamo kes ako je oznaceno ili ako je dostignut maksimalni broj zapisa
		if(needsTrim || numberOfCached >= maxEntries)
			evictEntries();

		if(!viewHandlers.containsKey(imgView))
		{
			final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imgView);
			Handler handler = new Handler(Looper.getMainLooper())
			{
				private CacheEntry entry;  //drzi referencu na ucitani objekat, da se ne bi uklonio iz memorije

				@Override
				public void handleMessage(Message msg)
				{
					ImageView imgView = viewRef.get();
					Bundle data = msg.getData();
					String filePath = data.getString("path");

					entry = (CacheEntry)msg.obj;

					if(imgView != null)
					{
						if(entry == null)
						{
							imgView.setImageResource(placeholderId);
						}
						else
						{
							imgView.setImageDrawable(entry.drawable);

							//postavimo u tagu putanju i faktor od interesa
							Bundle binding = new Bundle();
							binding.putString("path", filePath);
							binding.putInt("scale", entry.sampleSize);
							imgView.setTag(binding);

							if(listener != null)
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										listener.onPhotoReady();
									}
								},1000);
						}
					}
				}
			};
			viewHandlers.put(imgView, handler);
		}

		final Handler viewHandler = viewHandlers.get(imgView);    // dohvatamo handler viewa

		Future future = loadingTasks.get(imgView);
		if(future != null)      //ako je bilo zadataka, cancelujemo ih jer ovom prilikom zahtevamo novu sliku
		{
			future.cancel(true);
			loadingTasks.remove(imgView);
		}

		// ako treba postaviti placeholder
		if(placeholderId != 0)
		{
			// Posted before the load is submitted, on the same queue as the result message, so the
			// placeholder cannot replace a loaded image.
			viewHandler.post(new Runnable()
			{
				public void run()
				{
					imgView.setImageResource(placeholderId);
				}
			});
		}

		// ucitaj bitmapu u posebnoj niti koja signalizira kada je zavrseno
		Future futureLoadingThread = executor().submit(new Thread()
		{
			@Override
			public void run()
			{
				// Ako prekinemo nit, nalozili smo ucitavanje nove bitmape i nastavak nema smisla.
				if(interrupted())
					return;

				CacheEntry entry = loadBitmap(context, path, halfResolution);

				// Slicna stvar kao gore; ako smo u medjuvremenu nalozili ucitavanje nove
				if(interrupted())
					return;

				Message msg = viewHandler.obtainMessage(2,entry);

				//drzimo putanju da bi je bind-ovali sa odgovarajucim fajlom
				Bundle bundle = new Bundle();
				bundle.putString("path", path);

				msg.setData(bundle);
				viewHandler.sendMessage(msg);
				// A cancelled load leaves the entry alone: it may already hold the newer load.
				synchronized(loadingTasks) {
					if(!interrupted())
						loadingTasks.remove(imgView);
				}
			}
		});

		loadingTasks.put(imgView, futureLoadingThread);
	}

	/**
	 * A new thread per call, with no Future kept, so nothing interrupts it. The result is not
	 * cached. The callback runs on this background thread and gets null with sampleSize 1 on
	 * failure.
	 */
	public static void loadBitmapAsync(final Context context, final String path,
									   final boolean halfResolution, final BitmapCallback callback)
	{
		// ucitaj bitmapu u posebnoj niti koja signalizira kada je zavrseno
		(new Thread()
		{
			@Override
			public void run()
			{
				if(interrupted())
					return;

				CacheEntry entry = loadBitmap(context, path, halfResolution);

				// Slicna stvar kao gore; ako smo u medjuvremenu nalozili ucitavanje nove
				if(interrupted())
					return;

				// pozivamo callback, i kada bitmapa nije ucitana
				Bitmap bmp = null;
				int sampleSize = 1;
				if(entry != null){
					// The cast holds because loadBitmap creates only BitmapDrawable entries, and
					// the cache holds only those.
					bmp = ((BitmapDrawable)entry.drawable).getBitmap();
					sampleSize = entry.sampleSize;
				}

				if(callback != null)
					callback.onBitmapLoaded(bmp, sampleSize);
			}
		}).start();
	}

	/**
	 * Proverava da li ima dovoljno memorije za bitmapu dimenzija w x h
	 * sa bpp bajtova po pikselu.
	 *
	 * @param w sirina
	 * @param h visina
	 * @param bpp BPP
	 * @return da li ima dovoljno memorije
	 */
	public static boolean hasMemoryFor(long w, long h, int bpp)
	{
		// Velicina bitmape u memoriji
		long est = w*h*bpp;

		// Uzmimo u obzir trenutnu potrosnju
		est += Debug.getNativeHeapAllocatedSize();

		// ostavimo rezervu od najmanje 4MB ili 10% maksimalne memorije
		est += (long)Math.max(4*1024*1024, 0.1*Runtime.getRuntime().maxMemory());

		// Ukoliko je manje od maksimalno rezervisane memorije, onda je u redu
		if(est < Runtime.getRuntime().maxMemory())
			return true;
		else
			return false;
	}

	// Odseca 20% zapisa iz kesa
	public static void evictEntries()
	{
		Set<String> keys = cache.keySet();
		int count = keys.size();

		if(count <= targetSize)
			needsTrim = false;

		Logger.debug("********SIZE BEFORE:"+count+" Mem: "+usedMemory());
		// Keys are copied first so removing entries does not disturb the iteration. The first keys
		// are the least recently used.
		Object[] keyList = keys.toArray();
		int trim = 20*keyList.length/100;
		for(int i=0; i<trim; i++)
		{
			Object object = cache.get(keyList[i]);
			if(object instanceof CacheEntry){
				CacheEntry entry = (CacheEntry)object;
				Drawable drawable = entry.drawable;

				// A bitmap that a view still shows is only dropped from the cache, not recycled.
				if(drawable instanceof BitmapDrawable && !isShown(drawable)){
					try{
						((BitmapDrawable)drawable).getBitmap().recycle();
						Log.d("BitmapDrawable" , "Brisemo!");
					}
					catch(NullPointerException ex){

					}

				}
			}
			cache.remove(keyList[i]);
		}

		System.gc();
		Logger.debug("********CLEARED SOME "+usedMemory());
	}

	private static boolean isShown(Drawable drawable)
	{
		for(ImageView view : viewHandlers.keySet())
			if(view != null && view.getDrawable() == drawable)
				return true;
		return false;
	}

	/**
	 * Empties the cache, recycling each bitmap as evictEntries does (not one a view still shows).
	 */
	public static void clearCache()
	{
		for(CacheEntry entry : cache.values().toArray(new CacheEntry[0]))
		{
			if(entry != null && entry.drawable instanceof BitmapDrawable && ((BitmapDrawable)entry.drawable).getBitmap() != null && !isShown(entry.drawable))
				((BitmapDrawable)entry.drawable).getBitmap().recycle();
		}
		cache.clear();
	}

	/**
	 * Stops the loading thread; the next load starts a new one. Also lets go of the views' handlers.
	 */
	public static synchronized void shutdown()
	{
		if(executor != null)
			executor.shutdownNow();
		executor = null;
		loadingTasks.clear();
		viewHandlers.clear();
	}

	private static synchronized ExecutorService executor()
	{
		if(executor == null)
			executor = Executors.newFixedThreadPool(1);
		return executor;
	}

	public static long usedMemory()
	{
		// Stays -1 if the Runtime calls throw. Counts the Java heap only.
		long usedMem = -1;
		try
		{
			final Runtime runtime = Runtime.getRuntime();
			usedMem = runtime.totalMemory() - runtime.freeMemory();
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
		return usedMem;
	}

}
