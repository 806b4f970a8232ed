/*
 * Decides whether one alarm raised on a managed object passes a filter built from configured
 * criteria. pass runs the checks in a fixed order and stops at the first failure: minimum grade,
 * object state, current hour window, excluded and included dot-paths, object type list, caption
 * patterns, and last the advanced alarm match, whose result is compared with logicMode. A
 * criterion left null matches anything. The advanced match uses custom mode when source, code or
 * content is set. Otherwise it uses list mode, which accepts case-id suffixes from checkerNames or
 * alarm codes resolved through codeManager.
 */
package com.ralsarex.toptea.sysmgr.fm.util;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.util.StringUtil;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * 告警校验器
 */
public class AlarmInfoChecker {

	/**
	 * A path equal to this value on either side of a path comparison matches every path.
	 */
	private static final String ROOT_PATH = "-1";

	public static final int LIST_MATCHING_MODE = 0;

	public static final int CUSTOM_MATCHING_MODE = 1;

	private String source;

	/** 告警代码 */
	private String code;

	/** 告警说明 */
	private String content;

	/**
	 * Alarms with a non-negative current grade below this are rejected; a negative grade skips the
	 * check.
	 */
	private int miniGrade;

	private String moStatus;

	/**
	 * Null means every object path is included.
	 */
	private String[] includeMoPaths;

	/**
	 * Null means nothing is excluded.
	 */
	private String[] excludeMoPaths;

	/**
	 * Semicolon-separated object types, each compared exactly with the object's type.
	 */
	private String metaTypes;

	/**
	 * With endHour this forms an inclusive hour window (0–23) that wraps past midnight when
	 * beginHour is not below endHour.
	 */
	private int beginHour;

	private int endHour;
	
	/**
	 * True keeps alarms that match the advanced rules; false keeps only alarms that do not match
	 * them.
	 */
	private boolean logicMode = true;

	/**
	 * Semicolon-separated names; an alarm matches when its case id ends with "-" plus one of them.
	 */
	private String checkerNames;

	/**
	 * Semicolon-separated ids, each looked up in codeManager during list matching.
	 */
	private String codeIds;

	/**
	 * Semicolon-separated regex patterns for the object caption; set only through setMoCaptions.
	 */
	private String moCaptions;

	/**
	 * Needed only when list matching runs with codeIds non-null.
	 */
	private AlarmCodeManager codeManager;

	public AlarmInfoChecker() {
		super();
	}

	/**
	 * Leaves moCaptions and codeManager unset and logicMode at true.
	 */
	public AlarmInfoChecker(String source, String code, String content,
			String checkerNames, String codeIds, int miniGrade,
			String moStatus, String[] includeMoPaths, String[] excludeMoPaths,
			String metaTypes, int beginHour, int endHour) {
		super();
		this.source = source;
		this.code = code;
		this.content = content;
		this.checkerNames = checkerNames;
		this.codeIds = codeIds;
		this.miniGrade = miniGrade;
		this.moStatus = moStatus;
		this.includeMoPaths = includeMoPaths;
		this.excludeMoPaths = excludeMoPaths;
		this.metaTypes = metaTypes;
		this.beginHour = beginHour;
		this.endHour = endHour;
	}

	public void setCodeManager(AlarmCodeManager codeManager) {
		this.codeManager = codeManager;
	}

	public void setMoCaptions(String moCaptions) {
		this.moCaptions = moCaptions;
	}

	/**
	 * @return the beginHour
	 */
	public int getBeginHour() {
		return beginHour;
	}

	/**
	 * @param beginHour
	 *            the beginHour to set
	 */
	public void setBeginHour(int beginHour) {
		this.beginHour = beginHour;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the endHour
	 */
	public int getEndHour() {
		return endHour;
	}

	/**
	 * @param endHour
	 *            the endHour to set
	 */
	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	/**
	 * @return the excludeMoPaths
	 */
	public String[] getExcludeMoPaths() {
		return excludeMoPaths;
	}

	/**
	 * @param excludeMoPaths
	 *            the excludeMoPaths to set
	 */
	public void setExcludeMoPaths(String[] excludeMoPaths) {
		this.excludeMoPaths = excludeMoPaths;
	}

	/**
	 * @return the includeMoPaths
	 */
	public String[] getIncludeMoPaths() {
		return includeMoPaths;
	}

	/**
	 * @param includeMoPaths
	 *            the includeMoPaths to set
	 */
	public void setIncludeMoPaths(String[] includeMoPaths) {
		this.includeMoPaths = includeMoPaths;
	}

	/**
	 * @return the metaTypes
	 */
	public String getMetaTypes() {
		return metaTypes;
	}

	/**
	 * @param metaTypes
	 *            the metaTypes to set
	 */
	public void setMetaTypes(String metaTypes) {
		this.metaTypes = metaTypes;
	}

	/**
	 * @return the miniGrade
	 */
	public int getMiniGrade() {
		return miniGrade;
	}

	/**
	 * @param miniGrade
	 *            the miniGrade to set
	 */
	public void setMiniGrade(int miniGrade) {
		this.miniGrade = miniGrade;
	}

	/**
	 * @return the moStatus
	 */
	public String getMoStatus() {
		return moStatus;
	}

	/**
	 * @param moStatus
	 *            the moStatus to set
	 */
	public void setMoStatus(String moStatus) {
		this.moStatus = moStatus;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the checkerNames
	 */
	public String getCheckerNames() {
		return checkerNames;
	}

	/**
	 * @param checkerNames
	 *            the checkerNames to set
	 */
	public void setCheckerNames(String checkerNames) {
		this.checkerNames = checkerNames;
	}

	/**
	 * @return the codeIds
	 */
	public String getCodeIds() {
		return codeIds;
	}

	/**
	 * @param codeIds
	 *            the codeIds to set
	 */
	public void setCodeIds(String codeIds) {
		this.codeIds = codeIds;
	}

	public boolean isLogicMode() {
		return logicMode;
	}

	public void setLogicMode(boolean logicMode) {
		this.logicMode = logicMode;
	}

	/**
	 * Both arguments must be non-null, and moInfo must have a type, because their getters are
	 * called without checks.
	 */
	public boolean pass(AlarmInfo info, MoInfo moInfo) {
		// Example: miniGrade 3 rejects grade 2, but grade -1 passes.
		if (info.getCurrentGrade()>=0 && info.getCurrentGrade() < miniGrade) {
			return false;
		}

		if (!validateSimpleString(moStatus, moInfo.getState())) {
			return false;
		}

		if (!validateTime(beginHour, endHour)) {
			return false;
		}

		// Any exclude entry that matches the object's path rejects the alarm, including when the
		// object's path is the root value.
		if (excludeMoPaths!=null && validateMultiplePath(excludeMoPaths, moInfo.getDotPath())) {
			return false;
		}

		if (!validateMultiplePath(includeMoPaths, moInfo.getDotPath())) {
			return false;
		}

		if (!validateMultipleString(metaTypes, moInfo.getType().getType())) {
			return false;
		}

		if (!validateMultipleContent(moCaptions, moInfo.getCaption())) {
			return false;
		}

		// XOR with logicMode: when true, a failed advanced match rejects; when false, a successful
		// one rejects.
		if (validateAdvanced(info) ^ logicMode) {
			return false;
		}

		return true;
	}

	/**
	 * Custom mode needs source, code and content to match together, and ignores checkerNames and
	 * codeIds. List mode needs any one checker name or code id to match.
	 */
	private boolean validateAdvanced(AlarmInfo info) {
		int mode = getMatchingMode();

		if (mode == CUSTOM_MATCHING_MODE) {
			if (!validateSimpleString(source, info.getSource())) {
				return false;
			}

			if (!validateSimpleString(code, info.getCode())) {
				return false;
			}

			if (!validateMultipleContent(content, info.getContent())) {
				return false;
			}

			return true;
		} else if (mode == LIST_MATCHING_MODE) {
			// With neither list set, list mode accepts every alarm.
			if (checkerNames == null && codeIds == null) {
				return true;
			} else {
				// Example: case id "h1-disk" with checkerNames "cpu;disk" matches on "-disk".
				if (checkerNames != null && info.getCaseId()!=null) {
					String[] checkerNamesArray = checkerNames.split(";");
					for (int i = 0; i < checkerNamesArray.length; i++) {
						if (info.getCaseId().endsWith("-"
								+ checkerNamesArray[i])) {
							return true;
						}
					}
				}
				// Each code entry must match source, code and content pattern together; null
				// fields in the entry match anything.
				if (codeIds != null) {
					String[] codeIdsArray = codeIds.split(";");
					for (int i = 0; i < codeIdsArray.length; i++) {
						String codeId = codeIdsArray[i];

						AlarmCodeInfo codeInfo = codeManager
								.getAlarmCode(codeId);
						String source = codeInfo.getSource();
						String code = codeInfo.getCode();
						String pattern = codeInfo.getPattern();

						if (validateSimpleString(source, info.getSource())
								&& validateSimpleString(code, info.getCode())
								&& validateMultipleContent(pattern, info
										.getContent())) {
							return true;
						}
					}

					// Reached when nothing matched, even when checkerNames was set and checked
					// first.
					return false;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads the local hour from the deprecated Date.getHours. Example: begin 22, end 6 accepts 23
	 * and 3 but rejects 12. Equal bounds (including the default 0 and 0) take the wrapping branch
	 * and accept every hour.
	 */
	private boolean validateTime(int beginHour, int endHour) {
		Date current = new Date(System.currentTimeMillis());
		int hour = current.getHours();

		if (beginHour < endHour) {
			if (hour >= beginHour && hour <= endHour) {
				return true;
			}
		} else {
			if (hour >= beginHour || hour <= endHour) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A null checker value accepts anything; otherwise equals decides, so a null alarm value
	 * fails.
	 */
	private boolean validateSimpleString(String checkerValue, String alarmValue) {
		if (checkerValue != null && !checkerValue.equals(alarmValue)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * StringTokenizer skips empty tokens, so ";;a" behaves like "a".
	 */
	private boolean validateMultipleString(String checkerValue,
			String alarmValue) {
		if (checkerValue != null) {
			StringTokenizer st = new StringTokenizer(checkerValue, ";");

			while (st.hasMoreTokens()) {
				String value = st.nextToken();

				if (value.equals(alarmValue)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Matches on whole dot segments: "a.b" accepts "a.b" and "a.b.c" but not "a.bc".
	 */
	private boolean validateMultiplePath(String[] checkerValue,
			String alarmValue) {
		if (checkerValue != null) {
			for (int i = 0; i < checkerValue.length; i++) {
				String value = checkerValue[i];

				if (alarmValue.startsWith(value + ".") || 
						alarmValue.equals(value) || 
						alarmValue.equals(ROOT_PATH) || 
						value.equals(ROOT_PATH)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each token is tested as a pattern through StringUtil.checkRegex; the first success accepts.
	 */
	private boolean validateMultipleContent(String checkerValue,
			String alarmValue) {
		if (checkerValue != null) {
			StringTokenizer st = new StringTokenizer(checkerValue, ";");

			while (st.hasMoreTokens()) {
				String value = st.nextToken();

				if (StringUtil.checkRegex(value, alarmValue)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Any of source, code or content set selects custom mode.
	 */
	public int getMatchingMode() {
		if (source != null || code != null || content != null) {
			return CUSTOM_MATCHING_MODE;
		} else {
			return LIST_MATCHING_MODE;
		}
	}

}
