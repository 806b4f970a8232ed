/*
 * Collects dotted names as string constants, each with a prefix before the dot: six use param and
 * two use custcare.
 */
package com.ralsarex.toptea.jmcc;

public interface Table {
	/**
	 * Interface fields are implicitly public static final, so the modifiers written on each
	 * constant change nothing.
	 */
	public static final String sm_sp_code_def = "param.sm_sp_code_def";
	public static final String edge_roam_def = "param.edge_roam_def";
	public static final String lac_def = "param.lac_def";
	public static final String home_county_def = "param.home_county_def";
	public static final String provincial_msc_def = "param.provincial_msc_def";
	public static final String domestic_msc_def = "param.domestic_msc_def";
	public static final String partition_cell = "custcare.partition_cell";
	public static final String dict_partition = "custcare.dict_partition";
}
