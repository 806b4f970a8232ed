/*
 * Wraps a remote agent so that Rhino scripts can run commands on it. Root.findAgentByHost creates
 * each instance and sets its host id, remote agent, parent scope and prototype. exec turns the
 * properties of a script object into command parameters and submits the command through the agent
 * manager of the enclosing Root. When no topic is given, the calling thread waits on an
 * ActionListener that gathers packet data until a packet with null data marks the end. When a
 * topic is given, the command is only submitted and the script gets null.
 */
package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;

import java.util.Date;
import java.util.EventObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * <p>
 * 提供给Rhino用的Agent包装类。
 * </p>
 * 
 * <p>
 * Root类提供了方法 <code>findAgentByHost</code> 来获取代理。
 * </p>
 * 
 * <p>
 * 该类提供的主要方法是<code>exec</code>
 * 用于在远程执行命令。命令的参数从传入的<code>parameters</code>
 * 对象中取得。
 * </p>
 * 
 * <p>
 * 该类提供一个属性<code>currentTime</code> 返回当前时间。
 * </p>
 * 
 * @see com.ralsarex.toptea.sysmgr.script.impl.Root
 */
public class Agent extends ScriptableObject
{
  private static final long serialVersionUID = -1108511222339468998L;
  
  /**
   * Only read by jsGet_currentTime; commands go through the Root's agent manager instead.
   */
  private RemoteAgent remoteAgent;
  /**
   * Sent as the "hostId" parameter of every command built by fillParameter.
   */
  private String hostId;

  /**
   * 该 <code>EventListener</code> 用于将执行的结果组合，并判定是否是结束。
   * 
   */
  class ActionListener extends LifeCycleListener
  {
    /**
     * Only Packet events reach onEvent, so the cast there holds.
     */
    public boolean accepts( EventObject event )
    {
      return event instanceof Packet;
    }

    /**
     * Runs under the listener's monitor, which exec also holds while it waits. notify can
     * therefore only fire once exec has released the lock inside wait. A packet with null data
     * ends the command; any other packet's data is appended in arrival order.
     */
    public synchronized void onEvent( EventObject event )
    {
      Packet p = ( Packet ) event;
      if( p.getData() == null )
      {
        finished = true;
        notify();
      }
      else
      {
        data.append( p.getData() );
      }
    }

    /**
     * Holds the concatenated output that exec returns when it waits for the result.
     */
    StringBuffer data = new StringBuffer();

    /**
     * Read by exec under the same monitor after each wait, so the end marker is seen even if it
     * came before the first wait.
     */
    boolean finished;
  }

  /**
   * Rhino's defineClass uses this as the script-side constructor; real instances are built from
   * Java in Root.findAgentByHost.
   */
  private void jsConstructor()
  {
  }

  /**
   * Must match the "Agent" name passed to getClassPrototype in Root.
   */
  public String getClassName()
  {
    return "Agent";
  }

  /**
   * 获取远程代理的当前时间
   * 
   * @return <code>Date</code> 对象
   */
  public Date jsGet_currentTime()
  {
    return remoteAgent.currentTime();
  }

  /**
   * 将脚本对象中的参数以及 <code>hostId</code> 填入命令。
   * 
   * @param parameters
   * @param ao
   */
  private void fillParameter( Scriptable parameters, ActionOrder ao )
  {
    // hostId is set before the script's own properties are copied. Only String ids are copied, so
    // numeric index properties are skipped.
    Object[] ids = getPropertyIds( parameters );
    ao.setParameter( "hostId", hostId );
    for( int i = 0 ; i < ids.length ; i++ )
    {
      if( ids[i] instanceof String )
      {
        String name = ( String ) ids[i];
        Object value = ScriptableObject.getProperty( parameters, name );
        // Every value reaches the command as text, for example the number 5 becomes "5".
        String strValue = Context.toString( value );
        ao.setParameter( name, strValue );
      }
    }
  }

  /**
   * 最关键的方法，在远程代理中执行命令。
   * 
   * <p>
   * 未指定消息主题时，同步等待命令执行结果并返回；否则结果发送到指定主题，方法返回 <code>null</code>。
   * </p>
   * 
   * @param actionId
   *          命令 <code>ID</code>
   * @param parameters
   *          脚本对象，系统将解析其中的属性放置到命令中
   * @param topicId
   *          对于监控结果，需要发送到的消息主题
   * @return 命令执行的结果
   */
  public String jsFunction_exec( String actionId, Scriptable parameters,
      Object topicId )
  {
    // Undefined means the script left out the third argument. An explicit null is not Undefined,
    // so it takes the topic branch.
    if( topicId == Undefined.instance )
    {
      ActionListener al = new ActionListener();
      ActionOrder ao = new ActionOrder( actionId, al );
      fillParameter( parameters, ao );
      // The lock is taken before the command is submitted, so the listener cannot finish and
      // notify before this thread starts waiting.
      synchronized( al )
      {
        try
        {
          Root.getRoot( this ).getAgentManager().executeAction( ao );
        }
        catch( AgentException ex )
        {
          // throwAsScriptRuntimeEx always throws, so the wait below is skipped.
          Context.throwAsScriptRuntimeEx( ex );
        }
        // This waits at most 10 rounds of one second each. An interrupt ends the wait and keeps
        // the thread's interrupt flag.
        for( int i = 0 ; i < 10 && !al.finished ; i++ )
        {
          try
          {
            al.wait( 1000 );
            al.resetCounter();
          }
          catch( InterruptedException e )
          {
            Thread.currentThread().interrupt();
            break;
          }
        }
        if( !al.finished )
        {
          // Any data collected so far is dropped when the end packet never arrives.
          Context.throwAsScriptRuntimeEx( new BaseException( "命令执行时间超过10秒, 放弃." ) );
        }
      }
      return al.data.toString();
    }
    else
    {
      // No listener is attached, so results go only to the topic.
      ActionOrder ao = new ActionOrder( actionId, null );
      ao.setTopicId( Context.toString( topicId ) );
      fillParameter( parameters, ao );
      try
      {
        Root.getRoot( this ).getAgentManager().executeAction( ao );
      }
      catch( AgentException ex )
      {
        Context.throwAsScriptRuntimeEx( ex );
      }
      return null;
    }
  }

  /**
   * 取得远程代理。
   * 
   * @return 远程代理。
   */
  public RemoteAgent getRemoteAgent()
  {
    return remoteAgent;
  }

  /**
   * 设置远程代理。
   * 
   * @param remoteAgent
   *          远程代理。
   */
  public void setRemoteAgent( RemoteAgent remoteAgent )
  {
    this.remoteAgent = remoteAgent;
  }

  public String getHostId()
  {
    return hostId;
  }

  public void setHostId( String hostId )
  {
    this.hostId = hostId;
  }
}
