/*
 * Presents status choices whose items are string resource ids. Each id is both the row text and
 * the key that picks the matching status drawable. A radio button is checked on the row whose
 * position equals selectedID.
 */
package cn.com.galvevio.uc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.galvevio.uc.R;

import java.util.List;

public class StatusListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Integer> list;
	/**
	 * selectedID is a row position compared with position, not a resource id.
	 */
	private int selectedID = 0;

	public StatusListAdapter(Context context, List<Integer> list, int selectedID) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.selectedID = selectedID;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Integer getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = new ItemHolder();
		// A fresh row is inflated on every call and convertView is ignored, so checked radio state
		// never carries over from a recycled row. The null parent means the root's layout params
		// from the XML are not applied.
		View view = mInflater.inflate(R.layout.item_status, null);
		ImageView iv_Status = (ImageView)view.findViewById(R.id.imageView_status);
		TextView tv_Status = (TextView)view.findViewById(R.id.textView_status);
		RadioButton rb_Status = (RadioButton)view.findViewById(R.id.radioButton_status);
		// Only the selected row is checked explicitly. Other rows keep the radio state set in the
		// layout.
		if(position == this.selectedID){
			rb_Status.setChecked(true);
			tv_Status.setText(getItem(position));
		}
		view.setTag(holder);
		setItem(position, iv_Status, tv_Status);
		return view;
	}
	
	private void setItem(int position, ImageView iv_Status, TextView tv_Status){
		 // setText(int) treats the value as a string resource id. An id outside the four compared
		 // below still gets its text, but the icon stays as set in the layout.
		 tv_Status.setText(getItem(position));
		// Example: an item equal to R.string.status_busy gets the status_busy drawable. The
		// Integer is unboxed for each comparison.
		if(getItem(position) == R.string.status_online){
			iv_Status.setImageResource(R.drawable.status_online);
		}else if(getItem(position) == R.string.status_away){
			iv_Status.setImageResource(R.drawable.status_away);
		}else if(getItem(position) == R.string.status_busy){
			iv_Status.setImageResource(R.drawable.status_busy);
		}else if(getItem(position) == R.string.status_invilible){
			iv_Status.setImageResource(R.drawable.status_invilible);
		}
	}
	
	protected class ItemHolder{
		ImageView iv_Status;
		TextView tv_Status;
		RadioButton rb_Status;
	}
}
