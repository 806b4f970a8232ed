/*
 * Runs as a TimerTask that executes delayed one-time scripts. Each run loads the scripts of
 * category "runonce" from the script manager and reads their additional info as a time in
 * milliseconds. It executes every script whose time has been reached and then deletes it. setSm
 * and setSc must be called before the task is scheduled.
 */
package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.sysmgr.script.Script;
import com.ralsarex.toptea.sysmgr.script.ScriptContext;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * 
 * <p>
 * 一次性任务。
 * </p>
 * 
 * <p>
 * 利用该类，可以提供一次性的定时任务。
 * </p>
 * 
 * <p>
 * 任务以Script的形式存储于 {@link com.ralsarex.toptea.sysmgr.script.ScriptManager
 * ScriptManager} 中，分类为 {@link #CATAGORY_NAME}。<br />
 * 该类将附加信息解析为长整型，并与当前时间比较，若不晚于当前时间则执行该脚本，之后删除这一脚本以免被重复执行。
 * <p>
 */
public class RunOnceScriptTask extends TimerTask
{
  /**
   * 脚本管理器
   */
  private ScriptManager sm = null;

  /**
   * 脚本分类
   */
  public static final String CATAGORY_NAME = "runonce";

  /**
   * Rhino脚本执行上下文
   */
  private ScriptContext sc = null;

  /**
   * Never filled, so scripts see an empty parameters object.
   */
  private static final Properties prop = new Properties();

  /**
   * log4j日志组件
   */
  private Category logger = Category.getInstance( RunOnceScriptTask.class );

  public void run()
  {
    // Read once, so every script in a run is compared with the same instant.
    long time = System.currentTimeMillis();
    List l = sm.findScript( CATAGORY_NAME );
    Iterator iter = l.iterator();
    while( iter.hasNext() )
    {
      Script item = ( Script ) iter.next();
      String runTime = item.getAdditionalInfo();
      try
      {
        // For example, info "1000" with time 2000 runs now; scripts whose time has not come stay
        // for later runs.
        if( Long.parseLong( runTime ) <= time )
        {
          sc.exec( item.getScript(), prop );
          sm.deleteScript( item.getId() );
        }
      }
      catch( Exception ex )
      {
        // 运行时间格式有误或执行失败，删除以免重复执行
        logger.warn( item, ex );
        sm.deleteScript( item.getId() );
      }
    }
  }

  public void setSm( ScriptManager sm )
  {
    this.sm = sm;
  }

  public void setSc( ScriptContext sc )
  {
    this.sc = sc;
  }
}
