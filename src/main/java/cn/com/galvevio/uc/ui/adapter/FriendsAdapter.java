/*
 * Feeds an expandable roster list: each RosterInfo is a group, and its RosterEntry list supplies
 * the children. A group marked as a divider shows only its type label in upper case and reports
 * zero children. Other groups show a fold arrow, their name and an online/total count that is
 * recomputed from UcClient presence on every bind. Child rows show avatar, status, nickname and
 * mood. Their management icon opens FriendsManagementActivity with the entry's user as the "user"
 * extra.
 */
package cn.com.galvevio.uc.ui.adapter;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.RosterInfo;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.friend.FriendsManagementActivity;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class FriendsAdapter extends BaseExpandableListAdapter
{

    private List<RosterInfo> rosterInfoList;

    private ExpandableListActivity context;
    private LayoutInflater mInflater;

    /**
     * Scratch reference that getOnlineCount overwrites with the entry list of the group it is
     * counting. Nothing reads it between calls.
     */
    private List<RosterEntry> entryList = new ArrayList<RosterEntry>();

    public FriendsAdapter(ExpandableListActivity context, List<RosterInfo> rosterInfoList)
    {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.rosterInfoList = rosterInfoList;
    }

    /**
     * An out-of-range position is logged and returns null instead of throwing. The listener and
     * getChildView both check for null before using the entry.
     */
    @Override
    public RosterEntry getChild(int groupPosition, int childPosition)
    {
        RosterEntry re = null;
        try
        {
            re = rosterInfoList.get(groupPosition).getEntryList().get(childPosition);
        } catch (IndexOutOfBoundsException e)
        {
            UiUtils.log(getClass().getSimpleName(), "getChild-Error:" + e.getMessage());
        }
        return re;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Counts entries whose presence type is available, but only while UcClient reports it is
     * running; otherwise the result is 0. For example, a group of 5 with 2 available entries shows
     * "（2/5）".
     */
    private int getOnlineCount(int groupPosition)
    {
        int count = 0;
        if (UcClient.getInstance().isRunning(context))
        {
            entryList = getGroup(groupPosition).getEntryList();
            for (RosterEntry re : entryList)
            {
                if (UcClient.getInstance().getPresenceOfUser(re.getUser()).getType().equals(Presence.Type.available))
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Passes re.getUser() as the "user" extra, which the management screen reads to identify the
     * friend.
     */
    private void showFriendManagementUI(RosterEntry re)
    {
        Intent it = new Intent();
        it.setClass(context, FriendsManagementActivity.class);
        it.putExtra("user", re.getUser());
        context.startActivity(it);
    }

    /**
     * A new listener is attached on every bind, replacing the one from the row's previous
     * position. A null entry makes the click do nothing.
     */
    private void setManagementListener(ImageView iv_Management, final RosterEntry re)
    {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if (re != null)
                {
                    showFriendManagementUI(re);
                }
            }
        };
        iv_Management.setOnClickListener(listener);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ChildHolder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_entry, parent, false);
            holder = new ChildHolder();
            holder.iv_Management = (ImageView) convertView.findViewById(R.id.ImageView_Child_Management);
            holder.iv_Avater = (ImageView) convertView.findViewById(R.id.imageView_Item_Avater);
            holder.iv_Status = (ImageView) convertView.findViewById(R.id.imageView_Item_Status);
            holder.tv_Nick = (TextView) convertView.findViewById(R.id.textView_Item_Nick);
            holder.tv_Mood = (TextView) convertView.findViewById(R.id.textView_Item_Mood);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ChildHolder) convertView.getTag();
        }

        // getChild is called separately for the listener and for binding. Both calls return the
        // same entry for the same positions.
        setManagementListener(holder.iv_Management, getChild(groupPosition, childPosition));

        RosterEntry re = getChild(groupPosition, childPosition);
        // When getChild returns null, the row's avatar, nick and mood views are left as they were.
        if (re != null)
        {
            UcAvaterManager.getInstance().setRosterAvater(context, re, holder.iv_Avater, holder.iv_Status, true);
            holder.tv_Nick.setText(UcClient.getInstance().getFriendName(re, true));
            holder.tv_Mood.setText(re.getMood());
        }
        return convertView;
    }

    /**
     * Dividers report 0 so they have nothing to expand. The same count is the denominator of the
     * group's online label.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        boolean isDivider = getGroup(groupPosition).isDivider();
        return isDivider ? 0 : rosterInfoList.get(groupPosition).getEntryList().size();
    }

    @Override
    public RosterInfo getGroup(int groupPosition)
    {
        return rosterInfoList.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return rosterInfoList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        GroupHolder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_group, parent, false);
            holder = new GroupHolder();
            holder.view_Main = convertView.findViewById(R.id.LinearLayout_GroupItem_Main);
            holder.iv_Indicator = (ImageView) convertView.findViewById(R.id.imageView_Group_Indicator);
            holder.tv_GroupName = (TextView) convertView.findViewById(R.id.textView_GroupName);
            holder.tv_GroupOnlineCount = (TextView) convertView.findViewById(R.id.textView_GroupOnlineCount);
            holder.tv_Type = (TextView) convertView.findViewById(R.id.textView_Group_Type);
            convertView.setTag(holder);
        }
        else
        {
            holder = (GroupHolder) convertView.getTag();
        }

        // Divider groups hide the main row and show the type label; normal groups do the reverse.
        // Both visibilities are set on every bind because a recycled header may have been either
        // kind.
        boolean isDivider = getGroup(groupPosition).isDivider();
        if (isDivider)
        {
            holder.tv_Type.setVisibility(View.VISIBLE);
            holder.view_Main.setVisibility(View.GONE);
            setRosterType(holder.tv_Type, groupPosition);
        }
        else
        {
            holder.tv_Type.setVisibility(View.GONE);
            holder.view_Main.setVisibility(View.VISIBLE);

            // The arrow follows the current expanded state, so the same recycled header flips
            // between the unfold and fold images.
            if (isExpanded)
            {
                holder.iv_Indicator.setImageResource(R.drawable.group_unfold_arrow);
            }
            else
            {
                holder.iv_Indicator.setImageResource(R.drawable.group_fold_arrow);
            }

            holder.tv_GroupName.setText(getGroup(groupPosition).getGroupName());
            // Building this label asks UcClient for the presence of every entry in the group each
            // time the header is drawn.
            holder.tv_GroupOnlineCount.setText("（" + getOnlineCount(groupPosition) + "/" + getChildrenCount(groupPosition) + "）");
        }

        return convertView;
    }

    /**
     * The label is the group type's toString in upper case, so a type printing as "abc" shows
     * "ABC".
     */
    private void setRosterType(TextView tv_Type, int groupPosition)
    {
        String type = getGroup(groupPosition).getType().toString().toUpperCase();
        tv_Type.setText(type);
    }

    /**
     * Ids are plain positions, so they are reported as unstable.
     */
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Shortcut for callers that need only the name of a group by index.
     */
    public String getGroupName(int groupPosition)
    {
        return getGroup(groupPosition).getGroupName();
    }

    /**
     * Views of one friend row, cached in the row's tag.
     */
    private class ChildHolder
    {
        ImageView iv_Management;
        ImageView iv_Avater;
        ImageView iv_Status;
        TextView tv_Nick;
        TextView tv_Mood;
    }

    /**
     * Views of one group header. view_Main and tv_Type are toggled against each other for divider
     * and normal groups.
     */
    private class GroupHolder
    {
        View view_Main;
        ImageView iv_Indicator;
        TextView tv_GroupName;
        TextView tv_GroupOnlineCount;
        TextView tv_Type;
    }
}
