/*
 * Fills a grid of square cells from a list of Dropbox items, showing for each a thumbnail, a
 * folder path or a selection number. The constructor marks items whose image URL is already among
 * the chosen photos as selected and copies their photo index. It then asks for a Dropbox session
 * in the background, builds the thumbnail loader from that session and rebinds the grid once the
 * loader exists. getView reuses row views through a holder stored as the view's tag. An item whose
 * fields are all null, zero or false is treated as a back entry and drawn with a corner icon.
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

import print.io.beans.DropboxItem;
import print.io.beans.GenericPhoto;
import print.io.social.Dropbox;

public class DropboxItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<DropboxItem> items;
    private int cellSize;
    private Context context;
    /**
     * Overwritten by every getView call with the item being bound, so it holds nothing between
     * calls.
     */
    private DropboxItem currentItem;

    /**
     * Set in getView just before it is handed to the loader; like currentItem it carries no state
     * between calls.
     */
    private String thumbnailUrl;
    private DropboxImageLoader thumbnailLoader;
    /**
     * Size argument passed with every thumbnail request to the loader.
     */
    private final int thumbSize = 400;

    public DropboxItemAdapter(final Context context, ArrayList<DropboxItem> items, LinkedHashMap<String, GenericPhoto> existingItems, int cellSize) {

        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;

        // Matching is by image URL, so a grid reopened over earlier choices shows them marked, and
        // the copied index keeps each item's place in the selection order.
        for (DropboxItem item : items) {
            if (existingItems.containsKey(item.getImageUrl())) {
                item.setSelected(true);
                item.setIndexOfPhoto(existingItems.get(item.getImageUrl()).getIndexOfPhoto());
            }
        }

        // The thumbnail loader only exists after the session callback runs. Until then, thumbnail
        // rows show no image, and the grid is redrawn once the loader exists.
        Dropbox.requestSession(context, new DropboxSession.DropboxSessionCallback() {

                    @Override
                    public void onSessionReady(DropboxSession session)
                    {
                        thumbnailLoader = new DropboxImageLoader(context, session);
                        notifyDataSetChanged();
                    }
                });

        this.cellSize = cellSize;
    }

    public ArrayList<DropboxItem> getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so the adapter offers no stable ids.
     */
    public long getItemId(int arg0) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = null;

        currentItem = items.get(position);

        DropboxViewHolder holder = null;
        if (convertView != null) {
            rowView = convertView;
            holder = (DropboxViewHolder) rowView.getTag();
        } else {
            holder = new DropboxViewHolder();
            rowView = inflater.inflate(AppResources.Layout.grid_item_image_upload, null);

            // Explicit cellSize by cellSize params make every new cell square, whatever the
            // inflated layout says.
            rowView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            // The image view is chosen only when a row is first inflated. A null item or any item
            // with some field set uses the main image view. An entirely empty item uses the back
            // image view and hides the main one. A recycled row keeps whichever view was chosen
            // here.
            if (currentItem == null || currentItem.getHeight() != 0 || currentItem.getImageUrl() != null || currentItem.getPath() != null || currentItem.getThumbnailUrl() != null
                    || currentItem.getWidth() != 0 || currentItem.isDir() || currentItem.isSelected() || currentItem.isThumbExists()) {

                holder.image = (ImageView) rowView.findViewById(AppResources.Id.imageview_image);
            } else {
                holder.image = (ImageView) rowView.findViewById(AppResources.Id.imageview_image_back);
                holder.image.setVisibility(View.VISIBLE);

                rowView.findViewById(AppResources.Id.imageview_image).setVisibility(View.GONE);
            }

            holder.uploadNumText = (TextView) rowView.findViewById(AppResources.Id.textview_upload_num);
            holder.shadeOverlay = (ImageView) rowView.findViewById(AppResources.Id.imageview_shade_overlay);
            holder.checkMark = (ImageView) rowView.findViewById(AppResources.Id.imageview_check);
            holder.imageNumText = (TextView) rowView.findViewById(AppResources.Id.textview_image_num);

            // The holder is stored as the tag so a recycled convertView skips the lookups above.
            rowView.setTag(holder);
        }

        // For a null item the row is returned as inflated or as last bound.
        if (currentItem != null) {
            // This is the same all-empty test as at inflation: such an item is the back entry,
            // shown as a centred icon with every overlay hidden.
            if (currentItem.getHeight() == 0 && currentItem.getImageUrl() == null && currentItem.getPath() == null && currentItem.getThumbnailUrl() == null
                && currentItem.getWidth() == 0 && !currentItem.isDir() && !currentItem.isSelected() && !currentItem.isThumbExists()) {

                holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.image.setImageDrawable(context.getResources().getDrawable(AppResources.Drawable.icon_back_corner));

                holder.uploadNumText.setVisibility(View.INVISIBLE);
                holder.shadeOverlay.setVisibility(View.INVISIBLE);
                holder.checkMark.setVisibility(View.INVISIBLE);
                holder.imageNumText.setVisibility(View.INVISIBLE);

            } else {

                // A thumbnail loads only when the item says one exists, it has a URL, and the
                // session callback has already built the loader. Otherwise the picture is cleared
                // so a recycled row does not keep the previous item's image.
                if (currentItem.isThumbExists()) {
                    thumbnailUrl = currentItem.getThumbnailUrl();
                    if (thumbnailUrl != null && thumbnailLoader != null) {
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbnailLoader.displayImage(thumbnailUrl, holder.image, AppResources.Drawable.placeholder_featured, thumbSize);
                    } else {
                        holder.image.setImageBitmap(null);
                    }
                } else {
                    holder.image.setImageBitmap(null);
                }
                // Folders show their path as text and never a selection number, whatever their
                // selected flag.
                if (currentItem.isDir()) {
                    holder.uploadNumText.setVisibility(View.VISIBLE);
                    holder.uploadNumText.setText(currentItem.getPath());
                    holder.shadeOverlay.setVisibility(View.INVISIBLE);
                    holder.imageNumText.setVisibility(View.INVISIBLE);
                    //shows the directory
                } else {
                    holder.uploadNumText.setVisibility(View.INVISIBLE);
                    // Clearing the text stops a recycled folder row's path from lingering.
                    holder.uploadNumText.setText(null);
                    if (currentItem.isSelected()) {
                        holder.shadeOverlay.setVisibility(View.VISIBLE);
                        holder.imageNumText.setVisibility(View.VISIBLE);
                        // The index is zero-based, so the first chosen photo (index 0) shows "1".
                        holder.imageNumText.setText(String.valueOf(currentItem.getIndexOfPhoto() + 1));
                        //shows the number of this image in the selection

                    } else {
                        holder.shadeOverlay.setVisibility(View.INVISIBLE);
                        holder.imageNumText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        return rowView;
    }

    class DropboxViewHolder {
        ImageView image;
        TextView uploadNumText;
        ImageView shadeOverlay;
        ImageView checkMark;
        TextView imageNumText;
    }
}
