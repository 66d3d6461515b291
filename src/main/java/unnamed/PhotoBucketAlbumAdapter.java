/*
 * Lists PhotoBucketAlbum titles in a grid, reusing each cell's views through an AlbumViewHolder
 * kept in the view tag; the photo count view is hidden for every non-null album.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.PhotoBucketAlbum;

public class PhotoBucketAlbumAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	
	private ArrayList<PhotoBucketAlbum> albums;
	private PhotoBucketAlbum currentAlbum;
	
	public PhotoBucketAlbumAdapter(Context context, ArrayList<PhotoBucketAlbum> albums) {
		this.context = context;
		this.albums = albums;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// All positions return id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		AlbumViewHolder holder;
		
		// Only new cells are inflated and have their text views looked up; recycled cells reuse
		// the holder from their tag.
		if(view != null) 
			holder = (AlbumViewHolder) view.getTag();
		else {
			holder = new AlbumViewHolder();
			view = inflater.inflate(R.layout.grid_item_album, null);
			holder.albumName = (TextView) view.findViewById(R.id.textview_album_name);
			holder.photosCount = (TextView) view.findViewById(R.id.textview_photos_count);
			view.setTag(holder);
		}
		
		currentAlbum = albums.get(position);
		if (currentAlbum != null) {
			holder.albumName.setText(currentAlbum.getTitle());
			// Hidden with GONE on each bind, so the count takes no space in the cell.
			holder.photosCount.setVisibility(View.GONE);
		}
		
		return view;
	}

	class AlbumViewHolder {
		public TextView albumName;
		public TextView photosCount;
	}
}
