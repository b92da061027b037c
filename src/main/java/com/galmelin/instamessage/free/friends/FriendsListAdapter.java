/*
 * Backs the friends screen's expandable list with three fixed groups, reading all data from fields
 * of its FriendsTab. Group 0 is the invite section, with at most one child, the fragment's shared
 * invite header. Group 1 lists registered friends, optionally capped for a see-all row. Group 2
 * lists pageFriends. Child rows reuse FriendsItemView objects kept as view tags and bind them to
 * the profile the fragment returns for each position.
 */
package com.galmelin.instamessage.free.friends;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;

public class FriendsListAdapter extends BaseExpandableListAdapter {

    final FriendsTab fragment;

    public FriendsListAdapter(FriendsTab _fragment) {
        super();
        this.fragment = _fragment;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        // Group 0 returns the same inviteHeader view for its child row, without reusing
        // convertView.
        if (groupPosition == 0) {
            // Refresh the invite list once it has been loaded, after the current layout pass
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.inviteLoaded) {
                        fragment.inviteAdapter.notifyDataSetChanged();
                        fragment.inviteList.setSelection(0);
                        fragment.inviteLoaded = false;
                    }
                }
            });
            view = fragment.inviteHeader;
        } else if (fragment.isSeeAllRow(groupPosition, childPosition)) {
            // See-all rows are inflated fresh and carry no tag, so the check below never reuses
            // them as friend rows.
            view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.friends_tap_to_see_all, null);
        } else {
            FriendsItemView item = null;
            // A recycled view is reused only if it is not the shared header and carries a
            // FriendsItemView tag; otherwise a new item is built.
            if (convertView != null && convertView != fragment.inviteHeader && convertView.getTag() != null) {
                view = convertView;
                item = (FriendsItemView) view.getTag();
                item.position = groupPosition;
                item.childPosition = childPosition;
            } else {
                item = new FriendsItemView(fragment);
                item.position = groupPosition;
                item.childPosition = childPosition;
                // Each newly built item is also recorded in the fragment's cachedInvites list.
                fragment.cachedInvites.add(item);
                view = item.getView();
                view.setTag(item);
            }

            if (item != null) {
                UserProfile profile = fragment.getFriendAt(groupPosition, childPosition);
                // When no profile exists for the position, a reused item keeps the profile it was
                // bound to before.
                if (profile != null) {
                    item.setTag((Object) profile);
                }
            }
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 1) {
            // With showSeeAll, e.g. seeAllLimit 5 and 20 friends gives 6 rows, while 3 friends
            // gives 3.
            return fragment.showSeeAll ? Math.min(fragment.seeAllLimit + 1, fragment.friendList.size()) : fragment.friendList.size();
        } else if (groupPosition == 2) {
            return fragment.pageFriends.size();
        } else {
            // Groups 0 and any other index report one child when suggestions exist, otherwise
            // none.
            return fragment.inviteSuggestions.isEmpty() ? 0 : 1;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return 3;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // A new group view is inflated on every call; convertView is ignored.
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.friends_group, null);
        TextView captionText = (TextView) view.findViewById(R.id.tv_friendslist_caption);
        if (groupPosition == 0) {
            captionText.setText(String.format(fragment.getContext().getString(R.string.friends_invite_new),
                    AppUtils.formatNumber(fragment.inviteAdapter.getCount())));
        } else if (groupPosition == 1) {
            captionText.setText(String.format(fragment.getContext().getString(R.string.friends_registered_title),
                    AppUtils.formatNumber(fragment.friendList.size())));
        } else if (groupPosition == 2) {
            // The count shown for group 2 comes from the fragment's listAdapter rather than
            // directly from pageFriends.
            captionText.setText(String.format(fragment.getContext().getString(R.string.friends_unregistered_title),
                    AppUtils.formatNumber(fragment.listAdapter.getChildrenCount(groupPosition))));
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so the list does not treat them as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
