/*
 * Lists the members of one group. Each row shows an avatar and status set by UcAvaterManager, a
 * display name, and the member's uid in the mood slot. The management icon of the shared
 * item_entry layout is hidden when a row is first inflated. Recycled rows keep it hidden because
 * nothing makes it visible again. getNick picks the display name from the realname in the member's
 * props, then the nickname, then the uid.
 */
package cn.com.galvevio.uc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.ext.group.UcGroupUserItem;

import java.util.List;

public class GroupUsersAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Group id, sent to setGroupUserAvater along with each member's uid and avatar URL.
     */
    private String groupId;
    private List<UcGroupUserItem> list;

    public GroupUsersAdapter(Context context, String groupId, List<UcGroupUserItem> list)
    {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.groupId = groupId;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public UcGroupUserItem getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_entry, parent, false);
            holder = new ViewHolder();
            holder.iv_Avater = (ImageView) convertView.findViewById(R.id.imageView_Item_Avater);
            holder.iv_Status = (ImageView) convertView.findViewById(R.id.imageView_Item_Status);
            holder.tv_Nick = (TextView) convertView.findViewById(R.id.textView_Item_Nick);
            holder.tv_Mood = (TextView) convertView.findViewById(R.id.textView_Item_Mood);
            holder.iv_childManagement = (ImageView) convertView.findViewById(R.id.ImageView_Child_Management);
            // Hidden once at inflation. Recycled views keep GONE, since no code here changes it
            // back.
            holder.iv_childManagement.setVisibility(View.GONE);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        UcAvaterManager.getInstance().setGroupUserAvater(context, groupId, getItem(position).getUid(), getItem(position).getAvatar(), holder.iv_Avater, holder.iv_Status, true);
        holder.tv_Nick.setText(getNick(position));
        // The uid is shown under the name, so a member with no realname or nickname shows the uid
        // on both lines.
        holder.tv_Mood.setText(getItem(position).getUid());
        return convertView;
    }

    /**
     * Falls through three sources in order: the props realname, then the nickname, then the uid.
     * For example, null props and a nickname of "abc" give "abc", while a realname of "xyz" wins
     * over any nickname.
     */
    private String getNick(int position)
    {
        String nickName = "";
        UcGroupUserItem.UserProps props = getItem(position).getProps();
        if (props != null)
        {
            nickName = props.getRealname();
        }
        // 如果 realname 字段为空
        if (nickName == null || nickName.equals(""))
        {
            nickName = getItem(position).getNickname();
            // The literal text "null" counts as missing, just like null and the empty string.
            if (nickName == null || nickName.equals("") || nickName.equals("null"))
            {
                nickName = getItem(position).getUid();
            }
        }

        return nickName;
    }

    private class ViewHolder
    {
        ImageView iv_Avater;
        ImageView iv_Status;
        ImageView iv_childManagement;
        TextView tv_Nick;
        TextView tv_Mood;
    }
}
