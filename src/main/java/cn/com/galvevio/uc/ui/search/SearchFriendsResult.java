/*
 * Searches the user's roster for contacts whose ID or nickname contains the text of an
 * ACTION_SEARCH intent, lists the matches, and opens a chat with the tapped one. onCreate builds
 * the view, runs the search once, then creates the handler and the roster listener. The listener
 * is registered in onResume and removed in onPause. Roster callbacks become handler messages, so
 * the adapter is redrawn on the thread that created the handler, not on the callback's thread.
 */
package cn.com.galvevio.uc.ui.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.RosterInfo;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.UcListActivity;
import cn.com.galvevio.uc.ui.adapter.SearchAdapter;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class SearchFriendsResult extends UcListActivity {

	private RosterEntry rosterEntry = null;
	private TextView tv_NoFriend = null;
	private SearchAdapter mAdapter = null;
	private Handler handler_FlushView = null;
	private Message msg_Handler = null;
	private RosterListener rosterListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initView must come first because doSearchQuery may show tv_NoFriend; the handler and
		// listener only need to exist before onResume, which uses both.
		initView();
		checkIntent();
		initHandler();
		initListener();		
	}
	
	private void initView()
	{
		setContentView(R.layout.uc_list);
		LinearLayout mTitle = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		mTitle.addView(LayoutInflater.from(this).inflate(
				R.layout.title_without_icon, null));
		TextView tvTitle = (TextView) findViewById(R.id.textView_Title);
		tvTitle.setText(R.string.search_result);
		tv_NoFriend = (TextView)findViewById(R.id.textView_SearchFriend_Null);
	}
	
	private void checkIntent()
	{
		final Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction))
		{
			doSearchQuery(queryIntent);
		}
	}
	
	private void doSearchQuery(final Intent queryIntent)
	{
		List<RosterInfo> rosterInfoList = new ArrayList<RosterInfo>();
		List<RosterEntry> rosterEntryist = new ArrayList<RosterEntry>();
		String query = queryIntent.getStringExtra(SearchManager.QUERY);
		// Records the query for the search box's recent suggestions; AUTHORITY and MODE are the
		// values SearchSuggestionSampleProvider sets up with, so both refer to the same store.
		new SearchRecentSuggestions(this, SearchSuggestionSampleProvider.AUTHORITY,
				SearchSuggestionSampleProvider.MODE).saveRecentQuery(query, null);
		
		rosterInfoList.addAll(UcClient.getInstance().getRosterInfoList(this));
		for(RosterInfo ri : rosterInfoList)
		{
			for(RosterEntry re : ri.getEntryList())
			{
				String uid = UcUtils.getUcID(re.getUser());
				String nick = re.getNick();
				// A plain case-sensitive substring test: query "12" matches ID "10123". The
				// nickname is only tested when the ID misses, so an entry is added at most once
				// per group.
				if(uid.contains(query))
				{
					rosterEntryist.add(re);
				}
				else if(nick != null && nick.contains(query))
				{
					rosterEntryist.add(re);
				}
			}
		}
		// With no matches no adapter is set and mAdapter stays null, which is why every handler
		// branch checks it.
		if(rosterEntryist.size() == 0)
		{
			tv_NoFriend.setVisibility(View.VISIBLE);
		}
		else
		{
			mAdapter = new SearchAdapter(this, rosterEntryist);
			setListAdapter(mAdapter);
		}
	}
	
	//ListView OnItemClick
	@Override
	protected void onListItemClick(ListView l, View v, int p, long id)
	{
		rosterEntry = (RosterEntry)(getListAdapter().getItem(p));
		if(rosterEntry != null)
			openFriendChatUI(this, rosterEntry);
	}
	
	//Open FriendChat UI
	protected void openFriendChatUI(Context context, RosterEntry entry) {
		// The entry's fields go out under the keys "user", "avater", "nick" and "mood", spelled as
		// they stand; finish then closes this result screen.
		Intent intent = new Intent();
		intent.setClass(context, FriendChatActivity.class);
		intent.putExtra("user", entry.getUser());
		intent.putExtra("avater", entry.getAvatar());
		intent.putExtra("nick", entry.getNick());
		intent.putExtra("mood", entry.getMood());
		context.startActivity(intent);
		finish();
	}
	
	//Handler update UI
	private void initHandler()
	{
		// Created in onCreate on the main thread, so handleMessage runs there and may touch the
		// adapter; all three message kinds just redraw the current rows.
		handler_FlushView = new Handler(){
			public void handleMessage(Message msg)
			{
				int what = msg.what;
				if(what == UiUtils.Flush_Avater)
				{
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
				else if(what == UiUtils.Flush_Presence)
				{
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
				else if(what == UiUtils.EntriesUpdated)
				{
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			}
		};
	}
	
	//add RosterListener
	private void initListener()
	{
		// Added and deleted entries are ignored because the result list is fixed when the search
		// runs; only updates and presence changes redraw it.
		rosterListener = new RosterListener(){
			public void entriesAdded(Collection<String> addresses) {}

			public void entriesUpdated(Collection<String> addresses) {
				sendFlushViewMessage(UiUtils.EntriesUpdated, null);
			}

			public void entriesDeleted(Collection<String> addresses) {}

			public void presenceChanged(Presence p) {
				sendFlushViewMessage(UiUtils.Flush_Presence, p);
			}
		};
	}
	
	@Override
	protected void onPause() {
		UcClient.getInstance().removeRosterListener(rosterListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		UcClient.getInstance().addRosterListener(rosterListener);
		// Forces one redraw on resume to show changes missed while the listener was removed.
		sendFlushViewMessage(UiUtils.EntriesUpdated, null);
		super.onResume();
	}
	
	//send Message for update UI
	private void sendFlushViewMessage(int what, Object obj)
	{
		// obj carries the Presence for presence changes and null otherwise; handleMessage never
		// reads it.
		msg_Handler = handler_FlushView.obtainMessage(what);
		msg_Handler.obj = obj;
		handler_FlushView.sendMessage(msg_Handler);
	}
}
