/*
 * Executes Rhino scripts against a fresh Root environment on each call. Each exec enters a Context
 * on the calling thread and builds the scope through prepare. It then evaluates the text, commits
 * buffered Mo changes, and always clears the thread's dirty list and exits the Context. The
 * variant with a managed object id also exposes that object as thisMo and evaluates inside it. The
 * setters must run before any exec because prepare copies the managers and the wrap factory at
 * call time.
 */
package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.script.ScriptContext;
import com.ralsarex.toptea.sysmgr.script.ScriptException;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * <p>
 * 基于Rhino的脚本引擎。
 * </p>
 * 
 * <p>
 * 该类提供了运行脚本的环境，可用于执行管理对象中包含的数据采集、告警、生命周期等脚本。
 * </p>
 * 
 * <p>
 * 执行时，会构造一个包含了配置管理器与代理管理器的环境，脚本可以像客户端代码一样查询配置、执行命令。更多参见
 * {@link Root} ，该类提供了管理对象的访问接口。
 * </p>
 * 
 * <p>
 * 该类可以在执行时实现参数传递，可将参数设置为 <code>name=value</code>格式以方便从脚本中获取。在
 * 脚本中，可以通过parameters变量来提取这些参数。parameters是一个 <code>Scriptable</code>对象。<br />
 * 在管理对象上下文中执行时，可以通过thisMo来访问管理对象的属性。
 * </p>
 * 
 * @see com.ralsarex.toptea.sysmgr.script.ScriptContext
 */
public class ScriptContextImpl implements ScriptContext
{
  /**
   * Installed on every Context, so it decides how Java results such as MoInfo appear inside
   * scripts.
   */
  private WrapFactory wrapper;

  private AgentManager agentManager;

  private ConcreteSender sender;

  private ConfigManager configManager;

  public Object exec( String moId, String script, Properties parameters )
      throws ScriptException
  {
    // Context.enter binds a Context to this thread; the finally block exits it on every path.
    Context cx = Context.enter();
    try
    {
      Root root = prepare( cx, parameters );

      Mo mo = new Mo();
      // The object is looked up from the config manager on every call.
      mo.set( getConfigManager().findMoById( moId ) );
      mo.setParentScope( root );
      mo.setPrototype( ScriptableObject.getClassPrototype( root, "Mo" ) );
      // Added to the root so that it can be reached by name from anywhere in the script; DONTENUM
      // hides it from property enumeration.
      root.defineProperty( "thisMo", mo, ScriptableObject.DONTENUM );
      // The Mo is used as the scope, and its parent is the root. Unqualified names are looked up
      // on the Mo first and then on the globals.
      Object result = cx.evaluateString( mo, script, "", 0, null );
      // Runs only after evaluation succeeds, so a failing script leaves no changes; setState calls
      // have already been applied.
      Mo.commitDirtyMo();
      return result;
    }
    catch( EcmaError e )
    {
      // This catch must come before the RuntimeException catch because EcmaError is a
      // RuntimeException.
      throw new ScriptException( e );
    }
    catch( RuntimeException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      // Checked exceptions here come from the reflective class setup in prepare.
      throw new BaseException( "执行脚本发生异常.", e );
    }
    finally
    {
      // Clearing in finally keeps a failed run's pending changes from carrying over to the next
      // script on the same thread.
      Mo.clearDirtyMo();
      Context.exit();
    }
  }

  public Object exec( String script, Properties parameters )
      throws ScriptException
  {
    Context cx = Context.enter();
    try
    {
      Root root = prepare( cx, parameters );
      Object result = cx.evaluateString( root, script, "", 0, null );
      Mo.commitDirtyMo();
      return result;
    }
    catch( EcmaError e )
    {
      throw new ScriptException( e );
    }
    catch( RuntimeException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      throw new BaseException( "执行脚本发生异常.", e );
    }
    finally
    {
      Mo.clearDirtyMo();
      Context.exit();
    }
  }

  /**
   * initStandardObjects makes the new root the global object with the standard script objects. The
   * functions and the Mo and Agent classes are added after that. defineClass must run before any
   * prototype lookup by "Mo" or "Agent". Each Properties entry becomes a read-only property of the
   * parameters object, so name=value can be read as parameters.name, which gives "value". Null
   * parameters give an empty object.
   */
  private Root prepare( Context cx, Properties parameters )
      throws IllegalAccessException, InstantiationException,
      InvocationTargetException
  {
    cx.setWrapFactory( wrapper );
    Root root = new Root();
    root.setConfigManager( configManager );
    root.setAgentManager( agentManager );
    root.setSender( sender );

    cx.initStandardObjects( root );
    String[] names = { "findMoByDn", "findMoById", "findMoByOwner",
        "findMoByType", "findMoByTypeExt", "findAgentByHost", "sendSMS" };
    // Each name must match a static method of Root with Rhino's variadic function signature.
    root.defineFunctionProperties( names, Root.class, ScriptableObject.DONTENUM );
    ScriptableObject.defineClass( root, Mo.class );
    ScriptableObject.defineClass( root, Agent.class );
    final Scriptable argsObj = cx.newObject( root );
    if( parameters != null )
    {
      // Take all properties out of parameters and stick it in the argument
      // object.
      Iterator it = parameters.entrySet().iterator();
      while( it.hasNext() )
      {
        Map.Entry e = ( Map.Entry ) it.next();
        // Both key and value are cast to String. entrySet holds only entries set directly, not
        // defaults.
        ScriptableObject.defineProperty( argsObj, ( String ) e.getKey(),
            ( String ) e.getValue(), ScriptableObject.READONLY );
      }
    }
    root.defineProperty( "parameters", argsObj,
        ScriptableObject.READONLY | ScriptableObject.DONTENUM );
    return root;
  }

  public ConfigManager getConfigManager()
  {
    return configManager;
  }

  public void setConfigManager( ConfigManager configManager )
  {
    this.configManager = configManager;
  }

  public void setWrapper( WrapFactory wrapper )
  {
    this.wrapper = wrapper;
  }

  public AgentManager getAgentManager()
  {
    return agentManager;
  }

  public void setAgentManager( AgentManager agentManager )
  {
    this.agentManager = agentManager;
  }

  public void setSender( ConcreteSender sender )
  {
    this.sender = sender;
  }
}
