/*
 * Feeds a grid of PhotoBucketPhoto thumbnails, marking photos already chosen for upload with a
 * shade overlay and their 1-based order. The constructor copies selection state from the uploads
 * map into the photo objects, and getView reads it back. Cell views are recycled through a view
 * holder stored as each view's tag. Thumbnails load through UrlImageLoader with size 400 and a
 * placeholder, and a missing URL clears the image.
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
import print.io.beans.PhotoBucketPhoto;

public class ImageUploadAdapter extends BaseAdapter {
		
		private Context context;
		private LayoutInflater inflater;
		private PhotoBucketPhoto currentPhoto;
	
		private ArrayList<PhotoBucketPhoto> photos;
		private UrlImageLoader imageLoader;
		
		private String thumbnailUrl;
		private int cellSize;

		private final int thumbnailSize = 400;
		
		public ArrayList<PhotoBucketPhoto> getPhotos() {
			return photos;
		}
		
		/**
		 * Changes the caller's photo objects: each photo whose file URL is a key in uploads is
		 * marked selected and takes that entry's index; photos not found keep whatever state they
		 * already had.
		 */
		public ImageUploadAdapter(Context context, ArrayList<PhotoBucketPhoto> photos, LinkedHashMap<String, GenericPhoto> uploads, int cellSize) {
			this.context = context;
			this.photos = photos;
			inflater = LayoutInflater.from(context);
			imageLoader = new UrlImageLoader(context);
			this.cellSize = cellSize;
			
		    for (PhotoBucketPhoto photo : photos) {
		    	if (uploads.containsKey(photo.getFileUrl())){
		    		photo.setSelected(true);
		    		GenericPhoto genericPhoto = uploads.get(photo.getFileUrl());
		    		photo.setIndexOfPhoto(genericPhoto.getIndexOfPhoto());
		    	}
		    }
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
			// Every position reports id 0, so ids cannot tell items apart.
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ImageUploadViewHolder holder;
			// A recycled view already carries its holder as tag; only new views are inflated,
			// sized to a cellSize square and have their children looked up once.
			if (view != null) 
				holder = (ImageUploadViewHolder) view.getTag();
			else {
				holder = new ImageUploadViewHolder();
				view = inflater.inflate(R.layout.grid_item_image_upload, null);
				view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				holder.image = (ImageView) view.findViewById(R.id.imageview_image);
				holder.uploadNum = (TextView) view.findViewById(R.id.textview_upload_num);
				holder.shadeOverlay = (ImageView) view.findViewById(R.id.imageview_shade_overlay);
				holder.checkMark = (ImageView) view.findViewById(R.id.imageview_check);
				holder.imageNum = (TextView) view.findViewById(R.id.textview_image_num);
				view.setTag(holder);
			}
			
			// currentPhoto and thumbnailUrl are fields overwritten on every call, so they only
			// ever hold the last bound position.
			currentPhoto = photos.get(position);
			if (currentPhoto != null) {
				thumbnailUrl = currentPhoto.getThumbnailUrl();
				if (thumbnailUrl != null) {
					imageLoader.display(thumbnailUrl,
										holder.image,
										R.drawable.placeholder_featured,
										thumbnailSize);
					} else {
						holder.image.setImageBitmap(null);	
					}
				
				// Both branches set visibility so a recycled cell never keeps the state of the
				// photo it showed before; the number is the index plus one, so index 0 displays 1.
				if (!currentPhoto.isSelected()) {
					holder.shadeOverlay.setVisibility(ImageView.INVISIBLE);
					holder.imageNum.setVisibility(TextView.INVISIBLE);
				} else {
					holder.shadeOverlay.setVisibility(ImageView.VISIBLE);
					holder.imageNum.setVisibility(TextView.VISIBLE);
					holder.imageNum.setText(String.valueOf(currentPhoto.getIndexOfPhoto() + 1));
				}
			}
			return view;
		}

		class ImageUploadViewHolder {
			ImageView image;
			TextView uploadNum;
			ImageView shadeOverlay;
			ImageView checkMark;
			TextView imageNum;
		}
	}
