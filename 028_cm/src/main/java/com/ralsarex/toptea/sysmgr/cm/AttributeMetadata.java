package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.StringUtil;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Describes one attribute of a configuration type: name, caption, value type and display flags.
 * For number and integer types the classInfo string also drives numberFormat.
 */
public final class AttributeMetadata implements Serializable, Cloneable {
	public final static byte VALUE_TEXT = 0;

	public final static byte VALUE_MO = 1;

	public final static byte VALUE_NUMBER = 2;

	public final static byte VALUE_DATE = 3;

	public final static byte VALUE_CODE = 4;

	public final static byte VALUE_INTEGER = 5;

	/**
	 * 数值属性值单位 - 无
	 */
	public final static int PS_NULL = 0;

	/**
	 * 数值属性值单位 - 百分比
	 */
	public final static int PS_PERCENT = 1;

	/**
	 * 数值属性值单位 - 万
	 */
	public final static int PS_WAN = 2;

	/**
	 * 数值属性值单位 - 亿
	 */
	public final static int PS_YI = 3;

	/**
	 * 数值属性值单位 - K（1024, 2的10次方）
	 */
	public final static int PS_K = 4;

	/**
	 * 数值属性值单位 - M（1024 * 1024, 2的20次方）
	 */
	public final static int PS_M = 5;

	/**
	 * 数值属性值单位 - G（1024 * 1024 * 1024, 2的30次方）
	 */
	public final static int PS_G = 6;

	/**
	 * 数值属性值单位 - T（1024 * 1024 * 1024 * 1024, 2的40次方）
	 */
	public final static int PS_T = 7;

	/**
	 * Unit suffixes indexed by the unit digit of classInfo. Each position must match the same
	 * position in PS_RATIO.
	 */
	public final static String[] PS_CAPTIONS = { "", "%", "万", "亿", "K", "M", "G", "T" };

	/**
	 * Multiplier applied before formatting, using the same index as PS_CAPTIONS. For example, 3072
	 * with unit 4 gives 3072 / 1024 = 3, shown as "3K". A value of 0.25 with unit 1 gives 25,
	 * shown as "25%".
	 */
	public final static double[] PS_RATIO = { 1, 100, 0.0001, 1e-8, 1 / 1024D, 1 / 1024D / 1024D, 1 / 1024D / 1024D / 1024D,
			1 / 1024D / 1024D / 1024D / 1024D };

	/**
	 * 属性名称。&lt;br&gt;
	 */
	private String name;

	/**
	 * 属性标题。&lt;br&gt;
	 */
	private String caption;

	/**
	 * 是否密码类型。&lt;br&gt;
	 */
	private boolean passwd;

	/**
	 * 是否隐藏。&lt;br&gt;
	 */
	private boolean hide;

	/**
	 * 属性值类型。取值如下：
	 * &lt;ul&gt;
	 * &lt;li&gt;0 - 文本&lt;/li&gt;
	 * &lt;li&gt;1 - MO&lt;/li&gt;
	 * &lt;li&gt;2 - 数值&lt;/li&gt;
	 * &lt;li&gt;3 - 日期&lt;/li&gt;
	 * &lt;li&gt;4 - 代码&lt;/li&gt;
	 * &lt;li&gt;5 - 整数&lt;/li&gt;
	 * &lt;/ul&gt;
	 */
	private byte type;

	/**
	 * 类型附加数据。&lt;br&gt;
	 * 如果type=2（数值）或type=5（整数），则classInfo是一个由以下内容组成的3位数字：
	 * &lt;ul&gt;
	 * &lt;li&gt;百位数：小数末尾是否补零，1 - 补零&lt;/li&gt;
	 * &lt;li&gt;十位数：小数位数&lt;/li&gt;
	 * &lt;li&gt;个位数：数值单位，0 - 无 1 - % 2 - 万 3 - 亿 4 - K 5 - M 6 - G 7 - T&lt;/li&gt;
	 * &lt;/ul&gt;
	 * 其它类型时classInfo保存设置的原值。
	 */
	private String classInfo;

	/**
	 * 是否可为空。&lt;br&gt;
	 */
	private boolean nullAble;

	/**
	 * 属性值是否可继承。
	 */
	private boolean extend;

	private String defaultValue = null;

	/**
	 * Holds the units digit of classInfo, which is the unit index and not a count of decimals.
	 * These defaults match the "030" fallback in setClassInfo.
	 */
	private int precision = 0;

	private int decimalDigits = 3;

	private boolean lastZero = false;

	/**
	 * 是否系统保留。&lt;br&gt;
	 */
	private boolean reserved;

	/**
	 * 构造方法。&lt;br&gt;
	 * 
	 */
	public AttributeMetadata() {
	}

	/**
	 * The type stays VALUE_TEXT and classInfo stays null.
	 */
	public AttributeMetadata(boolean reserved) {
		this.reserved = reserved;
	}

	/**
	 * 构造方法。&lt;br&gt;
	 * 
	 * @param name
	 *            属性名称。
	 * @param caption
	 *            属性标题。
	 * @param classInfo
	 *            类型附加数据。
	 * @param hide
	 *            是否隐藏。
	 * @param passwd
	 *            是否密码型
	 * @param valueType
	 *            属性值类型。
	 * @param extend
	 *            属性继承情况。
	 */
	public AttributeMetadata(String name, String caption, String classInfo, boolean hide, boolean passwd, byte valueType,
			boolean extend) {
		this(name, caption, classInfo, hide, passwd, valueType, extend, false);
	}

	/**
	 * 构造方法。&lt;br&gt;
	 * 
	 * @param name
	 *            属性名称。
	 * @param caption
	 *            属性标题。
	 * @param classInfo
	 *            类型附加数据。
	 * @param hide
	 *            是否隐藏。
	 * @param passwd
	 *            是否密码型
	 * @param valueType
	 *            属性值类型。
	 * @param extend
	 *            属性继承情况。
	 * @param reserved
	 *            是否系统保留。
	 */
	public AttributeMetadata(String name, String caption, String classInfo, boolean hide, boolean passwd, byte valueType,
			boolean extend, boolean reserved) {
		this.name = name;
		this.caption = caption;
		this.hide = hide;
		this.passwd = passwd;
		// The type is assigned before setClassInfo because the parsing of classInfo depends on it.
		this.type = valueType;
		setClassInfo(classInfo);
		this.extend = extend;
		this.reserved = reserved;
	}

	/**
	 * 设置属性名称。&lt;br&gt;
	 * 
	 * @param name
	 *            属性名称。
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置属性标题。&lt;br&gt;
	 * 
	 * @param caption
	 *            属性标题。
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * 设置是否密码型
	 * 
	 * @param passwd
	 */
	public void setPasswd(boolean passwd) {
		this.passwd = passwd;
	}

	/**
	 * 设置属性是否隐藏。&lt;br&gt;
	 * 
	 * @param hide
	 *            属性是否隐藏。
	 */
	public void setHide(boolean hide) {
		this.hide = hide;
	}

	/**
	 * 设置属性值类型。&lt;br&gt;
	 * 
	 * @param type
	 *            属性值类型。
	 */
	public void setType(byte type) {
		if ((this.type != VALUE_NUMBER) && (this.type != VALUE_INTEGER)
				&& ((type == VALUE_NUMBER) || (type == VALUE_INTEGER))) {
			this.type = type;
			setClassInfo(classInfo);
		}
		this.type = type;
	}

	/**
	 * 设置类型附加数据。&lt;br&gt;
	 * 
	 * @param classInfo
	 *            类型附加数据。
	 */
	public void setClassInfo(String classInfo) {
		if ((type == VALUE_NUMBER) || (type == VALUE_INTEGER)) {
			try {
				// Splits the digits. For example, "125" gives unit 5 (M), 2 decimals and trailing
				// zeros on. Only a hundreds digit of exactly 1 turns lastZero on, so "225" is
				// stored as "025".
				int value = Integer.parseInt(classInfo);
				precision = value % 10;
				decimalDigits = (value % 100) / 10;
				lastZero = (value / 100 == 1);
				// Normalised to three digits, so "12" becomes "012".
				this.classInfo = (lastZero ? "1" : "0") + decimalDigits + precision;
			}
			catch (NumberFormatException nex) {
				// Null or non-numeric input falls back to unit none, 3 decimals and no trailing
				// zeros.
				precision = 0;
				decimalDigits = 3;
				lastZero = false;
				this.classInfo = "030";
			}
		}
		else {
			// Other types keep the raw value, including null, and leave the parsed fields
			// unchanged.
			this.classInfo = classInfo;
		}
	}

	/**
	 * 设置属性值是否可继承。&lt;br&gt;
	 * 
	 * @param extend
	 *            属性值是否可继承。
	 */
	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setNullAble(boolean nullAble) {
		this.nullAble = nullAble;
	}

	/**
	 * 取得属性名称。&lt;br&gt;
	 * 
	 * @return 属性名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 取得属性标题。&lt;br&gt;
	 * 
	 * @return 属性标题。
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * 获得是否属于密码类型
	 * 
	 * @return boolean
	 */
	public boolean isPasswd() {
		return passwd;
	}

	/**
	 * 取得属性是否隐藏。&lt;br&gt;
	 * 
	 * @return 属性是否隐藏。
	 */
	public boolean isHide() {
		return hide;
	}

	/**
	 * 取得是否系统保留。&lt;br&gt;
	 * 
	 * @return 是否系统保留。
	 */
	public boolean isReserved() {
		return reserved;
	}

	/**
	 * 取得属性值类型。&lt;br&gt;
	 * 
	 * @return 属性值类型。
	 */
	public byte getType() {
		return type;
	}

	/**
	 * 取得类型附加数据。&lt;br&gt;
	 * 
	 * @return 类型附加数据。
	 */
	public String getClassInfo() {

		return classInfo;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {

		// Only the last digit is kept, so 13 becomes 3. classInfo is rebuilt whatever the type and
		// loses leading zeros: unit 3 with no decimals and no trailing zeros gives "3", which
		// still parses.
		if (this.precision != precision % 10) {
			this.precision = precision % 10;
			this.classInfo = String.valueOf((lastZero ? 100 : 0) + decimalDigits * 10 + this.precision);
		}
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {

		// Same rule as setPrecision: only the last digit is kept.
		if (this.decimalDigits != decimalDigits % 10) {
			this.decimalDigits = decimalDigits % 10;
			this.classInfo = String.valueOf((lastZero ? 100 : 0) + this.decimalDigits * 10 + this.precision);
		}
	}

	public boolean isLastZero() {
		return lastZero;
	}

	public void setLastZero(boolean lastZero) {
		if (lastZero != this.lastZero) {
			this.lastZero = lastZero;
			this.classInfo = String.valueOf((lastZero ? 100 : 0) + decimalDigits * 10 + this.precision);
		}
	}

	/**
	 * 取得属性值是否可继承。&lt;br&gt;
	 * 
	 * @return 属性值是否可继承。
	 */
	public boolean isExtend() {
		return extend;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isNullAble() {
		return nullAble;
	}

	/**
	 * 克隆对象。&lt;br&gt;
	 * 
	 * @return 克隆出来的对象。
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String numberFormat(Object obj) {
		// A null value returns null. Non-numeric types, and strings that do not parse, are
		// returned as text.
		if (obj == null) {
			return null;
		}
		if ((type != VALUE_NUMBER) && (type != VALUE_INTEGER)) {
			return obj.toString();
		}

		// An object that is neither a String nor a Number keeps this 0 and is formatted as zero.
		double d = 0;
		if (obj instanceof String) {
			try {
				d = Double.parseDouble((String) obj);
			}
			catch (NumberFormatException nex) {
				return obj.toString();
			}
		}
		else if (obj instanceof Number) {
			d = ((Number) obj).doubleValue();
		}

		if (type == VALUE_NUMBER) {
			// With decimalDigits 2 the pattern is "#,##0.00" when lastZero is set, else
			// "#,##0.##". For 1536 with unit K that gives "1.50K" or "1.5K".
			StringBuffer sb = new StringBuffer("#,##0");
			if (decimalDigits > 0) {
				sb.append('.');
				for (int i = 0; i < decimalDigits; i++) {
					if (lastZero) {
						sb.append('0');
					}
					else {
						sb.append('#');
					}
				}
			}
			DecimalFormat f = new DecimalFormat(sb.toString());
			// precision must be 0 to 7, the length of both tables.
			return f.format(d * PS_RATIO[precision]) + PS_CAPTIONS[precision];
		}
		else {
			// The integer branch ignores decimalDigits and lastZero.
			int scale;
			try {
				// the unit is the last digit of classInfo
				scale = Integer.parseInt(classInfo) % 10;
			}
			catch (NumberFormatException nex) {
				// A classInfo that does not parse leaves the value unformatted.
				return obj.toString();
			}
			return StringUtil.getIntegerFormatter().format(d * PS_RATIO[scale]) + PS_CAPTIONS[scale];
		}
	}
}
