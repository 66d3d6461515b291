/*
 * Shows Picasa photos in an upload-picker grid with a back cell at position 0, marking photos
 * already chosen for upload with a shade overlay and their 1-based order. The constructor copies
 * selection from the uploads map, keyed by image URL, into the photos. It then puts a null at the
 * front of the caller's list. getView draws that null as the back icon and every other entry as a
 * thumbnail, reusing cells through a view holder.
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
import print.io.beans.PicasaPhoto;

public class PicasaPhotoAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private Context context;
		private PicasaPhoto currentPhoto;
		private ArrayList<PicasaPhoto> photos;
		private String thumbnailUrl;
		private UrlImageLoader imageLoader;
		private int cellSize;
		private final int thumbnailSize = 400;
		
		public PicasaPhotoAdapter(Context context, ArrayList<PicasaPhoto> photos, LinkedHashMap<String, GenericPhoto> uploads, int cellSize) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.photos = photos;
		    // This loop must run before the null is inserted, since it calls getImageUrl on every
		    // entry; only matches are changed and other photos keep their current selection.
		    for (PicasaPhoto photo : photos) {
		    	if (uploads.containsKey(photo.getImageUrl())){
		    		photo.setSelected(true);
		    		GenericPhoto genericPhoto = uploads.get(photo.getImageUrl());
		    		photo.setIndexOfPhoto(genericPhoto.getIndexOfPhoto());
		    	}
		    }
			imageLoader = new UrlImageLoader(context);
			this.cellSize = cellSize;
			this.context = context;
			// leading null entry is shown as the back cell
			photos.add(0, null);
		}

		/**
		 * Returns the same list given to the constructor, now with the null at index 0, so a photo
		 * that was at index i is now at i + 1.
		 */
		public ArrayList<PicasaPhoto> getPhotos() {
			return photos;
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
		public long getItemId(int arg0) {
			// Every position reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			PicasaPhotoViewHolder holder;
			
			if (view != null) 
				holder = (PicasaPhotoViewHolder) view.getTag();
			else {
				holder = new PicasaPhotoViewHolder();
				view = inflater.inflate(R.layout.grid_item_image_upload, null);
				// New cells are sized to a cellSize square; recycled ones keep the size and holder
				// set here.
				view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				holder.image = (ImageView) view.findViewById(R.id.imageview_image);
				holder.uploadNum = (TextView) view.findViewById(R.id.textview_upload_num);
				holder.shadeOverlay = (ImageView) view.findViewById(R.id.imageview_shade_overlay);
				holder.checkMark = (ImageView) view.findViewById(R.id.imageview_check);
				holder.imageNum = (TextView) view.findViewById(R.id.textview_image_num);
				view.setTag(holder);
			}
			
			currentPhoto = photos.get(position);
			if (currentPhoto != null) {
				thumbnailUrl = currentPhoto.getThumbnailUrl();
				
				if (thumbnailUrl != null) {
					// The scale type is set in both branches because a recycled cell may last have
					// shown the back icon with CENTER_INSIDE.
					holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);				
					imageLoader.display(thumbnailUrl,
										holder.image,
										R.drawable.placeholder_featured,
										thumbnailSize);
				} else {
					holder.image.setImageBitmap(null);
				}

				

				// A photo with index 2 shows the number 3.
				if (!currentPhoto.isSelected()) {
					holder.shadeOverlay.setVisibility(ImageView.INVISIBLE);
					holder.imageNum.setVisibility(TextView.INVISIBLE);
				} else {
					holder.shadeOverlay.setVisibility(ImageView.VISIBLE);
					holder.imageNum.setVisibility(TextView.VISIBLE);
					holder.imageNum.setText(String.valueOf(currentPhoto.getIndexOfPhoto() + 1));
				}
			} else {
				// The null entry gets the back icon centred without cropping, and overlay and
				// number are hidden so a recycled photo cell shows neither.
				holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_back_corner));
				holder.shadeOverlay.setVisibility(ImageView.INVISIBLE);
				holder.imageNum.setVisibility(TextView.INVISIBLE);
			}
			
			return view;
		}

		class PicasaPhotoViewHolder {
			ImageView image;
			TextView uploadNum;
			ImageView shadeOverlay;
			ImageView checkMark;
			TextView imageNum;
		}
	}
