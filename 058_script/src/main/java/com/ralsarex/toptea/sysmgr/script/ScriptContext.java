package com.ralsarex.toptea.sysmgr.script;

import java.util.Properties;

/**
 * <p>
 * <code>ScriptContext</code> 用于执行脚本。
 * </p>
 * 
 * <p>
 * <code>ScriptContext</code>
 * 的实现应该使多线程环境中每一个方法调用都能独立执行。
 * </p>
 * 
 * @see com.ralsarex.toptea.sysmgr.script.ScriptManager
 */
public interface ScriptContext
{
  /**
   * 执行脚本。
   * 
   * @param script
   *          待执行的脚本
   * @param parameters
   *          为脚本提供运行参数
   * @throws ScriptException
   *           执行时发生的异常
   * @return 脚本执行的结果
   */
  Object exec( String script, Properties parameters ) throws ScriptException;
  
  /**
   * 在特定管理对象上下文中执行脚本。
   * 
   * @param moId
   *          管理对象编号
   * @param script
   *          待执行的脚本
   * @param parameters
   *          为脚本提供运行参数
   * @throws ScriptException
   *           执行时发生的异常
   * @return 脚本执行的结果
   */
  Object exec( String moId, String script, Properties parameters )
      throws ScriptException;
}
