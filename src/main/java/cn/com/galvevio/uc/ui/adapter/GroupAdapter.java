/*
 * Lists groups as flat rows, even though its accessors take group and child positions. Every row
 * reads from the first UcGroupInfo's group list through getChild(0, position), which supplies the
 * id, avatar URL, name and notice shown. Each row's management icon opens GroupManagementActivity
 * with a bare JID derived from the item's group id. getItem returns the position itself, not the
 * group item.
 */
package cn.com.galvevio.uc.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.ext.group.UcGroupInfo;
import cn.com.galvevio.uc.ext.group.UcGroupItem;
import cn.com.galvevio.uc.ui.group.GroupManagementActivity;
import cn.com.galvevio.uc.util.UcUtils;

import java.util.List;

public class GroupAdapter extends BaseAdapter
{

    private List<UcGroupInfo> ucGroupInfoList;

    private Context context;
    private LayoutInflater mInflater;

    public GroupAdapter(Context context, List<UcGroupInfo> ucGroupInfoList)
    {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.ucGroupInfoList = ucGroupInfoList;
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside either list. getView only asks for
     * index 0 and positions below getCount.
     */
    public UcGroupItem getChild(int groupPosition, int childPosition)
    {
        return ucGroupInfoList.get(groupPosition).getGroupList().get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * The group id is turned into a bare JID by UcUtils.getGroupBareJidByUCID and sent as the
     * "user" extra, the same key FriendsAdapter uses for friends.
     */
    private void showGroupManagementUI(UcGroupItem item)
    {
        Intent it = new Intent();
        it.setClass(context, GroupManagementActivity.class);
        it.putExtra("user", UcUtils.getGroupBareJidByUCID(item.getGroupid()));
        context.startActivity(it);
    }

    /**
     * Rebound on every getView, so a recycled row's icon opens the group now at its position. A
     * null item makes the click do nothing.
     */
    private void setManagementListener(ImageView iv_Management, final UcGroupItem item)
    {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if (item != null)
                {
                    showGroupManagementUI(item);
                }
            }
        };
        iv_Management.setOnClickListener(listener);
    }

    @Override
    public int getCount()
    {
        // Only the groups of the first entry are listed
        return ucGroupInfoList.get(0).getGroupList().size();
    }

    /**
     * Returns the position boxed as an Integer, not a UcGroupItem. The data for a row comes from
     * getChild(0, position).
     */
    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Unlike the friend rows, this holder never looks up the status view of item_entry, so
        // that view is not touched here.
        ChildHolder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_entry, parent, false);
            holder = new ChildHolder();
            holder.iv_Management = (ImageView) convertView.findViewById(R.id.ImageView_Child_Management);
            holder.iv_Avater = (ImageView) convertView.findViewById(R.id.imageView_Item_Avater);
            holder.tv_Nick = (TextView) convertView.findViewById(R.id.textView_Item_Nick);
            holder.tv_Mood = (TextView) convertView.findViewById(R.id.textView_Item_Mood);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ChildHolder) convertView.getTag();
        }

        setManagementListener(holder.iv_Management, getChild(0, position));

        // The id and the URL come from the same item and are handed to UcAvaterManager, which sets
        // the image on iv_Avater.
        String uid = getChild(0, position).getGroupid();
        String url = getChild(0, position).getAvatar();
        UcAvaterManager.getInstance().setGroupAvater(context, uid, url, holder.iv_Avater, true);

        holder.tv_Nick.setText(getChild(0, position).getGroupname());
        // The group notice fills the mood slot of the shared item_entry layout.
        holder.tv_Mood.setText(getChild(0, position).getNotice());

        return convertView;
    }
    
    /**
     * Exposes any UcGroupInfo by index, although the rows come only from index 0.
     */
    public UcGroupInfo getGroup(int groupPosition)
    {
        return ucGroupInfoList.get(groupPosition);
    }

    private class ChildHolder
    {
        ImageView iv_Management;
        ImageView iv_Avater;
        TextView tv_Nick;
        TextView tv_Mood;
    }
}
