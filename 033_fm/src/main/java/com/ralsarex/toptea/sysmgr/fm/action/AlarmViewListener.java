/*
 * Keeps one user's paged view of active alarms in step with live alarm events, and turns each
 * change into a queue of add, remove and refresh instructions for the UI. The constructor sizes
 * the page window and calls load. load counts matching rows per grade and acknowledgement status,
 * derives totalSize and totalPage, and fetches a slice of rows around the current page into
 * alarmList, with beginPos and endPos marking the visible page inside it. onEvent screens each
 * incoming alarm by the user's privilege and the query filter; add and remove then update the
 * counts, the cache and the window, emitting wrappers through moveIn and moveOut into wrapperList.
 * The UI drains that queue with popWrapperList, and a PosException from any window move falls back
 * to a queued refresh.
 */
package com.ralsarex.toptea.sysmgr.fm.action;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.FormatException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmViewListener extends LifeCycleListener {

	/**
	 * 日志
	 */
	private static Log logger = LogFactory.getLog(AlarmViewListener.class);

	/**
	 * UI定位触发事件, 无操作
	 */
	public static final int PAGE_NONE = 0;
	/**
	 * UI定位触发事件, 位于前页
	 */
	public static final int PAGE_BEFORE_PREV = 1;
	/**
	 * UI定位触发事件, 位于前一页
	 */
	public static final int PAGE_PREV = 2;
	/**
	 * UI定位触发事件, 位于当前页
	 */
	public static final int PAGE_CURRENT = 3;
	/**
	 * UI定位触发事件, 位于后一页
	 */
	public static final int PAGE_NEXT = 4;
	/**
	 * UI定位触发事件, 位于后页
	 */
	public static final int PAGE_AFTER_NEXT = 5;
	/**
	 * 告警数据
	 */
	private LinkedList<AlarmInfo> alarmList = new LinkedList<AlarmInfo>();
	/**
	 * 事件包装器列表
	 */
	private LinkedList<AlarmEventWrapper> wrapperList = new LinkedList<AlarmEventWrapper>();
	/**
	 * 配置默认的页面尺寸(在页面尺寸变化的时候可以更改)
	 */
	private int pageSize = 100;
	/**
	 * 计算本地缓存向前拉的记录数(是页面尺寸的一半), 用来保证页面中头部数据的连续性
	 */
	private int prevSize = pageSize / 2;
	/**
	 * 计算本地缓存向后拉的记录数(是页面尺寸的一半), 用来保证页面中尾部数据的连续性
	 */
	private int nextSize = pageSize / 2;
	/**
	 * 计算本地缓存的尺寸(是页面尺寸的两倍), 即预取对列
	 */
	private int cacheSize = pageSize * 2;
	/**
	 * 防止本地缓存无界, 防止临界占用太多内存, 一般为缓存对列的2倍, 超过的时候就要重新刷对列
	 */
	private int maxSize = cacheSize * 2;
	/**
	 * 当前页位置
	 */
	private int currentPage = 0;
	/**
	 * 总页数
	 */
	private int totalPage = 0;
	/**
	 * 总数量
	 */
	private long totalSize = 0;
	/**
	 * 当前页的开始位置
	 */
	private int beginPos = -1;
	/**
	 * 当前页的结束位置
	 */
	private int endPos = -1;
	/**
	 * alarmList头部位置是否与用户视图一致
	 */
	private boolean head;
	/**
	 * alarmList尾部位置是否与用户视图一致
	 */
	private boolean tail;
	/**
	 * 用户ID
	 */
	private String userId;
	/**
	 * 命名路径前缀
	 */ 
	private String namingPathPrefix;
	/**
	 * namingPathPrefix字符串长度
	 */
	private int prefixLength;
	/**
	 * 告警严重级别与告警确认状态统计
	 */
	private int[][] alarmCounts = new int[5][4];
	
	/**模式*/
	private int mode;
	/**
	 * 告警管理器
	 */
	private AlarmManager alarmManager;
	/**
	 * 查询过滤条件
	 */
	private AlarmFilterInfo alarmFilter;
	/**
	 * 数据源
	 */
	private static DataSource dataSource;
	/**
	 * Like the data source, these managers are static, fetched from the shared Context on first
	 * use, and reused by every instance afterwards.
	 */
	private static com.ralsarex.toptea.auc.SecurityManager securityManager;
	private static ConfigManager configManager;

	/**
	 * Looks up the "dataSource" context attribute only while the static field is null; later calls
	 * return the cached value without consulting the Context.
	 */
	private static DataSource _getDataSource() {
		if (dataSource == null) {
			dataSource = (DataSource) Context.getContext().getAttribute("dataSource");
		}
		return dataSource;
	}
	private static com.ralsarex.toptea.auc.SecurityManager _getSecurityManager() {
		if (securityManager == null) {
			securityManager = (com.ralsarex.toptea.auc.SecurityManager) Context.getContext()
					.getAttribute("securityManager");
		}
		return securityManager;
	}

	private static ConfigManager _getConfigManager() {
		if (configManager == null) {
			configManager = (ConfigManager) Context.getContext().getAttribute(
					"configManager");
		}
		return configManager;
	}

	//根据path得到这个path的命名路径
	private String getNamingPathPrefix(String path) {
		if (path == null) {
			return "";
		}
		ConfigViewModel cvm = _getConfigManager().getConfigViewModel();
		try {
			// Converts the dotted path to numeric ids and requires the full path to resolve to a
			// node. It then walks up the ancestors, dropping the last id each round, and returns
			// the first non-null caption, nearest first; for ids {1,2,3} it tries {1,2}, then {1}.
			// A single-id path, an unknown node, a null path or a FormatException all yield an
			// empty string.
			short[] id = BeanUtil.getIdbyDotId(path);
			ConfigTreeNode node = cvm.getNodeByPath(id);
			if (node == null) {// 找不到路径对应的节点
				return "";
			}
			short[] _id;
			for (; id.length > 1; id = _id) {// 取前缀的命名路径
				_id = new short[id.length - 1];
				System.arraycopy(id, 0, _id, 0, _id.length);
				String caption = cvm.getPathCaption(_id);
				if (caption != null) {
					return caption;
				}
			}
		} catch (FormatException ex) {
			AlarmViewListener.logger.error("", ex);
		}
		return "";
	}

	/**
	 * 构造函数
	 * 
	 * @param id
	 *            监听器ID
	 * @param alarmManager
	 *            所属告警Manager
	 * @param alarmFilter
	 *            高级查询条件
	 * @param currentPage
	 *            当前页位置
	 * @param pageSize
	 *            页面尺寸
	 */
	public AlarmViewListener(String id, AlarmManager alarmManager,
			AlarmFilterInfo alarmFilter, int currentPage, int pageSize,
			String userId, String path) {
		super();
		setId(id);
		this.alarmManager = alarmManager;
		// mode decides whether loadAlarmCounts reads the alarm table or the forecast table.
		this.mode = this.alarmManager.getMode();
		this.alarmFilter = alarmFilter;
		this.currentPage = currentPage;
		// Must run before load, because load derives its fetch position, length and window from
		// pageSize, prevSize and cacheSize.
		this.setPageSize(pageSize);
		this.userId = userId;
		this.namingPathPrefix = getNamingPathPrefix(path);
		// prefixLength is stamped onto every wrapper queued by updateWrapperList.
		this.prefixLength = this.namingPathPrefix.length();
		this.load(); // 读取FM表的告警数据, 对所有变量进行计算
	}

	/**
	 * 设置页面尺寸
	 * 
	 * @param pageSize
	 *            页面尺寸
	 */
	public void setPageSize(int pageSize) {
		// With pageSize 100 the derived values are cacheSize 200, maxSize 400, and prevSize and
		// nextSize 50. The window resets to 0..99, so getCurrentPageAlarms returns an array rather
		// than null even when load stops early.
		this.pageSize = pageSize;
		this.cacheSize = this.pageSize * 2;
		this.maxSize = this.cacheSize * 2;
		this.prevSize = this.pageSize / 2;
		this.nextSize = this.pageSize / 2;
		this.beginPos = 0;
		this.endPos = this.pageSize - 1;
	}

	/**
	 * 设置数据总数, 并计算总页数
	 * 
	 * @param totalSize
	 *            数据总数
	 */
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
		// Rounds up: 250 alarms at pageSize 100 give 3 pages, 200 give 2, and 0 give 0.
		this.totalPage = (int) Math.ceil((double) totalSize / pageSize);
	}

	/**
	 * 根据事件更新向UI发送的事件队列
	 * 
	 * @param wrapper
	 *            告警事件包装器
	 */
	public void updateWrapperList(AlarmEventWrapper wrapper) {
		synchronized (this.wrapperList) {
			int uiAction = wrapper.getUiAction();
			logger.debug("[uiAction] : " + uiAction + ", [alarmId] : " + wrapper.getId());
			// For non-refresh actions only the newest queued wrapper with the same alarm id is
			// examined, scanning from the tail. The same action replaces it, so the old entry is
			// dropped and the new one appended at the end. A REMOVE, or an entry with an equal
			// hash code, cancels it and nothing is appended, so an ADD followed by a REMOVE of id
			// "7" leaves neither. Any other action is simply appended.
			if (uiAction != AlarmEventWrapper.UI_ACTION_REFRESH) { // 4: 刷新
				for (int i = this.wrapperList.size() - 1; i >= 0; i--) {
					if (wrapper.getId().equals(this.wrapperList.get(i).getId())) {
						if (uiAction == this.wrapperList.get(i).getUiAction()) {
							this.wrapperList.remove(i);
							break;
						}
						// 与队列中的事件相互抵消, 不再加入队列
						if (uiAction == AlarmEventWrapper.UI_ACTION_REMOVE
								|| wrapper.getHashCode() == this.wrapperList
										.get(i).getHashCode()) {
							this.wrapperList.remove(i);
							return;
						}
						break;
					}
				}
			} else {
				// A refresh supersedes every pending change, so the queue is emptied before the
				// refresh wrapper is appended.
				this.wrapperList.clear();
			}
			// Each wrapper carries the totals, the count matrix and the prefix length as they
			// stand when it is queued.
			wrapper.setTotalSize(this.totalSize);
			wrapper.setTotalPage(this.totalPage);
			wrapper.setAlarmCounts(this.alarmCounts);
			wrapper.setMoCaptionPrefixLength(this.prefixLength);
			this.wrapperList.add(wrapper);
		}
	}

	/**
	 * 将所有队列中事件压栈并清空事件队列
	 * 
	 * @return
	 */
	public List<AlarmEventWrapper> popWrapperList() {
		List<AlarmEventWrapper> result;
		synchronized (this.wrapperList) {
			// When inserts have grown the cache past maxSize (400 alarms for pageSize 100), a
			// refresh is queued first; it clears the pending changes, so the UI receives only the
			// refresh.
			if (this.alarmList.size() > this.maxSize) {
				this.refresh();
			}
			// Copying and clearing happen under the same lock that updateWrapperList takes, so
			// each queued event lands either in this batch or in the next.
			result = new ArrayList<AlarmEventWrapper>();
			result.addAll(this.wrapperList);
			this.wrapperList.clear();
			this.resetCounter();
		}
		return result;
	}

	/**
	 * 判断当前页是否为第一页
	 */
	public boolean isFirstPage() {
		// Pages are numbered from 1, so currentPage 1 is the first page.
		if (this.currentPage == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 判断当前页是否为最后一页
	 */
	public boolean isLastPage() {
		// totalPage is recomputed by setTotalSize on every add and remove, so this result can
		// change as alarms arrive.
		if (this.currentPage == this.totalPage) {
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * 针对beginPos, endPos偏移超出某些情况进行异常捕获
	 * </p>
	 * <p>
	 * 偏移异常,beginPos<0,endPos>=listSize
	 * </p>
	 * 
	 */
	class PosException extends Exception {
		private static final long serialVersionUID = -5780891106194074155L;

		/**
		 * Thrown by moveBeginPos and moveEndPos when the window leaves the cached rows; onEvent
		 * catches it and queues a refresh.
		 */
		public PosException(String msg) {
			super(msg);
		}
	}

	/**
	 * 将当前页的头部移动offset, 负数表示向前移动
	 * 
	 * @param offset
	 *            偏移量
	 * @throws PosException
	 */
	public void moveBeginPos(int offset) throws PosException {
		// The offset is applied before the check, so beginPos stays moved even when the exception
		// is thrown. A negative beginPos is tolerated only while head is set, since no rows exist
		// before the first page.
		if (offset == 0) {
			return;
		}
		this.beginPos += offset;
		if (!this.isHead() && this.beginPos < 0) {
			throw new PosException("[beginPos] : " + this.beginPos
					+ ", [size] : " + this.alarmList.size());
		}
		logger.debug("MOVE_BGN" + "[beginPos] : " + this.beginPos
				+ ", [endPos] : " + this.endPos);
	}

	/**
	 * 将当前页的尾部移动offset, 取值范围同moveBeginPos
	 * 
	 * @param offset
	 *            偏移量
	 * @throws PosException
	 */
	public void moveEndPos(int offset) throws PosException {
		// An endPos past the cache is tolerated only while tail is set, that is, when load found
		// the current page to be the last one.
		if (offset == 0) {
			return;
		}
		this.endPos += offset;
		if (!this.isTail() && this.endPos >= this.alarmList.size()) {
			throw new PosException("[endPos] : " + this.endPos + ", [size] : "
					+ this.alarmList.size());
		}
		logger.debug("MOVE_END" + "[beginPos] : " + this.beginPos
				+ ", [endPos] : " + this.endPos);
	}

	/**
	 * 迁入数据对列
	 * 
	 * @param index
	 *            数据列的索引
	 */
	public void moveIn(int index) {
		// An index outside the cache, such as endPos + 1 when the page ends at the last cached
		// row, is logged and produces no UI event.
		if (index < 0 || index >= this.alarmList.size()) {
			logger.debug("moveIn index error " + "[index] : " + index
					+ ", [size] : " + this.alarmList.size());
			return;
		}
		this.updateWrapperList(new AlarmEventWrapper(
				AlarmEventWrapper.UI_ACTION_ADD, this.alarmList.get(index))); // 0: 迁入
	}

	/**
	 * 迁出数据对列
	 * 
	 * @param index
	 *            数据列的索引
	 */
	public void moveOut(int index) {
		if (index < 0 || index >= this.alarmList.size()) {
			logger.debug("moveOut index error " + "[index] : " + index
					+ ", [size] : " + this.alarmList.size());
			return;
		}
		// The wrapper is built from the row at index, so callers must emit it before removing that
		// row from alarmList.
		this.updateWrapperList(new AlarmEventWrapper(
				AlarmEventWrapper.UI_ACTION_REMOVE, this.alarmList.get(index))); // 2: 迁出
	}

	/**
	 * 判断输入的告警是否存在于缓存中
	 * 
	 * @param alarm
	 *            告警记录
	 * @return int[2] [0]:在缓存中的位置,[1]:在用户视图中的相对位置(无用)
	 */
	public int[] exist(AlarmInfo alarm) {
		// Matches by id with a linear scan, unlike pos, which uses sort order. An absent alarm
		// gives -1 with PAGE_NONE. A present one is graded against the window: with window 5..14,
		// index 3 is PREV, 10 is CURRENT and 17 is NEXT.
		int pos = -1;
		int page = AlarmViewListener.PAGE_NONE;
		for (int i = 0; i < this.alarmList.size(); i++) {
			if (this.alarmList.get(i).getId().equals(alarm.getId())) {
				pos = i;
				break;
			}
		}
		if (pos > -1) {
			if (pos < this.beginPos) {
				page = AlarmViewListener.PAGE_PREV;
			} else if (pos <= this.endPos) {
				page = AlarmViewListener.PAGE_CURRENT;
			} else {
				page = AlarmViewListener.PAGE_NEXT;
			}
		}
		return new int[] { pos, page };
	}

	/**
	 * 计算输入的告警记录在alarmList中的位置
	 * 
	 * @param alarm
	 *            告警记录
	 * @return int[2]
	 *         [0]:在缓存中的位置,[1]:在用户视图中的相对位置,取值见PAGE_*常量
	 */
	public int[] pos(AlarmInfo alarm) {
		int i = 0;
		int pos = -1;
		int page = AlarmViewListener.PAGE_NONE;
		// Finds the first cached alarm that _compare ranks below the given one, which is its
		// insertion point in a list kept in descending order. If none ranks lower, the insertion
		// point is the list size.
		for (i = 0; i < this.alarmList.size(); i++) {
			if (this._compare(alarm, this.alarmList.get(i)) > 0) {
				pos = i;
				break;
			}
		}
		if (i == this.alarmList.size()) {
			pos = this.alarmList.size();
		}
		// Index 0 means the alarm would precede the whole cache, including an empty one, and the
		// list size means it would follow it. With window 5..14 in 20 rows, 3 gives PREV, 10
		// CURRENT, 17 NEXT and 20 AFTER_NEXT.
		if (pos == 0) {
			page = AlarmViewListener.PAGE_BEFORE_PREV;
		} else if (pos < this.beginPos) {
			page = AlarmViewListener.PAGE_PREV;
		} else if (pos <= this.endPos) {
			page = AlarmViewListener.PAGE_CURRENT;
		} else if (pos < this.alarmList.size()) {
			page = AlarmViewListener.PAGE_NEXT;
		} else {
			page = AlarmViewListener.PAGE_AFTER_NEXT;
		}

		// Nothing can precede the first page or follow the last one, so those edge positions are
		// folded into the page the alarm actually reaches.
		if (this.isFirstPage() && page == AlarmViewListener.PAGE_BEFORE_PREV) {
			page = AlarmViewListener.PAGE_CURRENT;
		}
		if (this.isLastPage() && page == AlarmViewListener.PAGE_AFTER_NEXT) {
			page = AlarmViewListener.PAGE_NEXT;
		}
		return new int[] { pos, page };
	}

	/**
	 * 判断告警是否属于该对象
	 * 
	 * @param alarm
	 *            告警
	 * @return
	 */
	public boolean isIn(AlarmInfo alarm) {
		// Accepts every alarm, so the guards in add and remove never return early.
		return true;
	}

	/**
	 * 获取活动告警表表名
	 * @return
	 */
	private String _getActiveAlarmTable() {
		// MODE_ALARM selects the active alarm table; every other mode selects the forecast table.
		return mode==AlarmInfo.MODE_ALARM ? "TF_TT_ALARM"
				: "TF_TT_FORECAST";
	}

	/**
	 * 根据过滤条件,读取告警严重级别与告警确认状态统计
	 */
	public void loadAlarmCounts() {
		logger.debug("loadAlarmCounts...");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = _getDataSource().getConnection();
			// The query filter is applied to a grouped count, so each row gives one grade, one
			// acknowledgement status and its count.
			ps = alarmManager.buildFilterStatement(con, alarmFilter, 1,
				"SELECT alarm_currentgrade, ack_status, count(*) FROM "+_getActiveAlarmTable(),
				" group by alarm_currentgrade, ack_status",
				java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
				java.sql.ResultSet.CONCUR_READ_ONLY);
			rs = ps.executeQuery();
			while (rs.next()) {
				int grade = rs.getInt(1);
				int ackStatus = rs.getInt(2);
				int count = rs.getInt(3);
				// grade must lie in 0..4 and ackStatus in 0..3 to fit alarmCounts. Otherwise the
				// exception is logged and rethrown, and the remaining rows are skipped.
				this.alarmCounts[grade][ackStatus] = count;
				logger.debug("[grade]:" + grade + ",[ackStatus]:" + ackStatus
						+ ",[count]:" + count);
			}
			// totalSize starts at 0 on construction and is increased here by the sum of all 20
			// cells.
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 4; j++) {
					this.totalSize += this.alarmCounts[i][j];
				}
			}
		} catch (Exception e) {
			logger.error("loadAlarmCounts失败, mode:"+mode+" , "+e.getMessage(), e);
			// Any failure, including a grade or status outside the matrix, is logged and rethrown
			// unchecked, so a failing query also makes the constructor fail.
			throw new RuntimeException(e);
		}
		finally{
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * 从FM表中读取该对象(与 告警Manager共用) 产生的告警数据, 刷新告警数据
	 */
	public void load() {
		this.loadAlarmCounts();
		// With no matching alarms load stops here: totalPage stays 0 and the cache stays empty.
		if (this.totalSize <= 0) {
			return;
		}
		this.setTotalSize(this.totalSize);
		// A page beyond the last leaves the cache empty, and head and tail keep their default
		// false.
		if (this.currentPage > this.totalPage) {
			return;
		}

		// head and tail let the window run past the cache edges only when those edges are the true
		// start or end of the result set.
		this.setHead(this.isFirstPage());
		this.setTail(this.isLastPage());
		AlarmFilterInfo filter;
		try {
			// The copy receives position and length, so the alarmFilter used for event checks
			// keeps its own settings.
			filter = (AlarmFilterInfo) this.alarmFilter.clone();
		} catch (CloneNotSupportedException e) {
			return;
		}

		// 缓存中数据的第一条记录位置
		int position = this.isFirstPage() ? 0 : (this.currentPage - 1)
				* this.pageSize - this.prevSize;
		// The fetch starts prevSize rows before the page, so the cache keeps a margin on both
		// sides. Page 3 with pageSize 100 starts at 200 - 50 = 150 and fetches cacheSize 200 rows
		// (150..349); page 1 fetches 150 rows from 0.
		filter.setPosition(position);
		// 如果当前页为第一页, 则取一页加后nextSize条数据, 否则取整个缓存尺寸的数据
		filter.setLength(this.isFirstPage() ? this.pageSize + this.nextSize
				: this.cacheSize);

		AlarmInfo[] alarms = this.alarmManager.fecthAlarm(filter);

		if (alarms == null || alarms.length <= 0) {
			return;
		}
		for (int i = 0; i < alarms.length; i++) {
			this.alarmList.add(alarms[i]);
		}

		// For page 3 the window covers cache indices 50..149, which are rows 200..299; on page 1
		// it covers indices 0..99.
		this.beginPos = this.isFirstPage() ? 0 : this.prevSize; // beginPos的计算规则
		this.endPos = this.beginPos + this.pageSize - 1; // endPos计算规则
	}

	/**
	 * 获取当前页的告警数据
	 * 
	 * @return 包含当前页的告警数据
	 */
	public AlarmInfo[] getCurrentPageAlarms() {
		synchronized (this.alarmList) {
			// Returns null only while a position is still -1. Otherwise the window is clamped to
			// the cached rows: window 0..99 over 60 cached rows yields 60 alarms, and an empty
			// cache yields an empty array.
			if (this.beginPos == -1 || this.endPos == -1) {
				return null;
			}
			int realBeginPos = Math.max(this.beginPos, 0);
			int realEndPos = Math.min(this.endPos, this.alarmList.size() - 1);
			int length = realEndPos - realBeginPos + 1;
			AlarmInfo[] alarms = new AlarmInfo[length];
			for (int i = 0; i < length; i++) {
				alarms[i] = this.alarmList.get(realBeginPos + i);
			}
			return alarms;
		}
	}

	private int _compare(AlarmInfo alarm1, AlarmInfo alarm2) {
		// Orders alarms by the text of the last occurrence time followed by the id, compared as
		// strings, so equal times fall back to the id text.
		String str1 = alarm1.getLastOccurTime() + " " + alarm1.getId();
		String str2 = alarm2.getLastOccurTime() + " " + alarm2.getId();
		return str1.compareTo(str2);
	}

	/**
	 * 增加产生一条告警
	 * 
	 * @param info
	 *            产生的告警
	 * @throws PosException
	 */
	public void add(AlarmInfo info) throws PosException {
		synchronized (this.alarmList) {
			if (!this.isIn(info)) {
				return;
			}
			// Counts and totals change for every accepted alarm, even one that lands outside the
			// cache and produces no UI event.
			this.alarmCounts[info.getCurrentGrade()][info.getAckStatus()]++;
			this.setTotalSize(this.totalSize + 1);
			int[] pos = this.pos(info);
			logger.debug("ADD" + " [pos]:" + pos[0] + ", [page]:" + pos[1]
					+ ", [beginPos]:" + this.beginPos + ", [endPos]:"
					+ this.endPos + ", [alarm]:" + info.getId());
			// The alarm is not stored. Because a row now exists ahead of the whole cache, every
			// cached row moves one place later in the overall order. The window therefore steps
			// back one: the row now at beginPos enters the page, and the row just past endPos
			// leaves it.
			if (pos[1] == AlarmViewListener.PAGE_BEFORE_PREV) { // 插入缓存之前的位置, 视图整体后移
				this.moveBeginPos(-1);
				this.moveEndPos(-1);
				this.moveIn(this.beginPos);
				this.moveOut(this.endPos + 1);
				return;
			}
			if (pos[1] == AlarmViewListener.PAGE_PREV
					|| pos[1] == AlarmViewListener.PAGE_CURRENT
					|| pos[1] == AlarmViewListener.PAGE_NEXT) { // 插入缓存
				// Alarms landing inside the cache are inserted at their sorted position;
				// AFTER_NEXT alarms are only counted.
				this.alarmList.add(pos[0], info);
			}
			// Inserting before the window pushes every page row one place later. The row shifted
			// into beginPos enters the page, and the row pushed to endPos + 1 leaves it.
			if (pos[1] == AlarmViewListener.PAGE_PREV) { // 插入前页
				this.moveIn(this.beginPos);
				this.moveOut(this.endPos + 1);
				return;
			}
			// The new alarm itself enters, and the former last page row, now at endPos + 1,
			// leaves. A NEXT insert changes only the cache.
			if (pos[1] == AlarmViewListener.PAGE_CURRENT) {
				this.moveIn(pos[0]);
				this.moveOut(this.endPos + 1);
				return;
			}
		}
	}

	/**
	 * 删除一条告警
	 * 
	 * @param info
	 *            删除的告警
	 */
	public void remove(AlarmInfo info) throws PosException {
		synchronized (this.alarmList) {
			if (!this.isIn(info)) {
				return;
			}
			this.alarmCounts[info.getCurrentGrade()][info.getAckStatus()]--;
			this.setTotalSize(this.totalSize - 1);
			// Cached alarms are located by id, so a removal still finds its row even if that
			// alarm's sort key has changed.
			int[] pos = this.exist(info);
			logger.debug("REMOVE" + " EXIST [pos]:" + pos[0] + ", [page]:"
					+ pos[1] + ", [beginPos]:" + this.beginPos + ", [endPos]:"
					+ this.endPos + ", [alarm]:" + info.getId());
			if (pos[0] != -1) {
				// Events are emitted before the row is removed, because moveIn and moveOut read
				// alarmList. Removing a row before the page shifts the page one place earlier: its
				// first row drops out and the row after it comes in.
				if (pos[1] == AlarmViewListener.PAGE_PREV) { // 删除前页
					this.moveOut(this.beginPos);
					this.moveIn(this.endPos + 1);
				} else if (pos[1] == AlarmViewListener.PAGE_CURRENT) { // 删除当前页
					this.moveOut(pos[0]);
					this.moveIn(this.endPos + 1);
				}
				// A row removed from the NEXT area changes only the cache.
				this.alarmList.remove(pos[0]);
				return;
			}
			pos = this.pos(info);
			logger.debug("REMOVE" + " POS [pos]:" + pos[0] + ", [page]:"
					+ pos[1] + ", [beginPos]:" + this.beginPos + ", [endPos]:"
					+ this.endPos + ", [alarm]:" + info.getId());
			// For an uncached alarm, its sort position decides whether a row before the cache
			// vanished. If so the window steps forward one: the row just before the new beginPos
			// leaves and the row at the new endPos enters. Rows after the cache need no change.
			if (pos[1] == AlarmViewListener.PAGE_BEFORE_PREV
					|| pos[1] == AlarmViewListener.PAGE_PREV) {
				this.moveBeginPos(1);
				this.moveEndPos(1);
				this.moveOut(this.beginPos - 1);
				this.moveIn(this.endPos);
				return;
			}
		}
	}

	/**
	 * 更新一条告警
	 * 
	 * @param newInfo
	 *            更新后的告警
	 * @param oldInfo
	 *            更新前的告警
	 */
	public void update(AlarmInfo newInfo, AlarmInfo oldInfo) throws PosException {
		// Each step updates the counts and the window on its own, with remove always applied
		// first.
		this.remove(oldInfo);
		this.add(newInfo);
	}

	/**
	 * 刷新视图
	 */
	public void refresh() {
		// The refresh wrapper carries no alarm and, through updateWrapperList, replaces every
		// pending change.
		this.updateWrapperList(new AlarmEventWrapper(
				AlarmEventWrapper.UI_ACTION_REFRESH, null)); // 4: 刷新
	}

	public boolean accepts(EventObject event) {
		// onEvent casts every event to AlarmEventObject, matching what this admits.
		return (event instanceof AlarmEventObject);
	}
	public int checkMoPrivilege(String path, String userId){
		// 拿到path后先检查该用户在被管理区域中此path是否有权限
		int result = 0;
		try{
			// A dotted path such as "1.2.3" becomes "/1/2/3" for the read check in the
			// managed-object domain.
			String p = path.replaceAll("[.]", "/");
			result = _getSecurityManager().check(userId, "被管对象域", "/"+p,
					'r');
		}catch(Exception e){
			logger.error(e);
		}
		return result;
	}
	public void onEvent(EventObject event) {
		AlarmEventObject alarmEvent = (AlarmEventObject) event;
		int eventType = alarmEvent.getType();
		try {
			// Types not handled below are ignored. Only PosException is caught here; other
			// exceptions propagate to the caller.
			if (eventType == 1) { // 删除
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for (int i = 0; i < infos.length; i++) {
					AlarmInfo info = infos[i];
					if (this.checkMoPrivilege(info.getPath(), this.userId) == 1
							&& this.alarmFilter.checkAlarm(info,-1)) {
						this.remove(info);
					}
				}
				return;
			}
			if (eventType == 0) { // 增加
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for (int i = 0; i < infos.length; i++) {
					AlarmInfo info = infos[i];
					if (this.checkMoPrivilege(info.getPath(), this.userId) == 1
							&& this.alarmFilter.checkAlarm(info,-1)) {
						this.add(info);
					}
				}
				return;
			}
			if (eventType == 2) { // 告警严重级别变更
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for (int i = 0; i < infos.length; i++) {
					AlarmInfo info = infos[i];
					if (this.checkMoPrivilege(info.getPath(), this.userId) == 1
							&& this.alarmFilter.checkAlarm(info,
									0)) {
						// info holds the new state and getMainAlarmInfo the previous one. The old
						// version is removed only if it matched the grade filter, and the new one
						// is added only if it does. Both steps run under the alarmList lock, so
						// other holders of that lock never see a half-applied change.
						boolean checkNew = this.alarmFilter.checkAlarmGrade(info.getOriginalGrade(), info.getCurrentGrade());
						boolean checkOld = this.alarmFilter.checkAlarmGrade(info.getMainAlarmInfo().getOriginalGrade(), info.getMainAlarmInfo().getCurrentGrade());
						synchronized (this.alarmList) {
							if (checkOld) {
								this.remove(info.getMainAlarmInfo());
							}
							if (checkNew) {
								this.add(info);
							}
						}
					}
				}
				return;
			}
			if (eventType == 3) { // 刷新
				this.refresh();
				return;
			}
			if (eventType == 8) { // 告警确认状态变更
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for (int i = 0; i < infos.length; i++) {
					AlarmInfo info = infos[i];
					if (this.checkMoPrivilege(info.getPath(), this.userId) == 1
							&& this.alarmFilter.checkAlarm(info,
									2)) {
						// Same pattern as the grade change, with acknowledgement status deciding
						// whether the old and new versions belong in the view.
						boolean checkNew = this.alarmFilter.checkAlarmAckStatus(info.getAckStatus());
						boolean checkOld = this.alarmFilter.checkAlarmAckStatus(info.getMainAlarmInfo().getAckStatus());
						synchronized (this.alarmList) {
							if (checkOld) {
								this.remove(info.getMainAlarmInfo());
							}
							if (checkNew) {
								this.add(info);
							}
						}
					}
				}
				return;
			}
			if (eventType == 11) { // 符合过滤条件时刷新视图
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for (int i = 0; i < infos.length; i++) {
					AlarmInfo info = infos[i];
					if (this.checkMoPrivilege(info.getPath(), this.userId) == 1
							&& this.alarmFilter.checkAlarm(info, 3)) {
						// Each matching alarm queues a refresh; repeats collapse because a refresh
						// clears the queue before adding itself.
						this.refresh();
					}
				}
				return;
			}
			if (eventType == 10) { // 告警工单状态变更
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for (int i = 0; i < infos.length; i++) {
					AlarmInfo info = infos[i];
					if (this.checkMoPrivilege(info.getPath(), this.userId) == 1
							&& this.alarmFilter.checkAlarm(info,
									5)) {
						// 变更后告警是否符合过滤条件
						boolean checkNew = this.alarmFilter.checkAlarmTransStatus(info.getWorkId())
							&& this.alarmFilter.checkWorkStatus(info.getWorkStatus());
						// 变更前是否符合过滤条件
						boolean checkOld = this.alarmFilter.checkAlarmTransStatus(info.getMainAlarmInfo().getWorkId())
							&& this.alarmFilter.checkWorkStatus(info.getMainAlarmInfo().getWorkStatus());
						// Both work-status checks must pass for a version to count as in view.
						synchronized (this.alarmList) {
							if (checkOld) {
								this.remove(info.getMainAlarmInfo());
							}
							if (checkNew) {
								this.add(info);
							}
						}
					}
				}
				return;
			}
		} catch (PosException e) {
			logger.error("处理告警事件失败, mode="+mode+", "+e.getMessage(), e);
			this.refresh(); // 出现位置异常, 刷新告警
		}
	}

	public void show() {
		// Debug dump to standard output of the sizing, the window, every cached alarm and every
		// queued wrapper.
		System.out.println("[pageSize]:" + this.pageSize + ",[cacheSize]:"
				+ this.cacheSize + ",[prevSize]:" + this.prevSize
				+ ",[nextSize]:" + this.nextSize);
		System.out.println("[totalSize]:" + this.totalSize + ",[listSize]:"
				+ this.alarmList.size() + ",[totalPage]:" + this.totalPage
				+ ",[beginPos]:" + this.beginPos + ", [endPos]:" + this.endPos);
		for (int i = 0; i < this.alarmList.size(); i++) {
			AlarmInfo info = this.alarmList.get(i);
			System.out.println("[" + i + "]" + info.getLastOccurTime() + " "
					+ info.getId());
		}
		for (int i = 0; i < this.wrapperList.size(); i++) {
			AlarmEventWrapper wrapper = this.wrapperList.get(i);
			System.out.println("[uiAction] : " + wrapper.getUiAction()
					+ ", [alarmId] : " + wrapper.getId());
		}
	}

	public long getTotalSize() {
		return this.totalSize;
	}
	public static void main(String args[]) throws PosException {
		AlarmViewListener cache = new AlarmViewListener("", null, null, 1, 100, "root", "");
		cache.setPageSize(100);
		long time = System.currentTimeMillis();
		// Builds 20 alarms whose times fall by one second per index, giving the newest-first order
		// that pos expects.
		for (int i = 0; i < 20; i++) {
			AlarmInfo info = new AlarmInfo();
			info.setId(i + "");
			info.setLastOccurTime(time - i * 1000);
			cache.alarmList.add(info);
		}
		// With window 5..14, the added alarm is two seconds newer than row 0, so pos returns 0. On
		// page 1 that counts as CURRENT, so the alarm is inserted at 0 and the row pushed to 15 is
		// reported as leaving.
		cache.beginPos = 5;
		cache.endPos = 14;
		cache.show();
		AlarmInfo info = new AlarmInfo();
		info.setId("25");
		info.setLastOccurTime(time + 2000);
		cache.add(info);
		System.out.println();
		cache.show();
	}
	/**
	 * @return namingPathPrefix
	 */
	public String getNamingPathPrefix() {
		return this.namingPathPrefix;
	}

	public boolean isHead() {
		return head;
	}
	public void setHead(boolean head) {
		this.head = head;
	}
	public boolean isTail() {
		return tail;
	}
	public void setTail(boolean tail) {
		this.tail = tail;
	}
	public int getTotalPage() {
		return totalPage;
	}
	public int[][] getAlarmCounts() {
		// Returns the live matrix that add and remove keep updating.
		return alarmCounts;
	}
	public int getCurrentPage() {
		return currentPage;
	}
}
