package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * 一种告警类型的告警数，或一天（一月）各类型的告警数（TP_TT_STAT_ALARMTYPE 一行）。
 */
public class AlarmTypeInfo {
	private String typeName;
	private int alarmCount;
	private String mo_id;
	private int billingCount;
	private int accountingCount;
	private int businessCount;
	private int customServiceCount;
	private int collectionCount;
	private int hostComputerCount;
	private int networkCount;
	private int databaseCount;
	private int middlewareCount;
	private int linkDictateCount;
	private int applicationCount;
	private int backupCount;
	private int otherCount;

	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public int getAlarmCount() {
		return alarmCount;
	}
	public void setAlarmCount(int alarmCount) {
		this.alarmCount = alarmCount;
	}
	public String getMo_id() {
		return mo_id;
	}
	public void setMo_id(String mo_id) {
		this.mo_id = mo_id;
	}
	public int getBillingCount() {
		return billingCount;
	}
	public void setBillingCount(int billingCount) {
		this.billingCount = billingCount;
	}
	public int getAccountingCount() {
		return accountingCount;
	}
	public void setAccountingCount(int accountingCount) {
		this.accountingCount = accountingCount;
	}
	public int getBusinessCount() {
		return businessCount;
	}
	public void setBusinessCount(int businessCount) {
		this.businessCount = businessCount;
	}
	public int getCustomServiceCount() {
		return customServiceCount;
	}
	public void setCustomServiceCount(int customServiceCount) {
		this.customServiceCount = customServiceCount;
	}
	public int getCollectionCount() {
		return collectionCount;
	}
	public void setCollectionCount(int collectionCount) {
		this.collectionCount = collectionCount;
	}
	public int getHostComputerCount() {
		return hostComputerCount;
	}
	public void setHostComputerCount(int hostComputerCount) {
		this.hostComputerCount = hostComputerCount;
	}
	public int getNetworkCount() {
		return networkCount;
	}
	public void setNetworkCount(int networkCount) {
		this.networkCount = networkCount;
	}
	public int getDatabaseCount() {
		return databaseCount;
	}
	public void setDatabaseCount(int databaseCount) {
		this.databaseCount = databaseCount;
	}
	public int getMiddlewareCount() {
		return middlewareCount;
	}
	public void setMiddlewareCount(int middlewareCount) {
		this.middlewareCount = middlewareCount;
	}
	public int getLinkDictateCount() {
		return linkDictateCount;
	}
	public void setLinkDictateCount(int linkDictateCount) {
		this.linkDictateCount = linkDictateCount;
	}
	public int getApplicationCount() {
		return applicationCount;
	}
	public void setApplicationCount(int applicationCount) {
		this.applicationCount = applicationCount;
	}
	public int getBackupCount() {
		return backupCount;
	}
	public void setBackupCount(int backupCount) {
		this.backupCount = backupCount;
	}
	public int getOtherCount() {
		return otherCount;
	}
	public void setOtherCount(int otherCount) {
		this.otherCount = otherCount;
	}
}
