/*
 * Renders the rows of one chat conversation. A MsgItem whose direction is MESSAGE_FROM gets the
 * left-aligned layout, with nick, time, avatar and body. A MESSAGE_TO item gets the right-aligned
 * layout, with time and body only. getView first picks or builds a ViewHolder that matches the
 * direction, then binds that side's fields. Body text is written through UcPacketManager.setText
 * rather than set directly. Avatars are resolved by UcAvaterManager from the stored user plus each
 * item's avatar value.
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
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.db.MsgItem;

import java.util.List;

public class FriendMsgListAdapter extends BaseAdapter
{
    /**
     * Direction codes compared against MsgItem.getdirection(). They select both the layout to
     * inflate and the fields to bind.
     */
    public static final int MESSAGE_FROM = 0;
    public static final int MESSAGE_TO = 1;

    private LayoutInflater mInflater;
    private List<MsgItem> list;
    /**
     * Conversation owner, passed to setFriendChatRosterAvater for every incoming row.
     */
    private String user;
    private Context context;

    public FriendMsgListAdapter(Context context, List<MsgItem> list, String user)
    {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.list = list;
        this.user = user;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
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
        MsgItem mItem = list.get(position);
        ViewHolder holder;
        // A recycled view can only be reused if it was inflated for the same direction
        if (convertView != null && ((ViewHolder) convertView.getTag()).flag == mItem.getdirection())
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            // A holder whose flag differs from the item's direction is replaced, so the view is
            // inflated again rather than rebound.
            holder = new ViewHolder();

            // Only the chosen side's views are looked up. A left holder leaves timeR and bodyR
            // null, and a right holder leaves nick, time, body and chat_Avater null.
            if (mItem.getdirection() == MESSAGE_FROM)
            {
                holder.flag = MESSAGE_FROM;
                convertView = mInflater.inflate(R.layout.chatitem_ltxt, parent, false);
                holder.nick = (TextView) convertView.findViewById(R.id.TextView_Nick_Name);
                holder.time = (TextView) convertView.findViewById(R.id.TextView_TimeLeft);
                holder.body = (TextView) convertView.findViewById(R.id.TextViewMsgAlignLeft);
                holder.chat_Avater = (ImageView) convertView.findViewById(R.id.facemask);
            }
            else if (mItem.getdirection() == MESSAGE_TO)
            {
                holder.flag = MESSAGE_TO;
                convertView = mInflater.inflate(R.layout.chatitem_rtxt, parent, false);
                holder.timeR = (TextView) convertView.findViewById(R.id.TextView_TimeRight);
                holder.bodyR = (TextView) convertView.findViewById(R.id.TextViewMsgAlignRight);
            }

            convertView.setTag(holder);
        }

        // The direction test is repeated so that each branch touches only the fields its holder
        // filled. For example, an outgoing item sets just timeR and bodyR.
        if (mItem.getdirection() == MESSAGE_FROM)
        {
            // The nick is shown with a trailing colon, so "abc" appears as "abc:".
            holder.nick.setText(mItem.getNick() + ":");
            holder.time.setText(mItem.getTime());
            UcAvaterManager.getInstance().setFriendChatRosterAvater(context, user, mItem.getAvater(), holder.chat_Avater, false);
            UcPacketManager.getInstance().setText(context, holder.body, mItem);
        }
        else if (mItem.getdirection() == MESSAGE_TO)
        {
            holder.timeR.setText(mItem.getTime());
            UcPacketManager.getInstance().setText(context, holder.bodyR, mItem);
        }

        return convertView;
    }

    /**
     * Caches one row's views. flag records which layout the row was inflated from, so getView can
     * tell whether a recycled row fits the next item.
     */
    private class ViewHolder
    {
        TextView body;
        TextView time;
        TextView nick;

        public int flag;
        public TextView timeR;
        public TextView bodyR;

        public ImageView chat_Avater;
    }
}
