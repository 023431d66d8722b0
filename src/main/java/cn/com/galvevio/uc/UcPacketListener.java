package cn.com.galvevio.uc;

import cn.com.galvevio.uc.client.MessageInfo;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

/**
 * 包监听器<br />
 * presence<br />
 * message<br />
 *
 */
public interface UcPacketListener {

	/**
	 * 会话联系人，presence的显示
	 * 
	 * @param presence
	 *            对应联系人
	 */
	void processPresence(Presence presence);

	/**
	 * 对应联系人
	 * 
	 * @param message
	 */
	void processMessage(Message message);
	
	/**
	 * Receives a message together with its date and picture data, unlike processMessage, which
	 * gets only the Smack packet.
	 */
	void processMessageInfo(MessageInfo messageInfo);

	/**
	 * 最近联系人列表变化,接收到消息或 发送消息UI会话列表也会变化
	 * 
	 * @param emailFrom
	 */
	void recentListChanged(String emailFrom);

	/**
	 * 总未读消息变化
	 * 
	 * @param messageCount
	 */
	void messageCountChanged(int messageCount);

}
