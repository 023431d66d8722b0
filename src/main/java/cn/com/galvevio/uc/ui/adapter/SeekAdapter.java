/*
 * Lists SeekInfo results in item_seek rows showing uid, nick and an avatar. The avatar is handed
 * to UcAvaterManager.setSeekedFriendAvatar along with the result's online flag. Rows are reused
 * through a ViewHolder kept in the view's tag.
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
import cn.com.galvevio.uc.ui.friend.SeekInfo;

import java.util.List;

public class SeekAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<SeekInfo> list;
	private Context context;

	public SeekAdapter(Context context, List<SeekInfo> list) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SeekInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_seek, parent, false);
			holder = new ViewHolder();
			holder.iv_Avatar = (ImageView) convertView.findViewById(R.id.imageView_Seek_Avater);
			holder.tv_Uid = (TextView) convertView.findViewById(R.id.textView_Seek_Uid);
			holder.tv_Nick = (TextView) convertView.findViewById(R.id.textView_Seek_Nick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each getItem call is a fresh list lookup at the same position, so all values come from
		// one SeekInfo.
		holder.tv_Uid.setText(getItem(position).getUid());
		holder.tv_Nick.setText(getItem(position).getNick());
		// Arguments are the uid, the stored avatar value, the target view, the online flag and
		// true. How the online flag is drawn is decided by UcAvaterManager.
		UcAvaterManager.getInstance().setSeekedFriendAvatar(context, getItem(position).getUid(), getItem(position).getAvatar(), holder.iv_Avatar, getItem(position).isIsonline(), true);
		return convertView;
	}

	private class ViewHolder {
		ImageView iv_Avatar;
		TextView tv_Uid;
		TextView tv_Nick;
	}
}
