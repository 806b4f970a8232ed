/*
 * Names the database tables used by the KPI scoring code; interface fields are implicitly public
 * static final constants.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh;

// Table Name List for KPI System

public interface Table {
	public String KPI_SCORE_TABLE = "KPI_SCORE_JS_LOCALE";

	public String KPI_CONF_TABLE = "KPI_CATEGORY_JS_LOCALE";

	public String KPI_COLDATA_TABLE = "KPI_COLDATA_JS_LOCALE";

	public String CITY_CONF_TABLE = "KPI_AREA_CODE";

	public String OPERATION_LOG = "KPI_LOG_JS_LOCALE";
	
	public String CITY_RANK_TABLE = "KPI_RANK_JS_LOCALE";
}
