/*
 * Lists the members of one group, with members that have a known presence placed first. The group
 * id comes from the "groupid" intent extra. Because of that, initView has to run before setAdapter
 * hands the id to the adapter. The adapter and initData share one list object, so initData refills
 * that list in place and then redraws the rows.
 */
package cn.com.galvevio.uc.ui.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ext.group.UcGroupUserItem;
import cn.com.galvevio.uc.ui.UcListActivity;
import cn.com.galvevio.uc.ui.adapter.GroupUsersAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GroupUsersActivity extends UcListActivity {

	private String groupId = null;
	/**
	 * The adapter holds this same instance, so it must be cleared and refilled rather than
	 * replaced.
	 */
	private List<UcGroupUserItem> list = new ArrayList<UcGroupUserItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();

		setAdapter();

		initData();
	}

	private void initView() {
		setContentView(R.layout.uc_list);

		LinearLayout titlelayout = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		titlelayout.addView(LayoutInflater.from(this).inflate(
				R.layout.title_without_icon, null));

		TextView titleTV = (TextView) findViewById(R.id.textView_Title);
		titleTV.setText(R.string.group_mumbers);

		groupId = getIntent().getStringExtra("groupid");
	}

	private void initData() {
		// Clearing first stops a second call from adding every member twice.
		list.clear();
		Collection<UcGroupUserItem> itemList = UcGroup.getInstance()
				.getGroupUsers(groupId);

		if (null != itemList) {
			Iterator<UcGroupUserItem> iterator = itemList.iterator();
			while (iterator.hasNext()) {
				UcGroupUserItem item = iterator.next();

				// users with a known presence go to the top of the list
				if (null != UcGroup.getInstance().getUserPresence(groupId,
						item.getUid())) {
					// Inserting at the front reverses the relative order of present users. For
					// example, iterating A (present), B (absent), C (present) gives [C, A, B].
					list.add(0, item);
				} else {
					list.add(item);
				}
			}
		}
		// The adapter already points at the refilled list, so redrawing the visible rows is enough
		// to show it.
		getListView().invalidateViews();
	}

	private void setAdapter() {
		GroupUsersAdapter adapter = new GroupUsersAdapter(this, groupId, list);
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// Emptying the shared list before teardown leaves the adapter with no items.
		list.clear();
		super.onDestroy();
	}
}
