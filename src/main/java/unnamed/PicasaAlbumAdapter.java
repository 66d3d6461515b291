/*
 * Shows Picasa albums as grid cells with a thumbnail, title and photo count, recycling cell views
 * through a holder stored as the view tag. Thumbnails are requested from UrlImageLoader with size
 * 400 and a placeholder; a missing URL clears the image.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.PicasaAlbum;

public class PicasaAlbumAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private PicasaAlbum currentAlbum;
		private ArrayList<PicasaAlbum> albums;
		private String thumbnailUrl;
		private UrlImageLoader imageLoader;
		private int cellSize;

		private final int thumbnailSize = 400;
		
		public PicasaAlbumAdapter(Context context, ArrayList<PicasaAlbum> albums, int cellSize) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.albums = albums;
			imageLoader = new UrlImageLoader(context);
			this.cellSize = cellSize;
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			PicasaAlbumViewHolder holder;
			
			if (view != null) 
				holder = (PicasaAlbumViewHolder) view.getTag();
			else {
				holder = new PicasaAlbumViewHolder();
				view = inflater.inflate(R.layout.grid_item_album, null);
				holder.image = (ImageView) view.findViewById(R.id.imageview_image);
				((RelativeLayout)holder.image.getParent()).setLayoutParams(new RelativeLayout.LayoutParams(cellSize, cellSize));
				holder.title = (TextView) view.findViewById(R.id.textview_album_name);
				holder.photosCount = (TextView) view.findViewById(R.id.textview_photos_count);
				view.setTag(holder);
			}
			
			currentAlbum = albums.get(position);
			if (currentAlbum != null) {
				// currentAlbum and thumbnailUrl are fields rewritten on every call.
				thumbnailUrl = currentAlbum.getThumbnailUrl();
				
				if (thumbnailUrl != null) {
					imageLoader.display(thumbnailUrl,	
							holder.image,
							R.drawable.placeholder_featured,
							thumbnailSize);
				} else {
					// Clearing the bitmap stops a recycled cell from still showing the previous
					// album's thumbnail.
					holder.image.setImageBitmap(null);	
				}
				
				holder.title.setText(currentAlbum.getTitle());
				// The int is turned into a String first because setText with a bare int would
				// treat it as a resource id.
				holder.photosCount.setText(Integer.toString(currentAlbum.getPhotosCount()));
			}
			
			return view;
		}

		class PicasaAlbumViewHolder {
			ImageView image;
			TextView title, photosCount;
		}
	}
