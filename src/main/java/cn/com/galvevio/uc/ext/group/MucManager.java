/*
 * Caches one MultiUserChat per group id, obtained from UcClient on first use, and acts on group
 * chats through that cache. joinAll walks UcGroup's group list and joins each room, stopping once
 * the client reports it is no longer running for the given connection. changeAllPresence and
 * sendMessage reach rooms through getMuc, leaveAllGroups leaves every cached room, and clear
 * empties the cache.
 */
package cn.com.galvevio.uc.ext.group;

import android.content.Context;

import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MucManager
{

  private static MucManager mucManager = null;

  /**
   * Only non-null chats from UcClient are stored, so a failed lookup is retried on the next getMuc
   * call.
   */
  private Map<String, MultiUserChat> mucMap = new HashMap<String, MultiUserChat>();

  private MucManager()
  {
  }

  public static MucManager getInstance()
  {
    if (mucManager == null)
    {
      synchronized (MucManager.class)
      {
        if (mucManager == null)
        {
          mucManager = new MucManager();
        }
      }
    }
    return mucManager;
  }

  // 通过群id获取Muc，没有则创建
  public MultiUserChat getMuc(String groupID)
  {
    MultiUserChat muc;
    if (mucMap.containsKey(groupID) && mucMap.get(groupID) != null)
    {
      muc = mucMap.get(groupID);
    }
    else
    {
      muc = UcClient.getInstance().getMultiUserChat(groupID);
      if (muc != null)
      {
        UiUtils.log(MucManager.class.getSimpleName(), "Create Muc Success!");
        mucMap.put(groupID, muc);
      }
    }

    return muc;
  }

  // Join Muc
  private void joinMuc(String groupID)
  {
    MultiUserChat muc = getMuc(groupID);
    if (muc != null)
    {
      try
      {
        // The nickname is the local id with "android" appended, e.g. id "1001" joins as
        // "1001android"; a failed join is printed and the loop in joinAll moves on.
        muc.join(UcClient.getInstance().getLocalUcID() + "android", UcClient.getInstance().getMyPresence());
        UiUtils.log(MucManager.class.getSimpleName(), "Join Muc Success!");
      }
      catch (XMPPException e)
      {
        e.printStackTrace();
      }
    }
  }

  // 加入所有群
  public void joinAll(Context context,XMPPConnection xmppCon)
  {
    // Any exception, including the group list changing during iteration, ends the loop silently,
    // leaving later groups unjoined.
    try
    {
      for (UcGroupItem ucGroupItem : UcGroup.getInstance().getUCGroupList())
      {
        if(!UcClient.getInstance().isRunning(context,xmppCon)){
          break;
        }
        joinMuc(ucGroupItem.getGroupid());
      }
    }catch (ConcurrentModificationException e)
    {}catch (Exception e)
    {
    }
  }
  
  
  public void changeAllPresence(Context context, Presence.Type type, Presence.Mode mode){
    
    if(!UcClient.getInstance().isRunning(context))return;
    
    for (UcGroupItem ucGroupItem : UcGroup.getInstance().getUCGroupList())
      {
        try
        {
          // If getMuc returns null, the resulting exception falls to the generic handler, is
          // logged, and the next group is still processed.
          getMuc(ucGroupItem.getGroupid()).changePresence(type, mode);
        }
        catch (IllegalArgumentException e)
        {
          UiUtils.log(this.getClass().getSimpleName(), "changeAllPresence-error:"+e.getMessage());
        }
        catch (Exception e)
        {
          UiUtils.log(this.getClass().getSimpleName(), "changeAllPresence-error:"+e.getMessage());
        }
      }
  }

  // send Message with Muc
  public void sendMessage(Context context, String groupID, String message)
  {
    // The first getMuc call creates and caches the chat, so the second call inside the try returns
    // the same instance.
    if(UcClient.getInstance().isRunning(context) && getMuc(groupID) != null){
      try
      {
        getMuc(groupID).sendMessage(message);
      }
      catch (XMPPException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  
  /**
   * Entries stay in mucMap after leaving; an IllegalStateException from one room is swallowed so
   * the remaining rooms are still left.
   */
  public void leaveAllGroups(){
    Collection<MultiUserChat> mucs = mucMap.values();
     
   Iterator<MultiUserChat> iter = mucs.iterator();
   while(iter.hasNext())
   {
     MultiUserChat muc = iter.next();
     
     try
     {
       muc.leave();
     }
     catch (IllegalStateException e)
     {
       
     }
     
   }
  }

  /**
   * Drops cached chats without leaving them; call leaveAllGroups first if the rooms should be
   * left.
   */
  public void clear()
  {
    mucMap.clear();
  }
}
