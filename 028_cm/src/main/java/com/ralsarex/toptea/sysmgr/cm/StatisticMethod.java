/*
 * Holds a per-time-point weighting table, such as one value per hour of a day or per day of a
 * month, in two synced forms: the text formula in content and the parsed powers array. setContent
 * parses text into a fresh array, and setPowers rebuilds the text from an array. Both keep the
 * array length fixed at the size given to the constructor.
 */
package com.ralsarex.toptea.sysmgr.cm;

public class StatisticMethod {
	/**
	 * 一天24小时
	 */
	public static final int POWER_LENGTH_DAY = 24;
	/**
	 * 按月统计的时间点数
	 */
	public static final int POWER_LENGTH_MONTH = 32;
	/**
	 * 公式内容，格式如下：2,6,7,8:1.5/11,13,15,16:2.3/0-2,12:0.5
	 * {时间点1,时间点2,时间点...}:{功率1}/{时间点1,时间点2-时间点3}:{功率2},... 逗号分隔的为时间， 冒号右边指定功率
	 * 各个时间点上的功率不能重复定义
	 */
	private String content;

	float[] powers;

	public StatisticMethod(int powerLen, String content) {
		// Allocated before setContent, which reads the old array's length.
		powers = new float[powerLen];
		setContent(content);
	}

	public void setContent(String content) {
		float[] old = powers;
		powers = new float[old.length];
		// Any parse failure, including a bad number or an out-of-range time point, restores the
		// previous array and leaves content unchanged.
		try {
			parseContent(content);
		} catch (RuntimeException e) {
			powers = old;
			throw e;
		}
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	private void parseContent(String content) {
		if (content.trim().length() == 0)
			return;
		String[] powerStrs = content.split("[/]");
		for (int i = 0; i < powerStrs.length; i++) {
			int colonIndex = powerStrs[i].indexOf(':');
			if (colonIndex < 0) {
				throw new IllegalArgumentException("content format error:" + content);
			}
			float value = Float.parseFloat(powerStrs[i].substring(colonIndex + 1));
			String[] timeStrs = powerStrs[i].substring(0, colonIndex).split("[,]");
			for (int j = 0; j < timeStrs.length; j++) {
				// A dash at index 0 is not treated as a range, so "-1" is parsed as a single point
				// and fails as an array index; "0-2" sets points 0, 1 and 2.
				int dashIndex = timeStrs[j].lastIndexOf('-');
				if (dashIndex > 0) {
					int timeStart = Integer.parseInt(timeStrs[j].substring(0, dashIndex));
					int timeEnd = Integer.parseInt(timeStrs[j].substring(dashIndex + 1));
					for (int k = timeStart; k <= timeEnd; k++) {
						// Duplicate detection treats a zero power as unset, so a point given power
						// 0 can be assigned again later.
						if (powers[k] != 0) {
							throw new IllegalArgumentException("时间点" + k + "重复定义:" + content);
						}
						powers[k] = value;
					}
				} else {
					int time = Integer.parseInt(timeStrs[j]);
					if (powers[time] != 0) {
						throw new IllegalArgumentException("时间点" + time + "重复定义:" + content);
					}
					powers[time] = value;
				}
			}
		}
	}

	public float[] getPowers() {
		float[] _powers = new float[powers.length];
		System.arraycopy(powers, 0, _powers, 0, powers.length);
		return _powers;
	}

	public void setPowers(float[] powers) {
		if (powers.length != this.powers.length) {
			throw new IndexOutOfBoundsException(powers.length + "!=" + this.powers.length);
		}
		float[] _powers = new float[powers.length];
		StringBuffer[] _times = new StringBuffer[powers.length];
		int _powerLen = 0;
		float last = 0;
		int firstTime = 0;
		int lastPoint = 0;
		// Scans runs of equal consecutive values and adds each nonzero run to the group for its
		// value, with groups ordered by first appearance. For example, 0.5 at points 0-2 and 12
		// plus 1.5 at point 6 give "0-2,12:0.5/6:1.5".
		for (int i = 0; i < powers.length; i++) {
			if (powers[i] == 0 && last == 0) {
				last = 0;
			} else if (powers[i] != last) {
				if (last != 0) {
					if (_times[lastPoint] == null) {
						_powers[lastPoint] = last;
						_times[lastPoint] = new StringBuffer();
						_powerLen++;
					} else {
						_times[lastPoint].append(',');
					}
					_times[lastPoint].append(firstTime);
					if (firstTime != i - 1)
						_times[lastPoint].append('-').append(i - 1);
				}
				firstTime = i;
				last = powers[i];
				if (powers[i] != 0) {
					lastPoint = _powerLen;
					for (int j = 0; j < _powers.length; j++) {
						if (powers[i] == _powers[j])
							lastPoint = j;
					}
				}
			}
		}
		// Flushes a nonzero run that reaches the last point.
		if (last != 0) {
			if (_times[lastPoint] == null) {
				_powers[lastPoint] = last;
				_times[lastPoint] = new StringBuffer();
				_powerLen++;
			} else {
				_times[lastPoint].append(',');
			}
			_times[lastPoint].append(firstTime);
			if (firstTime != powers.length - 1)
				_times[lastPoint].append('-').append(powers.length - 1);
		}
		StringBuffer sb = null;
		for (int i = 0; i < _powerLen; i++) {
			if (sb == null) {
				sb = new StringBuffer();
			} else {
				sb.append('/');
			}
			sb.append(_times[i]).append(':').append(_powers[i]);
		}
		// An all-zero array yields an empty formula.
		content = sb == null ? "" : sb.toString();
		System.arraycopy(powers, 0, this.powers, 0, powers.length);
	}
}
