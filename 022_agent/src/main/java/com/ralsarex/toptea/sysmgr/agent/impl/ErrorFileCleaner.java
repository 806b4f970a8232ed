/*
 * A timer task that prunes the error-file directory named by errorFileHome. Each run deletes every
 * plain file directly under that directory. In each subdirectory it deletes files whose last
 * change is older than keepDay days, and deletes any nested directory outright. The subdirectories
 * themselves are kept even when they become empty. setKeepDay must run before run: until then
 * keepTimeMillis is 0, so every file with a past modification time counts as expired.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import java.io.File;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 错误文件清理器,定时清除上传的错误日志文件<br>
 * 
 */
public class ErrorFileCleaner extends TimerTask
{
    //日志
    private Log logger = LogFactory.getLog(getClass());
    private String errorFileHome;
    private int keepDay;
    private long keepTimeMillis;
    
    
    
    public String getErrorFileHome()
    {
        return errorFileHome;
    }

    public int getKeepDay()
    {
        return keepDay;
    }


    public void setErrorFileHome(String errorFileHome)
    {
        this.errorFileHome = errorFileHome;
    }

    public void setKeepDay(int keepDay)
    {
        this.keepDay = keepDay;
        // The long literal keeps the product from overflowing int. Example: 7 days gives
        // 604,800,000 ms, and 25 or more days would overflow int arithmetic.
        keepTimeMillis = 24L*60*60*1000 * keepDay;
    }


    /**
     * 执行任务,即遍历下属所有目录
     */
    public void run()
    {
        // bt is only set when debug logging is on, and it is only read in the matching debug block
        // at the end.
        long bt = 0;
        if(logger.isDebugEnabled())
        {
            bt = System.currentTimeMillis();
            logger.debug("开始错误文件清理");
        }
        // A null errorFileHome makes the File constructor throw NullPointerException; a path that
        // is missing or not a directory only logs a warning.
        File errorHome = new File(errorFileHome);
        if(errorHome.isDirectory())
        {
            File[] errorDir = errorHome.listFiles();

            // Top-level entries are handled by kind: subdirectories are checked for age, and loose
            // files are deleted regardless of age.
            for (int i = 0; i < errorDir.length; i++)
            {
                // 检查目录,判断是否过期
                if (errorDir[i].isDirectory())
                {
                    checkDir(errorDir[i]);
                }
                else
                {// 不是目录也删除
                    // deleteQuietly removes the entry without throwing if deletion fails.
                    FileUtils.deleteQuietly(errorDir[i]);
                }
            }
        }else
        {
            logger.warn("目录"+errorFileHome+"不存在");
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("错误文件清理结束,耗时"+(System.currentTimeMillis() - bt)+"ms");
        }
    }
    
    private void checkDir(File dir)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("检查目录:"+dir.getName());
        }
        
        File[] files = dir.listFiles();
        for(int i=0; i<files.length;i++)
        {
            if (files[i].isFile())
            { // 检查是否过期
                long lastTime = files[i].lastModified();

                // Example: with keepDay 7, a file last modified 8 days ago exceeds 604,800,000 ms
                // and is deleted; one from 6 days ago is kept.
                if ((System.currentTimeMillis() - lastTime) > keepTimeMillis)
                {
                    logger.debug("删除过期文件"+files[i].getName());
                    FileUtils.deleteQuietly(files[i]);
                }
            }
            else
            {// 不是文件,直接删除
                logger.debug("删除文件"+files[i].getName());
                // Nested directories are removed with all their contents, whatever the age of the
                // files inside.
                FileUtils.deleteQuietly(files[i]);
            }
            
        }
    }

}
