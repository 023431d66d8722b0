/*
 * Writes chat messages to per-conversation tables through MsgTablesDB and keeps named string
 * values through UcDataDB, behind one shared instance. Friend and group messages that arrive
 * without a Context wait in two separate lists. They are written, in arrival order, just before
 * the next message of the same kind that comes with a Context. Each database call opens, uses and
 * closes its own MsgTablesDB or UcDataDB, so no connection is held between calls.
 */
package cn.com.galvevio.uc.db;

import android.content.Context;
import android.database.Cursor;

import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.util.UcUtils;

import java.util.ArrayList;
import java.util.List;

public class UcDBManager
{
	
	
	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile UcDBManager ucDBManager = null;
	public static UcDBManager getInstance(){
		if(ucDBManager==null){
			synchronized (UcDBManager.class) {
				if(ucDBManager==null){
					ucDBManager = new UcDBManager();
				}
			}
		}
		return ucDBManager;
	}
	
	private List<MessageInfo> friendMessageList = new ArrayList<MessageInfo>();
	private List<MessageInfo> groupMessageList = new ArrayList<MessageInfo>();
	
	private UcDBManager(){
	}
	
	
	public long insertMessage(Context context,String uid,String send_id,String child_id,String body,String ext,String stamp){
		// Stays -1 when context is null. Otherwise it is the new row id, or -1 from a failed
		// insert.
		long rowId = -1 ;
		if(context!=null){

			MsgTablesDB tm = new MsgTablesDB(context).open(uid);
			rowId = tm.insert(uid, send_id,child_id,body,ext,stamp);
			tm.close();
		}
		return rowId;
	}
	
	private long insertFriendMessage(Context context,MessageInfo m)
	{
		// uid and send_id are both the sender's UcID taken from the from address, so the row goes
		// to the sender's table. child_id is null for friend messages.
		return insertMessage(context,UcUtils.getUcID(m.message.getFrom()), UcUtils.getUcID(m.message.getFrom()),null,m.message.getBody(),m.ext,m.dateInfo.getStamp());
	}
	private long insertGroupMessage(Context context,MessageInfo m)
	{
		// Differs from the friend row only in child_id. uid and send_id come from the from address
		// in the same way, so group rows go to the table named after that address's UcID.
		return insertMessage(context,UcUtils.getUcID(m.message.getFrom()), UcUtils.getUcID(m.message.getFrom()),UcGroup.getInstance().getUserUcIdFromFullId(m.message.getFrom()),m.message.getBody(),m.ext,m.dateInfo.getStamp());
	}
	
	
	// Without a context the message is queued and written with the next call that has one
	public void addFriendMessage(Context context,MessageInfo mi){
		if(context!=null){
			// Queued messages are written first so the table gets them in arrival order, and the
			// queue is emptied only after the new message is written too.
			for(MessageInfo m:friendMessageList){
				insertFriendMessage(context, m);
			}
			insertFriendMessage(context, mi);
			
			friendMessageList.clear();
		}else{
			friendMessageList.add(mi);
		}
	}
	public void addGroupMessage(Context context,MessageInfo mi){
		if(context!=null){
			for(MessageInfo m:groupMessageList){
				insertGroupMessage(context, m);
			}
			insertGroupMessage(context, mi);
			
			groupMessageList.clear();
		}else{
			groupMessageList.add(mi);
		}
	}


	public String getData(Context context,String name){
		String dataString = null; 
		UcDataDB tm = new UcDataDB(context).open(name);
		Cursor cursor = tm.getData(name);
		if (cursor != null) {
			// Only the first matching row is read. With no match, or when getData returned null
			// after a query error, the result stays null.
			if ((cursor.getCount() > 0)) {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(UcDataDB.KEY_Body);
				dataString = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		tm.close();
		return dataString;
	}
	public void updateData(Context context,String name,String body){
		UcDataDB tm = new UcDataDB(context).open(name);
		Cursor cursor = tm.getData(name);
		// Works as an upsert: if a row for name exists, updateData rewrites it, otherwise a new
		// row is inserted.
		if (cursor != null && (cursor.getCount() > 0)) {
			tm.updateData(name, body);
			cursor.close();
		}else{
			tm.insert(name, body);
			if (cursor != null) {
				cursor.close();
			}
		}
		tm.close();
	}
	
	public void deleteMessage(Context context,String friendUid){
		// Drops the friend's table and creates it again, so every stored message for that uid is
		// removed.
		MsgTablesDB tm = new MsgTablesDB(context).open(friendUid);
		tm.clear();
		tm.close();
	}
}
