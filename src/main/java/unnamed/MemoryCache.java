/*
 * Keeps bitmaps in memory by string key, with their summed byte size capped at a quarter of the
 * maximum heap. The map is in access order, so get and put move a key to the end, and trimToSize
 * removes from the front, the least recently used, until the total fits.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory cache.
 */
public class MemoryCache extends Object
{

    private Map<String, Bitmap> bitmaps = Collections.synchronizedMap( new LinkedHashMap<String, Bitmap>(10, 1.5f, true) );
    private long currentSize = 0;
    private long maxSize = 1000000;

    public MemoryCache(){
        //use 25% of available heap size
        setMaxSize(Runtime.getRuntime().maxMemory()/4);
    }

    /**
     * Stops as soon as the total fits, e.g. cap 16 MB, total 15 MB, putting 4 MB gives 19 MB, then
     * dropping the oldest 2 MB and 3 MB gives 14 MB. A single bitmap larger than the cap is itself
     * removed.
     */
    private void trimToSize(){
    	if(currentSize > maxSize){
    		Iterator<Map.Entry<String, Bitmap>> iter = bitmaps.entrySet().iterator();
    		while(iter.hasNext()){
    			Map.Entry<String, Bitmap> entry = iter.next();

    			currentSize -= sizeOf(entry.getValue());
    			iter.remove();

    			if(currentSize <= maxSize)
    				break;
    		}
    	}
    }

    long sizeOf(Bitmap bitmap) {
        if(bitmap == null){
        	return 0L;
        }
        // For example, a 100×100 ARGB_8888 bitmap has 400 row bytes, so it counts as 40,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public synchronized Bitmap get(String id){

    	if(!bitmaps.containsKey(id)){
    		return null;
    	} else {
    		return this.bitmaps.get(id);
    	}

    }

    public synchronized void clear(){

        Iterator<Map.Entry<String, Bitmap>> iter = bitmaps.entrySet().iterator();

        while(iter.hasNext()){
            Map.Entry<String, Bitmap> entry = iter.next();

        	Bitmap bitmap = entry.getValue();
            // Recycled bitmaps cannot be drawn, so ones handed out earlier by get become unusable.
            if(bitmap != null)bitmap.recycle();
			iter.remove();
        }
        bitmaps.clear();
        currentSize = 0;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void put(String id, Bitmap bitmap){

        try{
	        // Subtracts the replaced bitmap first, so re-putting a key is not counted twice.
	        if(bitmaps.containsKey(id))
	        	this.currentSize -= sizeOf(this.bitmaps.get(id));
	        this.bitmaps.put(id, bitmap);
	        this.currentSize += sizeOf(bitmap);

	        trimToSize();
        } catch(Throwable ex){
        	ex.printStackTrace();
        }
    }


}
