package com.ralsarex.toptea.sysmgr.ccm;

/**
 * 性能信息，包括类型和名称<br>
 * 因为Properties的属性名与属性值需要都是字符型，不方便直接使用，所以自定义此类
 * 
 *
 */
public class PerfInfo {
	/**
	 * 类型
	 */
	private String type;
	/**
	 * 实名称
	 */
	private String perf;
	
	/**
	 * 创建<code>PerfInfo</code>
	 * 
	 * @param type		类型
	 * @param perf		性能名称
	 */
	public PerfInfo(String type, String perf)	{
		this.type = type;
		this.perf = perf;
	}
	
	/**
	 * 重载
	 */
	public int hashCode()	{
		// Uses both fields, as equals does; type and perf must be non-null for hashing and
		// comparison.
		return perf.hashCode() + type.hashCode();
	}
	
	/**
	 * 重载，所有字符相同，则可以说明相同的数据项
	 */
	public boolean equals(Object obj)	{
		if (obj == this)	{
			return true;
		}
		if (obj == null)	{
			return false;
		}
		
		if (obj instanceof PerfInfo)	{
			PerfInfo pi = (PerfInfo)obj;
			if (perf.equals(pi.perf) && type.equals(pi.type))	{
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 重载
	 */
	public String toString()	{
		// For example, type "A" and perf "B" give "A.B".
		return type+"."+perf;
	}

	/**
	 * 获得性能名称
	 * 
	 * @return	返回性能名称
	 */
	public String getPerf() {
		return perf;
	}
	
	/**
	 * 获得类型
	 * 
	 * @return	返回类型
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * 设置性能名称
	 * 
	 * @param perf	性能名称
	 */
	public void setPerf(String perf) {
		this.perf = perf;
	}

	public void setType(String type) {
		this.type = type;
	}
}
