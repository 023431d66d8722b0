/*
 * Feeds the recent list with two kinds of SpecItem row that share one layout: label rows show a
 * day-bucket heading, and content rows, cast to UcContactsInfo, show avatar, status, nick, mood
 * and a message count. getView switches between spec_type_layout and spec_content_layout for each
 * row. Counts are the sizes of UcPacketManager's group or friend message lists for the contact's
 * bare JID. updateDataList swaps the backing list without notifying observers, so the caller
 * triggers the refresh.
 */
package cn.com.galvevio.uc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcContactsInfo;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ui.recent.SpecItem;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends BaseAdapter {
	/**
	 * The empty list is replaced by the constructor argument.
	 */
	private List<SpecItem> list = new ArrayList<SpecItem>();
	private Context context;
	private LayoutInflater mInflater;

	public RecentAdapter(Context context, List<SpecItem> list) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// This returns the position boxed as an Integer, not the SpecItem, so callers that need
		// the item read it from the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Message lists are looked up by bare JID and may be null, which getView counts as zero.
	 */
	private List<MessageInfo> getGroupItemMsgList(UcContactsInfo item){
		return UcPacketManager.getInstance().getGroupMessageList(item.getBareJid());
	}
	
	private List<MessageInfo> getFriendItemMsgList(UcContactsInfo item){
		return UcPacketManager.getInstance().getFriendMessageList(item.getBareJid());
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_recent, parent, false);
			holder = new ViewHolder();
			holder.typeLayout = (LinearLayout) convertView
					.findViewById(R.id.spec_type_layout);
			holder.contentLayout = (LinearLayout) convertView
					.findViewById(R.id.spec_content_layout);
			holder.typeText = (TextView) convertView
					.findViewById(R.id.spec_type_name);
			holder.typeView = (ImageView) convertView
					.findViewById(R.id.spec_type_imge);
			holder.iv_Avater = (ImageView) convertView.findViewById(R.id.imageView_Recent_Avater);
			holder.iv_Status = (ImageView) convertView.findViewById(R.id.imageView_Recent_Status);
			holder.tv_Nick = (TextView) convertView.findViewById(R.id.textView_Recent_Nick);
			holder.tv_Mood = (TextView) convertView.findViewById(R.id.textView_Recent_Mood);
			holder.tv_number = (TextView) convertView.findViewById(R.id.textView_Recent_MessageNumber);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Any row may be recycled from a row of the other kind, so both layouts' visibility is set
		// on every call. A type that is neither lable nor content matches no branch and returns
		// the view unchanged.
		final SpecItem t = list.get(position);
		SpecItem.LabelType labelItem = t.getType();
		if (labelItem == SpecItem.LabelType.lable) {
			holder.typeLayout.setVisibility(View.VISIBLE);
			holder.contentLayout.setVisibility(View.GONE);
			// Every DateType other than today, yesterday and beforYes falls through to the last
			// label. The icon is made visible in each branch.
			SpecItem.DateType dateType = t.getTitle();
			if (dateType == SpecItem.DateType.today) {
				holder.typeText.setText("今天");
				holder.typeView.setVisibility(View.VISIBLE);
			} else if (dateType == SpecItem.DateType.yesterday) {
				holder.typeText.setText("昨天");
				holder.typeView.setVisibility(View.VISIBLE);
			} else if (dateType == SpecItem.DateType.beforYes) {
				holder.typeText.setText("前天");
				holder.typeView.setVisibility(View.VISIBLE);
			} else {
				holder.typeText.setText("更早");
				holder.typeView.setVisibility(View.VISIBLE);
			}
		} else if (labelItem == SpecItem.LabelType.content) {
			holder.typeLayout.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			// Content rows must be UcContactsInfo instances, or this cast throws
			// ClassCastException.
			UcContactsInfo item = (UcContactsInfo) t;
			int messageNum = 0;
			// Groups get an INVISIBLE status icon, which keeps its space, while friends get a
			// visible one. Visibility is set before setRosterAvater, which receives the same
			// status view.
			if(item.isGroup()){
				holder.iv_Status.setVisibility(View.INVISIBLE);
				UcAvaterManager.getInstance().setRosterAvater(context, item.getBareJid(), item.getAvater(), holder.iv_Avater, holder.iv_Status, false);
				// A null list leaves messageNum at 0.
				if(getGroupItemMsgList(item) != null){
					messageNum = getGroupItemMsgList(item).size();
				}
			}else{
				holder.iv_Status.setVisibility(View.VISIBLE);
				UcAvaterManager.getInstance().setRosterAvater(context, item.getBareJid(), item.getAvater(), holder.iv_Avater, holder.iv_Status, false);
				if(getFriendItemMsgList(item) != null){
					messageNum = getFriendItemMsgList(item).size();
				}
			}
			// Example: three queued messages show "3". Zero clears and hides the badge, so a
			// recycled row never keeps a stale count.
			if(messageNum > 0){
				holder.tv_number.setText(messageNum + "");
				holder.tv_number.setVisibility(View.VISIBLE);
			}else{
				holder.tv_number.setText("");
				holder.tv_number.setVisibility(View.INVISIBLE);
			}
			holder.tv_Nick.setText(getNick(item));
			holder.tv_Mood.setText(item.getMood());
		}
		return convertView;
	}
	
	private String getNick(UcContactsInfo contactsInfo){
		// Falls back to the uid when no nick is set.
		return (contactsInfo.getNick()!=null) ? contactsInfo.getNick() : contactsInfo.getUid();
	}

	public void updateDataList(List<SpecItem> dataList) {
		this.list = dataList;
	}

	/**
	 * The holder covers both label and content views because both kinds share one inflated layout.
	 */
	private class ViewHolder {
		private LinearLayout typeLayout;
		private LinearLayout contentLayout;
		private TextView typeText;
		private ImageView typeView;
		ImageView iv_Avater;
		ImageView iv_Status;
		TextView tv_Nick;
		TextView tv_Mood;
		TextView tv_number;
	}
}
