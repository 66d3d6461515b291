/*
 * Feeds a grid of Facebook albums, each cell showing a cover image, the album name and a photo
 * count. When asked, the constructor puts two extra albums at the front of the caller's list. It
 * then starts an asynchronous Graph request whose callback puts the user's profile image on the
 * first album and redraws the grid. getView reuses cells through a holder kept in the view's tag.
 * It draws a back tile for the sentinel album and a normal album tile for the others.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.FacebookAlbum;
import print.io.beans.FacebookFriend;

public class AlbumGridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference, so the two albums inserted by the constructor also appear in the caller's
	 * list.
	 */
	private ArrayList<FacebookAlbum> albums;
	private Context context;
	/**
	 * Scratch field, overwritten on every getView call.
	 */
	private String currentPicture;

	private UrlImageLoader imageLoader;

	/**
	 * Width and height in pixels given to each cell's image container.
	 */
	private int itemSize;

	/**
	 * Passed to the loader as the size of the thumbnail to load.
	 */
	private final int thumbnailSize = 400;

	private FacebookAlbum currentAlbum;

	public AlbumGridAdapter(Context context, ArrayList<FacebookAlbum> albums,
			int itemSize, boolean profilePicture) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.albums = albums;

		this.imageLoader = new UrlImageLoader(context);

		this.itemSize = itemSize;

		// Adding "Photos Of Friends" first and then "Photos Of Me" at index 0 leaves Me at
		// position 0 and Friends at 1. loadProfilePicture depends on Me being at index 0. The
		// count of -1 hides both count labels.
		if (profilePicture) {
			FacebookAlbum photosOfMe = new FacebookAlbum("me", "0",
					"Photos Of Me", -1);
			FacebookAlbum photosOfFriends = new FacebookAlbum("friends", "0",
					"Photos Of Friends", -1);

			this.albums.add(0, photosOfFriends);
			this.albums.add(0, photosOfMe);

			loadProfilePicture();
		}
	}

	/**
	 * Sends a batch of one "me" request on the active session without blocking. The callback runs
	 * later, after the grid may already be shown, so it must call notifyDataSetChanged for the new
	 * picture to appear.
	 */
	private void loadProfilePicture() {
		List<Request> requests = new ArrayList<Request>();

		Request request = Request.newMeRequest(Session.getActiveSession(),
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// When the request gives no user, the first album keeps its picture and
						// nothing is redrawn.
						if (user != null) {
							albums.get(0).setPicture(
									FacebookFriend.getUserProfileImage(user
											.getId()));
							notifyDataSetChanged();
						}
					}
				});

		requests.add(request);

		Request.executeBatchAsync(requests.toArray(new Request[requests.size()]));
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
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder = null;
		// A recycled cell already carries its holder, so the views are looked up only once, when
		// the cell is inflated.
		if (convertView != null) {
			holder = (AlbumViewHolder) convertView.getTag();
		} else {
			holder = new AlbumViewHolder();
			convertView = inflater.inflate(AppResources.Layout.grid_item_album,
					null);

			// The container is sized to itemSize by itemSize only at inflation; recycled cells
			// keep the size they were given then.
			holder.image = (ImageView) convertView
					.findViewById(AppResources.Id.imageview_image);
			((RelativeLayout) holder.image.getParent())
					.setLayoutParams(new RelativeLayout.LayoutParams(itemSize,
							itemSize));
			holder.albumName = (TextView) convertView
					.findViewById(AppResources.Id.textview_album_name);
			holder.photosCount = (TextView) convertView
					.findViewById(AppResources.Id.textview_photos_count);

			convertView.setTag(holder);
		}

		currentAlbum = albums.get(position);

		if (null != currentAlbum) {
			// An album with only empty values stands for the "back" item
			if (currentAlbum.getId().equalsIgnoreCase("-1")
					&& currentAlbum.getCoverPhotoId().equalsIgnoreCase("-1")
					&& currentAlbum.getName().equals("")
					&& currentAlbum.getPhotosCount() == -1) {
				// The back tile shows the icon whole inside the square rather than cropped.
				holder.image.setScaleType(ScaleType.CENTER_INSIDE);
				holder.image.setImageDrawable(context.getResources().getDrawable(AppResources.Drawable.icon_back_corner));
				// Returns early, so the name label is cleared here for a recycled view.
				holder.albumName.setText(currentAlbum.getName());
				holder.photosCount.setVisibility(View.INVISIBLE);
				return convertView;
			}

			// The picture may be set later by the profile request, so it is read again on each
			// call.
			currentPicture = currentAlbum.getPicture();

			holder.image.setScaleType(ScaleType.CENTER_CROP);
			
			if (currentPicture != null) {
				this.imageLoader.display(currentPicture, holder.image, AppResources.Drawable.placeholder_featured,
						thumbnailSize);
			} else {
				// Without a picture the image is cleared, so a recycled cell does not keep the
				// previous album's cover.
				holder.image.setImageBitmap(null);
			}

			holder.albumName.setText(currentAlbum.getName());

			// A count of -1 hides the label. The other branch must set it visible again, because a
			// recycled cell may have been hidden.
			if (currentAlbum.getPhotosCount() == -1) {
				holder.photosCount.setVisibility(View.INVISIBLE);
			} else {
				holder.photosCount.setVisibility(View.VISIBLE);
				holder.photosCount.setText(Integer.toString(currentAlbum
						.getPhotosCount()));
			}
		}

		return convertView;
	}

	class AlbumViewHolder {
		ImageView image;
		TextView albumName;
		TextView photosCount;
	}
}
