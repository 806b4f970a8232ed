/*
 * Polls for a specific alarm and, when it is present, logs in to a host over Telnet and runs a
 * list of shell commands taken from cached script configuration "1". The thread loops forever: it
 * reads the config, queries AlarmManager, runs the commands only if matching alarms exist, then
 * sleeps for the configured number of minutes. The connection streams are held in fields, so
 * readUntil, write and sendCommand only work after exce has connected. One TelnetClient is reused
 * on every pass and disconnected at the end of each exce call.
 */
package com.ralsarex.toptea.sysmgr.opt.js.call;

import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * Runs as its own thread once init calls start; run never returns.
 */
public class AutoRemoveFile extends Thread {

    private Log logger = LogFactory.getLog(AutoRemoveFile.class);
    private TelnetClient telnet = new TelnetClient();
    private InputStream in;
    private PrintStream out;
    /**
     * After login and after each command, output is read until this character followed by a space.
     */
    private char prompt = '$';

    public AlarmManager alarmManager;

    public void setAlarmManager(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    private final String password = "<password>";
    /**
     * Only alarms raised on this managed-object id are fetched.
     */
    private final String moId = "b17730f46e334e35a735a6ad7b3a44dc";

    public void init() {
        start();
    }

    public void run() {
        setName("AutoRemoveFile");
        while (true) {
            // Stays at 5 minutes whenever the config is missing or the interval is not a number.
            int time = 5;
            try {
                ConfigInfo config = ScriptConfigManager.getCacheScript("1");
                if (config == null || config.getExceTime() == null || "".equals(config.getExceTime())) {
                    // continue still passes through finally, so the thread sleeps the default 5
                    // minutes before checking the cache again.
                    continue;
                }
                // The interval is in minutes: "10" gives a sleep of 10 * 60 * 1000 = 600000 ms.
                time = Integer.parseInt(config.getExceTime());
                // 获取告警
                AlarmFilterInfo alarmFilterInfo = new AlarmFilterInfo();
                alarmFilterInfo.setAlarmContent("(禁止派单，参考告警手册)");
                alarmFilterInfo.setMoIds(new String[]{moId});
                // The filter combines the alarm content text with the single mo id, so commands
                // run only while that alarm exists on that object.
                AlarmInfo[] alarmInfos = alarmManager.fecthAlarm(alarmFilterInfo);
                logger.info(config.getId() + " : 休眠时间：" + time);
                // --- 告警存在
                if (alarmInfos != null && alarmInfos.length > 0) {
                    //--- 执行脚本 
                    logger.info(" Commond：" + config.getCommond());
                    // Commands are separated by ';' in the stored config; a non-numeric port
                    // throws here and ends this pass through the catch.
                    String ss = exce(config.getCommond().split(";"), config.getIp(), config.getUsername(), password, Integer.parseInt(config.getPort()));
                    System.out.println("线程AutoRemoveFile执行结果： " + ss);
                    logger.info(ss);
                }
            } catch (Exception e) {
                logger.error("run", e);
                e.printStackTrace();
            } finally {
                try {
                    // Sleeping in finally makes every pass wait, including passes that threw.
                    sleep(time * 60 * 1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads one character at a time and returns the text once it ends with pattern, treating '#'
     * and '$' as the same so a '# ' prompt also matches "$ ". Returns null at end of stream or
     * after 501 characters without a match.
     */
    public String readUntil(String pattern) {
        try {
            char lastChar = pattern.charAt(pattern.length() - 1);
            StringBuffer sb = new StringBuffer();
            char ch = (char) in.read();
            int i = 0;
            // in.read returns -1 at end of stream, which becomes (char) -1 after the cast; the
            // counter allows indices 0 to 500, so 501 characters at most.
            while (ch != (char) -1 && (i++) <= 500) {
                sb.append(ch);
                if (ch == lastChar) {
                    // The full comparison runs only when the pattern's last character arrives, so
                    // the buffer is not rebuilt for every character.
                    String p = pattern.replaceAll("\\#", "A").replaceAll("\\$", "A");
                    if (sb.toString().replaceAll("\\#", "A").replaceAll("\\$", "A").endsWith(p)) {
                        return sb.toString();
                    }
                }
                ch = (char) in.read();
            }
            System.out.println("ERROR ： 线程AutoRemoveFile异常退出！");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void write(String value) {
        try {
            out.println(value);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the command's output up to the next prompt, or null if no prompt is seen.
     */
    public String sendCommand(String command) {
        try {
            write(command);
            return readUntil("" + prompt + " ");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Follows a fixed login order: wait for "login: ", send username, wait for "Password: ", send
     * password, wait for the shell prompt; then each command is sent in turn and its output
     * appended.
     */
    public String exce(String[] commonds, String ip, String username, String password, int port) {
        StringBuffer result = new StringBuffer();
        try {
            telnet.connect(ip, port);
            in = telnet.getInputStream();
            out = new PrintStream(telnet.getOutputStream());
            result.append(readUntil("login: "));
            write(username);
            result.append(readUntil("Password: "));
            write(password);
            String login = readUntil("" + prompt + " ");
            result.append(login);
            // The commands are skipped, but finally still disconnects.
            if (login == null) {
                return "登录失败";
            }
            logger.info("...login over...".concat(login).concat("..........开始执行telnet......"));
            for (String commond : commonds) {
                result.append(sendCommand(commond));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.append(e.getMessage());
            logger.error("", e);
        } finally {
            try {
                telnet.disconnect();
            } catch (IOException e) {
                logger.error("", e);
            }
        }
        logger.info(result.toString());
        // Carriage returns and line feeds are removed so the whole session logs as one line.
        return result.toString().replaceAll("\r", "").replaceAll("\n", "");
    }
}
