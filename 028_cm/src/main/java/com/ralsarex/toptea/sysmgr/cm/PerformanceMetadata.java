/*
 * Describes one performance metric: how it is collected, whether and how it is stored or
 * calculated, and how its values are shown. format turns a raw value into display text using
 * storeType, precision, decimalDigits and lastZero, together with the STORE_TYPE codes and the
 * PS_RATIO table taken from PerformanceStore. Equality and hashing rest on name alone, so name
 * must be set before either is used.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.StringUtil;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * 性能信息定义对象
 */

public class PerformanceMetadata implements Serializable, Cloneable, PerformanceStore {
  /**
   * 指标的名称
   */
  private String name;
  /**
   * 指标的简用名
   */
  private String caption;
  /**
   * 指标数据的格式类型，格式化时支持浮点数(1)、整数(3)和时长(4)。
   */
  private byte storeType;
  /**
   * 数据是否保存
   */
  private boolean store;
  /**
   * 数据保存的模式
   */
  private byte storeMode;
  /**
   * 是否计算生成数据
   */
  private boolean calculate;
  /**
   * 计算规则对象的引用，实现PerformanceMethod接口。
   */
  private PerformanceMethod method;
  /**
   * 扩展标志
   */
  private boolean extend;
  /**
   * 数据采集对应的MIB字段名称
   */
  private String fieldName;
  /**
   * 数据采集的周期间隔
   */
  private String collectPeriod;
  /**
   * 数据精度等级，作为PS_RATIO的下标。该字段只对浮点数和整数的数据类型有意义。
   */
  private int precision =
      0;
  /**
   * 说明数据的单位。
   */
  private String unit = "";
  /**
   * 对指标数据是否要做时间轴的统计。
   */
  private boolean statistic =
      false;
  /**
   * 指标数据采集的模式。
   */
  private byte gatherMode;
  /**
   * 界面数值显示的小数位数。
   */
  private int decimalDigits =
      3;

  /**
   * 界面数值显示是否保留小数位末尾的0。
   */
  private boolean lastZero = false;

  public PerformanceMetadata() {
  }

  /**
   * collectPeriod, precision, unit, gatherMode, decimalDigits and lastZero keep their field
   * defaults unless set afterward: precision 0, unit "", 3 decimal digits and no trailing zeros.
   */
  public PerformanceMetadata(String name, String caption, boolean store,
                             byte storeType, byte storeMode, boolean calculate, PerformanceMethod method,
                             String fieldName, boolean extend, boolean statistic) {
    this.name = name;
    this.caption = caption;
    this.store = store;

    this.storeType = storeType;
    this.storeMode = storeMode;
    this.calculate = calculate;
    this.method = method;
    this.fieldName = fieldName;
    this.extend = extend;
    this.statistic = statistic;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public void setStoreType(byte storeType) {
    this.storeType = storeType;
  }

  public void setStore(boolean store) {
    this.store = store;
  }

  public void setStoreMode(byte storeMode) {
    this.storeMode = storeMode;
  }

  public void setCalculate(boolean calculate) {
    this.calculate = calculate;
  }

  public void setMethod(PerformanceMethod method) {
    this.method = method;
  }

  public void setExtend(boolean extend) {
    this.extend = extend;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public void setCollectPeriod(String collectPeriod) {
    this.collectPeriod = collectPeriod;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public void setStatistic(boolean statistic) {
    this.statistic = statistic;
  }

  public void setGatherMode(byte gatherMode) {
    this.gatherMode = gatherMode;
  }

  public void setDecimalDigits(int decimalDigits) {
    this.decimalDigits = decimalDigits;
  }

  public void setLastZero(boolean lastZero) {
    this.lastZero = lastZero;
  }

  public String getName() {
    return name;
  }

  public String getCaption() {
    return caption;
  }

  public byte getStoreType() {
    return storeType;
  }

  public boolean isStore() {
    return store;
  }

  public byte getStoreMode() {
    return storeMode;
  }

  public boolean isCalculate() {
    return calculate;
  }

  public PerformanceMethod getMethod() {
    return method;
  }

  public boolean isExtend() {
    return extend;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getCollectPeriod() {
    return collectPeriod;
  }

  public int getPrecision() {
    return precision;
  }

  public String getUnit() {
    return unit;
  }

  public boolean isStatistic() {
    return statistic;
  }

  public byte getGatherMode() {
    return gatherMode;
  }

  public int getDecimalDigits() {
    return decimalDigits;
  }

  public boolean isLastZero() {
    return lastZero;
  }

  /**
   * super.clone is shallow, so the copy shares the same PerformanceMethod instance.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();

  }

  public String toString() {
    return caption;
  }

  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Another metadata object matches on name. Any other object matches when its toString equals
    // the name, e.g. the String "cpu" equals a metric named "cpu".
    if (obj instanceof PerformanceMetadata) {
      return name.equals( ( (PerformanceMetadata) obj).name);
    } else {
      return name.equals(obj.toString());
    }
  }

  public String format(Object value) {
    if (value == null) {
      return null;
    }
    // 1：浮点数，3：整数，4：时长
    if (storeType != STORE_TYPE_NUMBER &&
        storeType != STORE_TYPE_INTEGER &&
        storeType != STORE_TYPE_TIMER) {
      return value.toString();
    }
    double dv;
    // A String that does not parse, or a value that is neither a String nor a Number, is returned
    // as its toString text instead of raising an error.
    if (value instanceof String) {
      try {
        dv = Double.parseDouble( (String) value);
      }
      catch (NumberFormatException ex) {
        return value.toString();
      }
    }
    else if (value instanceof Number) {
      dv = ( (Number) value).doubleValue();
    }
    else {
      return value.toString();
    }
    if (storeType == STORE_TYPE_NUMBER) {
      // Builds the pattern from decimalDigits and lastZero, e.g. 3 digits give "#,##0.###", so
      // 1234.5 shows as "1,234.5", or with lastZero "#,##0.000", which shows "1,234.500". Zero
      // digits give "#,##0" with no fraction. The value is first multiplied by
      // PS_RATIO[precision], so precision must be a valid index into that table.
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
      return f.format(dv * PS_RATIO[precision]);
    }
    else if (storeType == STORE_TYPE_INTEGER) {
      // Integers use the same PS_RATIO scaling before StringUtil's integer formatter.
      return StringUtil.getIntegerFormatter().format(dv * PS_RATIO[precision]);
    }
    else {
      // Durations skip the ratio and are cast to int, dropping any fraction, e.g. 90.7 becomes 90
      // before StringUtil.formatTimer.
      return StringUtil.formatTimer( (int) dv);
    }
  }

  public int hashCode() {
    return name.hashCode();
  }

  // 需要统计时返回统计模式掩码，否则为0
  public int getStatisticMode() {
    // Returns the fixed mask 273 when statistics are enabled and 0 otherwise.
    return statistic ? 273 : 0;
  }

}
