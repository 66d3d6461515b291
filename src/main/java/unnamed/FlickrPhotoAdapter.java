/*
 * Shows a grid of Flickr photos to pick from. The constructor marks each photo whose image URL is
 * a key of selectedPhotos, copying its index from the map. getView then draws the thumbnail, plus
 * a shade overlay and 1-based number for selected photos. The map is not kept, so later selection
 * changes reach the grid only through the photo objects.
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

import print.io.beans.FlickrPhoto;
import print.io.beans.GenericPhoto;

public class FlickrPhotoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<FlickrPhoto> photos;
	/**
	 * Scratch field, overwritten on every getView call.
	 */
	private String currentUrl;

	private FlickrPhoto currentPhoto;

	private UrlImageLoader imageLoader;

	/**
	 * Width and height in pixels of each grid cell.
	 */
	private int itemSize;

	/**
	 * Passed to the loader as the size of the thumbnail to load.
	 */
	private final int thumbnailSize = 400;

	public FlickrPhotoAdapter(Context context, ArrayList<FlickrPhoto> photos,
			LinkedHashMap<String, GenericPhoto> selectedPhotos, int itemSize) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photos = photos;
		
		// Runs once. Photos whose URL is not in the map keep whatever flags they already had.
		for(FlickrPhoto photo : this.photos){
			if(selectedPhotos.containsKey(photo.getImageUrl())){
				photo.setSelected(true);
				photo.setIndexOfPhoto(selectedPhotos.get(photo.getImageUrl()).getIndexOfPhoto());
			}
		}
		
		this.imageLoader = new UrlImageLoader(context);

		this.itemSize = itemSize;
	}

	/**
	 * Returns the live list, so flags changed on its photos show on the next redraw.
	 */
	public ArrayList<FlickrPhoto> getPhotos() {
		return this.photos;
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
		FlickrViewHolder holder = null;
		if (convertView != null) {
			holder = (FlickrViewHolder) convertView.getTag();
		} else {
			holder = new FlickrViewHolder();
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
			
			// The loader shows the placeholder until the thumbnail arrives.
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
				// The stored index is 0-based; an index of 2 shows "3".
				holder.imageNum.setText(String.valueOf(currentPhoto.getIndexOfPhoto() + 1));
			} else {
				// Both views are hidden again, because a recycled cell may have shown a selected
				// photo.
				holder.shadeOverlay.setVisibility(View.INVISIBLE);
				holder.imageNum.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	class FlickrViewHolder {
		ImageView image;
		TextView uploadNum;
		ImageView shadeOverlay;
		ImageView check;
		TextView imageNum;
	}

}
