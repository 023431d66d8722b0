/*
 * Tracks binding and login state for three external IM gateways, each addressed by a fixed domain
 * string and identified by a Type constant. Bind, unbind, query, login and logout calls go through
 * UcClient with the domain for the given Type. Successful results are recorded in a ThirdImInfo
 * per Type, created on first use. init registers ucPacketListener with UcPacketManager and clear
 * removes it. While it is registered, an "available" presence from a gateway domain tells
 * listeners the start succeeded, and an error message from one marks it logged out and reports
 * failure.
 */
package cn.com.galvevio.uc.ext;

import android.content.Context;

import cn.com.galvevio.uc.UcPacketListener;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.packet.QueryBindIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public class ThirdImManager
{
  private static ThirdImManager thirdImManager = null;

  private String domain_weibo = "weibo.uc.galvevio.com.cn";

  private String domain_msn = "msn.uc.galvevio.com.cn";

  private String domain_gtalk = "gtalk.uc.galvevio.com.cn";
  /**
   * Keyed by Type.toString(), the enum constant's name; entries are created on demand by
   * getThirdIM and stay in the map after unBindIM, which only resets them.
   */
  private Map<String, ThirdImInfo> map_Im = new HashMap<String, ThirdImInfo>();

  private List<ThirdImListener> listeners = new ArrayList<ThirdImListener>();

  private ThirdImManager()
  {

  }

  public static ThirdImManager getInstance()
  {
    if (thirdImManager == null)
    {
      synchronized (ThirdImManager.class)
      {
        if (thirdImManager == null)
        {
          thirdImManager = new ThirdImManager();
        }
      }
    }
    return thirdImManager;
  }

  /**
   * Empties cached state and listeners before registering the packet listener, so any listener
   * added before init is dropped.
   */
  public void init()
  {
    map_Im.clear();
    listeners.clear();

    UcPacketManager.getInstance().addPacketListener(ucPacketListener);
  }

  /**
   * Only unregisters the packet listener; the map and listener list keep their contents until the
   * next init.
   */
  public void clear()
  {
    UcPacketManager.getInstance().removePacketListener(ucPacketListener);
  }

  public UcPacketListener ucPacketListener = new UcPacketListener()
  {

    @Override
    public void processMessageInfo(MessageInfo msgInfo)
    {

    }

    @Override
    public void processPresence(Presence presence)
    {
      invokeStartSuccessful(presence);
    }

    @Override
    public void recentListChanged(String fromId)
    {

    }

    @Override
    public void messageCountChanged(int count)
    {

    }

    // Only error-typed messages are inspected, and processImMessage ignores any that do not come
    // from one of the three gateway domains.
    @Override
    public void processMessage(Message message)
    {
      if (message.getType().equals(Message.Type.error))
      {
        processImMessage(message);
      }
    }
  };

  /**
   * The sender is compared by exact string equality, so a from value with anything before or after
   * the domain matches no branch.
   */
  private void processImMessage(Message msg)
  {
    String from = msg.getFrom();

    if (from.equals(domain_weibo))
    {
      invokeStartFailed(Type.weibo, msg.getBody());
    }
    else if (from.equals(domain_msn))
    {
      invokeStartFailed(Type.msn, msg.getBody());
    }
    else if (from.equals(domain_gtalk))
    {
      invokeStartFailed(Type.gtalk, msg.getBody());
    }
  }

  /**
   * Clears the login flag before notifying, so a listener that reads getThirdIM(type) already sees
   * isLogin false.
   */
  private void invokeStartFailed(Type type, String error)
  {
    getThirdIM(type).setLogin(false);

    for (ThirdImListener listener : listeners)
    {
      listener.startfailed(type, error);
    }
  }

  private void invokeStartSuccessful(Presence p)
  {
    Type type = getTypeByFrom(p.getFrom());

    if (type != null)
    {
      String PStatus = p.getStatus();

      // Success needs both a known gateway sender and status text equal to "available"; a null or
      // any other status is ignored.
      if (PStatus != null && PStatus.equals("available"))
      {
        for (ThirdImListener listener : listeners)
        {
          listener.startSuccessfull(type);
        }
      }
    }
  }

  public void addListener(ThirdImListener thirdImListener)
  {
    // A duplicate registration is ignored, so each listener is called at most once per event.
    if (!listeners.contains(thirdImListener))
    {
      listeners.add(thirdImListener);
    }
  }

  public void removeListener(ThirdImListener thirdImListener)
  {
    listeners.remove(thirdImListener);
  }

  private String getDomainByType(Type type)
  {
    return type.equals(Type.weibo) ? domain_weibo : (type.equals(Type.msn) ? domain_msn : (type.equals(Type.gtalk) ? domain_gtalk : null));
  }

  private Type getTypeByFrom(String from)
  {

    if (from != null)
    {
      if (from.equals(domain_weibo))
      {
        return Type.weibo;
      }
      else if (from.equals(domain_msn))
      {
        return Type.msn;
      }
      else if (from.equals(domain_gtalk))
      {
        return Type.gtalk;
      }
    }

    return null;
  }

  public ThirdImInfo getThirdIM(Type type)
  {

    // The first call for a Type creates and caches its info, and later calls return that same
    // instance; type must be non-null because toString is called on it.
    if (map_Im.get(type.toString()) == null)
    {
      ThirdImInfo thirdIm = new ThirdImInfo(type);
      map_Im.put(type.toString(), thirdIm);
    }
    return map_Im.get(type.toString());
  }

  public void setBindedAccount(Type type, String userName)
  {
    if (type != null)
    {
      getThirdIM(type).setUserName(userName);
    }
  }

  public String getBindedAccount(Type type)
  {
    return type != null ? getThirdIM(type).getUserName() : null;
  }

  /**
   * Returns UcRetCode.Failed without contacting the server if any argument is null; otherwise
   * returns what UcClient.bindIM reports, and only a Success result stores the user name and
   * password in the cached info.
   */
  public int bindIM(Context context, String userName, String pwd, Type type)
  {
    int ret = UcRetCode.Failed;
    if (userName != null && pwd != null && type != null)
    {
      if (type.equals(Type.weibo))
      {
        ret = UcClient.getInstance().bindIM(context, domain_weibo, userName, pwd);
      }
      else if (type.equals(Type.msn))
      {
        ret = UcClient.getInstance().bindIM(context, domain_msn, userName, pwd);
      }
      else if (type.equals(Type.gtalk))
      {
        ret = UcClient.getInstance().bindIM(context, domain_gtalk, userName, pwd);
      }

      if (ret == UcRetCode.Success)
      {
        setBindedAccount(type, userName);
        getThirdIM(type).setPassword(pwd);
      }
    }
    return ret;
  }

  public int unBindIM(Context context, Type type)
  {
    int ret = UcRetCode.Failed;
    if (type != null)
    {
      if (type.equals(Type.weibo))
      {
        ret = UcClient.getInstance().unBind(context, domain_weibo);
      }
      else if (type.equals(Type.msn))
      {
        ret = UcClient.getInstance().unBind(context, domain_msn);
      }
      else if (type.equals(Type.gtalk))
      {
        ret = UcClient.getInstance().unBind(context, domain_gtalk);
      }

      // On Success the cached ThirdImInfo is reset through its own init method rather than removed
      // from the map.
      if (ret == UcRetCode.Success)
      {
        getThirdIM(type).init();
      }
    }
    return ret;
  }

  private void queryBinded(Context context, Type type)
  {
    // Once a query has returned a result, later calls for this Type skip the server; a null result
    // leaves the flag unset, so the next call tries again.
    if (!getThirdIM(type).isQuery())
    {
      QueryBindIM queryBindIM = UcClient.getInstance().queryBindIM(context, getDomainByType(type));
      if (queryBindIM != null)
      {
        getThirdIM(type).setQuery(true);

        getThirdIM(type).setUserName(queryBindIM.getUserName());
        getThirdIM(type).setPassword(queryBindIM.getPassword());
      }
    }
  }

  public void queryBinded(Context context)
  {

    // Runs the per-Type query for every constant in declaration order.
    for (int i = 0; i < Type.values().length; i++)
    {
      queryBinded(context, Type.values()[i]);
    }
  }

  /**
   * Returns Failed with no state change when type is null or the client is not running; otherwise
   * the login flag is set as soon as the presence is sent, and a later error message from the
   * gateway sets it back to false.
   */
  public int loginIM(Context context, Type type)
  {
    if (type != null)
    {
      Presence p = new Presence(Presence.Type.available);
      if (type.equals(Type.weibo))
      {
        p.setTo(domain_weibo);
      }
      else if (type.equals(Type.msn))
      {
        p.setTo(domain_msn);
      }
      else if (type.equals(Type.gtalk))
      {
        p.setTo(domain_gtalk);
      }

      if (UcClient.getInstance().isRunning(context))
      {
        UcClient.getInstance().sendPresence(p, true);
        getThirdIM(type).setLogin(true);
        return UcRetCode.Success;
      }
    }
    return UcRetCode.Failed;
  }

  /**
   * loginIM only sets flags on existing entries, so the map is not changed while it is being
   * iterated.
   */
  public void reLogin(Context context)
  {
    for (ThirdImInfo tm : map_Im.values())
    {
      if (tm.isLogin())
      {
        loginIM(context, tm.getType());
      }
    }
  }

  /**
   * Mirrors loginIM with an unavailable presence, but sends through the context overload of
   * sendPresence; the login flag is cleared only when the presence is actually sent.
   */
  public int logOutIM(Context context, Type type)
  {
    if (type != null)
    {
      Presence p = new Presence(Presence.Type.unavailable);
      if (type.equals(Type.weibo))
      {
        p.setTo(domain_weibo);
      }
      else if (type.equals(Type.msn))
      {
        p.setTo(domain_msn);
      }
      else if (type.equals(Type.gtalk))
      {
        p.setTo(domain_gtalk);
      }
      if (UcClient.getInstance().isRunning(context))
      {
        UcClient.getInstance().sendPresence(context, p);
        getThirdIM(type).setLogin(false);
        return UcRetCode.Success;
      }
    }
    return UcRetCode.Failed;
  }

  /**
   * Constant names double as keys in map_Im, so renaming one changes the key its state is cached
   * under.
   */
  public static enum Type
  {
    weibo,
    msn,
    gtalk
    ;
  }
}
