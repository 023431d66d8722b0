/*
 * Supplies one ImageView per LocalFaceInfo, for a grid or list of face images. A new cell fills
 * its parent, has 10-pixel padding on every side and adjusts its bounds to the image. A recycled
 * view is reused unchanged except for its drawable.
 */
package cn.com.galvevio.uc.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.galvevio.uc.client.LocalFaceInfo;

import java.util.List;

public class ExpressionAdapter extends BaseAdapter
{
	private Activity mActivity;
	private List<LocalFaceInfo>list;

	public ExpressionAdapter(Activity mActivity,List<LocalFaceInfo>list)
	{
		this.mActivity=mActivity;
		this.list=list;
	}
	
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public LocalFaceInfo getItem(int position)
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
		// A recycled convertView already carries the layout params and padding from its first
		// creation, so only new cells set them.
		ImageView iv=null;
		if(convertView==null)
		{
			iv=new ImageView(mActivity);
			iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT));
			iv.setPadding(10, 10, 10, 10);
			iv.setAdjustViewBounds(true);
		}
		else
		{
			iv=(ImageView)convertView;
		}
		// The drawable is looked up from the item's resource id on every bind, so a recycled cell
		// shows the new position's face.
		iv.setImageDrawable(mActivity.getResources().getDrawable(getItem(position).getDrawId()));
		return iv;
	}
}
