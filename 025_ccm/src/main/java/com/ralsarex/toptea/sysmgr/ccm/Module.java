package com.ralsarex.toptea.sysmgr.ccm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 采集模块配置，包含采集的子模块的类型，子模块的扩展属性等
 * 
 */
public class Module implements Serializable, Cloneable {
	/**
	 * 采集类型，一般来说是继承关系中的基本类型，或者继承的接口类型
	 */
	private String collectType;
	/**
	 * 采集扩展属性，在采集时附加于ID参数之后，一般用于区分某个管理对象的多个实例
	 * 当一个采集周期内，如果多个管理对象的此属性值相同，则可以使用一次批量采集来 进行数据采集。
	 */
	private Properties collectProp = new Properties();
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 性能采集附加信息，主要给性能采集与相应管理对象的性能指标起对应关系使用。
	 * 例如采集结果返回一个Sessions性能指标，而这个采集信息是为管理对象的ActiveSessions而 设，则Sessions应该 和 ActiveSessions
	 * 建立对应关系。
	 * 以下数据为一条实际配置的采集信息： SumHTTPWWW: (BEA_JDBCDataSourceRuntimeMBean,
	 * java:jdbc/Example_DataSource) -> JDBCConnectionsCurrentCount. 这里的SumHTTPWWW就是
	 * 性能名称，JDBCConnectionCurrentCount就是映射后的名称，可以通过 管理对象.getPerf("JDBCConnectionCurrentCount")来
	 * 获得。
	 */
	private Map perfProp = new HashMap();
	/**
	 * 唯一ID，可选，如果是使用XMLDefaultImpl的话，因为要使用XML来管理数据，所以，为了便于管理，推荐提供此值。如果不
	 * 推荐提供此值，则可能会造成XML中产生大量的此类数据，而且 难以管理，因为没法根据此值来查找和排错。 但如果使用数据库来作数据管理，则没必要提供此值，因为数据库中的数据相互
	 * 之间的关系不像XML这么紧密，一般不需要进行管理，只要进行查询即可。 所以，建议此值供XMLDefaultImpl调用API用，其他地方可以不提供此值。
	 */
	private String id = null;
	/**
	 * 采集周期
	 */
	private String period;
	/**
	 * 子模块对于不同管理接口有不同的采集周期，这里保存它们。
	 */
	private Properties periodProp = new Properties();

	/**
	 * 创建一个<code>Module</code>
	 * 
	 * @param collectType		采集类型
	 * @param period			采集周期
	 */
	public Module(String collectType, String period)	{
		// ID stays null, so equals compares content rather than IDs.
		this.collectType = collectType;
		this.period = period;
	}

	/**
	 * 
	 * @param id		唯一ID
	 * @param collectType		采集类型
	 * @param period			采集周期
	 */
	public Module(String id, String collectType, String period)	{
		this.id = id;
		this.collectType = collectType;
		this.period = period;
	}
	
	/**
	 * 
	 * @param id		唯一ID
	 * @param collectType		采集类型
	 * @param period			采集周期
	 * @param name		名称
	 */
	public Module(String id, String collectType, String period,String name)	{
		this.id = id;
		this.collectType = collectType;
		this.period = period;
		this.name = name;
	}

	/**
	 * 清除所有的采集参数
	 *
	 */
	public void propClear()	{
		// Clears only the collect properties; performance mappings and per-type periods stay.
		collectProp.clear();
	}
	
	/**
	 * 设置采集配置的扩展属性。
	 * 
	 * @param key	扩展属性名称
	 * @param value 扩展属性值
	 */
	public void setProperty(String key, String value) {
		collectProp.setProperty(key, value);
	}
	
	/**
	 * 设置性能指标映射
	 * 
	 * @param perf		实际性能指标
	 * @param perfName	映射后的名称
	 */
	public void setPerfValue(PerfInfo perf, String perfName)	{
		// Keys are PerfInfo objects, so lookups depend on PerfInfo matching by both type and name.
		perfProp.put(perf, perfName);
	}
	
	/**
	 * 通过属性名称获得属性值
	 * 
	 * @param key		属性名称
	 * @return			属性值
	 */
	public String getProperty(String key)	{
		return collectProp.getProperty(key);
	}
	
	/**
	 * 通过性能指标名称获得映射后的名称
	 * 
	 * @param perf		性能信息
	 * @return			映射后的名称
	 */
	public String getPerfValue(PerfInfo perf)	{
		return (String)perfProp.get(perf);
	}

	/**
	 * 获得采集类型
	 * 
	 * @return 采集类型
	 */
	public String getCollectType() {
		return collectType;
	}

	/**
	 * 采集配置扩展设置
	 * 
	 * @return 采集配置扩展设置
	 */
	public Properties getCollectProp() {
		return collectProp;
	}

	/**
	 * 性能采集附加信息，主要给性能采集与相应管理对象的性能指标起对应关系使用。例如采集结果返回一个Sessions性能指标，而这个采集信息是为 管理对象的ActiveSessions而设，则
	 * Sessions应该 和 ActiveSessions 建立对应关系。
	 * 这里的HashMap中，以PerfInfo类为键，保存各性能指标的值。
	 * 数据以实际采集的数掂 为准，例如采集结果中的SumHTTPWWW就是性能名称，映射为JDBCConnectionCurrentCount其值可以通过
	 * 管理对象.getPerf("JDBCConnectionCurrentCount")来 获得。
	 * 
	 * @return 性能采集附加信息。
	 */
	public Map getPerfProp() {
		return perfProp;
	}

	/**
	 * 获得唯一ID
	 * 
	 * @return 唯一ID
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 获得采集周期
	 * 
	 * @return	采集周期
	 */
	public String getPeriod() {
		return period;
	}

	/**
	 * 获得采集模块在不同采集类型下的采集周期
	 * 
	 * @return	采集周期
	 */
	public Properties getPeriodProp() {
		return periodProp;
	}

	public String getName() {
		return name;
	}

	/**
	 * 设置采集模块在不同采集类型下的采集周期
	 * 
	 * @param id		键
	 * @param period	采集周期
	 */
	public void setPeriodProp(String id, String period) {
		periodProp.setProperty(id, period);
	}

	/**
	 * 移除采集模块在不同采集类型下的采集周期
	 * 
	 * @return	被移除的采集周期
	 */
	public String removePeriodProp(String id) {
		return (String)periodProp.remove(id);
	}
	
	/**
	 * 获得采集模块在不同采集类型下的采集周期
	 * 
	 * @return	采集周期
	 */
	public String getPeriod(String id) {
		// Returns null when no period is set for this key; the module's own period is not used as
		// a fallback.
		return (String)periodProp.get(id);
	}
	
	/*
	 * 设置采集类型
	 */
	public void setCollectType(String collectType)	{
		this.collectType = collectType;
	}
	
	/**
	 * 设置采集周期
	 * 
	 * @param period	采集周期
	 */
	public void setPeriod(String period) {
		this.period = period;
	}
	
	protected void setId(String id) {
		this.id = id;
	}

	/* 
	 * 重载
	 */
	public int hashCode() {
		// equals may match by ID alone or by content alone, so no field can safely feed the hash.
		return 0;
	}

	/**
	 * 重载，如果两个Module都有ID，则按ID比较；否则如果采集类型相同，采集参数相同，性能采集参数相同，则可以判断为相同的模块。
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof Module) {
			Module module = (Module)obj;
			// When both sides have IDs, the ID alone decides. Otherwise collect type, collect
			// properties and performance mappings decide, and period, periodProp and name never
			// take part.
			if (id != null && module.id != null) {
				return id.equals(module.id);
			} else if (!collectType.equals(module.collectType)
					|| !collectProp.equals(module.collectProp)
					|| !perfProp.equals(module.perfProp)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * 浅拷贝，为模板提供更新数据
	 * @return		克隆的新模块
	 * @throws CloneNotSupportedException		克隆失败时抛出此异常。
	 */
	public Object clone() throws CloneNotSupportedException {
		// The clone shares collectProp, perfProp and periodProp with the original, so a property
		// change on one shows in the other.
		return super.clone();
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
