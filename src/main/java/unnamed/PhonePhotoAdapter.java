/*
 * Shows a grid of photos on the device, with paths taken from column 1 of the given Cursor. The
 * constructor starts a thread that walks the cursor and builds a PhonePhoto for each path, marking
 * it from the forced or selected map. Forced photos go first, sorted by index. The thread then
 * posts the list to the Handler, which replaces phonePhotos and redraws. Until that post runs the
 * grid is empty. getView loads each path through the static ImageLoader, whose maximum dimension
 * the constructor sets.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import print.io.beans.GenericPhoto;
import print.io.beans.PhonePhoto;

public class PhonePhotoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<PhonePhoto> phonePhotos;
	/**
	 * Scratch holder for the path being handled.
	 */
	private String currentPath;

	private PhonePhoto currentPhoto;

	/**
	 * The loading thread reads it from its current position to the end with moveToNext.
	 */
	private Cursor cursor;
	
	private Context context;
	
	private int itemSize;

	private final int thumbnailSize = 400;

	public PhonePhotoAdapter(Context context, Cursor cursor,
			final LinkedHashMap<String, GenericPhoto> selectedPhotos, 
			final LinkedHashMap<String, GenericPhoto> forcedPhotos, 
			final boolean force, int itemSize) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cursor = cursor;
		this.phonePhotos = new ArrayList<PhonePhoto>();
		// The Handler is bound to the Looper of the thread that builds the adapter, so the list
		// swap later runs on that thread.
		final Handler handler = new Handler();
		
		// Reads the photo paths off the UI thread, then hands the list over to the adapter
		Thread getImagesThread = new Thread(){

			private ArrayList<PhonePhoto> loadedPhotos;
			
			@Override
			public void run(){
				loadedPhotos = new ArrayList<PhonePhoto>();
				final ArrayList<PhonePhoto> forcedPhonePhotos = new ArrayList<PhonePhoto>();
				
				// With a null cursor the thread ends without posting, so the grid stays empty.
				if (null != PhonePhotoAdapter.this.cursor) {				
					while (PhonePhotoAdapter.this.cursor.moveToNext()) {
						currentPath = PhonePhotoAdapter.this.cursor.getString(1);

						if (null != currentPath) {
							PhonePhoto image = new PhonePhoto(currentPath, 0, 0);
							
							// A photo is forced only when force is true and its path is in
							// forcedPhotos. It is collected apart and not added to the main list
							// in this loop.
							if (force && forcedPhotos.containsKey(currentPath)) {
								image.setForceSelected(true);
								image.setIndexOfPhoto(forcedPhotos
										.get(currentPath).getIndexOfPhoto());
								forcedPhonePhotos.add(image);
							}
							
							// Forced photos skip the selected check, so their index always comes
							// from forcedPhotos.
							if(!image.isForceSelected()){
								if (selectedPhotos.containsKey(currentPath)) {
									image.setSelected(true);
									image.setIndexOfPhoto(selectedPhotos.get(
											currentPath).getIndexOfPhoto());
								}
							
								loadedPhotos.add(image);
							}
						}
					}
					
					Collections.sort(forcedPhonePhotos, new Comparator<PhonePhoto>() {
						@Override
						public int compare(PhonePhoto lhs, PhonePhoto rhs) {							
							// Sorts by ascending index; for indexes 2 and 0 the result is
							// positive, so the photo with index 0 comes first.
							return lhs.getIndexOfPhoto() - rhs.getIndexOfPhoto();
						}
					});
					
					// Example: forced indexes 2 and 0 plus loaded photos a and b give the order
					// [0, 2, a, b].
					this.loadedPhotos.addAll(0, forcedPhonePhotos);
					
					handler.post(new Runnable(){

						@Override
						public void run() {							
							// The whole list is swapped in one step on the Handler's thread, so
							// getCount never sees it half built.
							phonePhotos = loadedPhotos;
							notifyDataSetChanged();
						}
						
					});
				}
			}
			
		};
		
		getImagesThread.start();

		this.itemSize = itemSize;

		// Sets the static limit for all users of ImageLoader, not just this adapter.
		ImageLoader.setMaxDimension(thumbnailSize);
	}

	/**
	 * Returns an empty list until the loading thread has posted.
	 */
	public ArrayList<PhonePhoto> getPhonePhotos() {
		return this.phonePhotos;
	}

	@Override
	public int getCount() {
		return phonePhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return phonePhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhonePhotoViewHolder holder = null;
		if (convertView != null) {
			holder = (PhonePhotoViewHolder) convertView.getTag();
		} else {
			holder = new PhonePhotoViewHolder();
			convertView = inflater.inflate(
					AppResources.Layout.grid_item_image_upload, null);

			// The cell sits directly in the grid, so it takes AbsListView parameters.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize,
					itemSize));

			holder.image = (ImageView) convertView
					.findViewById(AppResources.Id.imageview_image);
			holder.uploadNum = (TextView) convertView
					.findViewById(AppResources.Id.textview_upload_num);
			holder.shadeOverlay = (ImageView) convertView
					.findViewById(AppResources.Id.imageview_shade_overlay);
			holder.check = (ImageView) convertView
					.findViewById(AppResources.Id.imageview_check);
			holder.imageNum = (TextView) convertView
					.findViewById(AppResources.Id.textview_image_num);

			convertView.setTag(holder);
		}

		currentPhoto = phonePhotos.get(position);
		
		if (null != currentPhoto) {
			currentPath = currentPhoto.getImageUrl();
			
			if(currentPath != null){
				// The path is passed as a local file to the static ImageLoader, not to
				// UrlImageLoader.
				ImageLoader.displayImage(context, currentPath, holder.image, AppResources.Drawable.placeholder_featured, false);
			} else {
				// Clears the image so a recycled cell does not keep an older photo.
				holder.image.setImageBitmap(null);
			}
			
			if (currentPhoto.isSelected()) {
				holder.shadeOverlay.setVisibility(View.VISIBLE);
				holder.imageNum.setVisibility(View.VISIBLE);
				// The stored index is 0-based; an index of 4 shows "5".
				holder.imageNum.setText(String.valueOf(currentPhoto
						.getIndexOfPhoto() + 1));
			} else {
				holder.shadeOverlay.setVisibility(View.INVISIBLE);
				holder.imageNum.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	class PhonePhotoViewHolder {
		ImageView image;
		TextView uploadNum;
		ImageView shadeOverlay;
		ImageView check;
		TextView imageNum;
	}

}
