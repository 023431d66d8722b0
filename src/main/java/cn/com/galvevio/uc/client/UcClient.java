/*
 * Keeps one shared XMPP client session in the process: it builds a Smack connection, resolves the
 * server address through Nas, connects, authenticates, then loads the roster and the user's own
 * vCard and sends the first presence. init must run before login, because it stores the
 * credentials and clears the done flag. Every login stage checks that flag, so logout can stop a
 * login that is still running. The connection listener sorts closed-on-error events into "logged
 * in elsewhere" or "network error", and startReLoginThread uses those flags to retry in the
 * background. Results reach the UI through the registered UcClientListener list.
 */
package cn.com.galvevio.uc.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcClientInterface;
import cn.com.galvevio.uc.UcClientListener;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.UcReturnInfo;
import cn.com.galvevio.uc.ext.Nas;
import cn.com.galvevio.uc.ext.Sso;
import cn.com.galvevio.uc.ext.TgtUpdate;
import cn.com.galvevio.uc.ext.ThirdImManager;
import cn.com.galvevio.uc.ext.group.MucManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.packet.BindIM;
import cn.com.galvevio.uc.packet.LocationExtension;
import cn.com.galvevio.uc.packet.QueryBindIM;
import cn.com.galvevio.uc.packet.UnBindIM;
import cn.com.galvevio.uc.util.FileUtils;
import cn.com.galvevio.uc.util.UcErrorMsg;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.pubsub.packet.SyncPacketSend;
import org.json.JSONException;

/**
 * One instance holds all the session state; init, login, the relogin thread and the connection
 * callbacks all read and write these fields from different threads.
 */
public class UcClient implements UcClientInterface {

	/**
	 * volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile UcClient xmppClient = null;

	private String className = null;
	/**
	 * Starts true, init sets it false and logout sets it true; login and relogin check !done
	 * between steps and skip the rest once it turns true.
	 */
	private boolean done = true;
	/**
	 * Default address; resetXMPPConnection replaces host and port whenever Nas returns a
	 * "host:port" string.
	 */
	private String host = "203.0.113.1";
	private int port = 5222;
	private XMPPConnection xmppCon = null;// 全局的
	/**
	 * Presence chosen by init (invisible or available); sent after the first login, and the
	 * fallback for relogin when myPresence is null.
	 */
	private Presence loginPresence = null;
	/**
	 * Last presence passed through sendMyPresence; logout clears it when it disconnects, and the
	 * location methods copy its type and mode.
	 */
	private Presence myPresence = null;
	private Roster roster = null;
	private VCard myVCard = null;
	private String jid = null;
	private String uid = null;
	private String username = null;
	private String userName_ForLogin = null;
	private String password = null;
	private String resource = null;

	private ConnectivityManager connM = null;
	private NetworkInfo activeNetWork = null;
	private String netTypeName = "";// 记录当前网络连接类型

	/**
	 * Set when the server closes the stream with a conflict; while true, startReLoginThread does
	 * nothing.
	 */
	private boolean isLoginAnother = false;
	/**
	 * Set by any other close-on-error; startReLoginThread starts only while it is true, and only a
	 * successful relogin clears it.
	 */
	private boolean isNetError = false;

	/**
	 * Reset to Failed by init; replayed to each listener added later, so late subscribers still
	 * learn the group-join result.
	 */
	private int joinGroupsRet = UcRetCode.Failed;

	/**
	 * Copy-on-write so the invoke loops walk a snapshot while other threads add or remove
	 * listeners.
	 */
	private List<UcClientListener> clientListeners = new CopyOnWriteArrayList<UcClientListener>();

	/**
	 * last_SendPresence and now_SendPresence hold System.currentTimeMillis values that
	 * sendPresence compares against sendPresence_Interval.
	 */
	private long last_SendPresence = 0l;
	private long now_SendPresence = 0l;
	private long sendPresence_Interval = 500;// 500ms,即0.5s

	private UcPacketLog ucPacketLog = null;

	/**
	 * Registers the custom packet providers before any connection exists, then builds an
	 * unconnected connection for the default address; no network I/O happens until connect.
	 */
	private UcClient() {
		className = this.getClass().getSimpleName();
		new UcBaseProvider(ProviderManager.getInstance());
		xmppCon = createConnection(host, port);
	}

	/**
	 * Double-checked locking: the unsynchronized check keeps the common path lock-free, and the
	 * second check inside the lock stops two threads from both building an instance.
	 */
	public static UcClient getInstance() {
		if (xmppClient == null) {
			synchronized (UcClient.class) {
				if (xmppClient == null) {
					xmppClient = new UcClient();
				}
			}
		}
		return xmppClient;
	}

	// 扩展
	public XMPPConnection getXmppCon() {
		// Reads the field through the singleton, which is the same object as this one.
		return getInstance().xmppCon;
	}

	/**
	 * Only when UiUtils.isLogPacket is set; otherwise ucPacketLog stays null and startPacketLog
	 * and endPacketLog do nothing.
	 */
	private void initPacketLog(Context context) {
		if (UiUtils.isLogPacket) {
			ucPacketLog = new UcPacketLog(context);
		}
	}

	private void startPacketLog() {
		if (ucPacketLog != null) {
			// Called from connect, before authentication, so on the first login uid is still null
			// here; login assigns uid only after it succeeds.
			ucPacketLog.startRecord(xmppCon, uid);
		}
	}

	private void endPacketLog() {
		if (ucPacketLog != null) {
			ucPacketLog.endRecord();
		}
	}

	/**
	 * SASL is on and TLS is enabled. setSendPresence(false) stops Smack from announcing
	 * availability at login, because sendLoginPresence sends the chosen presence itself. Automatic
	 * reconnection is off, so startReLoginThread is the only retry path.
	 */
	private XMPPConnection createConnection(String host, int port) {
		// 配置连接
		ConnectionConfiguration config = new ConnectionConfiguration(host, port);
		config.setDebuggerEnabled(UiUtils.isDebug);
		config.setSASLAuthenticationEnabled(true);
		config.setSecurityMode(SecurityMode.enabled);
		config.setSendPresence(false);
		// 关闭自动重连
		config.setReconnectionAllowed(false);
		return new XMPPConnection(config);
	}

	// -------------------连接和登录
	// ----------------------------------------------------------------------
	private void resetXMPPConnection(String ipAndPort) {
		// Splits at the first colon, e.g. "im.example.com:5223" gives host "im.example.com" and
		// port 5223. Without a colon nothing changes; a non-numeric port throws
		// NumberFormatException. The new connection is unconnected and carries none of the
		// listeners from the old one.
		if (ipAndPort != null) {
			int p = ipAndPort.indexOf(":");
			if (p != -1) {
				host = ipAndPort.substring(0, p);
				port = Integer.parseInt(ipAndPort.substring(p + 1));
				xmppCon = createConnection(host, port);
				UiUtils.log(className, "resetConnectionByNas");
			}
		}
	}

	private void resetXMPPConnectionFromMain() {
		// Nas.getMain() is read again after update, so the reset uses the refreshed value; if the
		// update fails, the current connection is kept.
		int ret = Nas.update(Nas.getMain());// 网络不好时，可能会从服务器取不到最新的nas
		if (ret == UcRetCode.Success) {
			resetXMPPConnection(Nas.getMain());
		}
	}

	private void resetXMPPConnectionFromBackup() {
		int ret = Nas.update(Nas.getBackup());
		if (ret == UcRetCode.Success) {
			try {
				// The backup list is a JSON array and only its first entry is used; an empty or
				// null list keeps the current connection.
				if (Nas.getBackup() != null && Nas.getBackup().length() > 0)
					resetXMPPConnection(Nas.getBackup().getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes context so it can record the active network type after a successful connect, which
	 * isNetWorkOk later compares against.
	 */
	private int connect(Context context, XMPPConnection conn) {
		int ret = UcRetCode.Failed;
		// Make sure the connection is not already connected
		if (conn.isConnected()) {
			UiUtils.log(className, "Already connected");
			// Drops any existing session so connect always starts a new stream.
			conn.disconnect();
		}
		try {
			// The packet log starts before conn.connect so it also records the stream set-up.
			startPacketLog();// 先开启日志
			conn.connect();
			// 创建 ServiceDiscoveryManager 实例
			new ServiceDiscoveryManager(conn);
			// 获取网络类型名称
			setNetTypeName(context);
			// Success means only that the stream is open; authentication is done separately by
			// login.
			ret = UcRetCode.Success;
		} catch (XMPPException e) {
			FileUtils.saveCrashFile(host, e);
			UiUtils.log(className, "connect-error:" + e.getMessage());
			// Every XMPPException becomes NetError, and connect(Context) then falls back to the
			// backup address.
			ret = UcRetCode.NetError;
		}
		return ret;
	}

	private int connect(Context context) {
		// Tries the main address first and the backup only when that fails. If the backup update
		// fails too, the second attempt reuses the connection from the first.
		resetXMPPConnectionFromMain();
		int ret = connect(context, xmppCon);
		if (ret != UcRetCode.Success) {
			resetXMPPConnectionFromBackup();
			ret = connect(context, xmppCon);
		}
		return ret;
	}

	/**
	 * Returns a UcRetCode: Success, Failed when the connection is not open, or a code that
	 * UcErrorMsg maps from the exception message.
	 */
	private int login(XMPPConnection conn, String username, String password,
			String resource) {
		int ret = UcRetCode.Failed;
		try {
			if (conn.isAuthenticated()) {
				// Already authenticated as a JID that starts with this username means there is
				// nothing to do; any other user gets a fresh stream before the new login.
				if (conn.getUser().startsWith(username)) {
					return ret = UcRetCode.Success;
				} else {
					conn.disconnect();
					conn.connect();
				}
			}
			if (conn != null && conn.isConnected()) {
				conn.login(username, password, resource);
				ret = UcRetCode.Success;
			}
		} catch (XMPPException e) {
			// Every failure path disconnects, so a failed login never leaves a half-open stream
			// behind.
			conn.disconnect();
			FileUtils.saveCrashFile(host, e);
			String error_msg = e.getMessage();
			ret = UcErrorMsg.getRetFromErrorMsg(error_msg);

		} catch (IllegalStateException e) {
			conn.disconnect();
			FileUtils.saveCrashFile(host, e);
			String error_msg = e.getMessage();
			ret = UcErrorMsg.getRetFromErrorMsg(error_msg);
		}

		catch (Exception e) {
			conn.disconnect();
			FileUtils.saveCrashFile(host, e);
			String error_msg = e.getMessage();
			ret = UcErrorMsg.getRetFromErrorMsg(error_msg);
		}
		return ret;
	}

	public Presence getMyPresence() {
		return myPresence;
	}

	// 获取当前网络连接的类型名称
	private String getActiveNetTypeName(Context context) {
		if (context != null) {
			connM = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			activeNetWork = connM.getActiveNetworkInfo();
			if (activeNetWork != null && activeNetWork.isAvailable()) {
				return activeNetWork.getTypeName();
			}
		}
		return null;
	}

	// 检查网络是否正常，判断当前网络和当前访问异步连接是否是同一种连接
	private boolean isNetWorkOk(Context context) {
		// True only when the current type name equals the one recorded at connect time: connected
		// over "WIFI", now on "MOBILE", gives false, so isRunning reports the session as down
		// after a network switch.
		String activeTypeName = getActiveNetTypeName(context);
		if (activeTypeName != null && activeTypeName.equals(netTypeName)) {
			return true;
		}
		return false;
	}

	/**
	 * With no available network, netTypeName keeps its earlier value, which is "" before the first
	 * connect.
	 */
	private void setNetTypeName(Context context) {
		ConnectivityManager connM = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetWork = connM.getActiveNetworkInfo();
		if (activeNetWork != null && activeNetWork.isAvailable()) {
			netTypeName = activeNetWork.getTypeName();
		}
	}

	// 获取当前异步连接使用的网络类型名称，如wifi,mobile等
	public String getNetTypeName() {
		return netTypeName;
	}

	/**
	 * All three must hold: same network type as at connect, a connection, and authentication.
	 */
	public boolean isRunning(Context context, XMPPConnection xmppCon) {
		return isNetWorkOk(context) && (xmppCon != null)
				&& (xmppCon.isAuthenticated());
	}

	public boolean isRunning(Context context) {
		return isRunning(context, xmppCon);
	}

	/**
	 * The context is ignored; unlike isRunning, this skips the network-type check.
	 */
	public boolean isConnected(Context context) {
		return (xmppCon != null) && (xmppCon.isAuthenticated());
	}

	public void sendPresence(Presence presence, boolean isAllwaysSend) {
		now_SendPresence = System.currentTimeMillis();
		// Throttle: if the last send was at 1000 ms and now is 1300, the gap of 300 is not over
		// 500, so the packet is dropped unless isAllwaysSend; at 1600 the gap is 600, so it is
		// sent and 1600 becomes the new mark.
		if (now_SendPresence - last_SendPresence > sendPresence_Interval) {
			last_SendPresence = now_SendPresence;
			xmppCon.sendPacket(presence);
		} else if (isAllwaysSend) {
			// Forced sends do not move last_SendPresence, so they never delay the next throttled
			// send.
			xmppCon.sendPacket(presence);
			UiUtils.log("UcClient","Send Presence,to=" + presence.getTo());
		} else {
			UiUtils.log("UcClient","can not send Presence,because so fast,to="+ presence.getTo());
		}

	}

	// sendPresence防止短时间内重复发送
	public void sendPresence(Context context, Presence presence) {
		// With a context the send also needs the network-type check; with null only authentication
		// is needed. Both paths are non-forced and can be dropped by the throttle.
		if (context != null) {
			if (isRunning(context)) {
				sendPresence(presence, false);
			}
		} else {
			if ((xmppCon != null) && (xmppCon.isAuthenticated())) {
				sendPresence(presence, false);
			}
		}

	}

	public void changeMyPresence(Context context, Type type, Mode mode) {
		// Only recorded as myPresence when the session is running; otherwise nothing is sent.
		Presence p = new Presence(type);
		p.setMode(mode);
		sendMyPresence(context, p);
	}

	// 发送并记录自己的状态
	private void sendMyPresence(Context context, Presence presence) {
		// myPresence is updated even when the throttle drops the packet, since sendPresence does
		// not report whether it sent.
		if ((isRunning(context)) && (presence != null)) {
			sendPresence(presence, false);
			myPresence = presence;
		}
	}

	private void sendMyPresence(Context context) {
		// Restores the last own status for relogin: myPresence first, then loginPresence, else
		// plain available.
		Presence presence = new Presence(Type.available);
		if (myPresence != null) {
			presence.setType(myPresence.getType());
			presence.setMode(myPresence.getMode());
		} else if (loginPresence != null) {
			presence.setType(loginPresence.getType());
			presence.setMode(loginPresence.getMode());
		}
		sendMyPresence(context, presence);
	}

	private void sendLoginPresence(Context context) {
		// Ensures a presence exists even if login runs without init having set one.
		if (loginPresence == null) {
			loginPresence = new Presence(Type.available);
		}
		sendMyPresence(context, loginPresence);
	}

	// 上线好友插入到头部，否则依次加入到尾部
	private void addRosterEntryToList(List<RosterEntry> list, RosterEntry re) {
		// 判断改好友是否上线
		Presence p = roster.getPresence(re.getUser());
		// 上线就插入到头部，否则插入尾部
		if (p != null && p.getType().equals(Presence.Type.available)) {
			// Online entries go to the front, so the last one found comes first: A online, B
			// offline, C online gives [C, A, B]. Needs roster to be non-null.
			list.add(0, re);
		} else {
			list.add(re);
		}
	}

	protected void printRosterEntry(RosterEntry re) {
		UiUtils.log(className, "----------------------------");
		UiUtils.log(className, "User=" + re.getUser());
		UiUtils.log(className, "Name=" + re.getName());
		UiUtils.log(className, "nick=" + re.getNick());
		UiUtils.log(className, "avatar=" + re.getAvatar());
		UiUtils.log(className, "mood=" + re.getMood());
		UiUtils.log(className, "type=" + re.getType());
		UiUtils.log(className, "----------------------------");

	}

	// 取RosterInfo列表数据
	private List<RosterInfo> getRosterInfoList(Context context, Roster roster) {
		// Builds one RosterInfo per named group, then always appends "other" and "stranger" last,
		// even when they are empty or roster is null.
		List<RosterInfo> rosterInfoList = new ArrayList<RosterInfo>();
		// 处理其他分组
		String other = context.getString(R.string.group_other_contacts);
		List<RosterEntry> list_ohter = new ArrayList<RosterEntry>();
		// 处理陌生人分组
		String stranger = context.getString(R.string.GroupName_Stranger);
		List<RosterEntry> list_stranger = new ArrayList<RosterEntry>();
		if (roster != null) {
			Collection<RosterGroup> m = roster.getGroups();
			for (RosterGroup rg : m) {
				String groupName = rg.getName();
				UiUtils.log(className, "RosterGroup-name:" + groupName);
				Collection<RosterEntry> res = rg.getEntries();
				List<RosterEntry> list = new ArrayList<RosterEntry>();
				for (RosterEntry re : res) {
					// Mutual (both) or outgoing (to) subscriptions count as friends and are sorted
					// by group name; incoming-only (from) entries go to strangers; entries of any
					// other type are skipped.
					if (re.getType().equals(ItemType.both)
							|| re.getType().equals(ItemType.to)) {

						// 其他分组
						if (groupName.compareTo(other) == 0) {
							addRosterEntryToList(list_ohter, re);
						}
						// 陌生人分组
						else if (groupName.compareTo(stranger) == 0) {
							addRosterEntryToList(list_stranger, re);
						}
						// 加入UcFriend
						else {
							addRosterEntryToList(list, re);
						}
					}
					// 陌生人
					else if (re.getType().equals(ItemType.from)) {
						addRosterEntryToList(list_stranger, re);
					}

				}

				// 将分组添加到RosterInfo
				if (groupName.compareTo(other) != 0
						&& groupName.compareTo(stranger) != 0) {
					rosterInfoList.add(new RosterInfo(rg.getName(), list));
				}

			}
			// 添加其他好友
			for (RosterEntry re : roster.getUnfiledEntries()) {
				re = roster.getEntry(re.getUser());
				if (re.getType().equals(ItemType.both)
						|| re.getType().equals(ItemType.to)) {
					addRosterEntryToList(list_ohter, re);

				}
				// 陌生人
				else if (re.getType().equals(ItemType.from)) {
					addRosterEntryToList(list_stranger, re);
				}
			}

		}

		rosterInfoList.add(new RosterInfo(other, list_ohter));

		rosterInfoList.add(new RosterInfo(stranger, list_stranger));
		return rosterInfoList;
	}

	public void setVersion(String version) {
		// A null version is ignored; Bind.setVersion is a static call, so it affects later
		// resource binds.
		if (version != null) {
			Bind.setVersion(version);
		}

	}

	private void setLoginPresence(boolean invisible) {
		Presence p;

		if (invisible) {
			p = new Presence(Type.invisible);
		} else {
			p = new Presence(Type.available);
		}
		// The mode is available either way; only the type sets invisibility.
		p.setMode(Mode.available);
		// 设置好用户状态
		loginPresence = p;
	}

	// 同步获取回应
	public Packet getReply(Packet packet) throws XMPPException {
		// Blocks until the reply arrives; with no connection it returns null without sending.
		if (xmppCon != null) {
			return SyncPacketSend.getReply(xmppCon, packet);
		}
		return null;

	}

	@Override
	public int bindIM(Context context, String to, String userName,
			String password) {
		int ret = UcRetCode.Failed;
		// Success only on a RESULT reply; when not running nothing is sent, and exceptions are
		// printed and give Failed.
		if (isRunning(context)) {
			try {
				IQ iq = (IQ) SyncPacketSend.getReply(xmppCon, new BindIM(to,
						userName, password));
				if (iq != null && iq.getType().equals(IQ.Type.RESULT)) {
					ret = UcRetCode.Success;
				}
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public int unBind(Context context, String to) {
		int ret = UcRetCode.Failed;
		if (isRunning(context)) {
			try {
				IQ iq = (IQ) SyncPacketSend
						.getReply(xmppCon, new UnBindIM(to));
				if (iq != null && iq.getType().equals(IQ.Type.RESULT)) {
					ret = UcRetCode.Success;
				}
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public QueryBindIM queryBindIM(Context context, String to) {
		QueryBindIM qb = null;
		if (isRunning(context)) {
			try {
				// Expects the reply to be a Registration and reads its username and password
				// attributes; returns null when not running, on an error reply or on an exception.
				IQ iq = (IQ) SyncPacketSend.getReply(xmppCon, new QueryBindIM(
						to));
				if (iq != null && iq.getType().equals(IQ.Type.RESULT)) {
					Registration reg = (Registration) iq;
					qb = new QueryBindIM();
					qb.setUserName(reg.getAttributes().get("username"));
					qb.setPassword(reg.getAttributes().get("password"));
				}
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return qb;
	}

	// --------------登陆相关处理---------------------------
	@Override
	public void init(String username, String password, boolean isInvisible,
			boolean isAcceptGroupMsg, boolean isOpenVibrator, boolean isMutely,
			Context context) {
		// Must run before login: clearing done lets the login steps proceed. The resource is
		// always "android", and the flags and group result from the previous session are reset.
		done = false;
		this.username = username;
		this.password = password;
		resource = "android";
		setUserNameForLogin(username);
		setLoginPresence(isInvisible);
		isNetError = false;
		isLoginAnother = false;
		joinGroupsRet = UcRetCode.Failed;
		// 重新设置群消息接收、震动、静音
		UcPacketManager.getInstance().setAccessGroupMsg(isAcceptGroupMsg);
		UcPacketManager.getInstance().setOpenVibrator(isOpenVibrator);
		UcPacketManager.getInstance().setMutely(isMutely);
		UcPacketManager.getInstance().setContext(context);

		// 其他im初始化
		ThirdImManager.getInstance().init();
	}

	private void setUserNameForLogin(String username) {
		// 转换为登录用的用户名
		this.userName_ForLogin = UcUtils.emailEncode(username);
	}

	@Override
	public String getLocalUcID() {
		return uid;
	}

	/**
	 * The SSO path tries HTTPS, then HTTP if that fails and done is still false. Listeners are
	 * attached right after connect and before authentication. The returned info keeps the SSO
	 * message, but its retcode is overwritten with the final result.
	 */
	private UcReturnInfo login(Context context, boolean isSINASSO) {
		int retcode = UcRetCode.Success;
		UcReturnInfo retInfo = new UcReturnInfo(retcode, "");
		if (isSINASSO) {
			retInfo = Sso.getInstance().requestByHTTPS(username, password);
			retcode = retInfo.getRetcode();
			if (retInfo.getRetcode() != UcRetCode.Success && !done) {
				retInfo = Sso.getInstance().requestByHTTP(username, password);
				retcode = retInfo.getRetcode();
			}
		}
		if (retcode == UcRetCode.Success && !done) {
			retcode = connect(context);
			if (retcode == UcRetCode.Success && !done) {
				addPacketListener(UcPacketManager.getInstance()
						.getPacketListener());
				addConnectionListener();
				// sso登录
				if (isSINASSO) {
					// SSO login authenticates with the UCID-derived bare JID and the original
					// password.
					uid = Sso.getInstance().getUid();
					// 转化ucid
					jid = UcUtils.getFriendBareJidByUCID(uid);
					// ucid登录
					retcode = login(xmppCon, jid, password, resource);
				} else {
					// uc自己的登录
					retcode = login(xmppCon, userName_ForLogin, password,
							resource);
					if (retcode == UcRetCode.Success) {
						// Here uid comes from the JID the server assigned; a null JID is treated
						// as a failure.
						jid = xmppCon.getUser();
						if (jid != null) {
							uid = UcUtils.getUcID(jid);
							// 设置ticket
							Sso.getInstance().setTicket(username, password);
						} else {
							retcode = UcRetCode.Failed;
						}
					}

				}
				// If done turned true part-way, the roster and vCard are skipped, yet retcode may
				// still be Success; callers check !done again.
				if (retcode == UcRetCode.Success && !done) {
					roster = xmppCon.getRoster();
					// Manual mode stops Smack from auto-accepting incoming subscription requests.
					roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
					myVCard = getVCard();
				}
			}
		}

		retInfo.setRetcode(retcode);
		return retInfo;
	}

	@Override
	public UcReturnInfo login(Context context) {
		// Always takes the non-SSO path. On failure, or if logout happened during login, it runs
		// logout(context, false), which leaves done true.
		initPacketLog(context);
		UcReturnInfo retInfo = login(context, false);
		if (retInfo.getRetcode() == UcRetCode.Success && !done) {
			sendLoginPresence(context);
			// 启动票据更新
			TgtUpdate.getInstance().regularUpdate();
		} else {
			logout(context, false);
		}
		return retInfo;
	}

	private void doClearBeforeRelogin() {
		if (xmppCon != null) {
			// The listeners are removed before login adds them again, so a relogin on the same
			// connection does not deliver each packet twice.
			xmppCon.removeConnectionListener(connectionListener);
			removePacketListener(UcPacketManager.getInstance()
					.getPacketListener());
			MucManager.getInstance().clear();
		}
	}

	private UcReturnInfo reLogin(Context context) {
		// Unlike login, it restores the previous own presence and does not log out on failure.
		doClearBeforeRelogin();
		UcReturnInfo retInfo = login(context, false);
		if (retInfo.getRetcode() == UcRetCode.Success && !done) {
			sendMyPresence(context);
			// 启动票据更新
			TgtUpdate.getInstance().regularUpdate();
		}
		return retInfo;
	}

	public synchronized void startReLoginThread(final Context context) {
		// Runs only when not replaced by another login and a network error was flagged. isNetError
		// stays true until an attempt succeeds, so each call while it is set starts another
		// thread.
		if (!isLoginAnother) {
			if (isNetError) {
				// 当前状态：开始连接
				invokeReconnecting();
				Thread ReLoginThread = new Thread() {
					UcReturnInfo retInfo = null;
					// Up to 10 attempts, each after a 2000 ms sleep, so about 20 seconds plus the
					// login time; attempts are skipped once done is true.
					int count = 10;
					int reLoginInterval = 2000;

					@Override
					public void run() {
						// Gives this worker thread a Looper, which Android requires before any
						// Handler can be created on it.
						Looper.prepare();
						for (int i = 0; i < count; i++) {
							if (!done) {
								try {
									Thread.sleep(reLoginInterval);
								} catch (InterruptedException e) {
									e.printStackTrace();
									UiUtils.log(UcClient.this.className,
											"reLogin failed!");
								}
								retInfo = reLogin(context);
								if (retInfo.getRetcode() == UcRetCode.Success) {
									isNetError = false;
									// 当前状态：连接成功
									invokeReconnectionSuccessful();

									UiUtils.log(UcClient.this.className,
											"reLogin success!");
									if (!done) {
										// 其他im重新登录
										ThirdImManager.getInstance().reLogin(
												context);
										// 加入群
										if (joinGroupsRet != UcRetCode.Success) {
											joinUcGroups(context);
										}
										// 重新加入所有群聊
										else {
											MucManager.getInstance().joinAll(
													context, xmppCon);
										}
									}
									return;// 退出当前循环

								}
							}
						}
					}
				};
				ReLoginThread.start();
			}
		}

	}

	@Override
	public int joinUcGroups(Context context) {
		// The request always runs; its result is stored and broadcast only when the session is
		// still running.
		int retCode = UcGroup.getInstance().requestUcGroupList();
		if (isRunning(context)) {
			joinGroupsRet = retCode;
			invokeJoinGroupsListener(joinGroupsRet);
		}
		return retCode;
	}

	private void disConnection(XMPPConnection xmppCon) {
		if (xmppCon != null) {
			xmppCon.disconnect();
		}
	}

	@Override
	public int logout(Context context) {
		return logout(context, false);
	}

	public int logout(Context context, boolean isKill) {
		// Set first, so any login or relogin still in flight stops at its next done check.
		done = true;

		// 停止更新票据
		TgtUpdate.getInstance().stop();

		// 清理内存缓存图片
		UcAvaterManager.getInstance().clear();
		UcPictureManager.getInstance().clear();

		// 清理在PacketManger中的数据
		UcPacketManager.getInstance().clear();

		UcGroup.getInstance().clear();

		// 清除其他im数据
		ThirdImManager.getInstance().clear();

		if (xmppCon != null) {
			// 取消监听
			xmppCon.removeConnectionListener(connectionListener);
			// 取消PacketListener
			removePacketListener(UcPacketManager.getInstance()
					.getPacketListener());

			// Running: leave the rooms, then disconnect. Not running but on the same network type:
			// disconnect without leaving. No matching network: only isKill does anything, and it
			// ends this process.
			if (isRunning(context)) {
				// disConnect
				UiUtils.log(getSimpleName(context) + "0000000000000",
						"isNetWork============");
				MucManager.getInstance().leaveAllGroups();
				MucManager.getInstance().clear();
				disConnection(xmppCon);
				myPresence = null;
				endPacketLog();
			} else {
				MucManager.getInstance().clear();
				if (isNetWorkOk(context)) {// 有网络链接
					disConnection(xmppCon);
					myPresence = null;
					endPacketLog();
					UiUtils.log(getSimpleName(context) + "1",
							"isNetWork============");
				} else {
					if (isKill) {
						endPacketLog();
						UiUtils.log(getSimpleName(context) + "2",
								"killProcess=================");
						// kill
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				}
			}
		}
		UiUtils.log(getSimpleName(context), "UcClient logout success!");
		// Always Success, whatever path was taken.
		return UcRetCode.Success;
	}

	private String getSimpleName(Context context) {
		return (context != null) ? context.getClass().getSimpleName() : this
				.getClass().getSimpleName();
	}

	// --------------roster相关处理---------------------------
	public Roster getRoster() {
		return roster;
	}

	// 取rosterInfoList列表数据
	@Override
	public List<RosterInfo> getRosterInfoList(Context context) {
		// Empty until login has loaded a roster, apart from the two fixed groups.
		return getRosterInfoList(context, roster);
	}

	@Override
	public RosterEntry getRosterEntryByUser(String user) {
		return roster != null ? roster.getEntry(user) : null;
	}

	@Override
	public Presence getPresenceOfUser(String user) {
		return roster != null ? roster.getPresence(user) : null;
	}

	@Override
	public String getFriendName(RosterEntry re, boolean isReturnUid) {
		// Fallback order is name, then nick, then, if isReturnUid, the decoded UCID from the JID;
		// an empty string counts as missing. With isReturnUid false the result can be null.
		String name = null;
		if (re != null) {
			name = re.getName();
			if (name == null || name.equals("")) {
				name = re.getNick();
				if (name == null || name.equals("")) {
					if (isReturnUid) {
						name = UcUtils.emailDecode(UcUtils.getUcID(re
								.getUser()));
					} else {
						name = null;
					}
				}
			}
		}
		return name;

	}

	@Override
	public int modifyFriendName(Context context, String user, String name) {
		int ret = UcRetCode.Failed;
		// Success means only that the entry was found and setName was called.
		if (isRunning(context)) {
			RosterEntry re = getRosterEntryByUser(user);
			if (re != null) {
				re.setName(name);
				ret = UcRetCode.Success;
			}
		}
		return ret;
	}

	// 取好友或者群vCard
	@Override
	public VCard getVCard(String bareJid) {
		VCard card = null;
		// Returns null when not authenticated, when bareJid is null, or when loading fails.
		if ((xmppCon.isAuthenticated()) && (bareJid != null)) {
			try {
				card = new VCard(true);
				card.load(xmppCon, bareJid);
			} catch (XMPPException e) {
				e.printStackTrace();
				card = null;
			}
		}
		return card;
	}

	// 获取自己的vCard
	public VCard getVCard() {
		VCard vCard = null;
		// Used by login to fill myVCard; null when not authenticated or when loading fails.
		if ((xmppCon.isAuthenticated())) {
			try {
				vCard = new VCard(true);
				vCard.load(xmppCon);
			} catch (XMPPException e) {
				vCard = null;
				e.printStackTrace();
			}
		}
		return vCard;
	}

	// 内存保存下，登录时就获取下自己的vCard
	@Override
	public VCard getMyVCard() {
		return myVCard;
	}

	@Override
	public String getMyNickName() {
		return myVCard != null ? myVCard.getNickName() : null;
	}

	public String getMyNickName(String defaultNick) {
		// Falls back to defaultNick when there is no vCard or it has no nickname.
		return (myVCard != null && myVCard.getNickName() != null) ? myVCard
				.getNickName() : defaultNick;
	}

	// --------------功能性操作---------------------------------------
	@Override
	public void requestLocation(Context context, String to) {
		// Does nothing until an own presence has been sent; it copies that type and mode so the
		// request does not change the visible status. The send is throttled and can be dropped.
		if (myPresence != null) {
			Presence locationPresence = new Presence(myPresence.getType());
			if (to != null) {
				locationPresence.setTo(to);
			}
			locationPresence.setMode(myPresence.getMode());
			locationPresence.addExtension(new LocationExtension(
					LocationExtension.Type.request));
			sendPresence(context, locationPresence);
		}
	}

	// 回复位置信息给请求者
	@Override
	public void responseLocation(Context context, String to, double mapx,
			double mapy, String address) {
		// Same rules as requestLocation; the reply carries the coordinates and address in the
		// extension.
		if (myPresence != null) {
			Presence responsePresence = new Presence(myPresence.getType());
			if (to != null) {
				responsePresence.setTo(to);
			}
			responsePresence.setMode(myPresence.getMode());
			responsePresence.addExtension(new LocationExtension(
					LocationExtension.Type.response, mapx, mapy, address));
			sendPresence(context, responsePresence);
		}
	}

	// 异步
	@Override
	public void chat(String user, String body) {
		// The chat is created even when offline; the message is sent only when connected and
		// authenticated, and send errors are only printed.
		Chat newChat = xmppCon.getChatManager().createChat(user, null);
		try {
			if (xmppCon.isConnected() && xmppCon.isAuthenticated()) {
				newChat.sendMessage(body);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addFriend(Context context, String uid, String name,
			String[] groups) {
		if (isRunning(context) && roster != null) {
			// The UCID is turned into a bare JID. A both/to entry is already a friend and only
			// triggers a toast; otherwise createEntry adds it with the given name and groups.
			RosterEntry re = getRosterEntryByUser(UcUtils
					.getFriendBareJidByUCID(uid));
			if (re != null
					&& (re.getType().equals(ItemType.both) | re.getType()
							.equals(ItemType.to))) {
				UiUtils.ucToast(context, R.string.info_in_your_roster_already);
			} else {
				try {
					roster.createEntry(UcUtils.getFriendBareJidByUCID(uid),
							name, groups);
					UiUtils.ucToast(context, R.string.add_friend_send_success);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int deleteFriend(Context context, String user) {
		int ret = UcRetCode.Failed;
		// Failed when not running, when the user is not in the roster, or when removal throws.
		if (isRunning(context)) {
			RosterEntry re = getRosterEntryByUser(user);
			if (re != null) {
				try {
					roster.removeEntry(re);
					ret = UcRetCode.Success;
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	@Override
	public MultiUserChat getMultiUserChat(String groupId) {
		// Returns a new MultiUserChat on every call, or null when not connected.
		return xmppCon.isConnected() ? new MultiUserChat(xmppCon,
				UcUtils.getGroupBareJidByUCID(groupId)) : null;
	}

	// -------------------------listener---------------------------------------
	// 被挤下需要处理UI界面
	public void invokeLoginAnotherLisetener() {
		for (UcClientListener ul : clientListeners) {
			ul.loginAnotherAndroidPhone();
		}
	}

	public void invokeNetWorkErrorListener() {
		for (UcClientListener ul : clientListeners) {
			ul.netWorkError();
		}
	}

	// 加入群进度
	public void invokeJoinGroupsListener(int ret) {
		for (UcClientListener ul : clientListeners) {
			ul.onUcGroupProgress(ret);
		}
	}

	// 开始连接
	private void invokeReconnecting() {
		for (UcClientListener ul : clientListeners) {
			ul.reconnecting();
		}
	}

	// 连接成功
	private void invokeReconnectionSuccessful() {
		for (UcClientListener ul : clientListeners) {
			ul.reconnectionSuccessful();
		}
	}

	// UcClientListener处理扩展
	private void checkXMPPConnectionAndInvoke() {
		// Being replaced by another login takes priority; a network error is reported only when
		// the connection is actually closed. Every registered listener is notified, not just a
		// newly added one.
		if (isLoginAnother) {
			this.invokeLoginAnotherLisetener();
		} else {
			if (xmppCon != null && !xmppCon.isConnected()) {
				this.invokeNetWorkErrorListener();
			}
		}

	}

	/**
	 * A single instance, so removeConnectionListener in logout and doClearBeforeRelogin finds the
	 * same object that addConnectionListener added.
	 */
	ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void connectionClosed() {
			UiUtils.log(className, "connectionClosed()");
		}

		// stream:error 且 conflict 表示用户在其他地方登录，否则按网络错误处理
		@Override
		public void connectionClosedOnError(Exception e) {
			UiUtils.log(className, "connectionClosedOnError() "
					+ e.getMessage());
			// Needs both "stream:error" and "conflict" in the message; a null message counts as a
			// network error. Neither branch reconnects here; startReLoginThread reads isNetError
			// when it is called.
			if (e.getMessage() != null && e.getMessage().contains("stream:error")
					&& e.getMessage().contains("conflict")) {
				isLoginAnother = true;
				invokeLoginAnotherLisetener();
			} else {
				isNetError = true;
				invokeNetWorkErrorListener();
			}

		}

		@Override
		public void reconnectingIn(int seconds) {
			// Smack reconnection is disabled in createConnection, so the reconnection callbacks
			// only log.
			UiUtils.log(className, "reconnectingIn() " + seconds);

		}

		@Override
		public void reconnectionSuccessful() {
			UiUtils.log(className, "reconnectionSuccessful()");
		}

		@Override
		public void reconnectionFailed(Exception e) {
			UiUtils.log(className, "reconnectionFailed() " + e.getMessage());
		}
	};

	public void addConnectionListener() {
		// Only attaches when connected; login calls it right after connect succeeds.
		if (xmppCon != null && xmppCon.isConnected()) {
			xmppCon.addConnectionListener(connectionListener);
		}
	}

	// ------------------Listeners-------------------------------
	@Override
	public void addUcClientListener(UcClientListener ucClientListener) {
		// Duplicates are ignored. The new listener then gets the stored group result, and the
		// current kick or network state is replayed to all listeners.
		if (!clientListeners.contains(ucClientListener)) {
			clientListeners.add(ucClientListener);
		}
		// 联网错误，账号再挤
		if (ucClientListener != null) {
			// 通知当前加入群进度
			ucClientListener.onUcGroupProgress(joinGroupsRet);

			checkXMPPConnectionAndInvoke();
		}
	}

	@Override
	public void removeUcClientListener(UcClientListener ucClientListener) {
		clientListeners.remove(ucClientListener);
	}

	@Override
	public void addPacketListener(PacketListener packetListener) {
		// Accepts every packet, so the listener sees all traffic on the connection.
		PacketFilter myFilter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		};

		if (xmppCon != null) {
			xmppCon.addPacketListener(packetListener, myFilter);
		}

	}

	@Override
	public void addPacketListener(PacketListener packetListener,
			PacketFilter packetFilter) {
		if (xmppCon != null) {
			xmppCon.addPacketListener(packetListener, packetFilter);
		}
	}

	@Override
	public void removePacketListener(PacketListener packetListener) {
		if (xmppCon != null) {
			xmppCon.removePacketListener(packetListener);
		}
	}

	@Override
	public void addRosterListener(RosterListener rosterListener) {
		// Ignored before the first login, when roster is null. Listeners belong to the current
		// roster object, so one picked up later from a new connection needs them added again.
		if (roster != null) {
			roster.addRosterListener(rosterListener);
		}

	}

	@Override
	public void removeRosterListener(RosterListener rosterListener) {
		if (roster != null) {
			roster.removeRosterListener(rosterListener);
		}
	}

}
