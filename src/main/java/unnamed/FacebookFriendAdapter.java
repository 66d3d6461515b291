/*
 * Lists Facebook friends with their name and profile picture, and narrows the list to names that
 * match typed text. On its first run the filter copies the full list into originalFriends. Each
 * pass then builds a new list from that copy, and publishResults swaps it into friends. getCount,
 * getItem and getView read that list. A textColor other than -1 also switches the row background
 * and hides two views in each row.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.util.ArrayList;

import print.io.beans.FacebookFriend;

public class FacebookFriendAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private UrlImageLoader imageLoader;
    /**
     * The list currently shown. publishResults replaces it with each filter result.
     */
    private ArrayList<FacebookFriend> friends;
    private int pictureSize = 70;
    /**
     * -1 means the default style. As a packed colour int it is also opaque white, and getView
     * always passes it to setTextColor.
     */
    private int textColor = -1;
    private FriendFilter filter;

    private Context context;

    /**
     * Null until the first filter pass. From then on every pass filters this snapshot, not the
     * shown list, so an empty prefix brings back all friends.
     */
    private ArrayList<FacebookFriend> originalFriends;
    /**
     * Guards the copies of originalFriends, because filtering runs on a worker thread while the UI
     * thread reads the adapter.
     */
    private final Object lock = new Object();

    public FacebookFriendAdapter(Activity activity,
            ArrayList<FacebookFriend> friends, int pictureSize, int textColor) {
        // The shorter constructor sets everything else; this one only overrides the two defaults.
        this(activity, friends);
        this.pictureSize = pictureSize;
        this.textColor = textColor;
    }

    public FacebookFriendAdapter(Activity activity,
            ArrayList<FacebookFriend> friends) {
        this.inflater = activity.getLayoutInflater();
        imageLoader = new UrlImageLoader(activity);
        this.context = activity;
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        if (friends != null)
            this.friends = friends;
        else
            this.friends = new ArrayList<FacebookFriend>();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Filter getFilter() {

        // Created once and then reused, so originalFriends is taken from the list as it was on the
        // first filter call.
        if (filter == null) {
            filter = new FriendFilter();
        }

        return filter;
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        if (null == convertView) {
            convertView = this.inflater.inflate(
                    AppResources.Layout.list_item_facebook_friends, null);
            holder = new FriendViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }

        FacebookFriend friend = friends.get(position);
        holder.nameView.setText(friend.getFriendName());
        // The colour is applied on every bind, so it also resets recycled rows.
        holder.nameView.setTextColor(textColor);

        // Only a non-default colour changes the background and hides the two views. Rows with -1
        // keep the layout's own look.
        if (textColor != -1) {
            convertView.setBackgroundResource(AppResources.Drawable.bg_selector_white);
            convertView.findViewById(AppResources.Id.dummy1).setVisibility(
                    View.GONE);
            convertView.findViewById(AppResources.Id.dummy2).setVisibility(
                    View.GONE);
        }

        // The picture view loads the image itself from the friend's id, so the image loader is not
        // used here.
        holder.profilePicture.setProfileId(friend.getFriendId());

        return convertView;
    }

    public static class FriendViewHolder {
        public TextView nameView;
        public ProfilePictureView profilePicture;

        public FriendViewHolder(View v) {
            this.nameView = (TextView) v.findViewById(AppResources.Id.textview_product);
            this.profilePicture = (ProfilePictureView) v
                    .findViewById(AppResources.Id.fb_friends_profile_picture_view);
        }
    }

    private class FriendFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (originalFriends == null) {
                synchronized (lock) {
                    originalFriends = new ArrayList<FacebookFriend>(friends);
                }
            }

            // A null or empty prefix returns a copy of every friend.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<FacebookFriend> list;
                synchronized (lock) {
                    list = new ArrayList<FacebookFriend>(originalFriends);
                }

                results.values = list;
                results.count = list.size();
            } else {
                // The prefix and each name are lower-cased with the default locale, so matching
                // ignores case.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<FacebookFriend> values;
                synchronized (lock) {
                    values = new ArrayList<FacebookFriend>(originalFriends);
                }

                int count = values.size();
                ArrayList<FacebookFriend> newList = new ArrayList<FacebookFriend>();

                // Example: prefix "jo" keeps "John Smith" by the whole name and "Mary Jones" by
                // its second word. It drops "Bjorn", because matches count only at the start of a
                // word.
                for (int i = 0; i < count; i++) {
                    String item = values.get(i).getFriendName().toString()
                            .toLowerCase();

                    // First match against the whole, non-splitted value
                    if (item.startsWith(prefixString)) {
                        newList.add(values.get(i));
                    } else {
                        // Splitting on single spaces means a name with double spaces gives empty
                        // words, which match no non-empty prefix.
                        final String[] words = item.split(" ");
                        final int wordCount = words.length;

                        // Then match against each single word of the name
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newList.add(values.get(i));
                                // The break stops a friend whose name has several matching words
                                // from being added more than once.
                                break;
                            }
                        }
                    }
                }

                results.values = newList;
                results.count = newList.size();
            }

            return results;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Runs on the UI thread, so swapping the list here keeps getCount and getView in step.
            friends = (ArrayList<FacebookFriend>) results.values;
            // With no matches the list is invalidated rather than reported as changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
