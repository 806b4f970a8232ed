/*
 * Collects rows of item values into a TreeMap keyed by Record. A lookup with a plain Object[] row
 * finds the record that shares its first column and, when the second item is a DateTime, its
 * timestamp. add converts each value through its Item and then either stores a new record or, once
 * stat has set a level, sums the row into the matching one while counting non-null values per
 * column. stat moves timestamps into hour buckets from grading, re-adds every record and then
 * divides each sum by its count. Callers then read the results through records, getValue, toText
 * and getMaxValue.
 */
package com.ralsarex.toptea.sysmgr.pm.data;

import com.ralsarex.toptea.exception.CallbackException;
import com.ralsarex.toptea.sysmgr.cm.PerformanceStore;
import com.ralsarex.toptea.sysmgr.pm.design.DateTime;
import com.ralsarex.toptea.sysmgr.pm.design.Item;
import com.ralsarex.toptea.sysmgr.pm.design.Performance;
import com.ralsarex.toptea.sysmgr.pm.util.DataHelper;
import com.ralsarex.toptea.util.ChineseComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 描述:高性能数据集，以方便缓存大数据量
 * 
 * 以<code>java.util.TreeMap</code>存放记录，实现随机存取方式，以提高查找效率。<br>
 * 使用<code>org.apache.commons.logging.Log</code>来记录日志。
 * </p>
 * 
 */
public class DataContainer
{

   /**
    * 比较两个记录，以使得数据按规定顺序存放，以便排序查找效率
    */
   private class RecordComparator implements Comparator
   {
      /**
       * TreeMap passes the probe key first, so in get(Object[]) o1 is the array and o2 the stored
       * Record; the second branch negates the Record's comparison to keep the sign as seen from
       * o1. Two non-Record arguments throw ClassCastException.
       */
      public int compare(Object o1, Object o2) {
         if (o1 instanceof Record)
            return ((Record)o1).compareTo(o2);
         else if (o2 instanceof Record)
            return -((Record)o2).compareTo(o1);
         else
            throw new ClassCastException(Record.class.getName());
      }
   }

   /**
    * 记录组成实体<br>
    * 因数据集采以就时间分层，因此不能统计树中后续结点的信息，
    * 只能在添加过程中统计，所以每个记录保存了各列数值出现的次数size，以便最终取得平均值。
    */
   private class Record implements Comparable
   {
      private Object[] values;
      private int column;
      /**
       * Per-column count of the non-null values merged in, used as the divisor in averageValues.
       */
      private int[] size;

      /**
       * Index of the first numeric column; the columns before it are grouping keys and are never
       * summed or counted.
       */
      private int start;

      /**
       * 记录实例化
       */
      public Record() {
         // Reads items[1], so the container needs at least two items.
         column = items.length;
         values = new Object[column];
         size = new int[column];
         // 如果第二项是日期时间型，起始位应为2
         if (items[1] instanceof DateTime)
            start = 2;
         else
            start = 1;
      }

      /**
       * 解释该记录
       * 
       * @param values
       */
      public void setValues(Object[] values) {
         // 拷贝值
         System.arraycopy(values, 0, this.values, 0, column);

         // 记录个数归零，并取出最大值
         Arrays.fill(size, 0);
         double d;
         // Counts each non-null numeric column once and raises the container-wide maxValue; a
         // value here that is not a Number throws ClassCastException. maxValue only ever sees raw
         // row values, never sums or averages.
         for (int i = start; i < values.length; i++) {
            if (values[i] != null) {
               d = ((Number)values[i]).doubleValue();
               size[i]++;
               maxValue = maxValue < d ? d : maxValue;
            }
         }
      }

      /**
       * 设置某列的值
       * 
       * @param i 列号
       * @param value 值
       */
      public void setValue(int i, Object value) {
         values[i] = value;
      }

      /**
       * 累计值
       * 
       * @param values
       */
      public void addValues(Object[] values) {
         // Skips the row when its key columns differ by equals, even though the tree matched it by
         // comparator.
         if (!this.values[0].equals(values[0]))
            return;
         // 如果有第二项，且不相同，也不作处理
         else if (start == 2 && !this.values[1].equals(values[1]))
            return;

         // 投入指标进行累加
         double d;
         // Sums column by column into new Double objects, and a null stored value simply takes the
         // incoming one; stored 100, then null, then 50 gives 150 with count 2.
         for (int i = start; i < values.length; i++) {
            if (values[i] != null) {
               if (this.values[i] == null)
                  this.values[i] = new Double(((Number)values[i]).doubleValue());
               else {
                  d = ((Number)this.values[i]).doubleValue()
                        + ((Number)values[i]).doubleValue();
                  this.values[i] = new Double(d);
               }
               size[i]++;
            }
         }
      }

      /**
       * 取得平均值
       */
      public void averageValues() {
         double d;
         for (int i = start; i < values.length; i++) {
            if (values[i] != null) {
               // Divides each sum by the number of values merged into that column, e.g. 177 + 78
               // with count 2 gives 127.5; columns that are still null stay null.
               d = ((Number)values[i]).doubleValue() / (double)size[i];
               values[i] = new Double(d);
            }
         }
      }

      /**
       * 获得某列的值
       * 
       * @param index
       * @return
       */
      public Object getValue(int index) {
         return values[index];
      }

      /**
       * 作为字符串返回
       * 
       * @param index
       * @return
       */
      public String toText(int index) {
         // Only Performance items with an owner type go through the shared formatter, whose null
         // result becomes an empty string; every other column is rendered by the value's own
         // toString.
         if (items[index] instanceof Performance
               && items[index].getOwnerType() != null) {
            // DataModel already rescaled values of precision above 1 for the chart; the formatter
            // rescales again, so it gets them unscaled.
            Object value = values[index];
            int precision = ((Performance)items[index]).getPrecision();
            if (precision > 1 && value != null)
               value = new Double(((Number)value).doubleValue() / PerformanceStore.PS_RATIO[precision]);
            String s = DataHelper.getBasicFormat().formatPerformance(
                  items[index].getOwnerType(), items[index].getName(),
                  value);
            return s == null ? "" : s;
         }
         return getValue(index).toString();
      }

      /**
       * 返回记录自身的值
       * 
       * @return
       */
      public Object[] getValue() {
         return values;
      }

      /**
       * 返回记录列数
       * 
       * @return
       */
      public int getColumn() {
         return column;
      }

      public String toString() {
         StringBuffer buffer = new StringBuffer();
         for (int i = 0; i < column; i++) {
            if (i != 0) buffer.append("\t");
            buffer.append(values[i]);
         }
         return buffer.toString();
      }

      /**
       * Compares this object with the specified object for order. Returns a
       * negative integer, zero, or a positive integer as this object is less
       * than, equal to, or greater than the specified object.
       * 
       * @param o Record or Object[]
       * @return int
       */
      public int compareTo(Object o) {
         // Orders by the first column with the Chinese comparator and, on a tie, by the timestamp
         // when the second item is a DateTime, so one key with several times yields several
         // records.
         if (o instanceof Record) {
            Record r = (Record)o;
            // 如果第二项是日期时间型，比较条件中添入第二条件（按时间先后）
            if (items[1] instanceof DateTime) {
               int result = compare.compare(values[0], r.values[0]);
               return result == 0 ? ((Comparable)values[1]).compareTo(r.values[1])
                     : result;
            } else
               return compare.compare(values[0], r.values[0]);
         } else if (o instanceof Object[]) {
            Object[] values = (Object[])o;
            // 如果第二项是日期时间型，比较条件中添入第二条件（按时间先后）
            if (items[1] instanceof DateTime) {
               int result = compare.compare(this.values[0], values[0]);
               return result == 0 ? ((Comparable)this.values[1]).compareTo(values[1])
                     : result;
            } else
               return compare.compare(this.values[0], values[0]);
         }
         // Anything other than a Record or an Object[] compares as equal.
         return 0;
      }
   }

   /**
    * 中文比较器
    */
   private static ChineseComparator compare = new ChineseComparator();

   /**
    * 所有数据记录<br>
    * TreeMap按记录的排序方式组织集合中的元素，以便查找
    */
   private TreeMap records = new TreeMap(new RecordComparator());

   /**
    * 数据对应的指标/属性
    */
   private Item items[];

   /**
    * 级别，小于0时不进行处理<br>
    */
   private int space = -2;

   /**
    * 所有指标中的最大值
    */
   private double maxValue;

   /**
    * 日志记录者
    */
   private Log logger = LogFactory.getLog(this.getClass());

   /**
    * 取得指标
    * 
    * @param index
    * @return
    */
   public Item getItem(int index) {
      // An index at or past the end gets a custom message; a negative one fails in the array
      // access itself.
      if (index < items.length) return items[index];
      throw new ArrayIndexOutOfBoundsException("数据容器越界!");
   }

   /**
    * 构造数据集
    * 
    * @param items
    */
   public DataContainer(Item[] items) {
      this.items = items;
   }

   /**
    * 记录添加到集合中
    * 
    * @param values
    */
   public void add(Object[] values) {
      // 数值转换，形成统一类型
      for (int i = 0; i < values.length; i++)
         values[i] = items[i].convert(values[i]);

      // 进行查找，如果找到，就进行累计，没找到就放入集合中
      Record rec = (Record)records.get(values);
      // records.get looked up the converted array through RecordComparator. A row with no match
      // always becomes its own record. A match is summed only once stat has set space to 0 or
      // more; while space keeps its initial -2, a row with an existing key is dropped.
      if (rec == null) {
         rec = new Record();
         rec.setValues(values);
         records.put(rec, rec);
      } else if (space >= 0)
         rec.addValues(values);

      // 设置限值
      if (getSize() > DataSource.RESULT_MAX) {
         // The offending row is already in the map when this is thrown, and the conversion loop
         // has already rewritten the caller's array in place.
         logger.error("数据集超过20000，请修改数据来源或数据粒度!");
         throw new CallbackException("数据集超过20000，请修改数据来源或数据粒度!");
      }
   }

   /**
    * 返回记录个数
    * 
    * @return
    */
   public int getSize() {
      return records.size();
   }

   /**
    * 返回记录列数
    * 
    * @return
    */
   public int getColumn() {
      return items.length;
   }

   /**
    * 返回最大值
    * 
    * @return
    */
   public double getMaxValue() {
      return maxValue;
   }

   /**
    * 查找相应项的列号。找不到返回-1
    * 
    * @param name
    * @return
    */
   public int indexOfItem(String name) {
      // Returns the first exact name match, so a duplicate name hides later columns.
      for (int i = 0; i < items.length; i++)
         if (items[i].getName().equals(name)) return i;
      return -1;
   }

   /**
    * 统计处理，按分层级别对测量值求平均
    */
   public void stat(int space) {
      // 只有第二项是日期时间型，且级别不小于0时，才重新分层
      if (items[1] instanceof DateTime && space >= 0) {
         // Stores the level before re-adding, so that convert picks its grading row and add starts
         // summing matches.
         this.space = space;

         // 对所有结点重新进行解释，解释与上一层相同的时间
         ArrayList recordList = new ArrayList();
         // The values are copied out first because clearing the map would also empty the view
         // being iterated.
         recordList.addAll(records.values());

         // 清除原数据
         records.clear();
         Record rec;
         for (int i = 0; i < recordList.size(); i++) {
            rec = (Record)recordList.get(i);
            // Moves the timestamp to the start of its bucket and re-adds the record's own array.
            // The first record of a bucket becomes a new record with counts reset to one per
            // non-null column, and the later ones are summed into it.
            rec.setValue(1, convert((Date)rec.getValue(1)));
            add(rec.getValue());
         }
      }

      // 对所有结点，计算平均值
      Enumeration e = records();
      Record rec;
      while (e.hasMoreElements()) {
         rec = (Record)e.nextElement();
         // Also runs when no regrouping happened; every count is then 1 from setValues, so the
         // values stay unchanged.
         rec.averageValues();
      }
   }

   // 分层数组
   public static int[][] grading = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
         13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24}, // 0:小时
         {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24}, // 1:2小时
         {0, 4, 8, 12, 16, 20, 24}, // 2:4小时
         {0, 8, 16, 24}}; // 3:8小时

   /**
    * 指定时间进行分层
    * 
    * @param date
    * @return
    */
   private Date convert(Date date) {
      // 去掉小时以下时间值
      Date d = DateUtils.truncate(date, Calendar.HOUR_OF_DAY);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(d);
      // Picks the largest boundary not above the hour. For example, with space 2 the row
      // {0,4,8,12,16,20,24} turns 17:21 into 17:00 after truncation and then into 16:00, because
      // 17 < 20 stops the loop. A space outside 0 to 3 throws ArrayIndexOutOfBoundsException.
      int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY), hour = 0;
      for (int i = 0; i < grading[space].length; i++) {
         if (hourOfDay < grading[space][i]) break;
         hour = grading[space][i];
      }
      // 重新设定小时值
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      return calendar.getTime();
   }

   /**
    * 返回记录集合的多值接口
    * 
    * @return
    */
   public Enumeration records() {
      // Wraps the live values view, in key order: first column, then time.
      return Collections.enumeration(records.values());
   }

   /**
    * 取得某记录的值
    * 
    * @param record
    * @param index
    * @return
    */
   public Object getValue(Object record, int index) {
      return ((Record)record).getValue(index);
   }

   /**
    * 将某记录作为文本返回给客户端
    * 
    * @param record
    * @param index
    * @return
    */
   public String toText(Object record, int index) {
      return ((Record)record).toText(index);
   }

   /**
    * 取得某列名称
    * 
    * @param index
    * @return
    */
   public String getHeadName(int index) {
      return items[index].getName();
   }

   /**
    * 取得某列标题
    * 
    * @param index
    * @return
    */
   public String getHeadCaption(int index) {
      String caption = items[index].getCaption();
      // Falls back to the item name when the caption is null or empty.
      return caption == null || caption.length() == 0 ? getHeadName(index)
            : caption;
   }

   public String toString() {
      // Writes a tab-separated header with name[caption] per item, then one line per record in key
      // order using the raw values rather than the toText output.
      StringBuffer buffer = new StringBuffer();
      // 列头
      for (int i = 0; i < items.length; i++) {
         buffer.append(items[i].getName());
         buffer.append("[" + getHeadCaption(i) + "]");
         buffer.append("\t");
      }
      buffer.append("\n");
      // 数据
      Enumeration e = records();
      Object record;
      while (e.hasMoreElements()) {
         record = e.nextElement();
         for (int i = 0; i < items.length; i++) {
            buffer.append(getValue(record, i));
            buffer.append("\t");
         }
         buffer.append("\n");
      }
      return buffer.toString();
   }
}
