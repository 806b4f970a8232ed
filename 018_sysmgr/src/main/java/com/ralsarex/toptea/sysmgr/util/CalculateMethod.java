/*
 * Constants for how several values combine into one (byte codes) and for change modes (int flags
 * on separate bits, so they can be ORed together and tested with &).
 */
package com.ralsarex.toptea.sysmgr.util;

public final class CalculateMethod {
	/*多个单值相加再平均*/
	public static final byte AVERAGE = 0;

	/*选择最大值*/
	public static final byte MAXIMUM = 1;

	/*选择最小值*/
	public static final byte MINIMUM = 2;

	/*多个单值累加*/
	public static final byte SUM = 3;

	/*选取最后一个值*/
	public static final byte LAST = 4;

	/*新增一个元素的计数，用于累加值元素*/
	public static final byte COUNT = 5;

	public static final int MODE_ADD = 1;

	public static final int MODE_UPDATE = 0x10;

	public static final int MODE_REMOVE = 0x100;
}
