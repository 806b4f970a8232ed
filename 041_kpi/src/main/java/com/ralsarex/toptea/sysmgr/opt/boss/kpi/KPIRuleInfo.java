package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

/**
 * A KPI rule (td_tt_kpi_pm). Cycle 0 sums or averages (F3) the values of performance kpi of the
 * objects of type under F2 as they come, keeping the stored periods F1 hours; cycles 1 to 4 (hour,
 * day, month, year) apply F3 to the stored values of performance name of object F2 each cycle.
 * The result goes to performance tokpiid of object tomoid.
 */
public class KPIRuleInfo {

	/** Quartz cron expressions of cycles 1 to 4: each hour, day, month and year */
	public static String[] scheduleExprs = { null, "0 0 * * * ?", "0 0 0 * * ?", "0 0 0 1 * ?", "0 0 0 1 1 ?" };

	private String id;

	private int cycle;

	private String f1;

	private String f2;

	private String f3;

	private boolean isuse;

	private String kpi;

	private String name;

	private String optionStyle;

	private String tokpiid;

	private String tomoid;

	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	public String getF1() {
		return f1;
	}

	public void setF1(String f1) {
		this.f1 = f1;
	}

	public String getF2() {
		return f2;
	}

	public void setF2(String f2) {
		this.f2 = f2;
	}

	public String getF3() {
		return f3;
	}

	public void setF3(String f3) {
		this.f3 = f3;
	}

	public boolean isIsuse() {
		return isuse;
	}

	public void setIsuse(boolean isuse) {
		this.isuse = isuse;
	}

	public String getKpi() {
		return kpi;
	}

	public void setKpi(String kpi) {
		this.kpi = kpi;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOptionStyle() {
		return optionStyle;
	}

	public void setOptionStyle(String optionStyle) {
		this.optionStyle = optionStyle;
	}

	public String getTokpiid() {
		return tokpiid;
	}

	public void setTokpiid(String tokpiid) {
		this.tokpiid = tokpiid;
	}

	public String getTomoid() {
		return tomoid;
	}

	public void setTomoid(String tomoid) {
		this.tomoid = tomoid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
