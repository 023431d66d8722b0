/*
 * Holds one tab's label and its small marker image, and switches both between a selected look and
 * an unselected look.
 */
package cn.com.galvevio.uc.app;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 导航条
 *
 */
public class TabItem {
	public String tag;
	public ImageView imageView;
	private TextView textView;// 文本框容器

	private ImageView imgView;// image 容器 小红点

	/**
	 * Despite their names, these two values go straight to setVisibility, so they must be View
	 * visibility values such as View.VISIBLE or View.GONE.
	 */
	public int selectedTextId;// selected 时小红点的可见性
	public int unselectedTextId;// unselected 时小红点的可见性

	public TabItem(String tag, TextView textView, ImageView imgView,
			int selectedTextId, int unselectedTextId) {
		this.tag = tag;
		this.textView = textView;
		this.selectedTextId = selectedTextId;
		this.unselectedTextId = unselectedTextId;
		this.imgView = imgView;
	}

	public void selected() {
		// Both colours are ARGB with full alpha.
		textView.setTextColor(0xffeef1f3);
		imgView.setVisibility(selectedTextId);
	}

	public void unselected() {
		textView.setTextColor(0xff5c9cce);
		imgView.setVisibility(unselectedTextId);
	}
}
