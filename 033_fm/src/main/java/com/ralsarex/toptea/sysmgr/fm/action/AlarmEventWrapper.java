/*
 * Wraps an AlarmInfo with display-ready data. The constructor copies the bean properties from the
 * source alarm, then adds a formatted last-occurrence time and the elapsed time. It also adds the
 * managed object's path, caption and type from ConfigManager, and the acknowledging user's name
 * from UserManager. Both managers are looked up lazily from the shared Context and cached in
 * static fields shared by all instances. The uiAction value is stored as given, and the paging
 * totals and alarm counts are only filled through their setters.
 */
package com.ralsarex.toptea.sysmgr.fm.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.util.ChangeDateType;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmEventWrapper extends AlarmInfo {
	private static Log logger = LogFactory.getLog(AlarmEventWrapper.class);

	public static final int UI_ACTION_ADD = 0;
	public static final int UI_ACTION_REMOVE = 2;
	public static final int UI_ACTION_REFRESH = 4;

	private String moCaption;
	private String moType;
	private String moInheritType;
	private MoInfo mo;
	private String lastOccur;
	private long elapseTime;
	private String path;
	private String ackPersonName;
	private int uiAction;
	private int hashCode;
	private long totalSize;
	private int totalPage;
	private int[][] alarmCounts;

	private static ConfigManager configManager;

	/**
	 * Fetched from Context on first use and kept afterwards; if the lookup returns null, it is
	 * tried again on the next call.
	 */
	private static ConfigManager _getConfigManager() {
		if (configManager == null) {
			configManager = (ConfigManager) Context.getContext().getAttribute("configManager");
		}
		return configManager;
	}

	private static UserManager userManager;

	private static UserManager _getUserManager() {
		if (userManager == null) {
			userManager = (UserManager) Context.getContext().getAttribute("userManager");
		}
		return userManager;
	}

	/**
	 * Returns "" for a null or empty id, the user's name when UserManager knows the id, and
	 * otherwise the id itself, so an unknown acknowledger still shows something.
	 */
	private String _getUserName(String userId) {
		if (userId == null || userId.length() == 0)
			return "";
		User user = _getUserManager().getUser(userId);

		return user != null ? user.getName() : userId;
	}

	public AlarmEventWrapper(int uiAction, AlarmInfo info) {
		this.uiAction = uiAction;
		if (info != null) {
			try {
				// Properties are copied first, so the fields set after this line override anything
				// copied under the same name.
				BeanUtils.copyProperties(this, info);
				// Keeps the source alarm's hash code, read back through getHashCode, instead of
				// the wrapper's own.
				this.hashCode = info.hashCode();
				this.lastOccur = ChangeDateType.parseLongToStr(info.getLastOccurTime(), "MM/dd HH:mm:ss");
				// Milliseconds since the last occurrence, measured once at construction: now
				// 10,000 and last occurrence 4,000 give 6,000.
				this.elapseTime = System.currentTimeMillis() - info.getLastOccurTime();

				MoInfo mo = _getConfigManager().findMoById(info.getMoId());
				if (mo != null) {
					this.path = mo.getDotPath();
					this.moCaption = _getConfigManager().getNamingPathById(info.getMoId());
					this.moType = mo.getType().getType();
					this.moInheritType = mo.getType().getInheritType();
				} else {
					this.path = "";
					this.moCaption = info.getMoId() + "[对象不存在]";
					this.moType = "";
					this.moInheritType = "";
				}

				setAckPersonName(_getUserName(info.getAckPerson()));
			} catch (IllegalAccessException e) {
				logger.debug("无法从AlarmInfo对象中拷贝", e);
			} catch (InvocationTargetException e) {
				logger.debug("无法从AlarmInfo对象中拷贝", e);
			}
		}
	}

	public int getUiAction() {
		return uiAction;
	}

	public void setUiAction(int uiAction) {
		this.uiAction = uiAction;
	}

	/**
	 * Drops the first prefixLength characters only when the caption is longer than that, e.g.
	 * "Root.A.B" with 5 becomes "A.B"; a caption of that length or shorter is left unchanged.
	 */
	public void setMoCaptionPrefixLength(int prefixLength) {
		if (moCaption != null && moCaption.length() > prefixLength) {
			this.moCaption = moCaption.substring(prefixLength);
		}
	}

	public String getMoCaption() {
		return moCaption;
	}

	public String getLastOccur() {
		return lastOccur;
	}

	public void setLastOccur(String lastOccur) {
		this.lastOccur = lastOccur;
	}

	public void setMoCaption(String moCaption) {
		this.moCaption = moCaption;
	}

	public MoInfo getMo() {
		return mo;
	}

	public void setMo(MoInfo mo) {
		this.mo = mo;
	}

	/**
	 * @return Returns the elapseTime.
	 */
	public long getElapseTime() {
		return elapseTime;
	}

	/**
	 * @param elapseTime The elapseTime to set.
	 */
	public void setElapseTime(long elapseTime) {
		this.elapseTime = elapseTime;
	}

	/**
	 * Returns the dot path looked up in the constructor instead of the path held by AlarmInfo.
	 */
	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return Returns the ackPersonName.
	 */
	public String getAckPersonName() {
		return ackPersonName;
	}

	/**
	 * @param ackPersonName The ackPersonName to set.
	 */
	public void setAckPersonName(String ackPersonName) {
		this.ackPersonName = ackPersonName;
	}

	/**
	 * @return Returns the moType.
	 */
	public String getMoType() {
		return moType;
	}

	/**
	 * @param moType The moType to set.
	 */
	public void setMoType(String moType) {
		this.moType = moType;
	}

	public String getMoInheritType() {
		return moInheritType;
	}

	public void setMoInheritType(String moInheritType) {
		this.moInheritType = moInheritType;
	}

	public int getHashCode() {
		return hashCode;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int[][] getAlarmCounts() {
		return alarmCounts;
	}

	public void setAlarmCounts(int[][] alarmCounts) {
		this.alarmCounts = alarmCounts;
	}
}
