/*
 * Receives text messages over TCP and turns them into alarm events or performance snapshots.
 * ServerThread accepts connections and hands each to a ThreadPool task (AcceptDataThread) that
 * pushes every non-empty line onto a bounded SyncStack, while ParseString threads pop lines and
 * pass them to sendData. sendData splits a message, drops it when the filter rules in conf match,
 * looks up the managed object by DN and calls the alarm or performance manager. init reads the
 * path, port and size settings, so those setters must run first.
 */
package com.ralsarex.toptea.sysmgr.opt.collect;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.util.Table;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPServer {

	private Log logger = LogFactory.getLog(getClass());

	// 配置信息
	private ConfigManager configManager = null;

	public void setConfigmanager(ConfigManager _configmanager) {
		configManager = _configmanager;
	}

	public ConfigManager getConfigmanager() {
		return configManager;
	}

	// 告警策略信息
	private AlarmManager alarmManager = null;

	public void setAlarmManager(AlarmManager _alarmManager) {
		alarmManager = _alarmManager;
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	private PerformanceManager performanceManager = null;

	public void setPerformanceManager(PerformanceManager _performanceManager) {
		performanceManager = _performanceManager;
	}

	public PerformanceManager getPerformanceManager() {
		return performanceManager;
	}

	/**
	 * Path of the properties file that readProperties loads the filter rules from.
	 */
	String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * While true, transfer and collector messages produce no performance data and end in the
	 * error-format log branch.
	 */
	boolean filter = true;

	public boolean getFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	/**
	 * Maps a DN, a wildcard key ending in one character that is dropped, or "all" to a criteria
	 * map keyed "1", "2" or "3"; volatile, so parse threads see each replacement map.
	 */
	private volatile HashMap<String, HashMap<String, String>> conf = new HashMap<String, HashMap<String, String>>();

	public HashMap<String, HashMap<String, String>> getConf() {
		return conf;
	}

	public void refreshConf() {
		readProperties();
	}

	/**
	 * Each property "key=a:b|c:d" becomes key -> {a=b, c=d}. If the file cannot be loaded, props
	 * stays empty and conf is replaced by an empty map, so no message is filtered.
	 */
	private void readProperties() {
		logger.info("开始加载综合采集配置文件......");
		Properties props = new Properties();

		try {
			props.load(new FileInputStream(path));
		} catch (FileNotFoundException e) {
			logger.error("加载配置:找不到配置文件--", e);
		} catch (IOException e) {
			logger.error("加载配置:IO异常--", e);
		}

		@SuppressWarnings("rawtypes")
		Enumeration enums = props.propertyNames();
		synchronized (conf) {
			// filled aside and put in place whole, so the parse threads never read a half-filled map
			HashMap<String, HashMap<String, String>> newConf = new HashMap<String, HashMap<String, String>>();
			while (enums.hasMoreElements()) {
				String key = (String) enums.nextElement();
				HashMap<String, String> value = new HashMap<String, String>();
				if (key != null) {
					String v = props.getProperty(key);
					// A blank value leaves that key out of the new map entirely.
					if (v == null || v.trim().length() == 0) {
						continue;
					}
					String[] vv = v.split("\\|");
					for (int i = 0; i < vv.length; i++) {
						// Splitting on every colon means "1:x:y" stores only "1" -> "x".
						String[] vvv = vv[i].split(":");
						value.put(vvv[0], vvv[1]);
						logger.debug(vvv[0] + "@" + vvv[1]);
					}
				} else {
					continue;
				}
				newConf.put(key, value);
				logger.debug(key + "$" + value);
			}
			conf = newConf;

		}
		logger.info("加载综合采集配置文件结束......");
	}

	/**
	 * 更新性能数据
	 */
	public void updatePerformance(MoInfo moInfo, String[] headers, String data) {
		// Builds a one-row Table whose columns are headers in order and whose cells are data split
		// on "^", stamped with the current time; with TRS_HEAD, "run^send^f1^t1^f2^t2" gives
		// status=run, curaction=send and so on.
		if (moInfo == null || headers == null || data == null) {
			return;
		}

		String[] fields = data.split("\\^");
		Date date = new Date();
		Table table = null;

		table = new Table(headers, -1);
		table.addLine(fields);
		Performance performance = new Performance(moInfo.getDotId(), table,
				date.getTime());
		performanceManager.updateSnap(performance);
	}

	private String port = "7883";

	public void setPort(String _port) {
		port = _port;
	}

	public String getPort() {
		return port;
	}

	private String accpetThreadSize = "3";

	public void setAccpetThreadSize(String _accpetThreadSize) {
		accpetThreadSize = _accpetThreadSize;
	}

	public String getAccpetThreadSize() {
		return accpetThreadSize;
	}

	/**
	 * Needs init to have created the pool. ServerThread reads the threadPool field on each loop,
	 * so the new pool is used from the next accepted connection.
	 */
	public void changeAcceptThreadSize(int size) {
		if (Integer.parseInt(accpetThreadSize) == size) {
			return;
		}
		threadPool.destroy();
		threadPool = null;
		threadPool = new ThreadPool(size);
		accpetThreadSize = Integer.toString(size);
	}

	private String readThreadSize = "10";

	public void setReadThreadSize(String _readThreadSize) {
		readThreadSize = _readThreadSize;
	}

	public String getReadThreadSize() {
		return readThreadSize;
	}

	/**
	 * Parsed by init as the SyncStack capacity and compared against in the per-minute full check.
	 */
	private String stackSize = "20000";// 默认大小是20000

	public void setStackSize(String _stackSize) {
		stackSize = _stackSize;
	}

	/**
	 * Returns -1 when port is not a number; init treats -1 as a reason not to start.
	 */
	public int getNumPort() {
		int p = -1;
		try {
			p = Integer.parseInt(port);
			if (p == -1) {
				logger.error("错误的端口号：" + port);
			}
		} catch (Exception e) {
			logger.error("TCP端口设置错误：" + e.getMessage() + ";错误的端口号：" + port);
		}
		return p;
	}

	public String getStackSize() {
		return stackSize;
	}

	/**
	 * Needs init to have built sync.
	 */
	public int getStackRealSize() {
		return sync.getSize();
	}

	/**
	 * Only the live stack's capacity changes; stackSize keeps its old text, so the per-minute full
	 * check still compares against it.
	 */
	public void changeStackSize(int size) {
		sync.setMaxSize(size);
	}

	private ServerSocket server = null;

	/**
	 * Closing the socket makes a blocked accept fail, which ends ServerThread; parse threads and
	 * the pool keep running.
	 */
	public void destroy() {
		try {
			if (server != null) {
				server.close();// 释放socket占用的所有空间
			}
		} catch (Exception e) {
			logger.error("");
		}
	}

	private ThreadPool threadPool = null;

	private SyncStack sync = null;

	public static void main(String[] args) {
		TCPServer tcp = new TCPServer();
		tcp.init();
	}

	/**
	 * Returns while an open socket exists; otherwise it binds the current port and starts a fresh
	 * accept thread. On failure server stays null, so a later call tries again.
	 */
	public void bindPort() {
		if (server != null && !server.isClosed()) {
			return;
		}
		// a closed socket still reports bound
		if (server != null && server.isBound() && !server.isClosed()) {
			return;
		}
		server = null;
		int pt = getNumPort();
		try {
			server = new ServerSocket(pt);
			new ServerThread(server).start();
		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error("Unable to bind to port " + port);
		}
	}

	/**
	 * Count of parse threads recorded by init and changeReadThreadSize, used as the numbering
	 * start for new ones.
	 */
	public int current_size = 0;

	/**
	 * Only grows: from 10 to 14 it starts ParseString_10 to _13. Lowering to 6 stops nothing and
	 * just records 6, so raising back to 10 starts four more, giving 14 running.
	 */
	public void changeReadThreadSize(int size) {
		int read_size = 0;
		
		try {
			readThreadSize = Integer.toString(size);
			read_size = Integer.parseInt(readThreadSize);

			if (current_size < read_size) {
				int len = read_size - current_size;
				for (int i = 0; i < len; i++) {
					new ParseString(current_size + i).start();
				}
			}
			current_size = size;
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Order: load rules, check port, parse sizes, build stack and pool, start parse threads, bind.
	 * A bad number skips the rest of the inner block, leaving sync and the pool null.
	 */
	public void init() {
		try {
			readProperties();
			int pt = getNumPort();
			logger.debug("Tcp端口号是：" + pt);
			if (pt == -1) {
				return;
			}
			int accpet_size = 0;
			int read_size = 0;
			int stack_size = 0;
			try {
				accpet_size = Integer.parseInt(accpetThreadSize);
				read_size = Integer.parseInt(readThreadSize);
				stack_size = Integer.parseInt(stackSize);
				logger.info("accpet_size:" + accpet_size + "$$read_size:"
						+ read_size + "$$stack_size:" + stack_size);
				sync = new SyncStack(stack_size);
				threadPool = new ThreadPool(accpet_size);

				// 启动消息处理线程
				for (int i = 0; i < read_size; i++) {
					new ParseString(i).start();
				}
				current_size = read_size;
				// bound last, so that bindPort can take over when the port is taken
				server = new ServerSocket(pt);
			} catch (Exception e) {
				logger.error("Unable to bind to port " + port);
			}
			// If binding failed, server is null, this thread exits at once, and the success
			// message is still logged.
			new ServerThread(server).start();
			logger.info("TCP服务启动成功");
		} catch (Exception e) {
			logger.error("TCP服务启动失败：" + e.getMessage());
		}

	}

	/**
	 * Static, so shared by every instance and connection; each counter is reset once a minute has
	 * passed since its last reset, checked only when a line arrives or is parsed.
	 */
	public static long accpectCount = 0;

	public static long processCount = 0;

	public static long accpectCountTime = System.currentTimeMillis();

	public static long processCountTime = System.currentTimeMillis();

	/**
	 * 接收综合采集TCP连接的连接线程
	 */
	class ServerThread extends Thread {
		private ServerSocket server = null;
		
		public ServerThread(ServerSocket serverSocket) {
			setName("TCPMainThread");
			this.server = serverSocket;
		}

		public void run() {
			if (this.server == null) {
				return;
			}
			try {
				// The timeout makes accept return at least once a minute.
				server.setSoTimeout(60 * 1000);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			while (true) // 不断接受新连接
			{
				try {
					// Waits in 10 ms steps while the pool's active count has reached the accept
					// limit, so no more connections are accepted than that limit; the limit is
					// reparsed each time, so changes apply at once.
					while (threadPool.getNumActive() >= Integer
							.parseInt(TCPServer.this.accpetThreadSize)) {
						Thread.sleep(10);
					}
										
					Socket socket = server.accept(); // 接受连接
					threadPool.addThread(new AcceptDataThread(socket));
		
				} catch (SocketTimeoutException sx)
				{
					// A timeout only pauses briefly before accepting again.
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				
				} catch (java.io.IOException e) {
					if (server.isClosed()) {
						return; // closed by destroy
					}
					logger.error("", e);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Column names paired by position with the fields after the DN in transfer messages; COL_HEAD
	 * does the same for collector messages.
	 */
	String[] TRS_HEAD = { "status", "curaction", "lastfile", "lasttime",
			"fileintranf", "timelast" };

	String[] COL_HEAD = { "status", "lastfile", "lastloc", "curaction",
			"origfile", "locfile", "origsize", "locsize", "colspeed",
			"colcount" };

	private String KEY_FM = "alarm";

	private String KEY_AC = "alarmcancel";

	private String KEY_TRSF = "transfer";

	private String KEY_COL = "collector";

	/**
	 * Regex for the literal "^*^" that splits a message into header, type and content.
	 */
	private String separator = "\\^\\*\\^";

	/**
	 * 按行读取连接上的数据并放入堆栈
	 */
	class AcceptDataThread implements Runnable {

		private Socket socket = null;

		public AcceptDataThread(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Reads until the client closes the stream. push blocks while the stack is full, so
		 * reading from this socket stalls until a parse thread frees room. The finally closes the
		 * socket on every path.
		 */
		public void run() {
			try {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				logger.debug("TCP接受到port:" + socket.getPort() + "Addr:"
						+ socket.getInetAddress().getHostAddress());
				String line = null;
				while ((line = in.readLine()) != null) {
					if (!line.equals("")) {
						sync.push(line);
						accpectCount++;
						// 监视，记录一分钟接收数据的条数
						if ((System.currentTimeMillis() - accpectCountTime) >= 1000 * 60) {
							logger.info("一分钟接收采集个数:" + accpectCount);
							accpectCount = 0;
							accpectCountTime = System.currentTimeMillis();
						}
						logger.debug("综合采集TcpServer：正在接受数据:" + line);
					}
				}
				in.close();
				logger.debug("TCP关闭InputStreamReader接受数据流。");
			} catch (Exception e) {
				logger.error("综合采集TcpServer：获取文字流错误 1" + e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					logger.error("综合采集TcpServer：" + e.getMessage());
				}
			}
		}
	}

	class ParseString extends Thread {

		public ParseString(int i) {
			setName("TCP_ParseString_" + i);
		}

		@Override
		public void run() {
			while (true) {
				String message = null;
				try {
					// Blocks until a line is available; sendData logs its own parse errors, so the
					// outer catch mostly covers the pop and counting.
					message = (String) sync.pop();
					sendData(message);
					processCount++;
					// 监视，记录一分钟解析的数据的条数
					if ((System.currentTimeMillis() - processCountTime) >= 1000
							* 60) {
						// The full check runs only at the once-a-minute report.
						if (sync.getSize() >= Integer
								.parseInt(TCPServer.this.stackSize)) {
							logger.info("堆栈已经满了");
						}
						logger.info("一分钟解析数据条数:" + processCount);
						processCount = 0;
						processCountTime = System.currentTimeMillis();
					}
					logger.debug("综合采集TcpServer：解析数据成功:" + message);
				} catch (Exception e) {
					logger.error("解析数据失败:" + message, e);
				}
			}
		}
	}

	/**
	 * Example: "h^*^collector^*^NE1^s^a^b^act" gives type "collector" and fields NE1, s, a, b,
	 * act, so dn NE1, status s, action act. Messages with fewer than three parts are dropped
	 * silently.
	 */
	public void sendData(String message) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String[] parts = null;

		String dn = "";
		String type = "";
		String content = "";
		boolean flag;
		Date now = new Date();

		parts = message.split(separator);
		try {
			if (parts.length < 3) {
				return;
			}
			String status = null;
			String action = null;
			content = parts[2];
			String[] fields = content.split("\\^");

			dn = fields[0];
			status = fields[1];
			// Content with fewer than five fields throws here and is logged by the outer catch.
			action = fields[4];
			type = parts[1];

			if (dn == null || type == null) {
				return;
			}

			logger.debug("DN:" + dn + ":线程状态:" + status + ":操作状态:" + action + ":当前类型:"
					+ type);

			flag = true;
			// The "all" rule is checked first; a match drops the message before any DN rule is
			// looked at.
			HashMap<String, String> allMap = conf.get("all");
			logger.debug("all is " + allMap);
			if (allMap != null) {
				flag = getFlag(allMap, type, status, action);
				logger.debug("all:" + flag);
				if (flag) {
					return;
				}
			}

			HashMap<String, String> map = null;

			// 是否针对本DN进行过滤
			if (null == (map = conf.get(dn))) {
				// Without an exact DN entry, a key containing "*" matches when the key minus its
				// last character occurs anywhere in the DN, e.g. "NE*" matches "xNE1". If several
				// match, the one met last in HashMap order wins.
				Iterator it = conf.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if ((key.indexOf("*") != -1)
							&& (dn
									.indexOf(key.substring(0, key.length() - 1)) != -1)) {
						map = conf.get(key);
					}
				}
			}

			if (map != null) {
				flag = getFlag(map, type, status, action);
				logger.debug("others:" + flag);
				if (flag) {
					return;
				}
			}

			// A DN with no managed object is logged at debug level and dropped.
			MoInfo moInfo = configManager.findMoByDn(dn);

			if (moInfo != null) {
				if (type.equals(this.KEY_FM)) {
					// 格式: DN^时间^来源^告警级别^告警编码^告警内容
					int i = -1;
					String timeStr = null;
					String source = null;
					String code = null;
					String content_str = null;
					// Missing trailing fields throw here and are swallowed, leaving the remaining
					// values null or -1.
					try {
						timeStr = fields[1];
						source = fields[2];
						i = Integer.parseInt(fields[3]);
						code = fields[4];
						content_str = fields[5];
					} catch (Exception e) {
					}
					EventInfo alarmInfo = new EventInfo();

					alarmInfo.setMoId(moInfo.getDotId());
					if (source == null || source.equals("")) {
						alarmInfo.setSource("boss.collect");
					} else {
						alarmInfo.setSource(source);
					}
					if (timeStr == null || timeStr.equals("")) {
						alarmInfo.setTime(now.getTime());
					} else {
						// Expects at least 14 digits laid out as year, month, day, hour, minute,
						// second, rebuilt into the pattern sdf parses.
						String year = timeStr.substring(0, 4);
						String month = timeStr.substring(4, 6);
						String day = timeStr.substring(6, 8);
						String hour = timeStr.substring(8, 10);
						String minute = timeStr.substring(10, 12);
						String second = timeStr.substring(12, 14);
						String timeText = year + "-" + month + "-" + day + " "
								+ hour + ":" + minute + ":" + second;
						Date eventDate = sdf.parse(timeText);
						alarmInfo.setTime(eventDate.getTime());
					}
					alarmInfo.setGrade(i);

					if (code.equals("") || code == null) {
						alarmInfo.setCode("boss.error");
					} else {
						alarmInfo.setCode(code);
					}
					alarmInfo.setContent(content_str.trim());
					alarmManager.alert(alarmInfo);
					logger.debug("alert alarm successfully!");
				} else if (type.equals(this.KEY_AC)) {
					// Cancel layout: grade in fields[1], source in fields[2], code in fields[3];
					// the time is always now and the whole content string follows the cancel
					// prefix.
					int i = -1;
					String source = null;
					String code = null;
					try {
						i = Integer.parseInt(fields[1]);
						source = fields[2];
						code = fields[3];
					} catch (Exception e) {
					}

					EventInfo cancelInfo = new EventInfo();
					if (code == null || code.equals("")) {
						cancelInfo.setCode("boss.error");
					} else {
						cancelInfo.setCode(code);
					}
					cancelInfo.setMoId(moInfo.getDotId());
					cancelInfo.setGrade(i);
					if (source == null || source.equals("")) {
						cancelInfo.setSource("boss.error");
					} else {
						cancelInfo.setSource(source);
					}
					cancelInfo.setTime(now.getTime());
					String cancelContent = "告警取消:" + content;
					cancelInfo.setContent(cancelContent);

					alarmManager.alert(cancelInfo);
					logger.debug("alert alarm successfully!");
				} else if (!filter && type.equals(this.KEY_TRSF)) {
					// Drops the leading DN: "NE1^run^..." becomes "run^...", matching the header
					// positions.
					int i = parts[2].indexOf("^");
					content = parts[2].substring(i + 1);

					updatePerformance(moInfo, TRS_HEAD, content);
					logger.debug("update pm successfully");
				} else if (!filter && type.equals(this.KEY_COL)) {
					int i = parts[2].indexOf("^");
					content = parts[2].substring(i + 1);

					updatePerformance(moInfo, COL_HEAD, content);
					logger.debug("update pm successfully");
				} else {
					logger.error("error format message1:" + message);
				}
			} else {
				logger.debug("DN is Null" + dn);
			}
		} catch (Exception ex) {
			logger.error("综合采集TcpServer：解析错误:" + message, ex);
		}
	}

	/**
	 * Returns true, meaning drop, unless a present "1", "2" or "3" criterion fails to contain
	 * type, status or action; other keys are ignored and an empty map returns true. Containment is
	 * by substring, so "alarm" is found in "alarmcancel". Example: {"1"="transfer,collector",
	 * "2"="run"} with type transfer and status run returns true.
	 */
	public boolean getFlag(HashMap<String, String> map, String type,
			String status, String action) {
		boolean flag = true;
		String key;
		String value;
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			key = ((String) it.next());
			value = map.get(key);
			if (value == null) {
				continue;
			} else {
				if (key.equals("1")) {
					if (value.indexOf(type) == -1) {
						flag = false;
						break;
					}
				} else if (key.equals("2")) {
					if (value.indexOf(status) == -1) {
						flag = false;
						break;
					}
				} else if (key.equals("3")) {
					if (value.indexOf(action) == -1) {
						flag = false;
						break;
					}
				}
			}
		}
		return flag;
	}

	

}
