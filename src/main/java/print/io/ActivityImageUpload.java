/*
 * Lets the user pick photos for a product from the phone gallery or from linked Instagram,
 * Facebook, Dropbox, Picasa, Photobucket and Flickr accounts, then hands the picks on to the next
 * product screen. Tapping a source tile loads that source's albums, folders or photos
 * asynchronously and swaps the adapter and item-click listener of one shared grid; the adapters
 * for album, friend and folder levels are kept so onBackPressed can step back out one level at a
 * time. Each photo listener toggles a photo in the shared selectedPhotos map and keeps every
 * photo's 0-based order index contiguous after the preloaded passedPhotos, and updatePhotoCount
 * then redraws the counter and grid. onCreate must work out productCode and maxPhotoCount from the
 * intent or a cart item before any source is opened. submitSelectedPhotos bundles both maps into
 * the next activity, and an OK result from that activity finishes this one as well.
 */
package print.io;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.DropboxItem;
import print.io.beans.FacebookAlbum;
import print.io.beans.FacebookFriend;
import print.io.beans.FacebookPhoto;
import print.io.beans.FlickrPhoto;
import print.io.beans.GenericPhoto;
import print.io.beans.InstagramPhoto;
import print.io.beans.PhonePhoto;
import print.io.beans.PhotoBucketAlbum;
import print.io.beans.PhotoBucketPhoto;
import print.io.beans.PicasaAlbum;
import print.io.beans.PicasaPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import print.io.view.ButtonFontLight;
import print.io.view.GridViewAnim;
import print.io.view.TextViewFontLight;

import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.AlbumGridAdapter;
import unnamed.DropboxItemAdapter;
import unnamed.FacebookApi;
import unnamed.FacebookFriendAdapter;
import unnamed.FacebookPhotoAdapter;
import unnamed.FlickrPhotoAdapter;
import unnamed.ImageUploadAdapter;
import unnamed.InstagramPhotoAdapter;
import unnamed.Logger;
import unnamed.PhonePhotoAdapter;
import unnamed.PhotoBucketAlbumAdapter;
import unnamed.PhotoBucketApi;
import unnamed.PicasaApi;
import unnamed.PicasaAlbumAdapter;
import unnamed.PicasaPhotoAdapter;
import unnamed.ResponseCallback;

public class ActivityImageUpload extends ActivitySideMenu
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Counter label that updatePhotoCount writes to; onCreate assigns it just before the first
     * updatePhotoCount call, which needs it to be set.
     */
    TextViewFontLight photoCountText;
    /**
     * Photos picked on this screen, keyed by full image URL (file URL for Photobucket) and kept in
     * pick order by the LinkedHashMap; each value's index continues after the passed photos. Being
     * static, one map is shared by every instance, and each onCreate replaces it with an empty
     * one.
     */
    private static LinkedHashMap<String, GenericPhoto> selectedPhotos;
    /**
     * Photos handed in through PIO.getImageUrls, keyed by URL; they count toward the limit and the
     * counter, but none of the grid listeners here add or remove them.
     */
    private static LinkedHashMap<String, GenericPhoto> passedPhotos;
    /**
     * Limit shown in the counter and checked when selecting; it stays 0 unless onCreate finds a
     * cart item or an intent extra that sets it.
     */
    private int maxPhotoCount = 0;
    /**
     * Product id read from the "product" extra or from the cart item; it decides the selection
     * cap, the help text, the low-count prompt and the activity started on submit.
     */
    private int productCode = 0;
    private GridViewAnim photoGrid;
    /**
     * Set only when the screen is opened for a cart item rather than a product JSON;
     * submitSelectedPhotos reads the coasters type from it.
     */
    private CartItem cartItem = null;

    /**
     * Source tile tapped last; async callbacks compare against it so a late reply for a source the
     * user has already left does not replace the grid.
     */
    private View selectedSourceView;
    /**
     * Adapter currently attached to photoGrid; the click listeners save it before drilling down
     * and onBackPressed puts a saved one back.
     */
    private BaseAdapter currentAdapter;
    /**
     * Prompt shown by onClickNext when fewer photos than maxPhotoCount are picked; back and
     * onClickNo hide it.
     */
    private View lowResDialog;

    /**
     * Shown when a network load or authorization fails; onClickOk hides it.
     */
    private View tryAgainDialog;

    /**
     * Search box above the Facebook friend list; its watcher filters only a FacebookFriendAdapter.
     */
    private EditText searchEdit;

    // remember the previous adapters to restore view
    private BaseAdapter albumsAdapter;
    /**
     * Saved Facebook navigation levels, deepest last: albumsAdapter holds the top album grid
     * (Facebook or Picasa), friendsAdapter the friend list and friendAlbumsAdapter a friend's
     * album grid. onBackPressed restores the deepest non-null one and clears it, so each press
     * undoes one level.
     */
    private BaseAdapter friendsAdapter = null;
    private BaseAdapter friendAlbumsAdapter = null;

    /**
     * Pixel width of one grid column, computed in onResume and handed to every photo and album
     * adapter; it is 0 until onResume has run.
     */
    private int columnWidth;

    /**
     * Static counter that limits Instagram re-authorization to one try after a token error; every
     * source tap that sets it back to 0 allows one more.
     */
    private static int retryCount;

    /**
     * Toggles one gallery photo in or out of the selection and renumbers the others so the indices
     * over passed and selected photos stay 0 to n-1 without gaps.
     */
    private AdapterView.OnItemClickListener phoneItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            PhonePhoto photo = (PhonePhoto) a.getItemAtPosition(i);
            // Photos flagged as force-selected ignore taps entirely, so they can be neither
            // unpicked nor picked again from here.
            if (photo.isForceSelected()) {
                return;
            }
            // 50: mini book, 49: sticker book, 48: tiny book
            if (!photo.isSelected() &&
                    (productCode == Constants.ProductId.THICK_PRINTS || productCode == Constants.ProductId.MAGNETGRAM ||
                            productCode == Constants.ProductId.COASTERS ||
                            productCode == 50 || productCode == 49 ||
                            productCode == 48)) {
                // The cap applies only when picking a new photo for the product codes listed
                // above; with maxPhotoCount 4, one passed photo and three selected, the sum is 4
                // and the tap is refused with a toast. Other product codes are not capped in this
                // listener.
                if (selectedPhotos.size() + passedPhotos.size() == maxPhotoCount) {
                    Toast.makeText(ActivityImageUpload.this, AppResources.Strings.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Flip first, then branch on the new state: true means the photo was just picked,
            // false means it was just unpicked.
            photo.setSelected(!photo.isSelected());

            if (photo.isSelected()) {
                // The new photo takes the count before insertion as its index: with 2 passed and 1
                // selected it gets 3, the next free slot after indices 0, 1 and 2.
                int totalPhotos = selectedPhotos.size() + passedPhotos.size();
                photo.setIndexOfPhoto(totalPhotos);
                // The gallery path is used as the key and as both image and thumbnail URL, so the
                // same file cannot sit in the map twice.
                selectedPhotos.put(photo.getImageUrl(),
                        new GenericPhoto(photo.getImageUrl(), photo.getImageUrl(), photo.getWidth(), photo.getHeight(), 16, totalPhotos));
            } else {
                // Read the index before removal; every index above it moves down by one.
                int index = photo.getIndexOfPhoto();
                selectedPhotos.remove(photo.getImageUrl());

                // Renumber the stored GenericPhotos first and then the adapter's own photo
                // objects, since both carry an index; removing index 1 from 0, 1, 2 turns 2 into 1
                // in both places.
                shiftPhotoIndices(index);
                // The cast holds because this listener is attached only together with a
                // PhonePhotoAdapter in showPhoneGallery.
                PhonePhotoAdapter photoAdapter = (PhonePhotoAdapter) photoGrid.getAdapter();
                ArrayList<PhonePhoto> photos = photoAdapter.getPhonePhotos();

                for (int j = 0; j < photos.size(); j++) {
                    PhonePhoto tmpPhoto = photos.get(j);
                    if (tmpPhoto.getIndexOfPhoto() > index) {
                        tmpPhoto.setIndexOfPhoto(tmpPhoto.getIndexOfPhoto() - 1);
                    }
                }
            }
            // Rewrites the counter text and notifies the grid's adapter so selection marks and
            // numbers redraw.
            updatePhotoCount(a);
            Logger.debug(photo.getImageUrl());
        }
    };

    /**
     * Same pick-and-renumber steps as the phone listener, for Instagram photos; the map key is the
     * full image URL and the thumbnail URL is stored separately.
     */
    private AdapterView.OnItemClickListener instagramItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {

            InstagramPhoto photo = (InstagramPhoto) a.getItemAtPosition(i);
            if (!photo.isSelected() && (productCode == Constants.ProductId.THICK_PRINTS || productCode == Constants.ProductId.MAGNETGRAM ||
                    productCode == Constants.ProductId.COASTERS ||
                    productCode == 50 || productCode == 49 ||
                    productCode == 48)) {
                // Same cap as the phone listener, checked only when picking a new photo for the
                // listed product codes.
                if (selectedPhotos.size() + passedPhotos.size() == maxPhotoCount) {
                    Toast.makeText(ActivityImageUpload.this, AppResources.Strings.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            photo.setSelected(!photo.isSelected());

            if (photo.isSelected()) {
                int totalPhotos = selectedPhotos.size() + passedPhotos.size();
                photo.setIndexOfPhoto(totalPhotos);
                // A new pick gets the count before insertion as its index, e.g. 0 when nothing is
                // passed or picked yet.
                selectedPhotos.put(photo.getImageUrl(), new GenericPhoto(photo.getImageUrl(), photo.getThumbnailUrl(), photo.getWidth(), photo.getHeight(), 17, totalPhotos));
            } else {
                int index = photo.getIndexOfPhoto();
                selectedPhotos.remove(photo.getImageUrl());

                shiftPhotoIndices(index);
                // The cast holds because loadInstagramPhotos attaches this listener only once an
                // InstagramPhotoAdapter is in the grid.
                InstagramPhotoAdapter photoAdapter = (InstagramPhotoAdapter) photoGrid.getAdapter();
                ArrayList<InstagramPhoto> photos = photoAdapter.getPhotos();

                for (int j = 0; j < photos.size(); j++) {
                    InstagramPhoto tmpPhoto = photos.get(j);
                    if (tmpPhoto.getIndexOfPhoto() > index) {
                        tmpPhoto.setIndexOfPhoto(tmpPhoto.getIndexOfPhoto() - 1);
                    }
                }
            }

            updatePhotoCount(a);
            Logger.debug(photo.getImageUrl());
        }
    };

    /**
     * Opens one album from the user's own Facebook album grid, or the friend list when the tapped
     * entry's id is "friends", after saving the album grid for back navigation.
     */
    private AdapterView.OnItemClickListener facebookAlbumClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            showProgressDialog();

            // Saves the album grid so onBackPressed can return to it from the photos or the friend
            // list.
            albumsAdapter = currentAdapter;
            FacebookAlbum album = (FacebookAlbum) a.getItemAtPosition(i);

            // The "friends" id marks a pseudo-album entry whose tap lists the user's friends
            // instead of photos.
            if (album.getId().equals("friends")) {
                Session session = Session.getActiveSession();
                Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                    @Override
                    public void onCompleted(List<GraphUser> graphUsers, Response response) {
                        // a failed request brings no list
                        if (graphUsers == null) {
                            dismissProgressDialog();
                            return;
                        }
                        // Each GraphUser becomes a FacebookFriend with just name and id, keeping
                        // the list order from the reply.
                        final int n = graphUsers.size();
                        ArrayList<FacebookFriend> friends = new ArrayList<FacebookFriend>(n);
                        for (int j = 0; j < n; j++) {
                            friends.add(new FacebookFriend(graphUsers.get(j).getName(),
                                    graphUsers.get(j).getId()));
                        }

                        // Row width handed to the friend adapter: 70 by default, 50 on normal-size
                        // screens, 30 on small ones; both tests read the same size bits, so at
                        // most one of them replaces the default.
                        int layoutWidth = 70;
                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                                Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                            layoutWidth = 50;
                        }
                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                                Configuration.SCREENLAYOUT_SIZE_SMALL) {
                            layoutWidth = 30;
                        }
                        currentAdapter = new FacebookFriendAdapter(ActivityImageUpload.this, friends, layoutWidth,
                                0xFF222222);
                        searchEdit.setText("");
                        // The friend list is one full-width column with the search bar shown;
                        // onBackPressed later tells this layout apart from the album grid by its
                        // column count.
                        photoGrid.setNumColumns(1);
                        photoGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                        photoGrid.setAdapter(currentAdapter);
                        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.VISIBLE);
                        photoGrid.setOnItemClickListener(facebookFriendClickListener);
                        dismissProgressDialog();
                    }
                });

                // Sends the friend request; the return below keeps the photo-loading code from
                // running for the friends entry.
                Request.executeBatchAsync(request);
                return;
            }

            // A fresh list replaces FacebookApi.photos before loading, and the adapter below is
            // built on that same static list object.
            FacebookApi.photos = new ArrayList<FacebookPhoto>();
            FacebookApi.loadPhotos(ActivityImageUpload.this, album.getId(), new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {

                    if (networkSuccess) {
                        // On success a null reply is handled separately: the progress dialog is
                        // closed here and a placeholder photo is added at position 0, a position
                        // facebookPhotoClickListener treats as a back cell.
                        if (response == null) {
                            dismissProgressDialog();
                        }

                        if (response == null) {
                            // Placeholder photo: id -1, both URL fields "0" and zero width and
                            // height.
                            JSONObject tempJsonObject = new JSONObject();
                            try {
                                tempJsonObject.put("id", "-1");
                                tempJsonObject.put("picture", "0");
                                tempJsonObject.put("source", "0");
                                tempJsonObject.put("width", 0);
                                tempJsonObject.put("height", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            FacebookApi.photos.add(0, new FacebookPhoto(tempJsonObject));
                        }

                        // The album's photos replace the album grid, with selectedPhotos passed so
                        // the adapter has the current picks.
                        currentAdapter = new FacebookPhotoAdapter
                                (ActivityImageUpload.this, FacebookApi.photos, selectedPhotos, columnWidth);

                        photoGrid.setAdapter(currentAdapter);
                        photoGrid.setOnItemClickListener(facebookPhotoClickListener);
                    } else {
                        // On network failure the dialog closes and the album grid stays in place.
                        dismissProgressDialog();
                    }

                }
            });
        }
    };

    /**
     * Loads the tapped friend's albums into a three-column grid after saving the friend list for
     * back navigation.
     */
    private AdapterView.OnItemClickListener facebookFriendClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            friendsAdapter = currentAdapter;
            // The friend id is read through currentAdapter, which here is the friend adapter set
            // up by the friends branch or restored by onBackPressed.
            String friendId = ((FacebookFriend) currentAdapter.getItem(i)).getFriendId();

            showProgressDialog();

            FacebookApi.loadAlbums(ActivityImageUpload.this, friendId, new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {

                    Log.d("FACEBOOK", "onRequestComplete ENTERED, networkSuccess: " + networkSuccess);
                    if (networkSuccess) {
                        dismissProgressDialog();
                        // A null reply adds a placeholder album (id -1, cover -1, empty name, -1
                        // photos) at position 0; facebookAlbumOpenListener recognises exactly
                        // those four values and goes back instead of opening it.
                        if (response == null) {
                            FacebookApi.albums.add(0, new FacebookAlbum("-1", "-1", "", -1));
                        }

                        currentAdapter = new AlbumGridAdapter(ActivityImageUpload.this, FacebookApi.albums, columnWidth, false);
                        // Three columns with uniform spacing and no search bar; onBackPressed
                        // checks for three columns to know it must switch back to the
                        // single-column friend list.
                        photoGrid.setNumColumns(3);
                        photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
                        photoGrid.setAdapter(currentAdapter);
                        photoGrid.setOnItemClickListener(facebookAlbumOpenListener);
                        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);
                    } else {
                        dismissProgressDialog();
                    }
                }
            });
        }
    };

    /**
     * Opens one album from a friend's album grid, saving that grid in friendAlbumsAdapter so back
     * returns to it first.
     */
    private AdapterView.OnItemClickListener facebookAlbumOpenListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {

            FacebookAlbum album = (FacebookAlbum) a.getItemAtPosition(i);

            // Only an entry matching all four placeholder values counts as the back cell; a real
            // album with just an id of -1 would still open.
            if (album.getId().equalsIgnoreCase("-1") && album.getCoverPhotoId().equalsIgnoreCase("-1")
                    && album.getName().equals("") && album.getPhotosCount() == -1) {
                onBackPressed();
                return;
            }

            showProgressDialog();
            friendAlbumsAdapter = currentAdapter;

            // Same photo loading as for the user's own albums: a fresh shared list, a placeholder
            // at position 0 for a null reply, then a FacebookPhotoAdapter.
            FacebookApi.photos = new ArrayList<FacebookPhoto>();
            FacebookApi.loadPhotos(ActivityImageUpload.this, album.getId(), new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {

                    if (networkSuccess) {
                        if (response == null) {
                            dismissProgressDialog();
                        }

                        if (response == null) {
                            JSONObject tempJsonObject = new JSONObject();
                            try {
                                tempJsonObject.put("id", "-1");
                                tempJsonObject.put("picture", "0");
                                tempJsonObject.put("source", "0");
                                tempJsonObject.put("width", 0);
                                tempJsonObject.put("height", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            FacebookApi.photos.add(0, new FacebookPhoto(tempJsonObject));
                        }

                        currentAdapter = new FacebookPhotoAdapter
                                (ActivityImageUpload.this, FacebookApi.photos, selectedPhotos, columnWidth);

                        photoGrid.setAdapter(currentAdapter);
                        photoGrid.setOnItemClickListener(facebookPhotoClickListener);
                    } else {
                        dismissProgressDialog();
                    }
                }
            });
        }
    };

    /**
     * Toggles one Facebook photo; position 0 is always treated as a back cell and never picked.
     */
    private AdapterView.OnItemClickListener facebookPhotoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            if (i == 0) {
                onBackPressed();
                return;
            }

            FacebookPhoto photo = (FacebookPhoto) a.getItemAtPosition(i);

            // The image view's scale type and size are only written to the log; nothing below uses
            // them.
            ImageView imgView = (ImageView) v.findViewById(AppResources.Id.imageview_image);
            ImageView.ScaleType scaleType = imgView.getScaleType();

            Log.d("MyApplication","scale "+scaleType);
            Log.d("MyApplication","w "+imgView.getWidth());
            Log.d("MyApplication","h "+imgView.getHeight());

            if (!photo.isSelected() &&
                    (productCode == Constants.ProductId.THICK_PRINTS || productCode == Constants.ProductId.MAGNETGRAM ||
                            productCode == Constants.ProductId.COASTERS ||
                            productCode == 50 || productCode == 49 ||
                            productCode == 48)) {
                // Same cap as the other sources, applied only when picking a new photo for the
                // listed product codes.
                if (selectedPhotos.size() + passedPhotos.size() == maxPhotoCount) {
                    Toast.makeText(ActivityImageUpload.this, AppResources.Strings.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            photo.setSelected(!photo.isSelected());

            if (photo.isSelected()) {
                int totalPhotos = selectedPhotos.size() + passedPhotos.size();
                photo.setIndexOfPhoto(totalPhotos);
                // The key is the full image URL; the thumbnail URL is stored separately for
                // display later.
                selectedPhotos.put(photo.getImageUrl(), new GenericPhoto(photo.getImageUrl(), photo.getThumbnailUrl(), photo.getWidth(), photo.getHeight(), 18, totalPhotos));
            } else {
                int index = photo.getIndexOfPhoto();
                selectedPhotos.remove(photo.getImageUrl());

                shiftPhotoIndices(index);
                // The cast holds because this listener is attached only right after a
                // FacebookPhotoAdapter is set.
                FacebookPhotoAdapter photoAdapter = (FacebookPhotoAdapter) photoGrid.getAdapter();
                ArrayList<FacebookPhoto> photos = photoAdapter.getPhotos();

                for (int j = 0; j < photos.size(); j++) {
                    FacebookPhoto tmpPhoto = photos.get(j);
                    if (tmpPhoto.getIndexOfPhoto() > index) {
                        tmpPhoto.setIndexOfPhoto(tmpPhoto.getIndexOfPhoto() - 1);
                    }
                }
            }

            updatePhotoCount(a);
            Logger.debug(photo.getImageUrl());
        }
    };

    /**
     * Same pick-and-renumber steps for Flickr photos; this listener has no back cell, so position
     * 0 is an ordinary photo.
     */
    private AdapterView.OnItemClickListener flickrItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {

            FlickrPhoto photo = (FlickrPhoto) a.getItemAtPosition(i);
            if (!photo.isSelected() &&
                    (productCode == Constants.ProductId.THICK_PRINTS || productCode == Constants.ProductId.MAGNETGRAM ||
                            productCode == Constants.ProductId.COASTERS ||
                            productCode == 50 || productCode == 49 ||
                            productCode == 48)) {
                if (selectedPhotos.size() + passedPhotos.size() == maxPhotoCount) {
                    Toast.makeText(ActivityImageUpload.this, AppResources.Strings.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            photo.setSelected(!photo.isSelected());

            if (photo.isSelected()) {
                int totalPhotos = selectedPhotos.size() + passedPhotos.size();
                photo.setIndexOfPhoto(totalPhotos);
                // Picked Flickr photos keep their own width and height, with the index taken from
                // the count before insertion.
                selectedPhotos.put(photo.getImageUrl(), new GenericPhoto(photo.getImageUrl(), photo.getThumbnailUrl(), photo.getWidth(), photo.getHeight(), 19, totalPhotos));
            } else {
                int index = photo.getIndexOfPhoto();
                selectedPhotos.remove(photo.getImageUrl());

                shiftPhotoIndices(index);
                // The cast holds because loadFlickrPhotos attaches this listener together with a
                // FlickrPhotoAdapter.
                FlickrPhotoAdapter photoAdapter = (FlickrPhotoAdapter) photoGrid.getAdapter();
                ArrayList<FlickrPhoto> photos = photoAdapter.getPhotos();

                for (int j = 0; j < photos.size(); j++) {
                    FlickrPhoto tmpPhoto = photos.get(j);
                    if (tmpPhoto.getIndexOfPhoto() > index) {
                        tmpPhoto.setIndexOfPhoto(tmpPhoto.getIndexOfPhoto() - 1);
                    }
                }
            }

            updatePhotoCount(a);
            Logger.debug(photo.getImageUrl());
        }
    };

    /**
     * Loads the photos of one Picasa album, keeping the album grid in albumsAdapter so back
     * returns to it.
     */
    private AdapterView.OnItemClickListener picasaAlbumClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            showProgressDialog();

            albumsAdapter = currentAdapter;

            PicasaAlbum album = (PicasaAlbum) a.getItemAtPosition(i);
            PicasaApi.loadAlbumPhotos(ActivityImageUpload.this, album.getId(), new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {
                    // The dialog closes on every outcome, before the reply is checked.
                    dismissProgressDialog();

                    if (networkSuccess) {
                        // A reply starting with "Token invalid" clears the stored token and
                        // restarts the Picasa flow through onClickPicasa with the same tile.
                        if (response != null && response.startsWith("Token invalid")) {
                            PicasaApi.clearToken(ActivityImageUpload.this, null);
                            onClickPicasa(selectedSourceView);
                            return;
                        }

                        try {
                            // Expects a feed object holding an entry array; if either is absent,
                            // or the JSON does not parse, the album grid stays as it is.
                            JSONObject jObj = new JSONObject(response);
                            JSONObject feedObj = jObj.optJSONObject("feed");
                            if (feedObj != null) {
                                JSONArray entryArr = feedObj.optJSONArray("entry");
                                if (entryArr != null) {
                                    ArrayList<PicasaPhoto> photos = new ArrayList<>();
                                    int n = entryArr.length();
                                    for (int i = 0; i < n; i++) {
                                        JSONObject entryObj = entryArr.optJSONObject(i);
                                        if (entryObj != null) {
                                            photos.add(new PicasaPhoto(entryObj));
                                        }
                                    }

                                    // The source panel is hidden only once a usable photo list
                                    // exists.
                                    hideSourcePanel();
                                    currentAdapter = new PicasaPhotoAdapter(ActivityImageUpload.this, photos, selectedPhotos, columnWidth);
                                    photoGrid.setAdapter(currentAdapter);
                                    photoGrid.setOnItemClickListener(picasaPhotoClickListener);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.debug("Could not connect to server");
                    }
                }
            });
        }
    };

    /**
     * Toggles one Picasa photo; position 0 is the back cell and returns to the album grid.
     */
    private AdapterView.OnItemClickListener picasaPhotoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            if (i == 0) {
                onBackPressed();
                return;
            }
            PicasaPhoto photo = (PicasaPhoto) a.getItemAtPosition(i);
            if (!photo.isSelected() &&
                    (productCode == Constants.ProductId.THICK_PRINTS || productCode == Constants.ProductId.MAGNETGRAM ||
                            productCode == Constants.ProductId.COASTERS ||
                            productCode == 50 || productCode == 49 ||
                            productCode == 48)) {
                // Same cap as the other sources, for the listed product codes only.
                if (selectedPhotos.size() + passedPhotos.size() == maxPhotoCount) {
                    Toast.makeText(ActivityImageUpload.this, AppResources.Strings.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            photo.setSelected(!photo.isSelected());

            if (photo.isSelected()) {
                int totalPhotos = selectedPhotos.size() + passedPhotos.size();
                photo.setIndexOfPhoto(totalPhotos);
                // A new pick gets the count before insertion as its index and keeps its own size.
                selectedPhotos.put(photo.getImageUrl(), new GenericPhoto(photo.getImageUrl(), photo.getThumbnailUrl(), photo.getWidth(), photo.getHeight(), 20, totalPhotos));
            } else {
                int index = photo.getIndexOfPhoto();
                selectedPhotos.remove(photo.getImageUrl());

                shiftPhotoIndices(index);
                // The cast holds because this listener is set together with a PicasaPhotoAdapter
                // in picasaAlbumClickListener.
                PicasaPhotoAdapter photoAdapter = (PicasaPhotoAdapter) photoGrid.getAdapter();
                ArrayList<PicasaPhoto> photos = photoAdapter.getPhotos();

                for (int j = 1; j < photos.size(); j++) { // 0 is the back cell (null)
                    PicasaPhoto tmpPhoto = photos.get(j);
                    if (tmpPhoto.getIndexOfPhoto() > index) {
                        tmpPhoto.setIndexOfPhoto(tmpPhoto.getIndexOfPhoto() - 1);
                    }
                }
            }

            updatePhotoCount(a);
            Logger.debug(photo.getImageUrl());
        }
    };

    /**
     * Folder taps descend into the folder and push its path; file taps toggle selection like the
     * other sources.
     */
    private AdapterView.OnItemClickListener dropboxItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            DropboxItem item = (DropboxItem) a.getItemAtPosition(i);
            if (item.isDir()) {
                // For folders the item's image URL field holds the folder path that
                // loadDropboxFolder and folderStack use.
                String path = item.getImageUrl();
                // Loading starts before the push, but the reply arrives later, so folderStack
                // already has the path by then; its top is the folder on screen, which
                // onBackPressed pops.
                loadDropboxFolder(path, true);
                folderStack.push(path);
            } else {
                // In a subfolder, position 0 is the non-folder back cell that loadDropboxFolder
                // adds when showBackBtn is true.
                if (i == 0) {
                    onBackPressed();
                    return;
                }
                if (!item.isSelected() &&
                        (productCode == Constants.ProductId.THICK_PRINTS || productCode == Constants.ProductId.MAGNETGRAM ||
                                productCode == Constants.ProductId.COASTERS ||
                                productCode == 50 || productCode == 49 ||
                                productCode == 48)) {
                    // Same cap as the other sources, for the listed product codes only.
                    if (selectedPhotos.size() + passedPhotos.size() == maxPhotoCount) {
                        Toast.makeText(ActivityImageUpload.this, AppResources.Strings.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                item.setSelected(!item.isSelected());

                if (item.isSelected()) {
                    int totalPhotos = selectedPhotos.size() + passedPhotos.size();
                    item.setIndexOfPhoto(totalPhotos);
                    // Files are keyed by their image URL, with their own thumbnail URL and size
                    // stored.
                    selectedPhotos.put(item.getImageUrl(), new GenericPhoto(item.getImageUrl(), item.getThumbnailUrl(), item.getWidth(), item.getHeight(), 21, totalPhotos));
                } else {
                    int index = item.getIndexOfPhoto();
                    selectedPhotos.remove(item.getImageUrl());

                    shiftPhotoIndices(index);
                    // The cast holds because loadDropboxFolder sets this listener together with a
                    // DropboxItemAdapter.
                    DropboxItemAdapter dropboxItemAdapter = (DropboxItemAdapter) photoGrid.getAdapter();
                    ArrayList<DropboxItem> dropboxItems = dropboxItemAdapter.getItems();

                    for (int j = 0; j < dropboxItems.size(); j++) {
                        DropboxItem tmpDropboxItem = dropboxItems.get(j);
                        if (tmpDropboxItem.getIndexOfPhoto() > index) {
                            tmpDropboxItem.setIndexOfPhoto(tmpDropboxItem.getIndexOfPhoto() - 1);
                        }
                    }
                }
                updatePhotoCount(a);
                Logger.debug(item.getImageUrl());
            }

        }
    };

    /**
     * PhotoBucketApi.loadAlbumPhotos returns only a success flag, so it runs on a new thread and
     * the result goes to photoBucketHandler, which changes the views on the main thread.
     */
    private AdapterView.OnItemClickListener photoBucketAlbumClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            // The album is taken from PhotoBucketApi's own list by position, which lines up with
            // the grid because the album adapter is built from that same list in the handler.
            final PhotoBucketAlbum album = PhotoBucketApi.getAlbums().get(i);
            showProgressDialog();
            new Thread() {
                public void run() {
                    boolean success = PhotoBucketApi.loadAlbumPhotos(album.getId());
                    Message msg = new Message();
                    // arg1 3 tells the handler to show the album's photos; 4 falls into its
                    // default branch, which only closes the progress dialog.
                    if (success)
                        msg.arg1 = 3;
                    else
                        msg.arg1 = 4;
                    photoBucketHandler.sendMessage(msg);
                }
            }.start();
        }
    };

    /**
     * Toggles one Photobucket photo; entries are keyed by file URL, and instead of reading a size
     * from the photo a fixed 1000 by 1000 is stored.
     */
    private AdapterView.OnItemClickListener photoBucketPhotoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            PhotoBucketPhoto photo = (PhotoBucketPhoto) a.getItemAtPosition(i);
            if (!photo.isSelected() &&
                    (productCode == Constants.ProductId.THICK_PRINTS || productCode == Constants.ProductId.MAGNETGRAM ||
                            productCode == Constants.ProductId.COASTERS ||
                            productCode == 50 || productCode == 49 ||
                            productCode == 48)) {
                // Same cap as the other sources, for the listed product codes only.
                if (selectedPhotos.size() + passedPhotos.size() == maxPhotoCount) {
                    Toast.makeText(ActivityImageUpload.this, AppResources.Strings.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            photo.setSelected(!photo.isSelected());

            if (photo.isSelected()) {
                int totalPhotos = selectedPhotos.size() + passedPhotos.size();
                photo.setIndexOfPhoto(totalPhotos);
                selectedPhotos.put(photo.getFileUrl(), new GenericPhoto(photo.getFileUrl(), photo.getThumbnailUrl(), 1000, 1000, 22, totalPhotos));
            } else {
                int index = photo.getIndexOfPhoto();
                selectedPhotos.remove(photo.getFileUrl());

                shiftPhotoIndices(index);
                // The cast holds because the handler attaches this listener together with an
                // ImageUploadAdapter.
                ImageUploadAdapter uploadAdapter = (ImageUploadAdapter) photoGrid.getAdapter();
                ArrayList<PhotoBucketPhoto> photos = uploadAdapter.getPhotos();

                for (int j = 0; j < photos.size(); j++) {
                    PhotoBucketPhoto tmpPhoto = photos.get(j);
                    if (tmpPhoto.getIndexOfPhoto() > index) {
                        tmpPhoto.setIndexOfPhoto(tmpPhoto.getIndexOfPhoto() - 1);
                    }
                }
            }
            updatePhotoCount(a);
            Logger.debug(photo.getFileUrl());
        }
    };

    // arg1: 1 = albums loaded after login, 3 = album photos loaded
    private Handler photoBucketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler was created while the activity was being built on the main thread, so
            // messages from the worker threads are handled there and may touch views; the dialog
            // closes for every message, failures (0 or 4) included.
            dismissProgressDialog();
            switch (msg.arg1) {
                case 1:
                    // Login or album load succeeded: the login dialog goes away and the album list
                    // takes the place of the source panel.
                    findViewById(AppResources.Id.dialog_photobucket_login).setVisibility(View.GONE);
                    hideSourcePanel();
                    photoGrid.setAdapter(new PhotoBucketAlbumAdapter(ActivityImageUpload.this, PhotoBucketApi.getAlbums()));
                    photoGrid.setOnItemClickListener(photoBucketAlbumClickListener);
                    break;
                case 3:
                    // The album's photos replace the album grid, with selectedPhotos and the
                    // current column width passed to the adapter.
                    photoGrid.setAdapter(new ImageUploadAdapter(ActivityImageUpload.this, PhotoBucketApi.getAlbumPhotos(),
                            selectedPhotos, columnWidth));
                    photoGrid.setOnItemClickListener(photoBucketPhotoClickListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fills one inflated source tile: width 0 with weight 1 shares the row evenly among its tiles,
     * and the id assigned here lets id checks such as onResume's Facebook test recognise the tile.
     * Each tile's click calls the matching onClick method, which then keeps this tile as
     * selectedSourceView.
     */
    private void setupSourceTile(View v, final PIO.PhotoSource source) {
        ImageView icon = (ImageView) v.findViewById(AppResources.Id.imageview_photo_icon);
        TextView text = (TextView) v.findViewById(AppResources.Id.textview_photo_text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        v.setLayoutParams(params);
        switch (source) {
            case INSTAGRAM:
                v.setId(AppResources.Id.layout_instagram);
                icon.setImageResource(AppResources.Drawable.icon_instagram_60);
                text.setText(AppResources.Strings.instagram);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickInstagram(view);
                    }
                });
                break;
            case FACEBOOK:
                v.setId(AppResources.Id.layout_facebook);
                icon.setImageResource(AppResources.Drawable.icon_facebook_60);
                text.setText(AppResources.Strings.facebook);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickFacebook(view);
                    }
                });
                break;

            case DROPBOX:
                v.setId(AppResources.Id.layout_dropbox);
                icon.setImageResource(AppResources.Drawable.icon_dropbox_60);
                text.setText(AppResources.Strings.dropbox);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickDropbox(view);
                    }
                });
                break;

            case PHONE:
                v.setId(AppResources.Id.layout_phone);
                icon.setImageResource(AppResources.Drawable.icon_phone_60);
                text.setText(AppResources.Strings.phone);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickPhone(view);
                    }
                });
                break;
            case PICASA:
                v.setId(AppResources.Id.layout_picasa);
                icon.setImageResource(AppResources.Drawable.icon_picasa_60);
                text.setText(AppResources.Strings.picasa);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickPicasa(view);
                    }
                });
                break;
            case PHOTOBUCKET:
                v.setId(AppResources.Id.layout_photobucket);
                icon.setImageResource(AppResources.Drawable.icon_photobucket_60);
                // Photobucket's label is a plain string here, while the other tiles use string
                // resources.
                text.setText("Photobucket");
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickPhotoBucket(view);
                    }
                });
                break;
            case FLICKR:
                v.setId(AppResources.Id.layout_flickr);
                icon.setImageResource(AppResources.Drawable.icon_flickr_60);
                text.setText(AppResources.Strings.flickr);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickFlickr(view);
                    }
                });
                break;
        }
    }

    /**
     * Counter text is picked-over-limit plus a label: 2 passed and 1 selected out of 5 gives "3/5
     * " and the label; metal magnets show only the count with no maximum.
     */
    private void updatePhotoCount(AdapterView<?> a) {
        if (productCode != Constants.ProductId.METAL_MAGNET) {
            photoCountText.setText("" + (selectedPhotos.size() + passedPhotos.size()) + "/" +
                    maxPhotoCount + " "
                    + getResources().getString(AppResources.Strings.max_number_of_photos));
        } else {
            photoCountText.setText("" + (selectedPhotos.size() + passedPhotos.size()) + " "
                    + getResources().getString(AppResources.Strings.max_number_of_photos));
        }
        // A null view skips the adapter refresh, as in onCreate, where updatePhotoCount runs
        // before the grid has been looked up.
        if (a != null) {
            ((BaseAdapter) a.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Dropbox paths opened below the root, deepest last; each onClickDropbox starts a new empty
     * stack and the root (null path) is never pushed.
     */
    private Stack<String> folderStack;

    /**
     * Lists one Dropbox folder (a null path loads the root) and shows it in the grid, with a back
     * cell first when showBackBtn is true.
     */
    private void loadDropboxFolder(String path, final boolean showBackBtn) {

        showProgressDialog();
        Dropbox.loadFolder(ActivityImageUpload.this, path, new ResponseCallback() {
            @Override
            public void onResponse(boolean networkSuccess, String response) {
                dismissProgressDialog();
                if (networkSuccess) {
                    boolean refreshAdapter;
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // Only entries that are folders or report an existing thumbnail are kept,
                        // so files without a preview never show up.
                        JSONArray dropboxItemArr = jObj.optJSONArray("contents");
                        if (dropboxItemArr != null) {
                            ArrayList<DropboxItem> items = new ArrayList<>();

                            int n = dropboxItemArr.length();
                            for (int i = 0; i < n; i++) {
                                JSONObject dropboxItemJson = dropboxItemArr.optJSONObject(i);
                                if (dropboxItemJson != null &&
                                        (dropboxItemJson.optBoolean("is_dir") || dropboxItemJson.optBoolean("thumb_exists"))) {
                                    Log.i("getDropboxPath:", "entryJson:"
                                            + dropboxItemJson);

                                    DropboxItem item = new DropboxItem(dropboxItemJson);
                                    items.add(item);
                                }
                            }

                            // The source panel is hidden once the folder list is built, even if
                            // the checks below then leave the grid untouched.
                            hideSourcePanel();

                            if (showBackBtn) {
                                // The blank item goes to position 0, where the click listener's i
                                // == 0 test sends the user back.
                                items.add(0, new DropboxItem(false, false, null, null, null, 0, 0, false));
                            }
                            // With custom sources configured, the Dropbox tile is recognised by
                            // its label text, otherwise by its layout id; if the user has since
                            // tapped another source, the reply is dropped.
                            if (PIO.getPhotoSources() != null) {
                                refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                        .equals(getResources().getString(AppResources.Strings.dropbox));
                            } else {
                                refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_dropbox;
                            }

                            if (refreshAdapter) {
                                currentAdapter = new DropboxItemAdapter(ActivityImageUpload.this, items, selectedPhotos, columnWidth);
                                photoGrid.setAdapter(currentAdapter);
                                photoGrid.setOnItemClickListener(dropboxItemClickListener);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    Logger.debug("Error");
                    // A failed folder load leaves the grid as it was and offers the try-again
                    // dialog.
                    tryAgainDialog.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Moves every stored selection index above the removed one down by one so they stay without
     * gaps: 0, 1, 2, 3 with 1 already removed from the map becomes 0, 1, 2. Passed photos are left
     * alone, since picks are numbered after them.
     */
    private void shiftPhotoIndices(int index) {
        Iterator<Map.Entry<String, GenericPhoto>> it = selectedPhotos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GenericPhoto> pair = it.next();
            GenericPhoto tmpPhoto = pair.getValue();
            if (tmpPhoto.getIndexOfPhoto() > index) {
                tmpPhoto.setIndexOfPhoto(tmpPhoto.getIndexOfPhoto() - 1);
            }
        }
    }

    /**
     * Collects every Instagram page; cleared at the start of each load and handed to the adapter,
     * which setPhotos later points at the same list.
     */
    private ArrayList<InstagramPhoto> instagramPhotos = new ArrayList<InstagramPhoto>();

    /**
     * Fetches the user's recent Instagram media, appending each page to instagramPhotos and
     * following pagination.next_url until no further page is given; on an OAuth token error it
     * re-authorizes once and starts over.
     */
    private void loadInstagramPhotos() {
        showProgressDialog();

        Bundle params = new Bundle();
        params.putString("access_token", Instagram.getAccessToken(this));
        // Clearing before the request makes a reload start from the first page instead of adding
        // duplicates.
        instagramPhotos.clear();
        RestClient.asyncGet("https://api.instagram.com/v1/users/self/media/recent", params,
                new ResponseCallback() {
                    @Override
                    public void onResponse(boolean networkSuccess, String response) {
                        if (networkSuccess) {
                            String nextUrl = null;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject paginationObject = jsonObject.optJSONObject("pagination");
                                if(paginationObject!=null) {
                                    try {
                                        // getString throws when next_url is absent; the catch
                                        // turns that into null, which marks the last page.
                                        nextUrl = paginationObject.getString("next_url");
                                    }catch (Exception e){
                                        nextUrl = null;
                                    }
                                }

                                JSONObject metaJson = jsonObject.optJSONObject("meta");
                                // A reply without a meta object is dropped with no change to the
                                // grid.
                                if (metaJson == null) {
                                    return;
                                }

                                int code = metaJson.optInt("code");
                                // Only meta code 200 counts as success; any other code goes on to
                                // the error handling below.
                                if (code == 200) {
                                    JSONArray data = jsonObject.optJSONArray("data");
                                    if (data != null) {
                                        int n = data.length();
                                        for (int i = 0; i < n; i++) {
                                            JSONObject dataJson = data.optJSONObject(i);
                                            if (dataJson != null) {
                                                instagramPhotos.add(new InstagramPhoto(dataJson));
                                            }
                                        }
                                    }

                                    boolean refreshAdapter;

                                    if (PIO.getPhotoSources() != null) {
                                        refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                                .equals(getResources().getString(AppResources.Strings.instagram));
                                    } else {
                                        refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_instagram;
                                    }
                                    if (refreshAdapter) {

                                        // Later pages find an InstagramPhotoAdapter already in the
                                        // grid and only notify it of the longer list; the first
                                        // page creates the adapter, closes the dialog and hides
                                        // the source panel.
                                        if(photoGrid.getAdapter()!= null && photoGrid.getAdapter()
                                                instanceof InstagramPhotoAdapter){
                                            ((InstagramPhotoAdapter)currentAdapter).setPhotos(instagramPhotos);
                                            currentAdapter.notifyDataSetChanged();
                                        }else{
                                            currentAdapter = new InstagramPhotoAdapter(
                                                    ActivityImageUpload.this, instagramPhotos,
                                                    selectedPhotos, columnWidth);
                                            photoGrid.setAdapter(currentAdapter);
                                            dismissProgressDialog();
                                            hideSourcePanel();
                                        }

                                        // The listener is set only when a different one is
                                        // attached, so later pages leave it as it is.
                                        if (photoGrid.getOnItemClickListener() == null ||
                                                photoGrid.getOnItemClickListener() != instagramItemClickListener) {
                                            photoGrid.setOnItemClickListener(instagramItemClickListener);
                                        }
                                        // keep loading the following pages
                                        if(nextUrl!=null){
                                            // Passing this same callback makes the next page go
                                            // through the same parsing and appending; params are
                                            // null since the full next URL is used as given.
                                            RestClient.asyncGet(nextUrl, null, this);
                                        }
                                    }
                                    return;
                                }

                                String errorType = metaJson.optString("error_type");
                                String errorMessage = metaJson.optString("error_message");
                                // Only an OAuthAccessTokenException triggers a re-authorization,
                                // and only while retryCount is 0, since it goes to 1 here; any
                                // other error, or a second token error, shows the error type and
                                // message in a dialog.
                                if (errorType != null &&
                                        errorType.equals("OAuthAccessTokenException") &&
                                        retryCount < 1) {
                                    retryCount++;
                                    Instagram.authorize(ActivityImageUpload.this, new ResponseCallback() {
                                        @Override
                                        public void onResponse(boolean networkSuccess, String response) {
                                            if (networkSuccess) {
                                                // After a successful re-authorization the whole load
                                                // starts over from the first page.
                                                loadInstagramPhotos();
                                            }
                                        }
                                    });
                                }else{
                                    AppUtils.showOkDialog(ActivityImageUpload.this, errorType,
                                            errorMessage, null, null);
                                }

                                return;
                            } catch (JSONException e) {
                                // On a JSON parse failure the raw reply is logged as a warning.
                                Logger.warn("PictureApp",response+"");
                                e.printStackTrace();
                            }
                            return;
                        } else {
                            // A network failure shows the try-again dialog.
                            tryAgainDialog.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Loads the user's Flickr photos in one request and shows them when stat is "ok"; any other
     * stat, or an absent photos.photo array, leaves the grid as it is.
     */
    private void loadFlickrPhotos() {
        showProgressDialog();
        Flickr.loadPhotos(ActivityImageUpload.this, new ResponseCallback() {
            @Override
            public void onResponse(boolean networkSuccess, String response) {
                dismissProgressDialog();
                if (networkSuccess) {
                    boolean refreshAdapter;

                    try {
                        JSONObject jObj = new JSONObject(response);
                        String stat = jObj.optString("stat");
                        if ("ok".equals(stat)) {
                            JSONObject photosJson = jObj.optJSONObject("photos");
                            if (photosJson != null) {
                                JSONArray photoArr = photosJson.optJSONArray("photo");
                                if (photoArr != null) {
                                    ArrayList<FlickrPhoto> photos = new ArrayList<FlickrPhoto>();
                                    int n = photoArr.length();
                                    for (int i = 0; i < n; i++) {
                                        JSONObject photoJson = photoArr.optJSONObject(i);
                                        if (photoJson != null) {
                                            photos.add(new FlickrPhoto(photoJson));
                                        }
                                    }

                                    // The source panel is hidden as soon as a photo array is
                                    // parsed, before the check for which source is selected.
                                    hideSourcePanel();
                                    if (PIO.getPhotoSources() != null) {
                                        refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                                .equals(getResources().getString(AppResources.Strings.flickr));
                                    } else {
                                        // Without custom sources the Flickr tile is recognised by
                                        // its layout id; a reply for a source the user has left is
                                        // dropped.
                                        refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_flickr;
                                    }

                                    if (refreshAdapter) {
                                        currentAdapter = new FlickrPhotoAdapter(ActivityImageUpload.this, photos, selectedPhotos, columnWidth);
                                        photoGrid.setAdapter(currentAdapter);
                                        photoGrid.setOnItemClickListener(flickrItemClickListener);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // A network failure shows the try-again dialog.
                    tryAgainDialog.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * Loads the user's Picasa albums, not photos; album taps then go through
     * picasaAlbumClickListener, which loads the photos.
     */
    private void loadPicasaPhotos() {
        showProgressDialog();
        PicasaApi.loadAlbums(ActivityImageUpload.this, new ResponseCallback() {
            @Override
            public void onResponse(boolean networkSuccess, String response) {
                dismissProgressDialog();
                if (networkSuccess) {
                    // An invalid-token reply clears the token and reruns onClickPicasa, the same
                    // recovery as in the album click listener.
                    if (response != null && response.startsWith("Token invalid")) {
                        PicasaApi.clearToken(ActivityImageUpload.this, null);
                        onClickPicasa(selectedSourceView);
                        return;
                    }

                    boolean refreshAdapter;
                    try {
                        // Expects feed.entry as an array of album entries; anything else leaves
                        // the grid as it is.
                        JSONObject jObj = new JSONObject(response);
                        JSONObject feedObj = jObj.optJSONObject("feed");
                        if (feedObj != null) {
                            JSONArray entryArr = feedObj.optJSONArray("entry");
                            if (entryArr != null) {
                                ArrayList<PicasaAlbum> albums = new ArrayList<>();

                                int n = entryArr.length();
                                for (int i = 0; i < n; i++) {
                                    JSONObject entryJson = entryArr.optJSONObject(i);
                                    if (entryJson != null) {
                                        albums.add(new PicasaAlbum(entryJson));
                                    }
                                }

                                hideSourcePanel();

                                if (PIO.getPhotoSources() != null) {
                                    refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                            .equals(getResources().getString(AppResources.Strings.picasa));
                                } else {
                                    refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_picasa;
                                }

                                if (refreshAdapter) {
                                    // The album grid is later saved into albumsAdapter, so
                                    // onBackPressed picks the Picasa listener by adapter type.
                                    currentAdapter = new PicasaAlbumAdapter(ActivityImageUpload.this, albums, columnWidth);
                                    photoGrid.setAdapter(currentAdapter);
                                    photoGrid.setOnItemClickListener(picasaAlbumClickListener);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    Logger.debug("Could not connect to server");
                    // A network failure logs and shows the try-again dialog.
                    tryAgainDialog.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The source tile panel is shown at start and hidden once a source's content takes over the
     * screen.
     */
    private void showSourcePanel() {
        findViewById(AppResources.Id.scrollview_select_photos_from).setVisibility(View.VISIBLE);
    }

    private void hideSourcePanel() {
        findViewById(AppResources.Id.scrollview_select_photos_from).setVisibility(View.GONE);
    }

    /**
     * Needs at least one photo in total, then copies the selected and the passed photos into two
     * Bundles keyed by URL and starts the product-specific next activity for a result.
     */
    public void submitSelectedPhotos() {
        if (selectedPhotos.isEmpty() && passedPhotos.isEmpty()) {
            Toast.makeText(this, "Please select at least one image", Toast.LENGTH_SHORT).show();
        } else {

        // Bundle keys carry no order, so the order of the photos travels in each GenericPhoto's
        // index.
        Bundle bundle = new Bundle();
        Iterator<String> it = selectedPhotos.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            GenericPhoto photo = selectedPhotos.get(key);
            bundle.putParcelable(key, photo);
        }

        Bundle preselectedPhotosBundle = new Bundle();

        Iterator<String> keys = passedPhotos.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            GenericPhoto genericPhoto = passedPhotos.get(key);
            preselectedPhotosBundle.putParcelable(key, genericPhoto);
        }

        // The intent stays null for product codes not listed here and for coasters types other
        // than 4 and 1; then the bundles are built but nothing is started.
        Intent intent = null;
        if (productCode == 57 || productCode == 58 || productCode == 43 || productCode == 41
                || productCode == Constants.ProductId.ACRYLIC_PRINT || productCode == 47 || productCode == 42
                || productCode == Constants.ProductId.WOVEN_BLANKET || productCode == Constants.ProductId.FLEECE_BLANKET
                || productCode == Constants.ProductId.SHOWER_CURTAIN || productCode == Constants.ProductId.THROW_PILLOW
                || productCode == Constants.ProductId.WOOD_PRINT || productCode == Constants.ProductId.BEACH_BAG
                || productCode == 62) {
            intent = new Intent(this, ActivityCustomizeProduct.class);
        } else if (productCode == 49 || productCode == 50
                || productCode == 48 || productCode == Constants.ProductId.THICK_PRINTS ||
                productCode == Constants.ProductId.METAL_MAGNET || productCode == Constants.ProductId.MAGNETGRAM) {
            intent = new Intent(this, ActivityStickerBook.class);
        } else if (productCode == Constants.ProductId.COASTERS) {
            int selectedCoastersType;
            if (cartItem != null) {
                // The coasters type comes from the cart item when editing, otherwise from the
                // product_coasters_type extra, which defaults to -1 and so starts nothing.
                selectedCoastersType = cartItem.getProductType();
            } else {
                selectedCoastersType = getIntent().getIntExtra("product_coasters_type", -1);
            }
            if (selectedCoastersType == 4) {
                intent = new Intent(this, ActivityStickerBook.class);
            } else if (selectedCoastersType == 1) {
                intent = new Intent(this, ActivityCustomizeProduct.class);
            }
        }

        if (intent != null) {
            // Copies all extras of the incoming intent, so product, variant and cart data travel
            // on, and the photos and preselectedPhotos bundles are added on top.
            intent.putExtras(getIntent());
            intent.putExtra("photos", bundle);
            intent.putExtra("preselectedPhotos", preselectedPhotosBundle);
            // The same request code is matched in onActivityResult to close this screen when the
            // next one succeeds.
            startActivityForResult(intent, 48059);
            overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
        }
    }
    }

    /**
     * Shows the gallery cursor in a PhonePhotoAdapter, handing it both photo maps, PIO's
     * passed-image-first setting and the column width.
     */
    public void showPhoneGallery(Loader<Cursor> loader, Cursor cursor) {
        hideSourcePanel();
        // The adapter gets the application context rather than the activity.
        currentAdapter = new PhonePhotoAdapter(getApplicationContext(),
                cursor, selectedPhotos, passedPhotos, PIO.isPassedImageFirstInPhotoSources(), columnWidth);
        photoGrid.setAdapter(currentAdapter);
        photoGrid.setOnItemClickListener(phoneItemClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result from the next screen is passed up to the caller and closes this
        // screen; any other result leaves the user here to change the picks. Other request codes
        // go to the parent.
        if (requestCode == 48059) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Undoes one level per press in this order: open dialogs, then Dropbox folders, then a
     * friend's albums, the friend list and the album grid (Facebook or Picasa), and only then
     * leaves the screen with a slide-out animation.
     */
    @Override
    public void onBackPressed() {
        // An open low-count prompt closes first without any other effect.
        if (lowResDialog.isShown()) {
            lowResDialog.setVisibility(View.GONE);
            return;
        }

        if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
            findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
            return;
        }

        // While Dropbox is shown, back pops the current folder and reloads its parent, or the root
        // once the stack is empty; at the root with an empty stack it leaves the activity without
        // the custom animation.
        if (currentAdapter instanceof DropboxItemAdapter) {
            if (!folderStack.empty()) {
                folderStack.pop();
                if (!folderStack.empty()) {
                    loadDropboxFolder(folderStack.peek(), true);
                } else {
                    loadDropboxFolder(null, false);
                }
            } else {
                super.onBackPressed();
            }
            return;
        }

        // A friend's album grid is the deepest Facebook level, so it is restored before the friend
        // list.
        if (friendAlbumsAdapter != null) {
            currentAdapter = friendAlbumsAdapter;
            friendAlbumsAdapter = null;
            photoGrid.setAdapter(currentAdapter);
            photoGrid.setOnItemClickListener(facebookAlbumOpenListener);
            return;
        }

        if (friendsAdapter != null) {
            currentAdapter = friendsAdapter;
            friendsAdapter = null;

            // Coming back from a three-column album grid, switch to the single-column friend
            // layout with search shown.
            if (photoGrid.getNumColumns() == 3) {
                photoGrid.setNumColumns(1);
                findViewById(AppResources.Id.relative_layout_search).setVisibility(View.VISIBLE);
                photoGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            }

            photoGrid.setAdapter(currentAdapter);
            photoGrid.setOnItemClickListener(facebookFriendClickListener);
            return;
        }

        if (albumsAdapter != null) {
            currentAdapter = albumsAdapter;
            albumsAdapter = null;

            // Coming back from the one-column friend list, put back the three-column album layout
            // and hide the search bar.
            if (photoGrid.getNumColumns() == 1) {
                photoGrid.setNumColumns(3);
                photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
                findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);
            }

            photoGrid.setAdapter(currentAdapter);

            // The listener is chosen by adapter type, because albumsAdapter may hold Facebook or
            // Picasa albums.
            if (currentAdapter instanceof AlbumGridAdapter) {
                photoGrid.setOnItemClickListener(facebookAlbumClickListener);
            } else if (currentAdapter instanceof PicasaAlbumAdapter) {
                photoGrid.setOnItemClickListener(picasaAlbumClickListener);
            }
            return;
        }

        super.onBackPressed();
        overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
    }

    /**
     * Back button in the layout, handled exactly like the system back key.
     */
    public void onClickBack(View v) {
        onBackPressed();
    }

    /**
     * Closes the Photobucket login dialog without logging in.
     */
    public void onClickCancelPhotobucket(View v) {
        findViewById(AppResources.Id.dialog_photobucket_login).setVisibility(View.GONE);
    }

    @Override
    public void onClickClearText(View view) {
        // Clearing the text also resets the friend filter through the search box watcher.
        searchEdit.setText("");
    }

    /**
     * Marks the Dropbox tile as selected, sets the three-column grid and a help note, and lists
     * the root folder, authorizing first when no token is stored.
     */
    public void onClickDropbox(View v) {
        if (selectedSourceView != null) selectedSourceView.setSelected(false);
        selectedSourceView = v;
        selectedSourceView.setSelected(true);

        photoGrid.setNumColumns(3);
        photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);

        TextView helpText = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
        // The help note is the shared notification string filled with the source name.
        helpText.setText(getResources().getString(AppResources.Strings.drop_box_notification, getString(AppResources.Strings.dropbox)));
        findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);

        // Resets the shared counter used by the Instagram token retry.
        retryCount = 0;

        // A fresh stack drops any folder paths left from an earlier Dropbox visit.
        folderStack = new Stack<String>();

        if (Dropbox.getAccessToken(this) != null) {
            loadDropboxFolder(null, false);
        } else {
            Dropbox.authorize(ActivityImageUpload.this, new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {

                    if (networkSuccess) {
                        boolean refreshAdapter;

                        if (PIO.getPhotoSources() != null) {
                            refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                    .equals(getResources().getString(AppResources.Strings.dropbox));
                        } else {
                            refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_dropbox;
                        }

                        // Loads the root only if Dropbox is still the selected source when
                        // authorization finishes.
                        if (refreshAdapter) {
                            loadDropboxFolder(null, false);
                        }
                    } else {
                        tryAgainDialog.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Loads the user's own albums ("me") into FacebookApi.albums and shows them once Facebook is
     * still the selected source; this method does not change the grid's column settings.
     */
    public void onClickFacebook(View v) {
        if (selectedSourceView != null) selectedSourceView.setSelected(false);
        selectedSourceView = v;
        selectedSourceView.setSelected(true);

        showProgressDialog();

        FacebookApi.loadAlbums(this, "me", new ResponseCallback() {
            @Override
            public void onResponse(boolean networkSuccess, String response) {
                Log.d("FACEBOOK", "onRequestComplete ENTERED, networkSuccess: " + networkSuccess);

                if (networkSuccess) {
                    // The dialog and source panel go away on success even if the reply is then
                    // dropped because another source was tapped.
                    dismissProgressDialog();
                    hideSourcePanel();

                    boolean refreshAdapter;

                    if (PIO.getPhotoSources() != null) {
                        refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                .equals(getResources().getString(AppResources.Strings.facebook));
                    } else {
                        refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_facebook;
                    }

                    if (refreshAdapter) {
                        // The true flag here differs from the false one used for a friend's albums
                        // in facebookFriendClickListener.
                        currentAdapter = new AlbumGridAdapter(ActivityImageUpload.this, FacebookApi.albums, columnWidth, true);
                        photoGrid.setAdapter(currentAdapter);
                        photoGrid.setOnItemClickListener(facebookAlbumClickListener);
                    }
                } else {
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Opens the featured products screen on top of this one.
     */
    public void onClickFeatureProducts(View v) {
        Intent intent = new Intent(this,ActivityFeaturedProducts.class);
        startActivity(intent);
    }

    /**
     * Marks the Flickr tile as selected, sets the three-column grid and loads photos, authorizing
     * first when no token is stored.
     */
    public void onClickFlickr(View view) {
        if (selectedSourceView != null) selectedSourceView.setSelected(false);
        selectedSourceView = view;
        selectedSourceView.setSelected(true);

        photoGrid.setNumColumns(3);
        photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);

        retryCount = 0;

        if (Flickr.getAccessToken(this) != null) {
            loadFlickrPhotos();
        } else {
            Flickr.authorize(ActivityImageUpload.this, new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {

                    if (networkSuccess) {
                        boolean refreshAdapter;

                        if (PIO.getPhotoSources() != null) {
                            refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                    .equals(getResources().getString(AppResources.Strings.flickr));
                        } else {
                            refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_flickr;
                        }

                        if (refreshAdapter) {
                            // Loads photos only if Flickr is still the selected source when
                            // authorization finishes.
                            loadFlickrPhotos();
                        }
                    } else {
                        tryAgainDialog.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    @Override
    public void onClickHelp(View view) {
        // Toggles the soft keyboard before showing the help panel.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        TextView helpText = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
        TextView helpTextBold = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help_bold);

        if (helpText != null) {
            // Starts with the default text, which the product codes below replace with their own
            // text and a bold title; other codes keep the default and leave the bold title as it
            // was.
            helpText.setText(getString(AppResources.Strings.help_text_canvas_select_photos));

            if (productCode == 43) {
                helpText.setText(getString(AppResources.Strings.help_text_canvas_select_photos));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 47) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_acrilic_block));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.WOOD_PRINT) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_wood_print));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.WOVEN_BLANKET) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_woven_blanket));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 58) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_tablet_case));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.SHOWER_CURTAIN) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_shower_curtain));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.METAL_MAGNET) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_metal_magnet));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 57) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_phone_case));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 48) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_tinybook));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 50) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_minibook));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.FLEECE_BLANKET) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_fleece_blanket));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.BEACH_BAG) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_beach_bag));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.THROW_PILLOW) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_throw_pillow));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 42) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_metal_print));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 49) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_stickerbooks));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.ACRYLIC_PRINT) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_acrylic_print));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.THICK_PRINTS) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_thick_prints));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 41) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_frame_print));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.MAGNETGRAM) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_magnetgram));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == 62) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_mousepad));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            } else if (productCode == Constants.ProductId.COASTERS) {
                helpText.setText(getString(AppResources.Strings.help_select_photo_coasters));
                helpTextBold.setText(getString(AppResources.Strings.select_photos_title));
            }
        }
        findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
    }

    /**
     * Marks the Instagram tile as selected and starts loading; without a token it authorizes
     * first, and a failed authorization does nothing further.
     */
    public void onClickInstagram(View v) {
        if (selectedSourceView != null) selectedSourceView.setSelected(false);
        selectedSourceView = v;
        selectedSourceView.setSelected(true);

        photoGrid.setNumColumns(3);
        photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);

        // Resetting here gives this Instagram visit its one re-authorization try after a token
        // error.
        retryCount = 0;

        if (Instagram.getAccessToken(this) != null) {
            loadInstagramPhotos();
        } else {
            Instagram.authorize(ActivityImageUpload.this, new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {

                    if (networkSuccess) {
                        boolean refreshAdapter;

                        if (PIO.getPhotoSources() != null) {
                            refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                    .equals(getResources().getString(AppResources.Strings.instagram));
                        } else {
                            refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_instagram;
                        }

                        if (refreshAdapter) {
                            // Loads only if Instagram is still the selected source when
                            // authorization finishes.
                            loadInstagramPhotos();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the credentials from the login dialog on the UI thread, then logs in on a worker
     * thread; the handler gets arg1 1 on success, which shows PhotoBucketApi.getAlbums, or 0 on
     * failure, which only closes the progress dialog.
     */
    public void onClickLoginPhotobucket(View v) {

        final String user = ((EditText) findViewById(AppResources.Id.edittext_pb_user)).getText().toString();
        final String pass = ((EditText) findViewById(AppResources.Id.edittext_pb_pass)).getText().toString();

        showProgressDialog();
        new Thread() {
            public void run() {
                boolean success = PhotoBucketApi.login(ActivityImageUpload.this, user, pass);
                Message msg = new Message();
                if (success)
                    msg.arg1 = 1;
                else
                    msg.arg1 = 0;
                photoBucketHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * For the listed products, picking fewer than maxPhotoCount opens a prompt instead of
     * submitting: with 2 of 4 it shows both counts and a "continue with 2" button whose onClickYes
     * submits anyway. Other products, and full picks, are submitted at once.
     */
    public void onClickNext(View v) {
        if ((selectedPhotos.size() + passedPhotos.size()) < maxPhotoCount && (productCode == 57 || productCode == 58
                || productCode == 43 || productCode == 41
                || productCode == Constants.ProductId.ACRYLIC_PRINT || productCode == 47 ||
                productCode == 42 || productCode == Constants.ProductId.FLEECE_BLANKET ||
                productCode == Constants.ProductId.WOVEN_BLANKET || productCode == Constants.ProductId.SHOWER_CURTAIN
				|| productCode == Constants.ProductId.THROW_PILLOW || productCode == Constants.ProductId.WOOD_PRINT
                || productCode == Constants.ProductId.BEACH_BAG || productCode == 62
                || productCode == Constants.ProductId.COASTERS)) {
            TextView lowResTextView = (TextView) lowResDialog.findViewById(AppResources.Id.textview_low_res);
            lowResTextView.setText(getString(AppResources.Strings.less_photos, (selectedPhotos.size() + passedPhotos.size()), maxPhotoCount));
            ButtonFontLight yesBtn = (ButtonFontLight) lowResDialog.findViewById(AppResources.Id.button_yes);
            yesBtn.setText(getString(AppResources.Strings.continue_with, (selectedPhotos.size() + passedPhotos.size())));
            lowResDialog.setVisibility(View.VISIBLE);
            return;
        }
        submitSelectedPhotos();
    }

    /**
     * Closes the low-count prompt and keeps the picks as they are.
     */
    public void onClickNo(View v) {
        lowResDialog.setVisibility(View.GONE);
    }

    @Override
    public void onClickOk(View view) {
        // The try-again dialog is closed here before the parent handles the same click.
        if (tryAgainDialog.isShown()) {
            tryAgainDialog.setVisibility(View.GONE);
        }
        super.onClickOk(view);
    }

    /**
     * Marks the phone tile as selected and starts the gallery query.
     */
    public void onClickPhone(View v) {
        if (selectedSourceView != null) selectedSourceView.setSelected(false);
        selectedSourceView = v;
        selectedSourceView.setSelected(true);

        photoGrid.setNumColumns(3);
        photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);

        // initLoader reuses a loader already registered under this id, and forceLoad makes it
        // query again, so every tap rereads the gallery; onLoadFinished then calls
        // showPhoneGallery.
        getSupportLoaderManager().initLoader(161, null, this).forceLoad();
    }

    /**
     * With a Photobucket session, albums load on a worker thread and arg1 1 shows them; without
     * one the login dialog appears. A failed album load sends no message to the handler.
     */
    public void onClickPhotoBucket(View v) {
        if (selectedSourceView != null) selectedSourceView.setSelected(false);
        selectedSourceView = v;
        selectedSourceView.setSelected(true);

        photoGrid.setNumColumns(3);
        photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);

        if (PhotoBucketApi.getSession() != null) {
            showProgressDialog();
            new Thread() {
                public void run() {
                    if (PhotoBucketApi.loadAlbums()) {
                        Message msg = new Message();
                        msg.arg1 = 1;
                        photoBucketHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            findViewById(AppResources.Id.dialog_photobucket_login).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the Picasa tile as selected, shows the help note and loads albums, authorizing first
     * when no token is stored.
     */
    public void onClickPicasa(View v) {
        if (selectedSourceView != null) selectedSourceView.setSelected(false);
        selectedSourceView = v;
        selectedSourceView.setSelected(true);

        photoGrid.setNumColumns(3);
        photoGrid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        findViewById(AppResources.Id.relative_layout_search).setVisibility(View.GONE);

        TextView helpText = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
        helpText.setText(getResources().getString(AppResources.Strings.drop_box_notification, getString(AppResources.Strings.picasa)));
        findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);

        retryCount = 0;

        if (PicasaApi.getAccessToken(this) != null) {
            loadPicasaPhotos();
        } else {
            PicasaApi.startAuthorization(ActivityImageUpload.this, new ResponseCallback() {
                @Override
                public void onResponse(boolean networkSuccess, String response) {

                    if (networkSuccess) {
                        boolean refreshAdapter;

                        if (PIO.getPhotoSources() != null) {
                            refreshAdapter = ((TextView) selectedSourceView.findViewById(AppResources.Id.textview_photo_text)).getText()
                                    .equals(getResources().getString(AppResources.Strings.picasa));
                        } else {
                            refreshAdapter = selectedSourceView.getId() == AppResources.Id.layout_picasa;
                        }

                        if (refreshAdapter) {
                            // Loads albums only if Picasa is still the selected source when
                            // authorization finishes.
                            loadPicasaPhotos();
                        }
                    } else {
                        Logger.debug("Could not authorize Picasa");
                        tryAgainDialog.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onClickShoppingCart(View v) {
        // Opens the cart on top of this screen with a vertical slide.
        Intent intent = new Intent(this, ActivityShoppingCart.class);
        startActivity(intent);
        overridePendingTransition(AppResources.Anim.slide_in_top, AppResources.Anim.slide_out_bottom);
    }

    /**
     * Submits despite the low count, then hides the prompt.
     */
    public void onClickYes(View v) {
        submitSelectedPhotos();
        lowResDialog.setVisibility(View.GONE);
    }

    /**
     * Builds the source tiles, derives productCode and maxPhotoCount, fills the two photo maps and
     * then wires the counter, grid and search box. The maps must exist before updatePhotoCount
     * runs, and the intent extras read later overwrite any limit taken from the cart item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_image_upload);
        // Menu layout for the sliding side menu that the parent class provides.
        setBehindContentView(AppResources.Layout.side_menu);

        tryAgainDialog = findViewById(AppResources.Id.dialog_please_try_again);

        // Fresh maps on every creation; since they are static, they replace any left by an earlier
        // instance.
        selectedPhotos = new LinkedHashMap<String, GenericPhoto>();
        passedPhotos = new LinkedHashMap<String, GenericPhoto>();

        // Custom tiles are built only when PIO supplies a source list; otherwise the tiles already
        // in the layout stay.
        if (PIO.getPhotoSources() != null && PIO.getPhotoSources().size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout sourcePanelRow_1 = (LinearLayout) findViewById(AppResources.Id.dummy_1);
            LinearLayout sourcePanelRow_2 = (LinearLayout) findViewById(AppResources.Id.dummy_2);
            sourcePanelRow_1.removeAllViews();
            sourcePanelRow_2.removeAllViews();

            // Fewer than four sources fit in one row, so the second row is hidden.
            if (PIO.getPhotoSources().size() < 4) {
                sourcePanelRow_2.setVisibility(View.GONE);
            }
            // split the sources over the two rows (at most six tiles)
            int firstRowCount = 0, secondRowCount = 0;
            int n = PIO.getPhotoSources().size();
            // Only the first six sources get tiles: n = 5 gives three in row one and two in row
            // two, n = 4 splits two and two.
            if (n > 6) n = 6;
            switch (n) {
                case 1:
                case 2:
                case 3:
                    firstRowCount = n;
                    secondRowCount = 0;
                    break;

                case 4:
                    firstRowCount = 2;
                    secondRowCount = 2;
                    break;

                case 5:
                    firstRowCount = 3;
                    secondRowCount = 2;
                    break;

                case 6:
                    firstRowCount = 3;
                    secondRowCount = 3;
                    break;
            }

            for (int i = 0; i < firstRowCount; i++) {
                View v = inflater.inflate(AppResources.Layout.item_photo_source, null);
                setupSourceTile(v, PIO.getPhotoSources().get(i));
                sourcePanelRow_1.addView(v);
            }

            for (int i = 0; i < secondRowCount; i++) {
                View v = inflater.inflate(AppResources.Layout.item_photo_source, null);
                // Row two continues after row one: with 5 sources it shows list entries 3 and 4.
                setupSourceTile(v, PIO.getPhotoSources().get(i + firstRowCount));
                sourcePanelRow_2.addView(v);
            }
        }

        Intent intent = getIntent();

        // The product arrives as a JSON string; when it is absent the screen was opened from the
        // cart and the cart_item extra is read instead.
        String productStr = getIntent().getStringExtra("product");

        if (productStr != null) {
            try {
                // A JSON error leaves productCode at 0.
                productCode = new Product(new JSONObject(productStr)).getId();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            cartItem = (CartItem) getIntent().getParcelableExtra("cart_item");
            productCode = cartItem.getProductId();

            // For these codes the limit is the subimage count of the cart item's first customize
            // string.
            if (productCode == 57 || productCode == 58 ||
                    productCode == 43 || productCode == 41 ||
                    productCode == Constants.ProductId.ACRYLIC_PRINT || productCode == 47 ||
                    productCode == 42 || productCode == Constants.ProductId.FLEECE_BLANKET ||
                    productCode == Constants.ProductId.WOVEN_BLANKET || productCode == Constants.ProductId.SHOWER_CURTAIN
					|| productCode == Constants.ProductId.WOOD_PRINT || productCode == Constants.ProductId.BEACH_BAG
                    || productCode == 62) {

                try {
                    String customizeProductString = cartItem.getCustomizeProductStringArray().get(0);
                    if (customizeProductString != null) {
                        maxPhotoCount = new CustomizeProduct(customizeProductString).getSubimages().size();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Throw pillows add the subimages of the second, background customize string: 2
                // front plus 1 background gives 3.
                if (productCode == Constants.ProductId.THROW_PILLOW) {
                    try {
                        String customizeProductString = cartItem.getCustomizeProductStringArray().get(0);
                        if (customizeProductString != null) {
                            maxPhotoCount = new CustomizeProduct(customizeProductString).getSubimages().size();
                        }

                        String customizeProductStringBkg = cartItem.getCustomizeProductStringArray().get(1);
                        if (customizeProductStringBkg != null) {
                            maxPhotoCount += new CustomizeProduct(customizeProductStringBkg).getSubimages().size();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (productCode == Constants.ProductId.COASTERS) {
                        // Coasters use the cart item's product type itself as the limit.
                        maxPhotoCount = cartItem.getProductType();
                    } else {

                        try {
                            // Any other product takes its limit from the stored variant's max
                            // images.
                            maxPhotoCount = new ProductVariant(
                                    new JSONObject(cartItem.getProductVariantString())).getMaxImages();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Intent extras are read after the cart branch and overwrite maxPhotoCount when present,
        // for the same product groups.
        if (productCode == 57 || productCode == 58
                || productCode == 43 || productCode == 41
                || productCode == Constants.ProductId.ACRYLIC_PRINT || productCode == 47 ||
                productCode == 42 || productCode == Constants.ProductId.FLEECE_BLANKET ||
                productCode == Constants.ProductId.WOVEN_BLANKET || productCode == Constants.ProductId.SHOWER_CURTAIN
				|| productCode == Constants.ProductId.WOOD_PRINT || productCode == Constants.ProductId.BEACH_BAG
                || productCode == 62) {
            String productStringExtra = intent.getStringExtra("customize_product");
            if (productStringExtra != null) {
                try {
                    maxPhotoCount = new CustomizeProduct(new JSONObject(productStringExtra)).getSubimages().size();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (productCode == Constants.ProductId.THROW_PILLOW) {
                String productStringExtra = intent.getStringExtra("customize_product");
                if (productStringExtra != null) {
                    try {
                        maxPhotoCount = new CustomizeProduct(new JSONObject(productStringExtra)).getSubimages().size();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The background extra's subimages are added to the front count, as in the cart
                // branch.
                String productStringExtraBkg = intent.getStringExtra("customize_product_background");
                if (productStringExtraBkg != null) {
                    try {
                        maxPhotoCount += new CustomizeProduct(new JSONObject(productStringExtraBkg)).getSubimages().size();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                if (productCode == Constants.ProductId.COASTERS) {
                    // A coasters type of 0 or no extra leaves the limit as it was.
                    int coastersType = intent.getIntExtra("product_coasters_type", 0);
                    if (coastersType != 0) {
                        maxPhotoCount = coastersType;
                    }
                } else {

                    // Other products take the limit from the product_variant extra when present.
                    String productStringExtra = intent.getStringExtra("product_variant");
                    if (productStringExtra != null) {
                        try {
                            maxPhotoCount = new ProductVariant(new JSONObject(productStringExtra)).getMaxImages();
                            Log.i("ImageUploadLog", "productVariant:" + productStringExtra);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Passed images get indices 0, 1, ... in array order, and nulls use up no index: [a, null,
        // b] gives a=0 and b=1. Width and height are 0 and the URL serves as its own thumbnail.
        String[] imageUrls = PIO.getImageUrls();
        if (imageUrls != null) {
            int i = 0;
            for (String imageUrl : imageUrls) {
                if (imageUrl != null) {
                    passedPhotos.put(imageUrl, new GenericPhoto(imageUrl, imageUrl, 0, 0, 16, i++));
                }
            }
        }

        // When PIO disallows uploading, submission happens at once with only the passed photos,
        // because the "photos" extra is read afterwards; with no passed photos the toast appears
        // instead.
        if (!PIO.isCanUseUpload()) {
            submitSelectedPhotos();
        }

        if (intent != null) {
            // A "photos" bundle in the intent, the same extra submitSelectedPhotos sends, is
            // restored into selectedPhotos so those picks count from the start.
            Bundle photoSelectionBundle = intent.getBundleExtra("photos");
            if (photoSelectionBundle != null) {
                Set<String> keys = photoSelectionBundle.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    GenericPhoto photo = photoSelectionBundle.getParcelable(key);
                    selectedPhotos.put(key, photo);
                }
            }
        }
        photoCountText = (TextViewFontLight) findViewById(AppResources.Id.textview_pic_num);
        // Null view: only the counter text is written, since the grid is looked up on the next
        // line.
        updatePhotoCount(null);
        photoGrid = (GridViewAnim) findViewById(AppResources.Id.gridview_product);
        showSourcePanel();

        // One of two hint views is shown depending on whether more than one photo may be picked.
        if (maxPhotoCount > 1) {
            findViewById(AppResources.Id.multiphoto).setVisibility(View.VISIBLE);
            findViewById(AppResources.Id.singlephoto).setVisibility(View.GONE);
        } else {
            findViewById(AppResources.Id.multiphoto).setVisibility(View.GONE);
            findViewById(AppResources.Id.singlephoto).setVisibility(View.VISIBLE);
        }
        lowResDialog = findViewById(AppResources.Id.dialog_less_photos);
        searchEdit = (EditText) findViewById(AppResources.Id.edittext_search1);
        // Only afterTextChanged does work: it filters the grid when a FacebookFriendAdapter is
        // attached and ignores typing for any other adapter.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (photoGrid.getAdapter() instanceof FacebookFriendAdapter)
                    ((FacebookFriendAdapter) photoGrid.getAdapter()).getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries external-storage images for id, file path and bucket name, newest DATE_TAKEN
        // first; the id argument is not checked, as onClickPhone registers only one loader.
        return new CursorLoader(this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.ImageColumns.DATE_TAKEN
                + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Each finished query replaces the grid with a new gallery adapter.
        showPhoneGallery(loader, c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the cursor is released the grid drops its adapter and listener, so no released
        // cursor is read.
        photoGrid.setAdapter(null);
        photoGrid.setOnItemClickListener(null);
    }

    /**
     * Worker started from onResume; it sets this back to null when it ends, and storing a
     * different thread here ends the old loop.
     */
    private Thread facebookPollThread;

    @Override
    protected void onPause() {
        // isActivityActive is cleared so the delayed runnable in onResume starts no work after the
        // screen is paused.
        isActivityActive = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dp = dm.density;
        int screenWidthPx = dm.widthPixels;
        // Three columns share the width left after subtracting 56 dp: 1080 px at density 3 gives
        // (1080 - 168) / 3 = 304 px per column.
        columnWidth = (int) ((screenWidthPx - dp * 56) / 3);
        photoGrid.setColumnWidth(columnWidth);

        // reopen the Facebook albums once the source panel is shown again with a usable session
        if (selectedSourceView != null &&
                        selectedSourceView.getId() == AppResources.Id.layout_facebook &&
                        findViewById(AppResources.Id.scrollview_select_photos_from).getVisibility() == View.VISIBLE &&
                        (Session.getActiveSession() != null && Session.getActiveSession().getAccessToken() != null)) {

            // After 1.5 s the runnable starts the worker only if the activity is still active and
            // no worker already exists.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isActivityActive && facebookPollThread == null) {
                        facebookPollThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Thread currentThread = Thread.currentThread();
                                boolean shouldContinue = false;

                                // The loop ends after a post succeeds or once facebookPollThread
                                // no longer holds this thread; a normal post ends it after one 200
                                // ms sleep.
                                while (!shouldContinue && currentThread == facebookPollThread) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        ActivityImageUpload.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reruns onClickFacebook on the UI thread with the
                                                // remembered Facebook tile, which reloads the
                                                // albums.
                                                onClickFacebook(selectedSourceView);
                                            }
                                        });
                                        shouldContinue = true;
                                    } catch (Exception e) {
                                        shouldContinue = false;
                                    }
                                }
                                // Clearing the field lets a later onResume start a new worker.
                                facebookPollThread = null;
                            }
                        });
                        facebookPollThread.start();
                    }
                }
            }, 1500);
        }
    }
}
