/*
 * Shows a grid of Facebook photos to pick from. A photo whose image URL is a key of the shared
 * selectedPhotos map gets a shade overlay and its 1-based order. Selection is copied from the map
 * onto the photo objects in the constructor and again on each notifyDataSetChanged, so updating
 * the map and then notifying refreshes the marks. A photo with id "-1" and zero size is drawn as a
 * back tile.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.FacebookPhoto;
import print.io.beans.GenericPhoto;

public class FacebookPhotoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<FacebookPhoto> photos;
	private Context context;
	/**
	 * Scratch field, overwritten on every getView call.
	 */
	private String currentUrl;

	private UrlImageLoader imageLoader;

	private int itemSize;

	private final int thumbnailSize = 400;

	private FacebookPhoto currentPhoto;

	/**
	 * Keyed by full image URL, not thumbnail URL. It is kept by reference, so later changes by the
	 * caller are seen on the next notify.
	 */
	private LinkedHashMap<String, GenericPhoto> selectedPhotos;
	
	public FacebookPhotoAdapter(Context context, ArrayList<FacebookPhoto> photos,
			LinkedHashMap<String, GenericPhoto> selectedPhotos, int itemSize) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photos = photos;
		
		this.selectedPhotos = selectedPhotos;
		
		// Only ever sets the flag; a flag set earlier is never cleared here.
		for(FacebookPhoto photo : photos){
			if(this.selectedPhotos.containsKey(photo.getImageUrl())){
				photo.setSelected(true);
				photo.setIndexOfPhoto(this.selectedPhotos.get(photo.getImageUrl()).getIndexOfPhoto());
			}
		}	
		
		this.imageLoader = new UrlImageLoader(context);

		this.itemSize = itemSize;
	}
	
	/**
	 * Returns the live list, so changes to it show on the next redraw.
	 */
	public ArrayList<FacebookPhoto> getPhotos(){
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
		PhotoViewHolder holder = null;
		// Read before the inflation branch, because the photo decides which image view a new cell
		// uses.
		currentPhoto = photos.get(position);
		if (convertView != null) {
			holder = (PhotoViewHolder) convertView.getTag();
		} else {
			holder = new PhotoViewHolder();
			convertView = inflater.inflate(AppResources.Layout.grid_item_image_upload,
					null);

			// The cell sits directly in the grid, so it takes AbsListView parameters of itemSize
			// by itemSize pixels.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize,
					itemSize));

			if(currentPhoto != null){
				// A photo with id "-1" and no size stands for the "back" item
				if (currentPhoto.getId().equalsIgnoreCase("-1")
						&& currentPhoto.getWidth() == 0
						&& currentPhoto.getHeight() == 0) {
								
					// The back tile draws into its own image view and hides the normal one.
					holder.image = (ImageView) convertView.findViewById(AppResources.Id.imageview_image_back);
					holder.image.setVisibility(View.VISIBLE);
					convertView.findViewById(AppResources.Id.imageview_image).setVisibility(View.GONE);
				} else {
					holder.image = (ImageView) convertView.findViewById(AppResources.Id.imageview_image);
				}
			} else {
				// A null photo falls back to the normal image view.
				holder.image = (ImageView) convertView.findViewById(AppResources.Id.imageview_image);
			}
						
			holder.uploadNum = (TextView) convertView
					.findViewById(AppResources.Id.textview_upload_num);
			holder.shadeOverlay = (ImageView) convertView.findViewById(AppResources.Id.imageview_shade_overlay);
			holder.check = (ImageView) convertView.findViewById(AppResources.Id.imageview_check);
			holder.imageNum = (TextView) convertView.findViewById(AppResources.Id.textview_image_num);

			convertView.setTag(holder);
		}
		
		if (null != currentPhoto) {
			if (currentPhoto.getId().equalsIgnoreCase("-1")
					&& currentPhoto.getWidth() == 0
					&& currentPhoto.getHeight() == 0) {
				holder.image.setScaleType(ScaleType.CENTER_INSIDE);
				// The icon is shown whole rather than cropped.
				holder.image.setImageDrawable(context.getResources().getDrawable(AppResources.Drawable.icon_back_corner));
				// Returns before the selection overlay is set, so it is hidden here for a recycled
				// view.
				holder.shadeOverlay.setVisibility(View.INVISIBLE);
				holder.imageNum.setVisibility(View.INVISIBLE);
				return convertView;
			}
			
			// The thumbnail URL is what gets loaded, while selection is matched on the image URL.
			currentUrl = currentPhoto.getThumbnailUrl();
			
			if(currentUrl != null){
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				this.imageLoader.display(currentUrl, holder.image,AppResources.Drawable.placeholder_featured, thumbnailSize);
			} else {
				// Clears the image so a recycled cell does not keep an older thumbnail.
				holder.image.setImageBitmap(null);
			}
			
			if (currentPhoto.isSelected()) {
				holder.shadeOverlay.setVisibility(View.VISIBLE);
				holder.imageNum.setVisibility(View.VISIBLE);
				// The stored index is 0-based; an index of 0 shows "1".
				holder.imageNum.setText(String.valueOf(currentPhoto.getIndexOfPhoto() + 1));
			} else {
				holder.shadeOverlay.setVisibility(View.INVISIBLE);
				holder.imageNum.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		for(FacebookPhoto photo : photos){			
			if(this.selectedPhotos.containsKey(photo.getImageUrl())){
				photo.setSelected(true);
				photo.setIndexOfPhoto(this.selectedPhotos.get(photo.getImageUrl()).getIndexOfPhoto());
			}
		}	
		
		super.notifyDataSetChanged();
	}
	
	class PhotoViewHolder {
		ImageView image;
		TextView uploadNum;
		ImageView shadeOverlay;
		ImageView check;
		TextView imageNum;
	}

}
