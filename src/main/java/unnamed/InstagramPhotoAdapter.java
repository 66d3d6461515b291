/*
 * Shows a grid of Instagram photos to pick from. The constructor marks each photo whose image URL
 * is a key of selectedPhotos and copies its index from the map. getView draws the thumbnail, with
 * a shade overlay and 1-based number on selected photos. setPhotos can swap the list later. The
 * selection map is read only in the constructor.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.GenericPhoto;
import print.io.beans.InstagramPhoto;

public class InstagramPhotoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<InstagramPhoto> photos;
	/**
	 * Scratch field, overwritten on every getView call.
	 */
	private String currentUrl;

	private InstagramPhoto currentPhoto;

	private UrlImageLoader imageLoader;

	/**
	 * Width and height in pixels of each grid cell.
	 */
	private int itemSize;

	private final int thumbnailSize = 400;

	public InstagramPhotoAdapter(Context context,
			ArrayList<InstagramPhoto> photos,
			LinkedHashMap<String, GenericPhoto> selectedPhotos, int itemSize) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photos = photos;
		
		// Photos are matched by full image URL, not thumbnail URL.
		for(InstagramPhoto photo : this.photos){
			if(selectedPhotos.containsKey(photo.getImageUrl())){
				photo.setSelected(true);
				photo.setIndexOfPhoto(selectedPhotos.get(photo.getImageUrl()).getIndexOfPhoto());
			}
		}
		
		this.imageLoader = new UrlImageLoader(context);

		this.itemSize = itemSize;
	}

	/**
	 * Returns the live list.
	 */
	public ArrayList<InstagramPhoto> getPhotos() {
		return this.photos;
	}
	
	/**
	 * Swaps the list without marking it from the selection map and without redrawing; getCount
	 * reads the new list at the next redraw.
	 */
	public void setPhotos(ArrayList<InstagramPhoto> photos) {
		 this.photos = photos;
	}
	
	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InstagramViewHolder holder = null;
		if (convertView != null) {
			holder = (InstagramViewHolder) convertView.getTag();
		} else {
			holder = new InstagramViewHolder();
			convertView = inflater.inflate(AppResources.Layout.grid_item_image_upload,
					null);

			// The cell sits directly in the grid, so it takes AbsListView parameters.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize,
					itemSize));

			holder.image = (ImageView) convertView.findViewById(AppResources.Id.imageview_image);
			holder.uploadNum = (TextView) convertView
					.findViewById(AppResources.Id.textview_upload_num);
			holder.shadeOverlay = (ImageView) convertView.findViewById(AppResources.Id.imageview_shade_overlay);
			holder.check = (ImageView) convertView.findViewById(AppResources.Id.imageview_check);
			holder.imageNum = (TextView) convertView.findViewById(AppResources.Id.textview_image_num);

			convertView.setTag(holder);
		}
		
		currentPhoto = photos.get(position);
		
		if (null != currentPhoto) {
			currentUrl = currentPhoto.getThumbnailUrl();
			
			// The loader shows the placeholder until the thumbnail at thumbnailSize arrives.
			if(currentUrl != null){
				this.imageLoader.display(currentUrl, holder.image, AppResources.Drawable.placeholder_featured,
						thumbnailSize);
				
			} else {
				// Clears the image so a recycled cell does not keep an older thumbnail.
				holder.image.setImageBitmap(null);
			}
			
			if (currentPhoto.isSelected()) {
				holder.shadeOverlay.setVisibility(View.VISIBLE);
				holder.imageNum.setVisibility(View.VISIBLE);
				// The stored index is 0-based, so an index of 0 shows "1".
				holder.imageNum.setText(String.valueOf(currentPhoto.getIndexOfPhoto() + 1));
			} else {
				// Hidden again, because a recycled cell may have shown a selected photo.
				holder.shadeOverlay.setVisibility(View.INVISIBLE);
				holder.imageNum.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	class InstagramViewHolder {
		ImageView image;
		TextView uploadNum;
		ImageView shadeOverlay;
		ImageView check;
		TextView imageNum;
	}
}
