/*
 * Holds one alarm-responsibility record for a managed object: eight responsible slots, the record
 * id, the object id in moId, a creation time in milliseconds and a child flag. SynResponsible
 * fills it from table rows and compares the slots against cached copies. getResponsible gives
 * indexed access to the slots, and checkResponsible picks the first filled slot within one of
 * three slot groups.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

/**
 * 责任人信息。一共八个责任人，严重一、严重二、普通 ；严重三 严重四 高级；次要五 次要六 低级
 * 告警各级责任人的状态。<br>
 */
public class ResponsibleInfo {
	private String id;
	/**
	 * Milliseconds since the epoch as read from the ctime timestamp; stays 0 when that column is
	 * null.
	 */
	private long ctime;
	private boolean isChild;
	private String responsible1;
	private String responsible2;
	private String responsible3;
	private String responsible4;
	private String responsible5;
	private String responsible6;
	private String responsible7;
	private String responsible8;
	/**
	 * Defaults to an empty string rather than null until set.
	 */
	private String moId = "";

	public boolean isChild() {
		return isChild;
	}

	public void setChild(boolean isChild) {
		this.isChild = isChild;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getResponsible1() {
		return responsible1;
	}

	public void setResponsible1(String responsible1) {
		this.responsible1 = responsible1;
	}

	public String getResponsible2() {
		return responsible2;
	}

	public void setResponsible2(String responsible2) {
		this.responsible2 = responsible2;
	}

	public String getResponsible3() {
		return responsible3;
	}

	public void setResponsible3(String responsible3) {
		this.responsible3 = responsible3;
	}

	public String getResponsible4() {
		return responsible4;
	}

	public void setResponsible4(String responsible4) {
		this.responsible4 = responsible4;
	}

	public String getResponsible5() {
		return responsible5;
	}

	public void setResponsible5(String responsible5) {
		this.responsible5 = responsible5;
	}

	public String getResponsible6() {
		return responsible6;
	}

	public void setResponsible6(String responsible6) {
		this.responsible6 = responsible6;
	}

	public String getResponsible7() {
		return responsible7;
	}

	public void setResponsible7(String responsible7) {
		this.responsible7 = responsible7;
	}

	public String getResponsible8() {
		return responsible8;
	}

	public void setResponsible8(String responsible8) {
		this.responsible8 = responsible8;
	}

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	/**
	 * Maps 1 to 8 onto responsible1 to responsible8; any other number, including 0, returns null.
	 */
	public String getResponsible(int num) {
		switch (num) {
		case 1:
			return this.responsible1;
		case 2:
			return this.responsible2;
		case 3:
			return this.responsible3;
		case 4:
			return this.responsible4;
		case 5:
			return this.responsible5;
		case 6:
			return this.responsible6;
		case 7:
			return this.responsible7;
		case 8:
			return this.responsible8;
		default:
			return null;
		}
	}

	/**
	 * 寻找到最高等级的信息
	 */
	public int checkResponsible(int type) {
		// Groups are checked in order of preference: type 0 tries slots 1, 2, 7; type 1 tries 3,
		// 4, 8; type 2 tries 5, 6. A slot counts when it is non-null and non-empty. For example,
		// type 1 with responsible3 empty and responsible4 set returns 4; no filled slot or an
		// unknown type returns -1.
		if (type == 0) {
			if (responsible1 != null
					&& !"".equals(responsible1)) {
				return 1;
			} else if (responsible2 != null
					&& !"".equals(responsible2)) {
				return 2;
			} else if (responsible7 != null
					&& !"".equals(responsible7)) {
				return 7;
			}
		} else if (type == 1) {
			if (responsible3 != null
					&& !"".equals(responsible3)) {
				return 3;
			} else if (responsible4 != null
					&& !"".equals(responsible4)) {
				return 4;
			} else if (responsible8 != null
					&& !"".equals(responsible8)) {
				return 8;
			}
		} else if (type == 2) {
			if (responsible5 != null
					&& !"".equals(responsible5)) {
				return 5;
			} else if (responsible6 != null
					&& !"".equals(responsible6)) {
				return 6;
			}
		}
		return -1;
	}
}
