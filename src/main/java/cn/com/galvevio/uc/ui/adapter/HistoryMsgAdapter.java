/*
 * Binds a list of MsgItem records to chat-history rows, each showing nick, time and body, plus a
 * date header that appears only where an item's day differs from the previous item's day. getView
 * reuses rows through a ViewHolder kept in the view's tag, then calls setHistoryDate, which
 * compares getBeforDate and getNowDate for the same position. Message body text is rendered by
 * UcPacketManager from the whole MsgItem.
 */
package cn.com.galvevio.uc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.db.MsgItem;

import java.util.List;

public class HistoryMsgAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<MsgItem> list;
	private Context context;
	/**
	 * Both date fields are reassigned at the start of every setHistoryDate call, so the header
	 * decision depends only on list order and not on the order in which rows are drawn.
	 */
	private String dateBefore = null;
	private String dateNow = null;
	
	public HistoryMsgAdapter(Context context, List<MsgItem> list){
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids shift whenever the list contents change.
		return position;
	}
	
	/**
	 * 得到前一个item的时间
	 * @param position
	 */
	private String getBeforDate(int position){
		// The first row has no predecessor, so a single space stands in for the previous day and
		// the header shows unless the first day is itself a space.
		return (position==0)? " ":list.get(position-1).getDay();
	}
	
	/**
	 * 得到当前item的时间,即position
	 * @param position
	 */
	private String getNowDate(int position){
			return list.get(position).getDay();
	}
	
	/**
	 * 设置历史消息的日期
	 * @param position
	 * @param dateLayout
	 * @param historyDate
	 */
	private void setHistoryDate(int position, View dateLayout, TextView historyDate){
		dateBefore = getBeforDate(position);
		dateNow = getNowDate(position);
		
		// A null day hides the header. Example: days d1, d1, d2 show headers at positions 0 and 2
		// and hide it at 1.
		if(dateNow != null && !dateNow.equals(dateBefore)){
			dateLayout.setVisibility(View.VISIBLE);
			historyDate.setText(dateNow);
			dateBefore = dateNow;
		}else{
			dateLayout.setVisibility(View.GONE);
		}
	}
	
	@Override	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			// Inflating with the parent but attachToRoot false applies the parent's layout params
			// and leaves attaching to the ListView.
			convertView = mInflater.inflate(R.layout.item_history_msg, parent, false);
			holder.nick = (TextView) convertView.findViewById(R.id.textView_Message_Nick);
			holder.time = (TextView) convertView.findViewById(R.id.textView_Message_Time);
			holder.body = (TextView) convertView.findViewById(R.id.textView_Message_Body);
			holder.view_HistoryDate = (View)convertView.findViewById(R.id.view_HistoryDate);
			holder.historyDate = (TextView)convertView.findViewById(R.id.textView_HistoryDate);
			convertView.setTag(holder);
		}else{
			// A recycled row keeps its old text and header visibility, so every field, including
			// the header, is rewritten below.
			holder = (ViewHolder)convertView.getTag();
		}
		//设置日期
		setHistoryDate(position, holder.view_HistoryDate, holder.historyDate);
		
		holder.nick.setText(list.get(position).getNick() + ":");
		holder.time.setText(list.get(position).getTime());
		// The body goes through UcPacketManager rather than a plain getter, so its formatting is
		// decided there.
		UcPacketManager.getInstance().setText(context, holder.body,	list.get(position));
		return convertView;
	}

	private class ViewHolder{
		TextView nick;
		TextView time;
		TextView body;
		View view_HistoryDate;
		TextView historyDate;
	}
}
