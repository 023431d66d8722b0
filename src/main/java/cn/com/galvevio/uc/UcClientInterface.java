package cn.com.galvevio.uc;

import android.content.Context;

import cn.com.galvevio.uc.client.RosterInfo;
import cn.com.galvevio.uc.packet.QueryBindIM;

import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

/**
 * UcClient操作接口
 *
 */
public interface UcClientInterface {
	
	/**
	 * 初始化
	 * 
	 * @param _appname 	应用名字
	 * @param _imei 	Android IMEI
	 * @param _log 		是否开启日志
	 * @param _reconnect 是否断开重连
	 * @param _vcard 	是否加载VCard信息
	 * @param _roster 	是否加载RosterEntry信息
	 * @param context	Context
	 */
	void init(String _appname, String _imei, boolean _log, 
			boolean _reconnect, boolean _vcard, boolean _roster, Context context);
	
	/**
	 * 添加Smack的RosterListener
	 * 
	 * @param listener, RosterListener
	 */
	void addRosterListener(RosterListener listener);
	
	/**
	 * 移除Smack的RosterListener
	 * 
	 * @param listener, RosterListener
	 */
	void removeRosterListener(RosterListener listener);
	
	/**
	 * 添加Smack的PacketListener
	 * 
	 * @param listener, PacketListener
	 */
	void addPacketListener(PacketListener listener);
	
	/**
	 * 添加Smack的PacketFilter,只有该Filter筛选的PacketListener才会被通知
	 * 
	 * @param listener
	 * @param filter
	 */
	void addPacketListener(PacketListener listener, PacketFilter filter);
	
	/**
	 * 移除Smack的PacketListener
	 * 
	 * @param listener, PacketListener
	 */
	void removePacketListener(PacketListener listener);
	
	/**
	 * 添加UcClientListener，监听连接异常事件
	 * 
	 * @param listener, UcClientListener
	 */
	void addUcClientListener(UcClientListener listener);
	
	/**
	 * 移除UcClientListener
	 * 
	 * @param listener, UcClientListener
	 */
	void removeUcClientListener(UcClientListener listener);
	
	
	/**
	 * 根据一个uccode生成一个uc联系人
	 * 
	 * @param UCcode	uc联系人的UCcode
	 */
	void addFriend(Context context, String UCcode, String newNickName, 
			String groups[]);
	
	/**
	 * 删除一个uc联系人
	 * 
	 * @param UCcode	uc联系人的UCcode
	 */
	int deleteFriend(Context context, String UCcode);
	
	/**
	 * 修改uc联系人信息
	 * 
	 * @param UCcode	uc联系人的UCcode
	 * @param newNickName 新昵称
	 */
	int modifyFriendName(Context context, String UCcode, String newNickName);
	
	/**
	 * 根据UCcode查询该联系人的RosterEntry对象
	 * 
	 * @param UCcode	uc联系人的UCcode
	 */
	RosterEntry getRosterEntryByUser(String UCcode);
	
	/**
	 * Returns the name to show for the entry; the flag selects between the friend and non-friend
	 * case.
	 */
	String getFriendName(RosterEntry entry, boolean isMyFriend);
	
	/**
	 * @return 返回当前的登陆用户 的UCcode
	 */
	String getLocalUcID();
	
	/**
	 * @return 返回当前的登陆用户 的暱稱
	 */
	String getMyNickName();
	
	/**
	 * @return 返回当前的登陆用户 的VCard
	 */
	VCard getMyVCard();
	
	/**
	 * 根据UCCode 获取指定VCard
	 * 
	 * @param UCcode	uc联系人的UCcode
	 * @return
	 */
	VCard getVCard(String UCcode);
	
	/**
	 * @param UCcode	uc联系人的UCcode, MUC的名字如ucCode@conference.SERVICE_NAME 
	 * @return 返回的是Presence信息
	 */
	Presence getPresenceOfUser(String UCcode);

	/**
	 * Builds the roster for display as a list of RosterInfo rows: named groups with members, or
	 * divider rows.
	 */
	List<RosterInfo> getRosterInfoList(Context context);
	
	/**
	 * Logs in; the outcome comes back as a code together with an optional reason.
	 */
	UcReturnInfo login(Context context);
    
	/**
	 * Logs out and returns an int status code.
	 */
	int logout(Context context);
    
	/**
	 * Binds the given imcode and nickname; webbind is passed as a string, not as a flag.
	 */
	int bindIM(Context context, String imcode, String imnickname, String  webbind);
    
	/**
	 * Removes the binding for imcode and returns an int status code.
	 */
	int unBind(Context context, String imcode);
    
	/**
	 * Looks up the binding for the given nickname; the answer is a QueryBindIM packet.
	 */
	QueryBindIM queryBindIM(Context context, String imnickname);
    
	/**
	 * Sends content to the address in to; no status is returned here.
	 */
	void chat(String to, String content);
    
	/**
	 * Joins the user's groups; UcClientListener.onUcGroupProgress is the listener hook for join
	 * progress.
	 */
	int joinUcGroups(Context context);
	
	/**
	 * @param room 会议室的名字
	 * @return
	 */
	MultiUserChat getMultiUserChat(String room);
	
	/**
	 * Sends a location request to the contact in to.
	 */
	void requestLocation(Context context, String to);
	
	/**
	 * Answers a location request; the error code and extra info are passed as doubles, inmap as
	 * text.
	 */
	void responseLocation(Context context, String to, double errcode, double errmoreinfo, String inmap);
}
