/*
 * Describes one kind of managed object: a type name and caption, an optional parent it extends,
 * and lists of attributes, performances, statistic entries and methods, with one performance
 * optionally named as the primary key. Statistic entries are checked when added or set: a name
 * must not repeat a performance of this type or its parent, and each entry is linked to the
 * performance it summarises, or, for a month entry, to a day statistic, so base entries must be
 * present first. checkPerformanceField spreads stored entries over thirty VARCHAR_ column slots
 * and rebuilds the name, mode and field arrays. clone copies all four lists and relinks the copied
 * statistics.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.ChineseComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class MetadataInfo implements Serializable, Cloneable,
		Comparable {

	private static final Comparator CHINESE_COMPARATOR = new ChineseComparator();
	/**
	 * Number of VARCHAR_ column slots, indexed 0 to 29; getFieldIndex treats an index of 30 or
	 * more as having no slot.
	 */
	private static final int FIELD_VARCHAR_LENGTH = 30;
	
	private static final String FIELD_VARCHAR_HEAD = "VARCHAR_";
	
	/**
	 * Used by getMaxStoreTime when maxStoreTime is 0: 7 if any performance is stored as text, 92
	 * otherwise.
	 */
	private static final int DEFAULT_TEXT_STORE_TIME = 7;
	private static final int DEFAULT_NUMBER_STORE_TIME = 92;
	private static final int STORE_REAL = -1;
	/**
	 * Bit flags that can be combined; STATISTIC_ALL is 1 | 16 | 256 = 273.
	 */
	public static final int STATISTIC_HOUR = 1;
	public static final int STATISTIC_DAY = 16;
	public static final int STATISTIC_MONTH = 256;
	public static final int STATISTIC_DEFAULT = 0;
	public static final int STATISTIC_ALL = STATISTIC_HOUR | STATISTIC_DAY
			| STATISTIC_MONTH;
	private int statistic = STATISTIC_DEFAULT;
	
	public static final int STORE_DAY = 1;
	public static final int STORE_MONTH = 2;

	public static final int SYNCHTYPE_UNSYNCH = 0;
	public static final int SYNCHTYPE_AUTO_SYNCH = 1;
	public static final int SYNCHTYPE_MANUAL_SYNCH = 2;
	
	/**
	 * Indexed by the SYNCHTYPE_ values 0 to 2.
	 */
	public static final String[] SYNCHTYPE_CAPTIONS = {"不同步","自动同步","手动同步"};

	private String type;
	private String caption;
	/**
	 * Parent type; checkSP, the relinking in clone and getInheritType all search it after this
	 * type.
	 */
	private MetadataInfo extend = null;
	private boolean finalExtend;
	private int storePeriod;
	private int maxStoreTime;
	private List attributes = new ArrayList();
	private List performances = new ArrayList();
	private List statisticPerformances = new ArrayList();
	
	private List methods = new ArrayList();
	/**
	 * Only setPerformances recomputes this; entries added through addPerformanceMetadata or
	 * addPrimaryKeyPerformanceMetadata leave it unchanged.
	 */
	private boolean allNumberPerformance = true;

	private short id;

	/**
	 * Name of one performance, with "" meaning no primary key; the constructors turn null into "".
	 */
	private String primaryKey = "";
	/**
	 * perfNames, perfModes and perfFields are parallel arrays, one slot per stored performance,
	 * and stay null until checkPerformanceField runs.
	 */
	private String[] perfNames;
	private byte[] perfModes;
	private String[] perfFields;
	private boolean snapStore = true;
	private int synchType = SYNCHTYPE_UNSYNCH;

	public MetadataInfo() {
	}

	public MetadataInfo(String type, String caption, MetadataInfo extend,
			short id, boolean finalExtend, int storePeriod, int maxStoreTime,
			String primaryKey) {
		this.type = type;
		this.caption = caption;
		this.extend = extend;
		this.id = id;
		this.finalExtend = finalExtend;
		this.storePeriod = storePeriod;
		this.maxStoreTime = maxStoreTime;
		this.primaryKey = primaryKey == null ? "" : primaryKey;
	}

	public MetadataInfo(String type, String caption, MetadataInfo extend,
			short id, boolean finalExtend, int storePeriod, int maxStoreTime,
			String primaryKey, boolean snapStore) {
		this.type = type;
		this.caption = caption;
		this.extend = extend;
		this.id = id;
		this.finalExtend = finalExtend;
		this.storePeriod = storePeriod;
		this.maxStoreTime = maxStoreTime;
		this.primaryKey = primaryKey == null ? "" : primaryKey;
		this.snapStore = snapStore;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setExtend(MetadataInfo extend) {
		this.extend = extend;
	}

	public void setFinalExtend(boolean finalExtend) {
		this.finalExtend = finalExtend;
	}

	public void setStorePeriod(int storePeriod) {
		this.storePeriod = storePeriod;
	}

	public void setMaxStoreTime(int maxStoreTime) {
		this.maxStoreTime = maxStoreTime;
	}

	public void setAttributes(List attributes) {
		this.attributes = attributes;
	}

	/**
	 * Keeps the given list itself, recomputes the text flag, then clears the primary key if no
	 * performance in the new list has its name; for example key "cpu" with a list holding only
	 * "mem" becomes "".
	 */
	public void setPerformances(List performances) {
		this.performances = performances;
		this.allNumberPerformance = isAllNumberPerformance();
		if (!"".equals(this.primaryKey)) {
			for (Iterator iter = performances.iterator(); iter.hasNext();) {
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				if (this.primaryKey.equals(item.getName())) {
					return;
				}
			}
			this.primaryKey = "";
		}
	}

	public AttributeMetadata getAttribute(String name) {
		for (Iterator iter = attributes.iterator(); iter.hasNext();) {
			AttributeMetadata item = (AttributeMetadata) iter.next();
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public PerformanceMetadata getPerformance(String name) {
		for (Iterator iter = performances.iterator(); iter.hasNext();) {
			PerformanceMetadata item = (PerformanceMetadata) iter.next();
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public MethodMetadata getMethod(String name) {
		for (Iterator iter = methods.iterator(); iter.hasNext();) {
			MethodMetadata item = (MethodMetadata) iter.next();
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * An empty list yields true, so a type without performances gets 92 from getMaxStoreTime.
	 */
	private boolean isAllNumberPerformance() {
		for (Iterator iter = performances.iterator(); iter.hasNext();) {
			PerformanceMetadata item = (PerformanceMetadata) iter.next();
			if (item.getStoreType() == PerformanceStore.STORE_TYPE_TEXT) {
				return false;
			}
		}
		return true;
	}

	public void setMethods(List methods) {
		this.methods = methods;
	}

	protected void setId(short id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getCaption() {
		return caption;
	}

	public MetadataInfo getExtend() {
		return extend;
	}

	public boolean isFinalExtend() {
		return finalExtend;
	}

	public int getStorePeriod() {
		return storePeriod;
	}

	public int getMaxStoreTime() {
		if (maxStoreTime == 0) {
			if (allNumberPerformance) {
				return DEFAULT_NUMBER_STORE_TIME;
			} else {
				return DEFAULT_TEXT_STORE_TIME;
			}
		} else {
			return maxStoreTime;
		}
	}

	public List getAttributes() {
		return attributes;
	}

	public List getPerformances() {
		return performances;
	}

	public List getMethods() {
		return this.methods;
	}

	public short getId() {
		return id;
	}

	public String toString() {
		return this.caption;
	}

	/**
	 * Lists are rebuilt from cloned elements; extend and the perfNames, perfModes and perfFields
	 * arrays are copied by reference through super.clone, so the copy shares them with the
	 * original.
	 */
	public Object clone() throws CloneNotSupportedException {
		MetadataInfo meta = (MetadataInfo) super.clone();
		if (this.attributes != null) {
			meta.attributes = new ArrayList(this.attributes.size());
			for (Iterator iter = this.attributes.iterator(); iter.hasNext();) {
				AttributeMetadata item = (AttributeMetadata) iter.next();
				meta.attributes.add(item.clone());
			}
		} else {
			meta.attributes = null;
		}
		if (this.performances != null) {
			meta.performances = new ArrayList(this.performances.size());
			for (Iterator iter = this.performances.iterator(); iter.hasNext();) {
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				meta.performances.add(item.clone());
			}
		} else {
			meta.performances = null;
		}
		if (this.methods != null) {
			meta.methods = new ArrayList(this.methods.size());
			for (Iterator iter = this.methods.iterator(); iter.hasNext();) {
				MethodMetadata item = (MethodMetadata) iter.next();
				meta.methods.add(item.clone());
			}
		} else {
			meta.methods = null;
		}
		if (this.statisticPerformances != null) {
			meta.statisticPerformances = new ArrayList(
					this.statisticPerformances.size());
			for (Iterator iter = this.statisticPerformances.iterator(); iter
					.hasNext();) {
				StatisticMetadata item = (StatisticMetadata) iter.next();
				meta.statisticPerformances.add(item.clone());
			}
			// This must run after every statistic is cloned. The lookup searches the copy's
			// performances, then the parent's, then the copy's statisticPerformances, so links
			// point into the copy.
			for (Iterator iter = meta.statisticPerformances.iterator(); iter
					.hasNext();) {
				StatisticMetadata item = (StatisticMetadata) iter.next();
				PerformanceMetadata pm = meta.getPerformance(item.getPerformanceName());
				if (pm == null && meta.extend != null) {
					pm = meta.extend.getPerformance(item.getPerformanceName());
				}
				if (pm != null) {
					item.setPerformanceStore(pm);
				} else {
					item.setPerformanceStore(meta.getStatisticMetadata(item
							.getPerformanceName()));
				}
			}
		}else{
			meta.statisticPerformances = null;
		}
		return meta;
	}

	public void addAttributeMetadata(AttributeMetadata attr) {
		this.attributes.add(attr);
	}

	public void addPerformanceMetadata(PerformanceMetadata perf) {
		this.performances.add(perf);
	}
	
	/**
	 * checkSP runs first, so a rejected entry is never added; on success it has already been
	 * linked to its base store.
	 */
	public void addStatisticMetadata(StatisticMetadata stat) {
		checkSP(stat);
		this.statisticPerformances.add(stat);
	}
	
	/**
	 * Appends without checking for a duplicate name, then makes this entry the primary key.
	 */
	public void addPrimaryKeyPerformanceMetadata(PerformanceMetadata perf) {
		this.performances.add(perf);
		this.primaryKey = perf.getName();
	}

	/**
	 * null clears the key; otherwise the object must be found in performances by indexOf, and if
	 * it is not the key is left unchanged and false is returned.
	 */
	public boolean setPrimaryKey(PerformanceMetadata perf) {
		if (perf == null) {
			this.primaryKey = "";
			return true;
		}
		if (this.performances.indexOf(perf) < 0) {
			return false;
		}
		this.primaryKey = perf.getName();
		return true;
	}

	/**
	 * Matches by name; null or "" clears the key, and an unknown name leaves the key unchanged and
	 * returns false.
	 */
	public boolean setPrimaryKey(String name) {
		if (name == null || name.equals("")) {
			this.primaryKey = "";
			return true;
		}
		for (Iterator iter = this.performances.iterator(); iter.hasNext();) {
			PerformanceMetadata perf = (PerformanceMetadata) iter.next();
			if (name.equals(perf.getName())) {
				this.primaryKey = name;
				return true;
			}
		}
		return false;
	}

	public void setSnapStore(boolean snapStore) {
		this.snapStore = snapStore;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setStatistic(int statistic) {
		this.statistic = statistic;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public String[] getPerfNames() {
		return perfNames;
	}

	public byte[] getPerfModes() {
		return perfModes;
	}

	public String[] getPerfFields() {
		return perfFields;
	}

	public boolean isSnapStore() {
		return snapStore;
	}
	
	public String getDescription() {
		return description;
	}

	public int getStatistic() {
		return STATISTIC_ALL;
	}

	public void removePrimaryKey() {
		this.primaryKey = "";
	}

	public boolean isPrimaryKey() {
		return !"".equals(this.primaryKey);
	}

	/**
	 * Callers get caption order from ChineseComparator with the id breaking ties; since ids are
	 * shorts the subtraction cannot overflow, and any object that is neither a MetadataInfo nor a
	 * Number compares as equal.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof MetadataInfo) {
			MetadataInfo meta = (MetadataInfo) obj;
			int c = CHINESE_COMPARATOR.compare(caption, meta.caption);
			return c == 0 ? this.id - meta.id : c;
		} else if (obj instanceof Number) {
			return this.id - ((Number) obj).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Walks performances, then statistics, placing each entry that has a valid VARCHAR_n name in
	 * slot n. A stored entry takes the slot from a non-stored one, which loses its field name; two
	 * stored entries on one slot throw UpdateException; a non-stored entry keeps a slot only if it
	 * is free. Stored entries without a valid name then get the lowest free slot. Example: a
	 * stored on VARCHAR_3, b stored without a name, c not stored on VARCHAR_0 leads to b becoming
	 * VARCHAR_1.
	 */
	public void checkPerformanceField() {
		PerformanceStore[] stores = new PerformanceStore[FIELD_VARCHAR_LENGTH];
		List nonField = new ArrayList();
		int s = 0;
		List l = new ArrayList();
		l.addAll(this.performances);
		l.addAll(this.statisticPerformances);
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			PerformanceStore item = (PerformanceStore) iter.next();
			// Counts only stored performances, not statistics, to match the arrays filled at the
			// end.
			if (item instanceof PerformanceMetadata && ((PerformanceMetadata)item).isStore()) {
				s++;
			}
			int index = getFieldIndex(item);
			if (index != -1) {
				if(item.isStore()){
					if (stores[index] == null) {
						stores[index] = item;
					} else {
						if (!stores[index].isStore()) {
							stores[index].setFieldName(null);
							stores[index] = item;
						} else {
							throw new UpdateException(
							"update performance_metadata field error.");
						}
					}
				}else{
					if (stores[index] == null) {
						stores[index] = item;
					} else {
						item.setFieldName(null);
					}
				}
			} else {
				if (item.isStore()) {
					nonField.add(item);
				}
			}
		}
		for (Iterator iter = nonField.iterator(); iter.hasNext();) {
			PerformanceStore item = (PerformanceStore) iter.next();
			boolean i = false;
			// Lowest free slot first.
			for (int j = 0; j < FIELD_VARCHAR_LENGTH; j++) {
				if (stores[j] == null) {
					i = true;
					item.setFieldName(FIELD_VARCHAR_HEAD + j);
					stores[j] = item;
					break;
				}
			}

			// no free field left: take over the field of the first non-stored entry
			if (!i) {
				for (int j = 0; j < FIELD_VARCHAR_LENGTH; j++) {
					if (stores[j].isStore()) {
						continue;
					} else {
						item.setFieldName(stores[j].getFieldName());
						stores[j].setFieldName(null);
						stores[j] = item;
						break;
					}
				}
			}
		}
		// Arrays follow the order of performances; statistics receive field names above but are
		// not listed here.
		this.perfNames = new String[s];
		this.perfModes = new byte[s];
		this.perfFields = new String[s];
		int i = 0;
		for (Iterator iter = this.performances.iterator(); iter.hasNext();) {
			PerformanceMetadata item = (PerformanceMetadata) iter.next();
			if(item.isStore()){
				this.perfNames[i] = item.getName();
				this.perfModes[i] = item.getStoreMode();
				this.perfFields[i] = item.getFieldName();
				i++;
			}
		}
	}

	/**
	 * "VARCHAR_12" gives 12; null, "", another prefix, a non-numeric suffix or an index of 30 or
	 * more give -1.
	 */
	private int getFieldIndex(PerformanceStore item) {
		String fieldName = item.getFieldName();
		if (fieldName == null || fieldName.equals("")) {
			return -1;
		}
		try {
			if (fieldName.startsWith(FIELD_VARCHAR_HEAD)) {
				int index = Integer.parseInt(fieldName
						.substring(FIELD_VARCHAR_HEAD.length()));
				return index < FIELD_VARCHAR_LENGTH ? index : -1;
			} else {
				return -1;
			}
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Joins the parent chain root first, e.g. parent "host" and type "cpu" give "host.cpu".
	 */
	public String getInheritType() {
		if (this.extend == null) {
			return this.type;
		} else {
			return this.extend.getInheritType() + "." + this.type;
		}
	}
	
	public List getStatisticPerformances() {
		return statisticPerformances;
	}
	
	public int getSynchType() {
		return synchType;
	}
	
	/**
	 * The new list is installed before checking so that a month entry can find its day statistic
	 * in it; on failure the old list is restored and the exception rethrown, though entries
	 * checked before the failing one have already been linked.
	 */
	public void setStatisticPerformances(List statisticPerformances) {
		List temp = this.statisticPerformances;
		this.statisticPerformances = statisticPerformances;
		try{
			checkSP(statisticPerformances);
		}catch (RuntimeException ex){
			this.statisticPerformances = temp;
			throw ex;
		}
	}
	
	public void setSynchType(int synchType) {
		this.synchType = synchType;
	}
	
	/**
	 * Checks entries in list order, so a day statistic must come before any month statistic built
	 * on it.
	 */
	private void checkSP(List statisticPerformances) {
		if(statisticPerformances ==null){
			throw new NullPointerException("statisticPerformances is null");
		}
		for(Iterator iter=statisticPerformances.iterator();iter.hasNext();) {
			StatisticMetadata item = (StatisticMetadata)iter.next();
			checkSP(item);
		}
	}
	
	private void checkSP(StatisticMetadata item) {
		// 判断统计性能与基本性能是否存在同名
		if (getPerformance(item.getName()) != null || 
				(extend != null && extend.getPerformance(item.getName()) != null)) {
			throw new IllegalArgumentException("statistic name is used:"
					+ item.getName());
		}
		
		// 判断统计性能的对象基本性能是否存在
		PerformanceMetadata pm = null;
		// pm is assigned inside the condition, so in the else branch it holds the performance
		// found here or, failing that, in the parent.
		if ((pm=getPerformance(item.getPerformanceName())) == null
				&& (extend==null || (pm=extend.getPerformance(item.getPerformanceName()))==null)) {
			// Only an entry whose mode is exactly 256 may build on another statistic, and that
			// statistic needs the day bit, so a mode of 16 or 17 qualifies.
			if (item.getMode() == STATISTIC_MONTH) {
				StatisticMetadata i = getStatisticMetadata(item
						.getPerformanceName());
				if (i != null && (i.getMode() & STATISTIC_DAY) != 0) {
					item.setPerformanceStore(i);
					return;
				}
			}
			throw new IllegalArgumentException("performanceName isn't find:"
					+ item.getPerformanceName());
		} else {
			item.setPerformanceStore(pm);
			return;
		}
	}
	
	/**
	 * Returns the first entry with the name, or null if none matches.
	 */
	public StatisticMetadata getStatisticMetadata(String name) {
		for(Iterator iter=statisticPerformances.iterator();iter.hasNext();) {
			StatisticMetadata item = (StatisticMetadata)iter.next();
			if(item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Field initialisers run before any constructor body, so description starts as "" even though
	 * it is declared after its accessors.
	 */
	private String description = "";


	public void addMethodMetadata(MethodMetadata mm) {
		// methods can be null after setMethods(null) or a clone of such an object, so it is
		// recreated here; the other add methods do no such check.
		if (this.methods == null) {
			this.methods = new ArrayList();
		}
		methods.add(mm);
	}
	
	/**
	 * A new list each call, performances first, so adding to it changes neither source list.
	 */
	public List getAllPerformanceStores(){
		List l = new ArrayList();
		l.addAll(this.performances);
		l.addAll(this.statisticPerformances);
		return l;
	}
	
	/**
	 * Performances are searched before statistics, so a performance wins when both share a name.
	 */
	public PerformanceStore getPerformanceStore(String name){
		PerformanceStore ps = getPerformance(name);
		return ps == null ? getStatisticMetadata(name): ps;
	}
	
	/**
	 * 0 or 1 gives performances only; 16 adds statistics whose mode is exactly 16; 256 adds all
	 * statistics; any other value, such as 17 or STATISTIC_ALL, gives an empty list.
	 */
	public List getPerformanceStores(int statisticMode){
		List l = new ArrayList();
		if(statisticMode == STATISTIC_DEFAULT || statisticMode == STATISTIC_HOUR){
			l.addAll(performances);
		}
		if(statisticMode == STATISTIC_DAY){
			l.addAll(performances);
			for(Iterator iter = statisticPerformances.iterator();iter.hasNext();){
				StatisticMetadata item = (StatisticMetadata)iter.next();
				if(item.getMode() == STATISTIC_DAY){
					l.add(item);
				}
			}
		}
		if(statisticMode == STATISTIC_MONTH){
			l.addAll(performances); 
			l.addAll(statisticPerformances);
		}
		return l;
	}
}
