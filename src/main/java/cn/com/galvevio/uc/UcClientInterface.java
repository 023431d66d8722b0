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
	 * @param username 	登录名
	 * @param password 	密码
	 * @param isInvisible 	是否隐身登录
	 * @param isAcceptGroupMsg 是否接收群消息
	 * @param isOpenVibrator 	是否开启震动
	 * @param isMutely 	是否静音
	 * @param context	Context
	 */
	void init(String username, String password, boolean isInvisible, 
			boolean isAcceptGroupMsg, boolean isOpenVibrator, boolean isMutely, Context context);
	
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
	 * Returns the name to show for the entry; with no name or nick, the flag selects the entry's
	 * uid or null.
	 */
	String getFriendName(RosterEntry entry, boolean isReturnUid);
	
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
	 * Binds the account userName with its password at the gateway to.
	 */
	int bindIM(Context context, String to, String userName, String  password);
    
	/**
	 * Removes the binding for imcode and returns an int status code.
	 */
	int unBind(Context context, String imcode);
    
	/**
	 * Looks up the binding at the gateway to; the answer is a QueryBindIM packet.
	 */
	QueryBindIM queryBindIM(Context context, String to);
    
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
	 * Answers a location request with my position mapx, mapy and its address.
	 */
	void responseLocation(Context context, String to, double mapx, double mapy, String address);
}
