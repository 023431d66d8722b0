/*
 * Shows Smack RosterEntry search results in item_entry rows with avatar, status icon, display name
 * and UC id, with the management icon hidden. getView reuses rows through a ViewHolder, takes the
 * name from UcClient.getFriendName, derives the id with UcUtils.getUcID from the entry's user
 * string, and lets UcAvaterManager fill both the avatar and the status images.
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
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.util.UcUtils;

import java.util.List;

import org.jivesoftware.smack.RosterEntry;

public class SearchAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<RosterEntry> rosterEntryist;
	private Context context;
	/**
	 * nick and uid are scratch values overwritten on each getView call.
	 */
	private String nick = null;
	private String uid = null;
	public SearchAdapter(Context context, List<RosterEntry> list) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.rosterEntryist = list;
	}

	@Override
	public int getCount() {
		return rosterEntryist.size();
	}

	@Override
	public RosterEntry getItem(int position) {
		return rosterEntryist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_entry, parent, false);
			holder = new ViewHolder();
			holder.iv_Avater = (ImageView) convertView.findViewById(R.id.imageView_Item_Avater);
			holder.iv_Status = (ImageView) convertView.findViewById(R.id.imageView_Item_Status);
			holder.tv_Nick = (TextView) convertView.findViewById(R.id.textView_Item_Nick);
			holder.tv_Mood = (TextView) convertView.findViewById(R.id.textView_Item_Mood);
			holder.iv_Management = (ImageView)convertView.findViewById(R.id.ImageView_Child_Management);
			// The management icon is hidden only when the row is inflated. Nothing here shows it
			// again, so recycled rows keep it GONE.
			holder.iv_Management.setVisibility(View.GONE);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}	
		nick = UcClient.getInstance().getFriendName(getItem(position), false);
		uid = UcUtils.getUcID(getItem(position).getUser());
		UcAvaterManager.getInstance().setRosterAvater(context, getItem(position), holder.iv_Avater, holder.iv_Status, false);
		holder.tv_Nick.setText(nick);
		// The mood view is reused to show the UC id instead of a mood.
		holder.tv_Mood.setText(uid);
		return convertView;
	}

	private class ViewHolder{
		ImageView iv_Avater;
		ImageView iv_Status;
		TextView tv_Nick;
		TextView tv_Mood;
		ImageView iv_Management;
	}
}
