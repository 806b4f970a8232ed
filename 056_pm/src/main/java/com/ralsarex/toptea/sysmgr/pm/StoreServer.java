/*
 * Keeps repeating StoreTask jobs on one shared Timer, each calling pm.storePerformance for a
 * metadata type or a managed object with a positive store period whose type has performance
 * fields. init builds tasks from the ConfigManager's current metadata and objects, then listens on
 * the ConfigManager topic. Create, update and remove events then add, replace or cancel tasks.
 * allTasks keys metadata tasks by type name and object tasks by dot id in the same map. pm, cm and
 * eventCenter must be set before init.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 性能数据存储计时处理<br>
 * 负责为某个元数据或性能对象创建性能数据存储任务。
 * 
 * 
 */
public class StoreServer {

	/**
	 * 性能管理器
	 */
	private PerformanceManager pm;

	/**
	 * 配置管理器，用来加载配置文件
	 */
	private ConfigManager cm;

	/**
	 * 内部Timer
	 */
	private Timer timer;

	/**
	 * 所有的任务
	 */
	private Map allTasks;

	/**
	 * 事件中心
	 */
	private TopicEventCenter eventCenter;

	/**
	 * StoreServer的构造函数<br>
	 */
	public StoreServer() {
		// java.util.Timer runs all its tasks on one background thread, so store tasks run one
		// after another, never in parallel.
		timer = new Timer();
		allTasks = new HashMap();
	}

	/**
	 * 初始化方法，在所有属性设置完毕后调用。
	 */
	public void init() {

		MetadataInfo[] metas = cm.findAllMetadata();

		for (int i = 0; i < metas.length; ++i) {
			// 如果没有配性能，则跳过
			if (metas[i].getPerfFields().length == 0) {
				// A type without performance fields gets no task, and neither do any of its
				// objects.
				continue;
			}

			if (metas[i].getStorePeriod() > 0) {
				StoreTask task = new StoreTask(pm, metas[i], metas[i].getStorePeriod() * 1000);
				// A start date of epoch 0 is already past, so the first run fires at once and then
				// repeats every storePeriod seconds; a period of 60 gives 60000 ms.
				timer.schedule(task, new Date(0), metas[i].getStorePeriod() * 1000);
				allTasks.put(metas[i].getType(), task);
			}

			// An object gets its own task only when its own store period is positive, whatever the
			// type's period is.
			MoInfo[] dots = cm.findMoByType(metas[i].getType());

			for (int j = 0; j < dots.length; ++j) {
				if (dots[j].getStorePeriod() > 0) {
					StoreTask task = new StoreTask(pm, dots[j], dots[j].getStorePeriod() * 1000);
					timer.schedule(task, new Date(0), dots[j].getStorePeriod() * 1000);
					allTasks.put(dots[j].getDotId(), task);
				}
			}
		}

		Listener listener = new Listener() {

			public void onEvent(EventObject event) {
				updateTimer(event);
			}

			public boolean accepts(EventObject event) {
				// Only events whose source has exactly the ConfigManager's runtime class are
				// handled; other sources are ignored.
				if (event.getSource().getClass() != cm.getClass()) {
					return false;
				}
				return true;
			}

			public String getId() {
				return this.toString();
			}
		};
		eventCenter.addListener(ConfigManager.TOPIC, listener);
	}

	private void updateTimer(EventObject event) {
		if (event instanceof MapEvent) {
			MapEvent evt = (MapEvent) event;

			// The event's type entry picks the handler; an unknown or missing value does nothing.
			String cmd = (String) evt.get("type");

			if ("createMo".equals(cmd)) {
				MoInfo newMo = (MoInfo) evt.get("newMo");
				updateTimerByCreateMo(newMo);
			}

			if ("removeMo".equals(cmd)) {
				String[] moIds = (String[]) evt.get("moId");
				for (int i = 0; i < moIds.length; ++i) {
					updateTimerByRemoveMo(moIds[i]);
				}
			}

			if ("updateMo".equals(cmd)) {
				MoInfo oldMo = (MoInfo) evt.get("oldMo");
				MoInfo newMo = (MoInfo) evt.get("newMo");
				updateTimerByUpdateMo(oldMo, newMo);
			}

			if ("createMetadata".equals(cmd)) {				
				MetadataInfo meta = (MetadataInfo) evt.get("newMetadata");
				updateTimerByCreateMeta(meta);
			}

			if ("updateMetadata".equals(cmd)) {				
				MetadataInfo oldMeta = (MetadataInfo) evt.get("oldMetadata");
				MetadataInfo newMeta = (MetadataInfo) evt.get("newMetadata");
				// Without the old metadata there is no period to compare, so the update is
				// ignored.
				if (oldMeta != null) {
					updateTimerByUpdateMeta(oldMeta, newMeta);					
				}
			}

			if ("removeMetadata".equals(cmd)) {				
				String typeName = (String) evt.get("metadatatType");
				updateTimerByRemoveMeta(typeName);
			}
		}
	}

	private void updateTimerByRemoveMeta(String typeName) {
		StoreTask task = (StoreTask) allTasks.remove(typeName);

		if (task != null) {
			task.cancel();
		}
	}

	private void updateTimerByUpdateMeta(MetadataInfo oldMeta, MetadataInfo newMeta) {
		// Losing all performance fields cancels and forgets the type's task whatever its period.
		if (newMeta.getPerfFields().length == 0) {
			StoreTask task = (StoreTask) allTasks.remove(newMeta.getType());
			if (task != null) {
				task.cancel();
			}
			return;
		}

		// An unchanged period with an existing task needs nothing; an unchanged period with no
		// task falls through and may create one.
		if (oldMeta.getStorePeriod() == newMeta.getStorePeriod() && allTasks.containsKey(newMeta.getType())) {
			return;
		}

		StoreTask task = (StoreTask) allTasks.get(newMeta.getType());

		if (task != null) {
			if (newMeta.getStorePeriod() > 0) {
				// 已调度的任务不能再次调度，换成新任务
				task.cancel();
				task = new StoreTask(pm, newMeta, newMeta.getStorePeriod() * 1000);
				timer.schedule(task, new Date(0), newMeta.getStorePeriod() * 1000);
				allTasks.put(newMeta.getType(), task);
			}
			else {
				// A period of zero or less stops storing for the type and drops its entry.
				task.cancel();
				allTasks.remove(newMeta.getType());
			}
		}
		else {
			if (newMeta.getStorePeriod() > 0) {
				task = new StoreTask(pm, newMeta, newMeta.getStorePeriod() * 1000);
				timer.schedule(task, new Date(0), newMeta.getStorePeriod() * 1000);
				allTasks.put(newMeta.getType(), task);
			}
		}

	}

	private void updateTimerByCreateMeta(MetadataInfo newMeta) {
		if (newMeta.getStorePeriod() > 0 && newMeta.getPerfFields().length > 0) {
			StoreTask task = new StoreTask(pm, newMeta, newMeta.getStorePeriod() * 1000);
			timer.schedule(task, new Date(0), newMeta.getStorePeriod() * 1000);
			allTasks.put(newMeta.getType(), task);
		}
	}

	private void updateTimerByUpdateMo(MoInfo oldMo, MoInfo newMo) {
		// An object's performance fields come from its type.
		if (newMo.getType().getPerfFields().length == 0) {
			TimerTask task = (TimerTask) allTasks.remove(newMo.getDotId());

			if (task != null) {
				task.cancel();
			}
			return;
		}

		// Unlike the metadata case, an unchanged period returns even when the object has no task.
		if (oldMo.getStorePeriod() == newMo.getStorePeriod()) {
			return;
		}

		StoreTask task = (StoreTask) allTasks.get(newMo.getDotId());

		if (task != null) {
			if (newMo.getStorePeriod() > 0) {
				// 已调度的任务不能再次调度，换成新任务
				task.cancel();
				task = new StoreTask(pm, newMo, newMo.getStorePeriod() * 1000);
				timer.schedule(task, new Date(0), newMo.getStorePeriod() * 1000);
				allTasks.put(newMo.getDotId(), task);
			}
			else {
				// A period of zero or less cancels the object's running task.
				task.cancel();
			}
		}
		else {
			if (newMo.getStorePeriod() > 0) {
				task = new StoreTask(pm, newMo, newMo.getStorePeriod() * 1000);
				timer.schedule(task, new Date(0), newMo.getStorePeriod() * 1000);
				allTasks.put(newMo.getDotId(), task);
			}
		}
	}

	private void updateTimerByRemoveMo(String moId) {
		// A missing id is ignored.
		TimerTask task = (TimerTask) allTasks.remove(moId);

		if (task != null) {
			task.cancel();
		}
	}

	private void updateTimerByCreateMo(MoInfo newMo) {
		if (newMo.getType().getPerfFields().length == 0) {
			return;
		}

		if (newMo.getStorePeriod() > 0) {
			StoreTask task = new StoreTask(pm, newMo, newMo.getStorePeriod() * 1000);
			timer.schedule(task, new Date(0), newMo.getStorePeriod() * 1000);
			allTasks.put(newMo.getDotId(), task);
		}
	}

	/**
	 * @param cm
	 *            The cm to set.
	 */
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	/**
	 * @param pm
	 *            The pm to set.
	 */
	public void setPm(PerformanceManager pm) {
		this.pm = pm;
	}

	/**
	 * @param eventCenter
	 *            The eventCenter to set.
	 */
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/**
	 * 添加存储定时任务，
	 * 
	 * @param task
	 *            TimerTask
	 * @param time
	 *            Date
	 * @param period
	 *            long
	 */
	public void addTask(TimerTask task, Date time, long period) {
		// The task goes on the same Timer but not into allTasks, so configuration events never
		// cancel it.
		timer.schedule(task, time, period);
	}
}
