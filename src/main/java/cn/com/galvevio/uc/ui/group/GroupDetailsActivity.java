/*
 * Shows the read-only details of one group. The "user" extra is looked up in UcGroup's group item
 * map, and the matching item's fields are copied to strings. Each field becomes a key/value row
 * separated by dividers. initInfo must run before addViews, since the rows are built from these
 * fields.
 */
package cn.com.galvevio.uc.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ext.group.UcGroupItem;
import cn.com.galvevio.uc.ui.UcActivity;
import cn.com.galvevio.uc.util.UiUtils;

public class GroupDetailsActivity extends UcActivity
{
	private String user;
	private String groupid, groupname;
	private String creator, creadate;
	private String mumberSize;
	private String introduction;
	private String notice;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
		initInfo();
		addViews();
	}

	private void initView()
	{
		setContentView(R.layout.group_details);
		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		layout.addView(LayoutInflater.from(this).inflate(
				R.layout.title_without_icon, null));

		TextView tv = (TextView) findViewById(R.id.textView_Title);
		tv.setText(R.string.group_info);
	}

	/**
	 * If the map has no item for this key, every field stays null and addViews still builds its
	 * rows from those nulls.
	 */
	private void initInfo()
	{
		Intent it = getIntent();
		this.user = it.getStringExtra("user");
		UcGroupItem ucGroupItem = UcGroup.getInstance().getGroupItemMap()
				.get(this.user);
		if (ucGroupItem != null)
		{
			this.groupid = ucGroupItem.getGroupid();
			this.groupname = ucGroupItem.getGroupname();
			this.creator = ucGroupItem.getCreator();
			this.creadate = ucGroupItem.getCreadate();
			// The member count is turned into text here so that every row takes a string.
			this.mumberSize = String.valueOf(ucGroupItem
					.getMembers());
			this.introduction = ucGroupItem.getIntro();
			this.notice = ucGroupItem.getNotice();
		}
	}

	/**
	 * Rows are added in a fixed order: id, name, member count, creator, creation date,
	 * introduction, notice. A divider sits between each pair, with none after the last.
	 */
	private void addViews()
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_GroupDetails);
		layout.addView(UiUtils
				.getKeyValueView(this, R.string.details_ID, this.groupid));
		layout.addView(UiUtils.getDividerView(this));

		layout.addView(UiUtils.getKeyValueView(this, R.string.details_name,
				this.groupname));
		layout.addView(UiUtils.getDividerView(this));

		layout.addView(UiUtils.getKeyValueView(this,
				R.string.details_munber_size, this.mumberSize));
		layout.addView(UiUtils.getDividerView(this));

		layout.addView(UiUtils.getKeyValueView(this, R.string.details_creator,
				this.creator));
		layout.addView(UiUtils.getDividerView(this));

		layout.addView(UiUtils.getKeyValueView(this,
				R.string.details_creadate, this.creadate));
		layout.addView(UiUtils.getDividerView(this));

		layout.addView(UiUtils.getKeyValueView(this, R.string.details_Intro,
				this.introduction));
		layout.addView(UiUtils.getDividerView(this));

		layout.addView(UiUtils.getKeyValueView(this, R.string.details_notice,
				this.notice));

	}
}
