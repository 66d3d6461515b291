package unnamed;

import android.content.Context;

import java.io.File;

public class DiskCache {

	private File cacheDir;

	public DiskCache(Context context){

        //if there is a sd card mounted use a PictureApp directory on it to store the cache.
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){

        	// A PictureApp folder on external storage when it is mounted, otherwise the app cache
        	// directory.
        	this.cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "PictureApp");

        } else {
        	//else store the cache on the internal memory.
        	this.cacheDir = context.getCacheDir();
        }

    	//if the cache directory that was chosen doesn't exist - create it.
        if(!this.cacheDir.exists())this.cacheDir.mkdirs();
	}

	public File fileFor(String url){
		// The name is the decimal hashCode and may be negative. URLs with equal hashCode share one
		// file.
		String filename = String.valueOf(url.hashCode());

		return new File(cacheDir, filename);

	}

	public void clear(){
		File[] files = this.cacheDir.listFiles();
		// listFiles returns null when the directory is missing. Only direct children are deleted.
		if(files != null)
		for(File f:files)
			f.delete();
	}
}
