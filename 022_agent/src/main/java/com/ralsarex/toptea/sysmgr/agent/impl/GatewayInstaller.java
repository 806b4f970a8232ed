/*
 * Installs, starts and uninstalls a remote gateway over telnet, with FTP used to upload files
 * during install. Each public operation opens its own telnet session bound to localServiceIp, logs
 * in, sends shell commands and compares the text returned by waitForPrompt with fixed replies such
 * as exist, started or running. Steps are reported to a ProgressListener from the matching
 * progress table, whose rows are used in order and end with fraction 1. install checks the host,
 * creates the gateway tree, uploads scripts, config, jars and agent resources, then runs
 * startup.sh and polls its stat command; uninstall stops the gateway, unregisters the host from
 * the AgentManager and deletes the tree. The setters must supply the collaborators and local
 * address before any operation runs.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.GatewayException;
import com.ralsarex.toptea.sysmgr.agent.ProgressListener;
import com.ralsarex.toptea.sysmgr.net.SimpleTelnetClient;
import com.ralsarex.toptea.sysmgr.net.SimpleTelnetClient.TimeOut;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Fields hold only configuration; each operation keeps its telnet and FTP clients in locals and
 * closes them in its own finally block.
 */
public class GatewayInstaller {
    Log logger = LogFactory.getLog(GatewayInstaller.class);
        
    /**
     * Creates each directory of the remote gateway tree only when missing; mkdir runs without -p,
     * so every parent is listed before its children, e.g. gateway before gateway/bin and
     * gateway/resources before gateway/resources/gateway.
     */
    final static String    CMD_MK_DIR    =    "for i in gateway gateway/bin gateway/conf gateway/data gateway/error gateway/lib gateway/resources gateway/agent gateway/logs gateway/resources/gateway gateway/resources/agent; do if [ ! -d $i ]; then mkdir $i; fi; done";
    
    /**
     * Prints the host shown in parentheses in the current login's who entry, using who -mR on
     * HP-UX and who -m elsewhere. The sed steps drop everything up to the last open parenthesis,
     * everything from the first close parenthesis on, and everything up to the last colon.
     */
    final static String    CMD_MANAGER_IP    =    "case `uname -s` in HP-UX) WHO='who -mR';; *) WHO='who -m';; esac; $WHO | sed -e 's/.*(//' | sed -e 's/).*//' | sed -e 's/.*://'";
    
    /**
     * Counts netstat lines that mention 7789 or 7792 and are in LISTEN state; install continues
     * only when the trimmed count is exactly 0.
     */
    final static String    CMD_CHECK_PORT    =    "netstat -an|egrep '7789|7792'|grep LISTEN|wc -l";
    
    //回调接口:安装GATEWAY进度
    private static final String[][] PROGRESS_INSTALL_GATEWAY = new String[][]{
        {"0.1",    "正在尝试Telnet登录对端主机"},
        {"0.2",    "正在尝试Ftp登录对端主机"},
        {"0.3",    "正在准备环境"},    // /检查JAVA_HOME,端口占用情况,建立gateway目录
        {"0.4",    "正在部署启动脚本"},
        {"0.5",    "正在部署配置文件"},
        {"0.6",    "正在部署Gateway资源"},
        {"0.7",    "正在部署Agent资源"},
        {"0.9",    "启动中"},
        {"1",    "__end_tag"}
    };
    
    //回调接口:卸载GATEWAY进度
    private static final String[][] PROGRESS_UNINSTALL_GATEWAY = new String[][]{
        {"0.1",    "正在尝试Telnet登录对端主机"},
        {"0.2",    "检查安装目录"},
        {"0.3",    "正在停止Gateway"},
        {"0.6",    "正在删除资源"},
        {"1",    "__end_tag"}
    };
    
    //回调接口:启动GATEWAY进度
    private static final String[][] PROGRESS_START_GATEWAY = new String[][]{
        {"0.2",    "正在尝试Telnet登录对端主机"},
        {"0.4",    "检查安装目录"},
        {"0.7",    "启动"},
        {"1",    "__end_tag"}
    };
    
    /**
     * Supplies the local files that install uploads; no other method uses it.
     */
    private RemoteResourceManager remoteResourceManager;
    
    /**
     * Used by uninstall to drop the host's gateway, and only after the gateway has been seen
     * stopped.
     */
    private AgentManager agentManager;
    
    /**
     * Local address the telnet socket binds to, resolved with InetAddress.getByName on every
     * connect; local port 0 lets the system pick the port.
     */
    private String localServiceIp;
    
    /**
     * Telnet port on the target host, 23 unless changed through setTelnetPort.
     */
    private int telnetPort = 23;
    
    /**
     * FTP port on the target host, used only by install.
     */
    private int ftpPort = 21;

    /**
     * 卸载Gateway
     * 
     * @param hostIp
     * @param user
     * @param passwd
     * @param hostId
     * @param progListener
     * @throws GatewayException
     */
    public void uninstall(final String hostIp, final String user, final String passwd, final String hostId, final ProgressListener progListener) throws GatewayException {
        // Declared outside the try so the finally block can disconnect it whichever step failed.
        SimpleTelnetClient telnet = null;
        try{
            //尝试telnet登录
            progListener.currentState(PROGRESS_UNINSTALL_GATEWAY[0][0],PROGRESS_UNINSTALL_GATEWAY[0][1]);
            telnet = new SimpleTelnetClient();
            // Five-second default timeout for the session's reads.
            telnet.setDefaultTimeout(5000);
            telnet.connect(hostIp, telnetPort, InetAddress.getByName(localServiceIp), 0);
            telnet.setSpool(true);
            if(!telnet.login(user, passwd)){
                throw new GatewayException("Telnet登录失败,错误的用户名或密码");
            }
            String response;
            //检查安装目录
            telnet.clearSpoolBuffer();
            progListener.currentState(PROGRESS_UNINSTALL_GATEWAY[1][0],PROGRESS_UNINSTALL_GATEWAY[1][1]);
            telnet.sendString("[ -d gateway ] && echo exist");//如果不存在gatway仍然退出
            response = telnet.waitForPrompt();
            // Any reply other than exactly exist, including empty output when the directory is
            // missing, aborts before anything is stopped.
            if(!"exist".equals(response)){
                throw new GatewayException("没有Gateway安装目录");
            }
            //停止Gateway
            progListener.currentState(PROGRESS_UNINSTALL_GATEWAY[2][0],PROGRESS_UNINSTALL_GATEWAY[2][1]);
            // The reply to stop is not inspected; the stopped state is judged only by the polling
            // below.
            telnet.sendString("gateway/bin/startup.sh stop");
            response = telnet.waitForPrompt();
            // Polls up to five times, two seconds apart, so stopping gets about ten seconds.
            // Boolean.FALSE.equals means only a stopped reply counts, while running or an
            // unrecognised reply (null) keeps waiting.
            for(int i=0;i<5;i++){
                Thread.sleep(2000);//等待Gateway退出
                if(Boolean.FALSE.equals(isGatewayRunning(telnet))){
                    //停止采集线程
                    agentManager.unregisterGateway(hostId);
                    //删除Gateway资源
                    progListener.currentState(PROGRESS_UNINSTALL_GATEWAY[3][0],PROGRESS_UNINSTALL_GATEWAY[3][1]);
                    // Runs only after unregisterGateway, so the host is dropped from the agent
                    // manager before its files are removed.
                    telnet.sendString("rm -rf gateway");
                    response = telnet.waitForPrompt();
                    // Reports the final row, fraction 1 with the end tag, just before returning.
                    progListener.currentState(PROGRESS_UNINSTALL_GATEWAY[4][0],PROGRESS_UNINSTALL_GATEWAY[4][1]);
                    return;
                }
            }
            // Reached after five polls without a stopped reply; nothing is unregistered or deleted
            // in that case.
            throw new GatewayException("Gateway无法停止, 稍后重试");
        }catch(GatewayException e){
            // Rethrown unchanged so its specific message reaches the caller; any other exception,
            // such as a read timeout or an interrupted sleep, is wrapped with a generic message
            // below.
            throw e;
        }catch(Exception e){
            throw new GatewayException("卸载失败", e);
        }finally{
            // Closes the client only if it got connected; a close failure is logged and not
            // thrown, so it cannot replace an exception already propagating.
            if(telnet != null && telnet.isConnected()){
                try {
                    telnet.disconnect();
                } catch (IOException e) {
                    logger.error("close", e);
                }
            }
        }
    }
    
    /**
     * 启动Gateway
     * 
     * @param hostIp
     * @param user
     * @param passwd
     * @param hostId
     * @param progListener
     * @throws GatewayException
     */
    public void startGateway(final String hostIp, final String user, final String passwd, final String hostId, final ProgressListener progListener) throws GatewayException {
        SimpleTelnetClient telnet = null;
        try{
            //尝试telnet登录
            progListener.currentState(PROGRESS_START_GATEWAY[0][0],PROGRESS_START_GATEWAY[0][1]);
            telnet = new SimpleTelnetClient();
            telnet.setDefaultTimeout(5000);
            telnet.connect(hostIp, telnetPort, InetAddress.getByName(localServiceIp), 0);
            telnet.setSpool(true);
            if(!telnet.login(user, passwd)){
                throw new GatewayException("Telnet登录失败,错误的用户名或密码");
            }
            String response;
            //检查Gateway资源是否存在
            telnet.clearSpoolBuffer();
            progListener.currentState(PROGRESS_START_GATEWAY[1][0],PROGRESS_START_GATEWAY[1][1]);
            telnet.sendString("[ -d gateway ] && echo exist");//如果不存在gatway仍然退出
            response = telnet.waitForPrompt();
            if(!"exist".equals(response)){
                throw new GatewayException("没有Gateway安装目录");
            }
            //启动
            progListener.currentState(PROGRESS_START_GATEWAY[2][0],PROGRESS_START_GATEWAY[2][1]);
            // Discards earlier session output so the spooled text in the failure messages below
            // starts at the startup.sh call.
            telnet.clearSpoolBuffer();
            telnet.sendString("gateway/bin/startup.sh");
            response = telnet.waitForPrompt();
            // startup.sh has three outcomes here: already started is an error, started leads to
            // polling, and any other reply fails with the spooled session output.
            if(response.equals("already started")){
        	throw new GatewayException("Gateway已启动");
            }else if(response.equals("started")){
        	// Up to five stat polls two seconds apart; only TRUE returns, so stopped and unknown
        	// replies both keep waiting.
        	for(int i=0;i<5;i++){
        	    Thread.sleep(2000);//等待Gateway启动
        	    if(Boolean.TRUE.equals(isGatewayRunning(telnet))){
        		progListener.currentState(PROGRESS_START_GATEWAY[3][0],PROGRESS_START_GATEWAY[3][1]);
        		return;
        	    }
        	}//获取日志
        	// Once the polls run out, the contents of startup.err, if that file exists, become the
        	// error text; an empty reply falls back to the whole spooled output.
        	telnet.sendString("if [ -f gateway/logs/startup.err ];then cat gateway/logs/startup.err;fi");
        	String err = telnet.waitForPrompt();
        	if(err != null && err.length() > 0){
        	    throw new GatewayException("Gateway启动失败:\n" + err);
        	}else{
        	    throw new GatewayException("Gateway启动失败:\n" + telnet.getSpoolBuffer("GBK"));
        	}
            }else{
        	throw new GatewayException("Gateway启动失败:\n" + telnet.getSpoolBuffer("GBK"));
            }
        }catch(GatewayException e){
            throw e;
        }catch(Exception e){
            throw new GatewayException("Gateway启动失败", e);
        }finally{
            if(telnet != null && telnet.isConnected()){
                try {
                    telnet.disconnect();
                } catch (IOException e) {
                    logger.error("close", e);
                }
            }
        }
    }
    
    /**
     * 获取目标主机的gatway运行状态
     * @param telnet
     * @return TRUE,stat成功且是运行状态,null:stat失败,FALSE:停止状态
     * @throws TimeOut 
     */    
    public Boolean isGatewayRunning(SimpleTelnetClient telnet) throws TimeOut{
        // The reply is compared as a whole, so running gives TRUE, stopped gives FALSE, and any
        // other text, such as an error when the script is absent, gives null.
        telnet.sendString("gateway/bin/startup.sh stat");
        String state = telnet.waitForPrompt();
        if(state.equals("running")){
    	return Boolean.TRUE;
        }else if(state.equals("stopped")){
    	return Boolean.FALSE;
        }else{
    	return null;
        }
    }
    
    /**
     * 安装<br>
     * 通过telnet登录对方主机<br>
     * 
     * @param hostIp
     *            目标主机
     * @param user
     *            用户名
     * @param passwd
     *            密码
     * @param progListener
     *            进度回调接口
     * @throws GatewayException
     *             安装失败
     */
    public void install(final String hostIp, final String user, final String passwd, final String hostId, final ProgressListener progListener) throws GatewayException {
        SimpleTelnetClient telnet = null;
        FTPClient ftp = null;
        // Pattern for touch -t: twelve digits from year to minute, a dot, then two digits of
        // seconds; a new instance is made on every call.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm.ss");
        try {
            // 尝试telnet登录
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[0][0], PROGRESS_INSTALL_GATEWAY[0][1]);
            telnet = new SimpleTelnetClient();
            telnet.setDefaultTimeout(5000);
            // Connect failures are wrapped here so the message carries the cause's text instead of
            // the generic install failure.
            try{
        	telnet.connect(hostIp, telnetPort, InetAddress.getByName(localServiceIp), 0);//连接telnet,23端口
            }catch(Exception ex){
        	throw new GatewayException("Telnet连接失败," + ex.getMessage(), ex);
            }
            telnet.setSpool(true);
            if (!telnet.login(user, passwd)) {
        	throw new GatewayException("Telnet登陆失败,错误的用户名或密码");
            }
            // 尝试ftp登录
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[1][0], PROGRESS_INSTALL_GATEWAY[1][1]);
            // FTP reuses the telnet credentials and is only opened after the telnet login has
            // succeeded.
            ftp = new FTPClient();
            ftp.connect(hostIp, ftpPort);
            if (!ftp.login(user, passwd)) {
        	throw new GatewayException("Ftp登陆失败");
            }
            String response;
            // 检查是否已存在安装目录并且为运行状态
            if (Boolean.TRUE.equals(isGatewayRunning(telnet))) {
        	throw new GatewayException("Gateway正在运行");
            }
            // 检查7789,7792端口状态
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[2][0], PROGRESS_INSTALL_GATEWAY[2][1]);
            telnet.sendString(CMD_CHECK_PORT);
            String rv = telnet.waitForPrompt().trim();
            if(!"0".equals(rv)){
                throw new GatewayException("7789或7792端口已被占用");
            }
            //检查JAVA_HOME是否设定
            telnet.sendString("echo $JAVA_HOME");
            String result = telnet.waitForPrompt();
            // A null or blank echo means JAVA_HOME is unset or empty in the remote login shell.
            if (result == null || result.trim().length() == 0) {
        	throw new GatewayException("目标主机没有设置JAVA_HOME环境变量");
            }
            // 创建gateway目录,并检查是否创建成功
            telnet.clearSpoolBuffer();
            // The directory loop's output is discarded; the next command checks only that the top
            // gateway directory now exists.
            telnet.sendString(CMD_MK_DIR);
            response = telnet.waitForPrompt();
            telnet.sendString("if [ -d gateway ]; then echo ok; else echo error; fi");
            if (!"ok".equals(telnet.waitForPrompt())) {
        	throw new GatewayException("创建Gateway目录失败:\n" + telnet.getSpoolBuffer("GBK"));
            }
            // 传startup.sh
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[3][0], PROGRESS_INSTALL_GATEWAY[3][1]);
            File[] files = remoteResourceManager.getGatewayResources("startup.sh", false);
            // Exactly one match is required; zero or several matches abort the install.
            if (files.length == 1) {
        	InputStream in = new BufferedInputStream(new FileInputStream(files[0]));
        	try {
        	    if (!(ftp.storeFile("gateway/bin/startup.sh", in))) {
        		throw new GatewayException("上传startup.sh失败:" + ftp.getReplyString());
        	    }
        	    // Sets the remote copy's modification time to the local file's (touch -c never
        	    // creates a missing file), makes it executable, and hard-links it under
        	    // resources/gateway, with ln -f replacing any older link so both paths name one
        	    // file.
        	    telnet.sendString("touch -c -t " + f.format(new Date(files[0].lastModified())) + " gateway/bin/startup.sh; chmod u+x gateway/bin/startup.sh;" + "ln -f gateway/bin/startup.sh gateway/resources/gateway/startup.sh");
        	    telnet.waitForPrompt();
        	} finally {
        	    // Closes the local stream whether the upload succeeded or threw.
        	    in.close();
        	}
            } else {
        	throw new GatewayException("无法为Gateway定位本地的startup.sh资源");
            }
            // 配置Gateway 需要根据设备在网管注册的IP地址
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[4][0], PROGRESS_INSTALL_GATEWAY[4][1]);
            // The MANAGER_IP written to the config is the session origin printed by
            // CMD_MANAGER_IP, that is, the address this telnet login came from.
            telnet.sendString(CMD_MANAGER_IP);
            String managerIp = telnet.waitForPrompt();
            // The Java newlines stay literal inside the single quotes, so the file gets a comment
            // line and one line per key. Each value passes through inSingleQuotes so a quote
            // inside it cannot end the quoted echo argument.
            telnet.sendString("echo '#Gateway config file.\nMANAGER_IP=" + inSingleQuotes(managerIp) + "\nHOST_IP=" + inSingleQuotes(hostIp) + "\nHOST_ID=" + inSingleQuotes(hostId) + "' > gateway/conf/gateway.conf");
            telnet.waitForPrompt();
            // 传log4j.properties
            files = remoteResourceManager.getGatewayResources("log4j.properties", false);
            if (files.length == 1) {
        	InputStream in = new BufferedInputStream(new FileInputStream(files[0]));
        	try {
        	    if (!(ftp.storeFile("gateway/conf/log4j.properties", in))) {
        		throw new GatewayException("上传log4j.properties失败:" + ftp.getReplyString());
        	    }
        	    // Same touch, chmod and hard-link steps as for startup.sh, applied to the logging
        	    // config.
        	    telnet.sendString("touch -c -t " + f.format(new Date(files[0].lastModified())) + " gateway/conf/log4j.properties; chmod u+x gateway/conf/log4j.properties;" + "ln -f gateway/conf/log4j.properties gateway/resources/gateway/log4j.properties");
        	    telnet.waitForPrompt();
        	} finally {
        	    in.close();
        	}
            } else {
        	throw new GatewayException("无法为Gateway定位本地的logj.properties资源");
            }
            // 传jar文件
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[5][0], PROGRESS_INSTALL_GATEWAY[5][1]);
            files = remoteResourceManager.getGatewayResources(".*\\.jar$", true);
            // Switches to binary before the jars so their bytes are not altered by line-ending
            // conversion.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // Each jar keeps its local name under gateway/lib; the first failed upload aborts the
            // install and leaves earlier jars in place.
            for (int i = 0; i < files.length; i++) {
        	InputStream in = new BufferedInputStream(new FileInputStream(files[i]));
        	try {
        	    if (!(ftp.storeFile("gateway/lib/" + files[i].getName(), in))) {
        		throw new GatewayException("上传" + files[i].getName() + "失败:" + ftp.getReplyString());
        	    }
        	    telnet.sendString("chmod u+x gateway/lib/" + files[i].getName());
        	    telnet.waitForPrompt();
        	} finally {
        	    in.close();
        	}
            }
            // 传fs工具
            files = remoteResourceManager.getGatewayResources("fs.sh", false);
            // fs.sh is optional: when there is not exactly one match, this step is skipped without
            // error, unlike startup.sh and log4j.properties.
            if(files.length == 1){
        	ftp.setFileType(FTP.ASCII_FILE_TYPE);
        	InputStream in = new BufferedInputStream(new FileInputStream(files[0]));
        	try {
        	    if (!(ftp.storeFile("gateway/resources/gateway/" + files[0].getName(), in))) {
        		throw new GatewayException("上传" + files[0].getName() + "失败:" + ftp.getReplyString());
        	    }
        	    telnet.sendString("chmod u+x gateway/resources/gateway/" + files[0].getName());
        	    telnet.waitForPrompt();
        	} finally {
        	    in.close();
        	}
            }
            // 部署Agent资源
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[6][0], PROGRESS_INSTALL_GATEWAY[6][1]);
            files = remoteResourceManager.getAgentResources();
            // Local root of the agent resources; each file's absolute path is cut below it to get
            // its path relative to gateway/resources/agent.
            String contextPath = remoteResourceManager.getAgentResourceHome();
            for (int i = 0; i < files.length; i++) {
        	// Only regular files whose name starts with a dot are skipped; directories named that
        	// way are still created.
        	if (files[i].isFile() && files[i].getName().charAt(0) == '.') {//忽略以.开头的文件
        	    continue;
        	}
        	// 去掉contextPath
        	String shortPath = files[i].getAbsolutePath().substring(contextPath.length() + 1);
        	// Turns backslash separators into the forward slashes used by the FTP paths and the
        	// remote shell.
        	shortPath = shortPath.replaceAll("\\\\", "/");
        	if (files[i].isDirectory()) {
        	    // The mkd reply is not checked, so a directory that already exists does not stop
        	    // the loop.
        	    ftp.mkd("gateway/resources/agent/" + shortPath);
        	} else {
        	    // The type is set for every file, since the previous file may have left the other
        	    // mode active; .sh, .pl and .pm go as ASCII and everything else as binary.
        	    if(shortPath.endsWith(".sh") || shortPath.endsWith(".pl") || shortPath.endsWith(".pm")){//.sh文件使用ASCII模式
        		ftp.setFileType(FTP.ASCII_FILE_TYPE);
        	    }else{//其余使用binary模式
        		ftp.setFileType(FTP.BINARY_FILE_TYPE);
        	    }
        	    InputStream in = new BufferedInputStream(new FileInputStream(files[i]));
        	    try {
        		if (!(ftp.storeFile("gateway/resources/agent/" + shortPath, in))) {
        		    throw new GatewayException("上传" + shortPath + "失败:" + ftp.getReplyString());
        		}
        		// Every uploaded agent file gets u+x, not only the scripts.
        		telnet.sendString("chmod u+x gateway/resources/agent/" + shortPath);
        		telnet.waitForPrompt();
        	    } finally {
        		in.close();
        	    }
        	}
            }
            // 启动
            progListener.currentState(PROGRESS_INSTALL_GATEWAY[7][0], PROGRESS_INSTALL_GATEWAY[7][1]);
            // Drops the deployment steps' output so failure text below covers only the start
            // attempt.
            telnet.clearSpoolBuffer();
            telnet.sendString("gateway/bin/startup.sh");
            response = telnet.waitForPrompt();
            // Unlike startGateway, any reply other than started, including already started, fails
            // the install here.
            if (response.equals("started")) {
        	// Cleared again so that, if polling fails, the spooled text holds only the polls and
        	// the log check.
        	telnet.clearSpoolBuffer();
        	for (int i = 0; i < 5; i++) {
        	    Thread.sleep(2000);
        	    if (Boolean.TRUE.equals(isGatewayRunning(telnet))) {
        		progListener.currentState(PROGRESS_INSTALL_GATEWAY[8][0], PROGRESS_INSTALL_GATEWAY[8][1]);
        		return;
        	    }
        	}// 检查日志
        	telnet.sendString("if [ -f gateway/logs/startup.err ];then cat gateway/logs/startup.err;fi");
        	String err = telnet.waitForPrompt();
        	if (err != null && err.length() > 0) {
        	    throw new GatewayException("Gateway启动失败:\n" + err);
        	} else {
        	    throw new GatewayException("Gateway启动失败:\n" + telnet.getSpoolBuffer("GBK"));
        	}
            } else {
        	throw new GatewayException("Gateway启动失败:\n" + telnet.getSpoolBuffer("GBK"));
            }
        } catch (GatewayException e) {
            throw e;
        } catch (Exception e) {
            throw new GatewayException("安装失败", e);
        } finally {
            // Both clients are closed independently, and errors while closing are ignored.
            if (telnet != null && telnet.isConnected()) {
        	try {
        	    telnet.disconnect();
        	} catch (IOException e) {
        	}
            }
            if (ftp != null && ftp.isConnected()) {
        	try {
        	    ftp.disconnect();
        	} catch (IOException e) {
        	}
            }
        }
    }

    /**
     * 转义放在shell单引号字符串内的文本
     */
    private static String inSingleQuotes(String value) {
        // Ends the quoted string, adds an escaped quote and reopens it: a'b becomes a'\''b; a null
        // value becomes the text null through String.valueOf.
        return String.valueOf(value).replace("'", "'\\''");
    }

    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    public void setLocalServiceIp(String localServiceIp) {
        this.localServiceIp = localServiceIp;
    }

    public void setRemoteResourceManager(RemoteResourceManager remoteResourceManager) {
        this.remoteResourceManager = remoteResourceManager;
    }

    /**
     * The port is read on each connect, so a change affects only later operations.
     */
    public void setTelnetPort(int telnetPort) {
        this.telnetPort = telnetPort;
    }

    public void setFtpPort(int ftpPort) {
        this.ftpPort = ftpPort;
    }
}
