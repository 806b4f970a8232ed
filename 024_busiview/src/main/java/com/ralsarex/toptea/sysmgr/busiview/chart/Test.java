/*
 * Holds a number-rounding helper and a main method that prints which of two messages applies to
 * the static value d.
 */
package com.ralsarex.toptea.sysmgr.busiview.chart;

import java.text.NumberFormat;

public class Test {
  private static double d = 2;

  public Test() {
  }

  /**
   * 格式化double
   * 
   * @param d
   *          double
   * @param digits
   *          小数点后的位数
   * @return 格式化后的double值
   */
  public static double formatString(double d, int digits) {
    /** 获取实例 */
    NumberFormat nfLocal = NumberFormat.getNumberInstance();
    /** 设置小数位数 */
    nfLocal.setMaximumFractionDigits(digits);
    // 不使用千位分隔符，否则无法解析
    nfLocal.setGroupingUsed(false);
    // Stays 0 if the formatted text cannot be parsed, as under a locale whose decimal mark is a
    // comma. Otherwise 3.14159 with 2 digits becomes 3.14.
    double num = 0;
    try {
      /** 格式化 */
      // nfLocal.format(d)返回舍入后的String值
      num = Double.parseDouble(nfLocal.format(d));
    } catch (NumberFormatException ex) {
      ex.printStackTrace();
    }
    return num;
  }

  public static void main(String[] args) {
    idZero();
  }

  public static void idZero() {
    if (d != 0) {
      System.out.println("d为1");
    } else {
      System.out.println("d为0");
    }
  }
}
