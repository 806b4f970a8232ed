package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.IRemoteResourceManager;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.GatewayEntity;
import com.ralsarex.toptea.sysmgr.util.FileWatchDog;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteResourceManager implements IRemoteResourceManager {

	private static Log logger = LogFactory.getLog(RemoteResourceManager.class);

	/**
	 * 资源文件主目录
	 */
	private String resourceHome;

	private AgentManager agentManager;

	/**
	 * 资源文件看门狗
	 */
	private FileWatchDog resWatchDog;

	/**
	 * 资源轮询间隔
	 */
	private long resourceWatchMillis;

	/**
	 * With 4 or less, updateGatewayResource asks for timestamps by bare name plus resType; above 4
	 * it asks by "$GATEWAY" or "$AGENT" plus separator plus file name.
	 */
	private int compatibleVersion;


	/**
	 * Set in init from resourceHome and used only in debug logging.
	 */
	private File resourcesDir;

	/**
	 * resourceHome/agent, created by init if missing; its absolute path length plus one is cut off
	 * file paths to get paths relative to it.
	 */
	private File agentResDir;

	/**
	 * GateWay资源路径
	 */
	private File gatewayResDir;

	/**
	 * 支持OS类型
	 */
	private Map agentOsMap = Collections.synchronizedMap(new HashMap(12));

	/**
	 * Filled by setBasicResourcePatterns, which must run before isBasicResource is called.
	 */
	String patterns[];

	/**
	 * 文件名是否匹配模式
	 * 
	 * @param pattern
	 * @param name
	 * @return
	 */
	private boolean acceptResource(String pattern, String name) {
		// A leading '*' means suffix match, a trailing '*' prefix match, both a substring match,
		// and none an exact match; for example "*.so" accepts "libx.so", "lib*" accepts
		// "libiconv.so" and "*conf*" accepts "myconf.txt".
		boolean starts = pattern.startsWith("*"), ends = pattern.endsWith("*");

		if (starts && !ends) {
			return name.endsWith(pattern.substring(1));
		} else if (!starts && ends) {
			return name.startsWith(pattern.substring(0, pattern.length() - 1));
		} else if (starts && ends) {
			if (name.indexOf(pattern.substring(1, pattern.length() - 1)) != -1) {
				return true;
			} else {
				return false;
			}
		} else {
			return name.equals(pattern);
		}

	}

	/**
	 * 是否基础资源要素
	 * 
	 * @param name
	 * @return
	 */
	public boolean isBasicResource(String name) {
		// The first matching pattern returns true; an empty pattern array gives false.
		for (int i = 0; i < patterns.length; i++) {
			if (acceptResource(patterns[i], name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 初始化
	 */
	public void init() {
		// The callbacks read agentResDir and gatewayResDir, which are assigned below; start() is
		// called only after they are set.
		resWatchDog = new FileWatchDog(resourceHome, resourceWatchMillis) {
			protected void onInit(File file, Properties prop) {
			}

			// Every file under resourceHome, in either subtree, reaches the add, modify and remove
			// callbacks.
			protected boolean accept(File file) {
				return true;
			}

			protected void onAdd(File file, Properties prop) {
				// 与onModify一样
				onModify(file, prop);
			}

			@SuppressWarnings("unchecked")
			protected void onModify(File file, Properties prop) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("modified file is = ").append(file.getAbsolutePath()).toString());
				}
				// Derives the OS key, for example agentResDir/linux/x86/agent becomes
				// "linux/x86/agent", then "linux/x86" once the last six characters are dropped,
				// then "linux|x86" after each slash, backslash or pipe is replaced by "|".
				if (file.getName().equals("agent")) {
					String fileName = file.getAbsolutePath().substring(agentResDir.getAbsolutePath().length() + 1);
					// 去掉末尾的分隔符和"agent"，得到OS目录
					fileName = fileName.substring(0, fileName.length() - 6);
					agentOsMap.put(fileName.replaceAll("[\\\\|/]", "|"), file);
				}
				// Agent-tree change: agents behind a non-default gateway are grouped by gateway
				// host id in mapping, and the rest are updated directly.
				if (file.getAbsolutePath().startsWith(agentResDir.getAbsolutePath())) {
					logger.debug("agent resources modified");
					// 根据Agent查找属于的Gateway distribute
					// Key GateEntity hostId, Value List(Agent hostId)
					Map mapping = new HashMap();
					Iterator it = agentManager.getAgentEntities().values().iterator();
					while (it.hasNext()) {
						AgentEntity agent = (AgentEntity) it.next();
						if (logger.isDebugEnabled()) {
							logger.debug("agent id=" + agent.getHostId() + ", has gateway=" + agent.hasNonDefaultGateway() + ", is managed="
									+ agent.isManaged());
						}

						// Unmanaged agents get no direct upload and are not added to any gateway
						// list.
						if (!agent.isManaged()) {
							continue;
						}
						try {
							String aHostId = agent.getHostId();
							// These agents are served by the gateway loop below, so continue skips
							// the direct upload.
							if (agent.hasNonDefaultGateway()) {
								List l;
								if (mapping.containsKey(agent.getGatewayHostId())) {
									l = (ArrayList) mapping.get(agent.getGatewayHostId());
									l.add(agent.getHostId());
								} else {
									l = new ArrayList();
									l.add(agent.getHostId());
									mapping.put(agent.getGatewayHostId(), l);
								}
								continue;
							}
							// The file name is the pattern; autoAdd is true only for basic
							// resources, so a non-basic file only replaces a copy the agent
							// already has.
							updateAgentResource(aHostId, file.getName(), isBasicResource(file.getName()));
						} catch (Exception e) {
							logger.error("上载Agent资源异常", e);
						}
					}

					Iterator it1 = agentManager.getGatewayEntities().values().iterator();
					while (it1.hasNext()) {
						GatewayEntity gateway = (GatewayEntity) it1.next();
						if (gateway.getHostId().equals("0.0.0.0")) {
							continue;
						}
						List agentList = null;
						if (mapping.containsKey(gateway.getHostId())) {
							agentList = (ArrayList) mapping.get(gateway.getHostId());
						}
						try {
							String filePath = file.getAbsolutePath().substring(agentResDir.getAbsolutePath().length() + 1);
							updateGatewayResource(gateway.getHostId(), filePath, 0, agentList);
						} catch (Exception ex) {
							logger.error("上载Agent资源异常", ex);
						}
					}
					return;
				}
				// Gateway-tree change: the bare file name is sent as resType 1, where
				// updateGatewayResource treats it as a regular expression over gatewayResDir.
				if (file.getAbsolutePath().startsWith(gatewayResDir.getAbsolutePath())) {
					logger.debug("gateway resources modified");
					// 更新全部Gateway资源
					Iterator it = agentManager.getGatewayEntities().values().iterator();
					while (it.hasNext()) {
						GatewayEntity gateway = (GatewayEntity) it.next();
						if (gateway.getHostId().equals("0.0.0.0")) {
							continue;
						}
						try {
							updateGatewayResource(gateway.getHostId(), file.getName(), 1, null);
						} catch (Exception e) {
							logger.error("上载Gateway资源异常", e);
						}
					}
					return;
				}
			}

			// Only removal of an "agent" file is handled, by dropping its OS key; other removed
			// files are not passed on to agents or gateways.
			protected void onRemove(File file, Properties prop) {
				if (file.getName().equals("agent")) {
					String fileName = file.getAbsolutePath().substring(agentResDir.getAbsolutePath().length() + 1);
					fileName = fileName.substring(0, fileName.length() - 6);
					agentOsMap.remove(fileName.replaceAll("[\\\\|/]", "|"));
				}
			}

		};

		// Both subdirectories are created before the watcher starts, so the scans and callbacks
		// always have a directory to work in.
		resourcesDir = new File(resourceHome);
		gatewayResDir = new File(resourceHome + File.separator + "gateway");
		if (!gatewayResDir.isDirectory()) {
			gatewayResDir.mkdirs();
		}
		agentResDir = new File(resourceHome + File.separator + "agent");
		if (!agentResDir.isDirectory()) {
			agentResDir.mkdirs();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("resource_file_dog init:");
			logger.debug(new StringBuilder("resourcesDir = ").append(resourcesDir.getAbsolutePath()).toString());
			logger.debug(new StringBuilder("gatewayResDir = ").append(gatewayResDir.getAbsolutePath()).toString());
			logger.debug(new StringBuilder("agentResDir = ").append(agentResDir.getAbsolutePath()).toString());
		}
		resWatchDog.start();

		// onInit does nothing, so this scan is what records the OS directories that already exist.
		scanAgentOs();
	}

	public void destroy() {
		// 停止FileWatchDog
		resWatchDog.stop();
	}

	/**
	 * 扫描Agent支持的OS
	 */
	private void scanAgentOs() {
		// Only directories directly under agentResDir are walked; an "agent" file at the top level
		// is not recorded.
		File dirs[] = agentResDir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		for (int i = 0; i < dirs.length; i++) {
			scan(dirs[i]);
		}
	}

	/**
	 * 遍历目录，找出agent文件
	 * 
	 * @param f
	 */
	private void scan(File f) {
		// Depth first: once a directory holds a regular file named "agent", it is recorded and the
		// remaining siblings and their subdirectories are skipped.
		File files[] = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().equals("agent")) {
				String fileName = files[i].getAbsolutePath().substring(agentResDir.getAbsolutePath().length() + 1);
				fileName = fileName.substring(0, fileName.length() - 6);
				agentOsMap.put(fileName.replaceAll("[\\\\|/]", "|"), files[i]);
				return;
			} else if (files[i].isDirectory()) {
				scan(files[i]);
			}
		}

	}

	/**
	 * 获得网关资源文件
	 * 
	 * @param fileName
	 * @param isRegExpr
	 * @return
	 */
	public File[] getGatewayResources(final String fileName, boolean isRegExpr) {

		// Only direct children of gatewayResDir are matched, with no recursion.
		return gatewayResDir.listFiles(new FilenameFilter() {
			private Pattern p;

			private Matcher m;

			{
				// The pattern is compiled even when isRegExpr is false; that mode uses only plain
				// name equality.
				p = Pattern.compile(fileName);
				m = null;
			}

			public boolean accept(File dir, String name) {
				if (isRegExpr) {
					m = p.matcher(name);
					return m.matches();
				} else {
					return name.equals(fileName);
				}
			}

		});
	}

	/**
	 * 递归列出目录下全部文件
	 * 
	 * @param dir
	 * @return
	 */
	private List listFile(File dir) {
		// Pre-order: each directory is listed before its contents.
		List l = new ArrayList();
		File subFiles[] = dir.listFiles();
		for (int i = 0; i < subFiles.length; i++) {
			l.add(subFiles[i]);
			if (subFiles[i].isDirectory()) {
				l.addAll(listFile(subFiles[i]));
			}
		}
		return l;
	}

	/**
	 * 获取Agent全部资源
	 * 
	 * @return
	 */
	public File[] getAgentResources() {
		// The result also includes the directories themselves.
		List fileList = listFile(agentResDir);
		File f[] = new File[fileList.size()];
		fileList.toArray(f);

		return f;
	}

	/**
	 * 获不Agent资源文件
	 * 
	 * @param uname
	 * @param pattern
	 * @return
	 */
	public File[] getAgentResources(String uname, final String pattern) {
		// Each space-separated uname token picks, one level deeper, the subdirectory whose name is
		// the longest prefix of the token; for uname "Linux 2.6.32" with agent/Linux/2 and
		// agent/Linux/2.6, the chain is agent, Linux, 2.6.
		final String secs[] = uname.split(" ");
		final File dirs[] = new File[secs.length + 1];
		dirs[0] = agentResDir;

		for (int i = 0; i < secs.length; i++) {
			final int idx = i;
			dirs[idx].listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					// Holds only the longest matching name seen so far, so the result does not
					// depend on listing order.
					if (pathname.isDirectory() && secs[idx].startsWith(pathname.getName()) && (dirs[idx + 1] == null || dirs[idx + 1].getName().length() < pathname.getName().length())) {
						dirs[idx + 1] = pathname;
					}
					// Always returns false: listFiles is used only to visit entries and fill dirs.
					return false;
				}

			});
			// The chain stops at the first token with no match, leaving later slots null.
			if (dirs[idx + 1] == null) {
				break;
			}
		}

		// 同名资源以更深一级目录中的为准
		Map resources = new HashMap();
		// Levels go from shallow to deep, so put keeps the deepest file of each name.
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i] != null) {
				File resfile[] = dirs[i].listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return acceptResource(pattern, name);
					}
				});

				for (int j = 0; j < resfile.length; j++) {
					resources.put(resfile[j].getName(), resfile[j]);
				}
			}
		}

		// Order follows the HashMap, not the directory depth.
		return (File[]) resources.values().toArray(new File[resources.size()]);
	}

	/**
	 * 更新Gateway资源
	 * 
	 * @param hostId
	 * @param filePath
	 */
	void deployGatewayResource(String hostId, String filePath) {
		// resType 1 selects the gateway tree, with filePath treated as a regex.
		updateGatewayResource(hostId, filePath, 1, null);
	}

	/**
	 * 更新Agent资源
	 * 
	 * @param hostId
	 * @param pattern
	 */
	void deployAgentResource(String hostId, String pattern) {
		// An unknown hostId is ignored without logging.
		AgentEntity agent = agentManager.getAgentEntity(hostId);
		if (agent != null) {
			if (!agent.isManaged()) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("非管理Agent:").append(hostId).append(",无须发布资源").toString());
				}
				return;
			}
			if (agent.hasNonDefaultGateway()) {
				try {
					Gateway gateway = agentManager.getGatewayHandle(agent.getGatewayHostId());
					// autoAdd is true, so the gateway is asked to add resources the agent lacks;
					// failures are logged without the exception.
					gateway.updateAgentResource(hostId, pattern, true);
				} catch (Exception ex) {
					logger.error(new StringBuilder("更新资源失败,hostId:").append(hostId).append(",pattern:").append(pattern).toString());
				}
			} else {
				updateAgentResource(hostId, pattern, true);
			}
		}
	}

	/**
	 * 更新Agent资源（仅isRemote为true时发布)
	 * 
	 * @param hostId
	 * @param pattern
	 * @param isRemote
	 */
	public void deployAgentResource(String hostId, String pattern, boolean isRemote) {
		// With isRemote false nothing is deployed.
		if (isRemote) {
			deployAgentResource(hostId, pattern);
		}
	}

	/**
	 * 下发资源至Gateway
	 * 
	 * @param hostId
	 * @param filePath
	 * @param resType
	 * @param agentList
	 */
	@SuppressWarnings({ "unchecked", "resource" })
	synchronized void updateGatewayResource(String hostId, String filePath, int resType, List agentList) {
		// This method and updateAgentResource are synchronized on this instance, so watcher-driven
		// uploads and deploy calls do not run at the same time.
		Gateway gateway = agentManager.getGatewayHandle(hostId);
		if (gateway == null) {
			logger.debug(new StringBuilder("Gateway:").append(hostId).append(",没有安装.").toString());
			return;
		}
		// 路径格式转换
		filePath = filePath.replaceAll("\\\\", "/");

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Update gateway:").append(hostId).append(",resource :").append(filePath).append(",resType:").append(resType).toString());
		}
		File resources[] = null;
		// resType 1 takes every gateway file whose name matches filePath as a regex; otherwise the
		// single file at agentResDir/filePath is used.
		if (resType == 1) {
			resources = getGatewayResources(filePath, true);
		} else {
			resources = new File[1];
			resources[0] = new File(agentResDir.getAbsoluteFile() + File.separator + filePath);
		}
		for (int r = 0; r < resources.length; r++) {
			Date timestamp = null;
			if (resType == 1) {
				if (compatibleVersion <= 4) {
					timestamp = gateway.getResourceTimestamp(null, resources[r].getName(), resType);
				} else {
					timestamp = gateway.getResourceTimestamp(null, new StringBuilder().append("$GATEWAY").append(File.separator).append(resources[r].getName()).toString());
				}
			} else {
				if (compatibleVersion <= 4) {
					timestamp = gateway.getResourceTimestamp(null, filePath, resType);
				} else {
					timestamp = gateway.getResourceTimestamp(null, new StringBuilder().append("$AGENT").append(File.separator).append(resources[r].getName()).toString());
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug(resources[r].getName() + " remote:" + timestamp.getTime() + ", local:" + resources[r].lastModified());
			}
			// Any difference triggers an upload, whether older or newer; the local lastModified is
			// sent with the bytes, so the next comparison matches.
			if (timestamp.getTime() != resources[r].lastModified()) {
				InputStream in = null;
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Do upload " + resources[r].getName());
					}
					// The whole file is buffered in memory before sending.
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					in = new BufferedInputStream(new FileInputStream(resources[r]));
					int ch;
					while ((ch = in.read()) != -1) {
						bout.write(ch);
					}

					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("下发资源<").append(resources[r].getName()).append(">至Gateway: ").append(hostId).toString());
					}
					// Gateway resources are sent by bare name, agent resources by their
					// '/'-separated path relative to agentResDir.
					gateway.uploadResource(resType == 1 ? resources[r].getName() : filePath, bout.toByteArray(), new Date(resources[r].lastModified()), resType, agentList);
				} catch (Exception e) {
					logger.error("打开资源文件失败", e);
				} finally {
					// The stream is closed on success and on failure alike.
					BeanUtil.closeResource(in);
				}
			}

		}
	}

	/**
	 * 更新某一个Agent的资源文件
	 * 
	 * @param agentId
	 */
	@SuppressWarnings("resource")
	synchronized int updateAgentResource(String agentId, String pattern, boolean autoAdd) {
		// result starts at 0 and is never changed, so every path returns 0.
		int result = 0;
		RemoteAgent agent = (RemoteAgent) agentManager.getAgentHandle(agentId);
		if (agent == null) {
			logger.debug(new StringBuilder("Agent ").append(agentId).append(", 没有安装.").toString());
			return 0;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Update agent ").append(agentId).append(",resource :").append(pattern).append(",autoAdd:").append(autoAdd).toString());
		}
		// The agent's uname selects the chain of OS directories searched by getAgentResources.
		String uname = agent.uname();
		File resources[] = getAgentResources(uname, pattern);
		if (resources.length == 0) {
			return result;
		}
		for (int r = 0; r < resources.length; r++) {
			Date timestamp = agent.getResourceTimestamp(resources[r].getName());
			// 非自动添加时，只更新Agent上已存在的资源
			if (autoAdd || timestamp.getTime() != 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(resources[r].getName() + " remote:" + timestamp.getTime() + ", local:" + resources[r].lastModified());
				}
				if (timestamp.getTime() != resources[r].lastModified()) {
					InputStream in = null;
					try {
						if (logger.isDebugEnabled()) {
							logger.debug("Do upload " + resources[r].getName());
						}
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						in = new BufferedInputStream(new FileInputStream(resources[r]));
						int ch;
						while ((ch = in.read()) != -1) {
							bout.write(ch);
						}
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder("下发资源<").append(resources[r].getName()).append(">至Agent:").append(agentId).toString());
						}
						agent.uploadResource(resources[r].getName(), bout.toByteArray(), new Date(resources[r].lastModified()));
					} catch (Exception e) {
						logger.error("打开资源文件失败", e);
					} finally {
						BeanUtil.closeResource(in);
					}
				}

			}
		}
		return result;
	}

	/**
	 * 获取支持OS
	 * 
	 * @return
	 */
	public Map getSupportOs() {
		// A read-only view of the live map, so later watcher changes show through it.
		return Collections.unmodifiableMap(agentOsMap);
	}

	public String getResourceHome() {
		return resourceHome;
	}

	public String getAgentResourceHome() {
		// Valid only after init has set agentResDir.
		return agentResDir.getAbsolutePath();
	}

	public String getGatewayResourceHome() {
		return gatewayResDir.getAbsolutePath();
	}

	public void setResourceHome(String resourceHome) {
		this.resourceHome = resourceHome;
	}

	public long getResourceWatchMillis() {
		return resourceWatchMillis;
	}

	public void setResourceWatchMillis(long resourceWatchMillis) {
		this.resourceWatchMillis = resourceWatchMillis;
	}

	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	/**
	 * 基础资源文件名模式
	 * 
	 * @param basicResourcePatterns
	 */
	public void setBasicResourcePatterns(String basicResourcePatterns) {
		// ",libiconv*,agent" is always appended, so those names always count as basic; a null
		// argument becomes the literal pattern "null", and the string is split on commas.
		patterns = (new StringBuilder(String.valueOf(basicResourcePatterns))).append(",libiconv*,agent").toString().split("[,]");
	}

	/**
	 * Compared against 4 in updateGatewayResource to choose how timestamps are requested.
	 */
	public void setCompatibleVersion(int compatibleVersion) {
		this.compatibleVersion = compatibleVersion;
	}

}
