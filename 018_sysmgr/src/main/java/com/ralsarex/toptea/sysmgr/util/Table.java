/*
 * Keeps a two-dimensional table made of a header array of column names, a growable array of Line
 * rows, a live row count and an optional key column index, where -1 means no key. Rows come in
 * through the XML constructor, addLine, setValues, updateTable or the key-based getCell/setCell,
 * and every one of these passes through _addLine, which grows the backing array. Reads go by row
 * index or by key value, and the column aggregates, expression filters and toString all scan only
 * the first row entries of values. The header must be in place before rows are added, because
 * every row's width is checked against head.length.
 */
package com.ralsarex.toptea.sysmgr.util;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.FormatException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * <p>
 * Title: 带标题行的二维表
 * </p>
 * <p>
 * Description:
 * <br>实际上不带标题行的二维表,可以用[][]中表示.
 * <br>本程序表头不能有相同项
 * </p>
 */
public class Table implements Cloneable, Serializable {

    /** Log4j */
    private static final Category logger = Category.getInstance(Table.class);
    /** 主关键字,唯一标识 <b>-1</b>表示无主关键字 */
    private int key;
    /** 实际行数 */
    private int row;
    /**
     * Backing storage for the rows. Only slots below row are live, and _addLine grows the array
     * when it is full.
     */
    private Line[] values;
    /** 标题 */
    private String[] head;
    /** 分割符 */
    private static final String SEPARATOR = "@";

    /**
     * Starts with a zero-column header and no key, so rows added later must also have zero width.
     */
    public Table() {
        this(new String[0], -1);
    }

    /**
     * The header array is kept by reference. setKey runs last because it checks the key against
     * head.length, and since row is still 0 a negative key is accepted.
     */
    public Table(String[] head, int key) {
        this.head = head;
        this.values = new Line[5];
        this.row = 0;
        setKey(key);
    }

    /**
     * 从xml构造
     * @param element
     */
    public Table(Element element) {
        // column_count is required. A missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        int col = Integer.parseInt(element.getAttribute("column_count"));
        if (col < 1) {
            throw new IndexOutOfBoundsException("column_count:" + col + "< 1");
        }
        // Under the DOM an absent attribute comes back as an empty string, so that case reaches
        // parseInt and is turned into -1 by the catch below.
        String key = element.getAttribute("key_column");
        if (key == null) {
            this.key = -1;
        }
        else {
            try {
                this.key = Integer.parseInt(element.getAttribute("key_column"));
            }
            catch (NumberFormatException ex) {
                this.key = -1;
            }
        }
        // A key at or beyond the column count is rejected, while any negative key passes as "no
        // key".
        if (this.key >= col) {
            throw new IndexOutOfBoundsException("key:" + key + ">=count:" +
                                                col);
        }
        this.head = null;
        this.values = new Line[5];
        this.row = 0;

        // The element's first child must be a Text node holding every cell, separated by "@". The
        // cells are read in order and fill col cells per line, the first line becoming the header.
        Text text = (Text) element.getFirstChild();
        String data = text.getData();
        boolean isEnd = false;
        String[] line = new String[col];
        // i is the start of the current cell, j the next separator and c the slot in the current
        // line. Trace with col=2 and data "A@B@1": A and B fill the line, the next pass sees c==2
        // and makes that line the header, then "1" is read with j=-1, so it takes the rest of the
        // string and ends the loop.
        for (int c = 0, i = 0, j = data.indexOf(SEPARATOR, i); ! isEnd; j = data.
                indexOf(SEPARATOR, i), c++) {
            // A full line is stored only when the next cell arrives, so the final line is always
            // handled after the loop.
            if (c == col) {
                if (this.head == null) {
                    // 第一行作为表头
                    this.head = line;
                }
                else {
                    addLine(line);
                }
                line = new String[col];
                c = 0;
            }
            // With no separator left, this cell takes the remaining text and the loop stops.
            if (j == -1) {
                line[c] = data.substring(i).trim();
                isEnd = true;
            }
            else {
                line[c] = data.substring(i, j).trim();
            }
            // When j is -1 this sets i to 0, which does no harm because isEnd already stops the
            // loop.
            i = j + 1;
        }
        // Only one line of data was read. It counts as the header only if its last slot was
        // filled, so with col=3 and data "A@B" line[2] is null and the constructor throws.
        if (this.head == null) {
            if (line[line.length - 1] == null) {
                throw new IllegalArgumentException(
                        "can't read head, column_count < " + col);
            }
            this.head = line;
        }
        else {
            // The last data line may be partly filled. In the trace above it becomes the row ["1",
            // null].
            addLine(line);
        }
    }

    /**
     * 增加一行数据,同步
     * @param line 行
     */
    public void addLine(Line line) {
        // The width is checked before the lock is taken, and a mismatch throws FormatException.
        if (line.getSize() != head.length) {
            throw new FormatException("size differ");
        }
        synchronized (this) {
            _addLine(line);
        }
    }

    /**
     * The caller must hold the lock on this table. Capacity grows by half plus one: 5, 8, 13, 20.
     */
    private void _addLine(Line line) {
        // Grows only when full, and copies just the live entries into the larger array.
        if (row >= values.length) {
            Line[] _values = new Line[values.length * 3 / 2 + 1];
            System.arraycopy(values, 0, _values, 0, row);
            values = _values;
        }
        // The Line is stored by reference, not copied.
        values[row] = line;
        row++;
    }

    /**
     * 增加一行数据
     * @param obj Object[]:一行数据
     */
    public void addLine(Object[] obj) {
        // Same width rule as the Line overload, applied to the raw array length.
        if (obj.length != head.length) {
            throw new FormatException("size differ");
        }
        synchronized (this) {
            _addLine(new Line(obj));
        }
    }

    /**
     * Reads under the table lock. A negative index passes the check and fails on the array access
     * with ArrayIndexOutOfBoundsException.
     */
    public Line getLine(int index) {
        synchronized (this) {
            if (index < row) {
                return values[index];
            }
        }
        // Thrown after the lock is released. The message shows the index and the row count at the
        // time of the check.
        throw new IndexOutOfBoundsException(index + " >= " + row);
    }

    /**
     * The parameter row shadows the field, and this.row is the live count.
     */
    public void removeLine(int row) {
        synchronized (this) {
            if (row < this.row) {
                _removeLine(row);
                return;
            }
        }
        throw new IndexOutOfBoundsException(row + " >= " + this.row);
    }

    private void _removeLine(int row) {
        // Shifts the later lines left by one. With 4 rows, removing index 1 copies entries 2 and 3
        // into slots 1 and 2 (length 4-1-1=2), then clears slot 3 and drops the count to 3.
        System.arraycopy(values, row + 1, values, row, this.row - row - 1);
        values[-- this.row] = null;
    }

    /**
     * Removes the last line and does nothing when the table is empty.
     */
    public void removeLine() {
        if (row != 0) {
            _removeLine(row - 1);
        }
    }

    /**
     * 取数据
     * @return Object[][]	返回值
     */
    public Object[][] getValues() {
        // Sized from the current row count and header width. Each row's preallocated array is
        // handed to that Line's toArray.
        Object[][] result = new Object[row][head.length];
        for (int i = 0; i < row; i++) {
            values[i].toArray(result[i]);
        }
        return result;
    }

    /**
     *
     * <p>
     *  取二维表表头。
     * </p>
     * @return 二维表表头
     */
    public String[] getHead() {
        // Returns the internal array itself, so changes to it change the header.
        return head;
    }

    /**
     * 取二维表表头的某项是第几列
     * @param _head 该项名称,如PART_ID
     * @return 若无,则-1
     */
    public int indexOfHead(String _head) {
        // Uses an exact, case-sensitive match and returns the first column found.
        for (int i = 0; i < head.length; i++) {
            if (head[i].equals(_head)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 取关键字的索引。
     * <p>
     * 若没有关键字,则返回<code>-1</code>.
     * </p>
     * @return 关键字的索引 <code>-1</code>为不存在
     */
    public int getKey() {
        return key;
    }

    /**
     * 行数
     * @return int
     */
    public int getRow() {
        return row;
    }

    /**
     * 重排二维表的值,使表头为newHead
     * @param newHead 新表头
     * @return index[5]=8表示,head[5]=newHead[8]
     */
    public int[] standard(String[] newHead) {
        // When the headers are equal element by element only the reference is swapped, and null is
        // returned to say that no reordering took place.
        if (Arrays.equals(head, newHead)) {
            head = newHead;
            return null;
        }
        // index maps each old column to its position in newHead, or -1 if the name is absent.
        // Example: head [A,B,C] and newHead [C,A] give [1,-1,0], and key 0 (A) becomes 1.
        int[] index = new int[head.length];
        int newKey = -1;
        for (int i = 0; i < head.length; i++) {
            index[i] = -1;
            for (int j = 0; j < newHead.length; j++) {
                if (head[i].equals(newHead[j])) {
                    index[i] = j;
                    break;
                }
            }
            if (key == i) {
                newKey = index[i];
            }
        }
        for (int i = 0; i < row; i++) {
            // Each live line is given the new width and the mapping so it can rearrange its own
            // cells.
            values[i].standard(newHead.length, index);
        }
        this.head = newHead;
        // The key is set directly rather than through setKey. It becomes -1 when the key column is
        // not in newHead.
        this.key = newKey;
        return index;
    }

    /**
     * 
     * @param mode 0平均,1最大,2最小,3求和,4最后,5计数
     * @return Object[]
     */
    public Object[] calculate(byte[] mode) {
        // mode may be shorter than the header, and result entries past its length stay null.
        if (mode.length > head.length) {
            throw new IndexOutOfBoundsException(mode.length + ">" +
                                                head.length);
        }
        Object[] obj = new Object[head.length];
        for (int i = 0; i < mode.length; i++) {
            // mode[i] chooses the aggregate for column i.
            obj[i] = calculate(i, mode[i]);
        }
        return obj;
    }

    public Object calculate(int index, byte mode) {
        // An index past the last column, or a mode that matches no constant, yields null.
        if (index < head.length) {
            switch (mode) {
            case CalculateMethod.AVERAGE:
                return getAverage(index);

            case CalculateMethod.MAXIMUM:
                return getMax(index);

            case CalculateMethod.MINIMUM:
                return getMin(index);

            case CalculateMethod.SUM:
                return getSum(index);

            case CalculateMethod.LAST:
                return getLast(index);

            case CalculateMethod.COUNT:
                return getCount(index);

            default:
                break;
            }
        }
        return null;
    }

    /**
     * 返回列内非空值个数
     * @param index 列号
     * @return Object
     */
    private Object getCount(int index) {
        // Counts every non-null cell, empty strings included, and returns the count as an Integer.
        int count = 0;
        for (int i = 0; i < row; i++) {
            if (values[i].get(index) != null) {
                count ++ ;
            }
        }
        return new Integer(count);
    }

    private Object getAverage(int index) {
        if (logger.isDebugEnabled()) {
            logger.debug("calculate Average by index:" + index);
        }
        double sum = 0.0;
        int count = 0;
        // The first non-null value fixes how every later value is read: any Number counts as
        // Number, anything else uses its exact class. Example: if an Integer comes first, a later
        // String fails its cast with ClassCastException.
        Class valueClass = null;
        for (int i = 0; i < row; i++) {
            Object obj = values[i].get(index);
            if (obj == null) {
                continue;
            }
            if (valueClass == null) {
                if (obj instanceof Number) {
                    valueClass = Number.class;
                }
                else {
                    valueClass = obj.getClass();
                }
            }
            if (valueClass == Number.class) {
                // Numbers are summed through floatValue, so they carry float precision.
                sum += ((Number) obj).floatValue();
            }
            else if (valueClass == Date.class) {
                // Dates are averaged through their millisecond values.
                sum += ((Date) obj).getTime();
            }
            else if (valueClass == String.class) {
                // Empty strings are skipped and not counted. Strings that are not numbers make
                // parseFloat throw NumberFormatException.
                if (! "".equals(obj)) {
                    sum += Float.parseFloat( (String) obj);
                }
                else {
                    continue;
                }
            }
            else {
                // Any other type, for example Boolean, is rejected.
                throw new ClassCastException(valueClass.getName());
            }
            count ++;
            if (logger.isDebugEnabled()) {
                logger.debug(count + ":" + obj + ",sum=" + sum);
            }
        }
        // With no usable value the result is null, which avoids dividing by zero.
        if (count == 0) {
            return null;
        }
        // Example: the values 1 and 2 give sum 3 and count 2, so 1.5 is returned as a Float, or as
        // "1.5" when the column holds strings.
        float value = (float) sum / count;
        if (logger.isDebugEnabled()) {
            logger.debug("average is " + value);
        }
        if (valueClass == Number.class) {
            return new Float(value);
        }
        else if (valueClass == Date.class) {
            // Dates divide the double sum directly instead of using the float value. For example,
            // 0 ms and 1000 ms give Date(500).
            return new Date( (long) (sum / count));
        }
        else if (valueClass == String.class) {
            return String.valueOf(value);
        }
        return null;
    }

    private Object getSum(int index) {
        if (logger.isDebugEnabled()) {
            logger.debug("calculate Sum by index:" + index);
        }
        // The sum is kept in a float. It and clazz are read once the loop ends.
        float sum = 0.0f;
        int count = 0;
        Class clazz = null;
        for (int i = 0; i < row; i++) {
            Object obj = values[i].get(index);
            if (obj == null) {
                continue;
            }
            else if (obj instanceof Number) {
                sum += ( (Number) obj).floatValue();
                // clazz records the type of the last non-null value, and that type decides the
                // result type. Example: Integer 1 then String "2" give sum 3.0, returned as "3.0".
                clazz = Number.class;
            }
            else if (obj instanceof String) {
                // Unlike in getMax and getMin, a string that does not parse, including an empty
                // one, throws NumberFormatException here.
                sum += Float.parseFloat( (String) obj);
                clazz = String.class;
            }
            else {
                // Any type other than Number or String stops the sum with ClassCastException.
                throw new ClassCastException(obj.getClass().getName());
            }
            count++;
        }
        if (count == 0) {
            return null;
        }
        if (clazz == Number.class) {
            return new Float(sum);
        }
        else if (clazz == String.class) {
            return String.valueOf(sum);
        }
        return null;
    }

    private Object getMax(int index) {
        if (logger.isDebugEnabled()) {
            logger.debug("calculate Max by index:" + index);
        }
        // Starts at the lowest finite float so that the first value always replaces it.
        float max = -Float.MAX_VALUE;
        Class clazz = null;
        for (int i = 0; i < row; i++) {
            Object obj = values[i].get(index);
            if (obj == null) {
                continue;
            }
            else if (obj instanceof Number) {
                max = Math.max(max, ( (Number) obj).floatValue());
                clazz = Number.class;
            }
            else if (obj instanceof String) {
                // Strings that do not parse are skipped without error, and values of other types
                // are ignored.
                try {
                    max = Math.max(max, Float.parseFloat( (String) obj));
                    clazz = String.class;
                }
                catch (NumberFormatException e) {
                }
            }
        }
        // The result type follows the last value that took part. Example: Integer 5 then String
        // "7" give "7.0", and no usable value gives null.
        if (clazz == Number.class) {
            return new Float(max);
        }
        else if (clazz == String.class) {
            return String.valueOf(max);
        }
        return null;
    }

    private Object getMin(int index) {
        if (logger.isDebugEnabled()) {
            logger.debug("calculate Min by index:" + index);
        }
        // Mirrors getMax: starts at the highest finite float, skips strings that do not parse, and
        // takes its result type from the last value that took part.
        float min = Float.MAX_VALUE;
        Class clazz = null;
        for (int i = 0; i < row; i++) {
            Object obj = values[i].get(index);
            if (obj == null) {
                continue;
            }
            else if (obj instanceof Number) {
                min = Math.min(min, ( (Number) obj).floatValue());
                clazz = Number.class;
            }
            else if (obj instanceof String) {
                try {
                    min = Math.min(min, Float.parseFloat( (String) obj));
                    clazz = String.class;
                }
                catch (NumberFormatException e) {
                }
            }
        }
        if (clazz == Number.class) {
            return new Float(min);
        }
        else if (clazz == String.class) {
            return String.valueOf(min);
        }
        return null;
    }

    private Object getLast(int index) {
        if (logger.isDebugEnabled()) {
            logger.debug("calculate Last by index:" + index);
        }
        // Scans backwards so the latest non-null value wins. The result is null if the column is
        // empty or holds only nulls.
        for (int i = row - 1; i >= 0; i--) {
            Object obj = values[i].get(index);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    /**
     * 设置关键字列
     * @param key
     */
    public void setKey(int key) {
        // The key must be a valid column. A negative key, meaning no key, is allowed only while
        // the table holds at most one row, which matches the single-row handling in getLine and
        // updateTable.
        if (key >= head.length) {
            throw new IndexOutOfBoundsException("关键字列数"+key+">=总列数"+head.length);
        }
        if (key<0 && row>1) {
            throw new IndexOutOfBoundsException("没有关键字但是行数"+row +"> 1");
        }
        this.key = key;
    }

    /**
     * 重置表头,列数须一致
     * @param head
     */
    public void resetHead(String[] head) {
        // Only the names may change, not the column count. The new array is kept by reference.
        if (head.length != this.head.length) {
            throw new IndexOutOfBoundsException(head.length + " != " + this.head.length);
        }
        this.head = head;
    }

    /**
     * 重设所有值
     * @param values
     */
    public void setValues(Object[][] values) {
        // The count is reset before the lock is taken. A width mismatch throws part way through
        // and leaves the rows added so far in place.
        row = 0;
        synchronized (this) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].length != head.length) {
                    throw new IndexOutOfBoundsException(values[i].length+"!="+head.length);
                }
                _addLine(new Line(values[i]));
            }
        }
    }

    /**
     * 更新行
     * @param line 行
     * @param row 从0开始
     */
    public void updateLine(Line line, int row) {
        // The row must be below the live count and the line must match the header width.
        if (row >= this.row) {
            throw new IndexOutOfBoundsException(row + " >= " + this.row);
        }
        if (line.getSize() != head.length) {
            throw new FormatException("size differ");
        }
        // The existing Line is updated in place through its update method, not replaced.
        values[row].update(line);
    }
    /**
     * 清空所有行
     */
    public void clear() {
        // Only the count is reset. The old slots keep their references until later adds overwrite
        // them.
        row=0;
    }

    /**
     *
     * @param table 要合并的表,有关键字时按关键字匹配行
     * @param mode 0x1:增加新行; 0x10:更新关键字相同的行; 0x100:删除新表中没有的行
     */
    public void updateTable(Table table, int mode){
        // The two headers must be equal element by element, or BaseException is thrown.
        if (! Arrays.equals(head, table.head)) {
          throw new BaseException("表头不一致");
        }
        // When the keys differ, the add flag makes this table take the other table's row
        // references and key, and without it this table is emptied.
        if (key != table.key) {
          //如果主关键字不同，原表不要
          if ((mode & CalculateMethod.MODE_ADD) != 0) {
            // The array is enlarged to exactly table.row slots only when it is too small for the
            // incoming rows.
            if(values.length < table.row){
              values = new Line[table.row];
            }
        	System.arraycopy(table.values, 0, values, 0, table.row);
        	row = table.row;
            key = table.key;
          }
          else {
            clear();
          }
          return;
        }
        if (key < 0) {
            if (row == 0) {
              if (table.row == 0) {
                return;
              }
              try {
                // The line is cloned so that the two tables do not share it.
                _addLine((Line)table.values[0].clone());
              }
              catch (CloneNotSupportedException ex) {
                logger.error("", ex);
              }
              return;
            }
            if (table.row == 0) {
              clear();
              return;
            }
            updateLine(table.values[0], 0);
            row = 1;
            return;
        }
        // Matching step. olds[j]==1 marks an old row that has been paired, and news[i] holds the
        // paired old row or -1. Example: old keys [a,b] and new keys [b,c] give news [1,-1] and
        // olds [0,1].
        synchronized (this) {
          int[] olds = new int[row];
          int[] news = new int[table.row];
          for (int i = 0; i < table.row; i++) {
            news[i] = -1;
            for (int j = 0; j < row; j++) {
              // Each old row can pair only once, so duplicate keys in the incoming table pair with
              // different old rows in order. Key cells are compared with BeanUtil.equals.
              if (olds[j] != 1
                  && com.ralsarex.toptea.util.BeanUtil.equals(table.values[i].
                                         get(key), values[j].get(key))) {
                olds[j] = 1;
                news[i] = j;
                break;
              }
            }
          }

          boolean add = (mode & CalculateMethod.MODE_ADD) != 0;
          boolean update = (mode & CalculateMethod.MODE_UPDATE) != 0;
          // Unpaired incoming rows are appended as clones when the add flag is set, and paired
          // ones are copied into their old row when the update flag is set. Appended rows land
          // after the old rows, so the indices in olds stay valid.
          for (int i = 0; i < table.row; i++) {
            if (news[i] < 0) {
              if (add) {
                try {
                  _addLine((Line)table.values[i].clone());
                }
                catch (CloneNotSupportedException ex) {
                  logger.error("", ex);
                }
              }
            }
            else {
              if (update) {
                // updateLine checks the width again and updates the old row in place.
                updateLine(table.values[i], news[i]);
              }
            }
          }
          // Removes old rows that had no partner. Continuing the example, row a at index 0 is
          // removed, leaving [b, c].
          if ( (mode & CalculateMethod.MODE_REMOVE) != 0) {
            // 从后往前删除,前面的行号不受影响
            for (int i = olds.length - 1; i >= 0; i--) {
              if (olds[i] != 1) {
                _removeLine(i);
              }
            }
          }
        }
      }

    /**
     * 复制后互不关联
     * @throws CloneNotSupportedException
     * @return Object
     */

    public Object clone() throws CloneNotSupportedException {
      // super.clone copies the fields shallowly, so the row array and each live line are cloned
      // here. The header array is cloned while its strings are shared, and the capacity is kept.
      Table t = (Table)super.clone();
      t.values = new Line[values.length];
      for (int i = 0; i < row; i++) {
        t.values[i] = (Line) values[i].clone();
      }
      t.head = head.clone();
      return t;
    }

    /**
     * 寻找符合表达式行数
     * @param prop Properties     表达式
     * 目前只支持=,startWith,endWith,contain
     * @return 行数
     */
    public int getLineCountByExpression(Properties prop) {
        // Property names are column names and values are patterns. A leading or trailing "*"
        // selects endsWith, startsWith or contains, so "AB*" matches cells that start with "AB".
        int count = 0;
        String[] expressions = new String[prop.size()];
        int[] star = new int[prop.size()];
        int[] indexs = new int[prop.size()];
        // parseProp fills the three parallel arrays and returns the position of the entry that
        // targets the key column, or -1.
        int _key = parseProp(prop, expressions, star, indexs);
        for(int i=0;i<row;i++) {
            Line line = checkExpr(expressions, star, indexs, _key, values[i]);
            if(line != null) count++;
        }
        return count;
    }

    /**
     * 寻找符合表达式的行
     * @param prop Properties     表达式
     * @return Line[]
     */
    public Line[] getLinesByExpression(Properties prop) {
        String[] expressions = new String[prop.size()];
        int[] star = new int[prop.size()];
        int[] indexs = new int[prop.size()];
        int _key = parseProp(prop, expressions, star, indexs);

        // Matching lines are returned by reference, in row order.
        List list = new ArrayList();
        for(int i=0;i<row;i++) {
            Line line = checkExpr(expressions, star, indexs, _key, values[i]);
            if(line != null) list.add(line);
        }
        Line[] sub = new Line[list.size()];
        list.toArray(sub);
        return sub;
    }

    /**
     * A line passes only if every condition holds, and a null cell fails at once. The key-column
     * condition is tested first. The codes are 0 equals, 1 startsWith, 16 endsWith and 17
     * contains, and line.get(key) reads the same column as indexs[_key] by the way parseProp
     * assigns _key.
     */
    private Line checkExpr(String[] expressions, int[] star, int[] indexs, int _key, Line line){
        if (_key>=0){
            Object o = line.get(key);
            if (o == null) return null;
            String value = o.toString();
            switch (star[_key]){
            case 0:
            {
                if (!value.equals(expressions[_key])) {
                    return null;
                }
            }
            break;
            case 1:
            {
                if (!value.startsWith(expressions[_key])) {
                    return null;
                }
            }
            break;
            case 16:
            {
                if (!value.endsWith(expressions[_key])) {
                    return null;
                }
            }
            break;
            case 17:
            {
                if (value.indexOf(expressions[_key]) < 0) {
                    return null;
                }
            }
            break;
            }
        }

        // Tests the remaining conditions and skips the key entry, which was already tested.
        for (int j = 0; j < indexs.length; j++) {
            if (j==_key) continue;
            Object o = line.get(indexs[j]);
            if (o == null) return null;
            String value = o.toString();
            switch (star[j]) {
            case 0:
             {
                 if (!value.equals(expressions[j])) {
                     return null;
                 }
             }
             break;
             case 1:
             {
                 if (!value.startsWith(expressions[j])) {
                     return null;
                 }
             }
             break;
             case 16:
             {
                 if (!value.endsWith(expressions[j])) {
                     return null;
                 }
             }
             break;
             case 17:
             {
                 if (value.indexOf(expressions[j]) < 0) {
                     return null;
                 }
             }
             break;
            }
        }
        return line;
    }

    /**
     * Fills entry i of each array from the i-th property, in the Properties iteration order, and
     * returns the entry index that names the key column.
     */
    private int parseProp(Properties prop, String[] expressions, int[] star, int[] indexs){
        int _key = -1;
        int i = 0;
        for(Iterator iter = prop.entrySet().iterator();iter.hasNext();i++) {
            Map.Entry  item = (Map.Entry) iter.next();
            String keys = (String) item.getKey();
            String expression = (String)item.getValue();
            // 0x10:以*开头, 0x1:以*结尾
            int _star = 0;
            if(expression.startsWith("*")) _star |= 0x10;
            if(expression.endsWith("*")) _star |= 1;
            star[i] = _star;
            switch (_star) {
            case 0:
            {
                expressions[i] = expression;
            }
            break;
            case 1:
            {
                expressions[i] = expression.substring(0, expression.length() -
                        1);
            }
            break;
            case 16:
            {
                expressions[i] = expression.substring(1);
            }
            break;
            case 17:
            {
                // A lone "*" has both flags set and leaves the empty pattern, which any non-null
                // cell contains. "*x*" leaves "x".
                expressions[i] = expression.length() > 1 ? expression.substring(1, expression.length() -
                        1) : "";

            }
            break;
            }
            // A column name that is not in the header leaves -1.
            indexs[i] = -1;
            for(int j=0;j<head.length;j++) {
                if(head[j].equals(keys)) {
                    indexs[i] = j;
                    // Records which entry refers to the key column, so checkExpr can test it
                    // first.
                    if(j == key) _key = i;
                    break;
                }
            }
        }
        return _key;
    }

    public int getColumns() {
        return head.length;
    }

    public String toString() {
        // Writes each header name followed by ";", then puts each live line on its own text line
        // using the Line's string form.
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<head.length;i++){
            sb.append(head[i]).append(";");
        }
        for (int i=0;i<row;i++){
            sb.append("\n").append(values[i]);
        }
        return sb.toString();
    }

    public Object getCell(Object key, String head) {
        // Reads without creating rows. It returns null when the column name is unknown, when the
        // key is not found, or when a non-null key is given to a keyless table.
        int[] lineColumn = getLineColumn(key, head);
        if (lineColumn != null) {
            return values[lineColumn[0]].get(lineColumn[1]);
        }
        return null;
    }

    public Object getCell(int line, int column) {
        // Out-of-range arguments log a warning and return null instead of throwing.
        if (line < 0 || line >= row || column < 0 || column >= head.length) {
            logger.warn("parameter error:line=" + line + ",column=" + column +
                        ",row=" + row + ",head=" + head.length);
            return null;
        }
        return values[line].get(column);
    }

    /**
     *
     * @param key Object 关键字值
     * @param column int 列号
     * @return Object 关键字值为key且column列的值
     */
    public Object getCell(Object key, int column) {
        if (column < 0 || column >= head.length) {
            logger.warn("parameter error:column=" + column + ",head=" +
                        head.length);
            return null;
        }
        // Unlike the lookup by column name, a missing key appends a new empty row whose key cell
        // is set to key, so a read can grow the table. A keyless empty table gains its single row
        // this way.
        int line = getLine(key);
        if (line < 0) {
            addLine(new Object[head.length]);
            // The row just appended is the last one.
            line = row - 1;
            if (this.key >= 0) {
                values[line].setValue(this.key, key);
            }
        }
        return values[line].get(column);
    }

    public boolean setCell(int line, int column, Object value) {
        // Bad indices log a warning and return false, and the result of setValue is not passed on
        // here.
        if (line < 0 || line >= row || column < 0 || column >= head.length) {
            logger.warn("parameter error:line=" + line + ",column=" + column +
                        ",row=" + row + ",head=" + head.length);
            return false;
        }
        values[line].setValue(column, value);
        return true;
    }

    public boolean setCell(int line, String head, Object value) {
        if (line < 0 || line >= row ) {
            logger.warn("parameter error:line=" + line +
                        ",row=" + row);
            return false;
        }
        int column = getColumn(head);
        if (column<0 ) {
            return false;
        }
        values[line].setValue(column, value);
        return true;
    }

    public boolean setCell(Object key, int column, Object value) {
        if (column < 0 || column >= head.length) {
            logger.warn("parameter error:column=" + column + ",head=" +
                        head.length);
            return false;
        }
        // Creates a missing row in the same way as getCell with a column number, then writes the
        // cell.
        int line = getLine(key);
        if (line < 0) {
            addLine(new Object[head.length]);
            line = row - 1;
            if (this.key >= 0) {
                values[line].setValue(this.key, key);
            }
        }
        values[line].setValue(column, value);
        return true;
    }

    public boolean setCell(Object key, String head, Object value) {
        // Never creates a row, and returns the result of Line.setValue when the cell is found.
        int[] lineColumn = getLineColumn(key, head);
        if (lineColumn != null) {
            return values[lineColumn[0]].setValue(lineColumn[1], value);
        }
        return false;
    }

    private int[] getLineColumn(Object key, String head) {
        // A non-null key is rejected for a keyless table, while a null key goes on to getLine,
        // which returns row 0.
        if (key != null && this.key < 0) {
            return null;
        }
        int column = getColumn(head);
        if (column < 0) {
            return null;
        }
        int line = getLine(key);
        if (line==-1) {
            return null;
        }
        return new int[]{line, column};
    }

    private int getLine(Object key) {
        // A keyless table has only row 0, whatever key value is given, or -1 when it is empty. A
        // keyed table is scanned in order and the first match is returned.
        if (this.key<0) {
            if (row==0) {
                return -1;
            }
            return 0;
        }
        for(int i=0; i<row;i++) {
            if (com.ralsarex.toptea.util.BeanUtil.equals(values[i].get(this.key),key) ) {
                return i;
            }
        }
        return -1;
    }

    private int getColumn(String head) {
        int column = -1;
        // A null or empty name yields -1. Otherwise the first exact match in the header is
        // returned.
        if (head == null || head.length()==0) {
            return column;
        }
        for(int i=0; i<this.head.length; i++) {
            if(head.equals(this.head[i])) {
                column = i;
                break;
            }
        }
        return column;
    }

}
