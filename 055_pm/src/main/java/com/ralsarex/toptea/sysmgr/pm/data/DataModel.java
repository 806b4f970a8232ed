/*
 * Builds a table of performance values for a set of managed objects, either across historical time
 * windows (mode 0) or from their current snapshots (mode 1), and stores it in a DataContainer. The
 * constructors fix the column layout by putting an object column (and, for analysis, a time
 * column) in front of the caller's items. getData resolves the objects by id or by path and type,
 * fills in captions and precision for each performance column from the type metadata, then creates
 * the container and fills it. toString and getDataContainer read that container, so getData must
 * run first.
 */
package com.ralsarex.toptea.sysmgr.pm.data;

import com.ralsarex.toptea.exception.CallbackException;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.PerformanceStore;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.design.Attribute;
import com.ralsarex.toptea.sysmgr.pm.design.DateTime;
import com.ralsarex.toptea.sysmgr.pm.design.Item;
import com.ralsarex.toptea.sysmgr.pm.design.Performance;
import com.ralsarex.toptea.sysmgr.pm.util.DataHelper;
import com.ralsarex.toptea.util.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Category;

public class DataModel {

    private Category logger = Category.getInstance(DataModel.class);

    private String[] moId;
    private String moPath;
    private String moType;
    /**
     * items is rebuilt by getData from _items, leaving out performance columns the type metadata
     * lacks; the container and every row array are sized by items, not by _items.
     */
    private Item[] items;
    private Item[] _items;
    private int cycle;
    /**
     * startTime and endTime are parallel arrays of window bounds in milliseconds, since each entry
     * is turned into a Date.
     */
    private long[] startTime;
    private long[] endTime;
    /**
     * A row from a table with a key column is kept only when its key value equals this; with a
     * null key no such row matches.
     */
    private String key;
    /**
     * Stays null until getData runs.
     */
    private DataContainer container;

    /**
     * 分析数据集取数据
     * @param moId
     * @param moPath
     * @param moType
     * @param items
     * @param cycle
     * @param startTime
     * @param endTime
     * @param key
     */
    public DataModel(String[] moId, String moPath, String moType,
            Item[] items, int cycle, long[] startTime, long[] endTime, String key) {
        super();
        this.moId = moId;
        this.moPath = moPath;
        this.moType = moType;
        // Column layout is object id at 0, time at 1 and the caller's items from 2, so three items
        // give an array of five; items must not be null.
        this._items = new Item[2 + items.length];
        _items[0] = new Attribute("id");
        _items[0].setCaption("对象");
        _items[1] = new DateTime("time");
        _items[1].setCaption("时间");
        System.arraycopy(items, 0, _items, 2, items.length);
        this.cycle = cycle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.key = key;
    }

    /**
     * 取性能快照数据
     * @param moId
     * @param moPath
     * @param moType
     * @param items
     * @param key
     */
    public DataModel(String[] moId, String moPath, String moType,
            Item[] items, String key) {
        super();
        this.moId = moId;
        this.moPath = moPath;
        this.moType = moType;
        // The snapshot layout has no time column, so the caller's items start at index 1; cycle,
        // startTime and endTime stay unset, and getData must therefore be called with mode 1.
        this._items = new Item[1 + items.length];
        _items[0] = new Attribute("id");
        _items[0].setCaption("对象");
        System.arraycopy(items, 0, _items, 1, items.length);
        this.key = key;
    }

    /**
     *
     * @param mode 0 分析  1 快照
     */
    public void getData(int mode) {
        // MoInfo 列表
        MoInfo[] mos = null;
        // Explicit ids take precedence; the path and type lookup runs only when no id is given.
        if (moId != null && moId.length > 0) {
            // 按BOID取数据
            mos = new MoInfo[moId.length];
            for (int i = 0; i < mos.length; i++) {
                mos[i] = DataHelper.getConfigManager().findMoById(moId[i]);
            }
            // 把moType设为第一个MO的类型
            if (moType == null || moType.length() == 0) {
                // When no type is given, the first object's type stands for all of them, and every
                // column's metadata is looked up under it.
                moType = mos[0].getType().getType();
            }
        } else {
            List list = DataHelper.fetchMoListByPath(moPath, moType);
            mos = (MoInfo[]) list.toArray(new MoInfo[list.size()]);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("MoInfos:");
            for (int i = 0; i < mos.length; i++) {
                logger.debug(mos[i] + "\t");
            }
            logger.debug("moType = " + moType);
        }
        // 配置库类型元数据
        MetadataInfo meta = DataHelper.getConfigManager()
            .findMetadataByType(moType);
        // 处理性能类型标注
        ArrayList listItem = new ArrayList();
        for (int i = 0; i < _items.length; i++) {
            // The owner type is set before anything calls getValueClass, because Attribute and
            // Performance resolve their value class lazily from it.
            _items[i].setOwnerType(moType);
            if (_items[i] instanceof Performance) {
                PerformanceMetadata perf = meta.getPerformance(_items[i]
                        .getName());
                if (perf == null) {
                    logger.error(moType + "do not contain "
                            + _items[i].getName());
                    // Skipping here also leaves the column out of items, so it disappears from the
                    // result rather than showing as empty.
                    continue;
                }
                // A caption set by the caller is kept; otherwise, for example, caption "Load" with
                // unit "ms" becomes "Load(ms)", and with no unit a nonzero precision adds its
                // caption from PS_CAPTIONS instead.
                if (_items[i].getCaption() == null) {
                    // 根据类型库类型元数据设置属性别名
                    String unit = "";
                    if (perf.getUnit() != null && perf.getUnit().length() > 0)
                        unit = "(" + perf.getUnit() + ")";
                    else if (perf.getPrecision() != 0)
                        unit = "("
                                + PerformanceStore.PS_CAPTIONS[perf
                                        .getPrecision()] + ")";
                    _items[i].setCaption(perf.getCaption() + unit);
                }
                // 取描述数据
                ((Performance) _items[i]).setPrecision(perf.getPrecision());
                ((Performance) _items[i]).setDecimalDigits(perf.getDecimalDigits());
                // Precision is copied here because rescale later reads it from the item.
                listItem.add(_items[i]);
            } else {
                listItem.add(_items[i]);
            }
        }
        items = new Item[listItem.size()];
        listItem.toArray(items);
        // 6. 定义存放数据的列表
        container = new DataContainer(items);
        // 7. 分析数据
        if (mode == 0) {
            // Any mode other than 0 or 1 leaves the container empty.
            insertToContainerFromDataset(mos);
        }
        // 7. 性能快照数据
        if (mode == 1) {
            insertToContainerFromSnap(mos);
        }
    }

    /**
     * Fetches one snapshot per object; objects without one add no rows, and each table row becomes
     * one container row.
     */
    private void insertToContainerFromSnap(MoInfo[] mos) {
        for (int i = 0; i < mos.length; i++) {
            PerformanceInfo info = DataHelper.getPerformanceManager()
                    .fetchSnap(mos[i].getDotId());
            if (info != null) {
                // 1. 取主键列
                int keyPos = info.getTable().getKey();
                // 2. 取性能名
                String[] pnames = info.getNames();
                // 3. 取数据
                Object[][] values = new Object[info.getTable().getRow()][items.length];
                // okey stays null when the table has no key column, which turns off key filtering
                // below.
                Object[] okey = null;
                if (keyPos >= 0)
                    okey = new Object[info.getTable().getRow()];
                // 3.1 取对象
                for (int c = 0; c < items.length; c++) {
                    if (items[c] instanceof Performance) {
                        Performance p = (Performance) items[c];
                        String pn = p.getName();
                        // The first snapshot column whose name equals the item name supplies the
                        // values; a performance item with no match stays null in every row.
                        for (int k = 0; k < pnames.length; k++) {
                            if (pnames[k].equals(pn)) {
                                for (int l = 0; l < values.length; l++) {
                                    values[l][c] = info.getTable().getLine(l)
                                            .get(k);
                                    // Only precisions above 1 are rescaled by PS_RATIO, after the
                                    // cell is converted to the performance's class (a Double).
                                    if (p.getPrecision() > 1 && values[l][c] != null){
                                        values[l][c] = rescale(p, values[l][c]);
                                    }
                                    // The key is read while a matching performance column is
                                    // copied, so with no matching column okey stays all null and
                                    // every row is then dropped by the filter.
                                    if (okey != null)
                                        okey[l] = info.getTable().getLine(l)
                                        .get(keyPos);
                                }
                                break;
                            }
                        }
                    } else {
                        // 设置MO
                        for (int l = 0; l < values.length; l++) {
                            // Every non-performance column, including the object column, gets the
                            // object's caption.
                            values[l][c] = DataHelper.getMoCaption(info.getMoId());
                        }
                    }
                }
                // 3.2 插入对象到容器中
                for (int l = 0; l < values.length; l++) {
                    // Rows pass when there is no key column or their key equals key.
                    if (okey == null || (okey[l] != null && okey[l].equals(key)))
                        container.add(values[l]);
                }
            }
        }
    }

    /**
     * One fetch runs per MO and per time window, and startTime[j] pairs with endTime[j], so
     * endTime needs at least as many entries. As for snapshots, values of precision above 1 are
     * rescaled by PS_RATIO.
     */
    private void insertToContainerFromDataset(MoInfo[] mos) {
        // Runs one fetch for every object and window pair, so two objects and three windows give
        // six fetches.
        for (int i = 0; i < mos.length; i++){
            for (int j = 0; j < startTime.length; j++) {
                logger.debug("cycle = " + cycle + ", moId = "
                        + mos[i].getDotId() + ", startTime = "
                        + new Date(startTime[j]) + ", endTime = "
                        + new Date(endTime[j]));
                // The manager passes each result to this callback, which builds rows as the
                // snapshot path does and adds them straight into the shared container.
                Callback callback = new Callback() {
                    public Object call(Object value) throws CallbackException {
                        PerformanceInfo info = (PerformanceInfo) value;
                        if (info != null) {
                            // 1. 取主键列
                            int keyPos = info.getTable().getKey();
                            // 2. 取性能名
                            String[] pnames = info.getNames();
                            // 3. 取数据
                            Object[][] values = new Object[info.getTable()
                                    .getRow()][items.length];
                            Object[] okey = null;
                            if (keyPos >= 0)
                                okey = new Object[info.getTable().getRow()];
                            for (int c = 0; c < items.length; c++) {
                                if (items[c] instanceof Performance) {
                                    Performance p = (Performance) items[c];
                                    String pn = p.getName();
                                    for (int k = 0; k < pnames.length; k++) {
                                        if (pnames[k].equals(pn)) {
                                            for (int l = 0; l < values.length; l++) {
                                                values[l][c] = info.getTable().getLine(l).get(k);
                                                if (p.getPrecision() > 1 && values[l][c] != null)
                                                    values[l][c] = rescale(p, values[l][c]);
                                                if (okey != null)
                                                    okey[l] = info.getTable().getLine(l).get(keyPos);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    if (items[c] instanceof DateTime){
                                        for (int l = 0; l < values.length; l++) {
                                            // Every row from one result gets the same timestamp,
                                            // the first entry of getTimes.
                                            values[l][c] = new Date(info.getTimes()[0]);
                                        }
                                    } else {
                                        // 设置MO
                                        for (int l = 0; l < values.length; l++) {
                                            values[l][c] = DataHelper.getMoCaption(info.getMoId());
                                        }
                                    }
                                }
                            }
                            // 3.2 插入对象到容器中
                            for (int l = 0; l < values.length; l++) {
                                // Same key filter as in the snapshot path.
                                if (okey == null || (okey[l] != null && okey[l].equals(key)))
                                    container.add(values[l]);
                            }
                            return null;
                        }
                        return null;
                    }};
                // cycle selects the data cycle, matching the cycle codes in DataSource.
                DataHelper.getPerformanceManager().fetchPerformance(cycle,
                        mos[i].getDotId(), startTime[j],
                        endTime[j], Integer.MAX_VALUE, Integer.MAX_VALUE, callback);

            }
        }
    }

    /**
     * A cell converted to the performance's class (a Double) and rescaled by PS_RATIO at its precision.
     */
    private static Object rescale(Performance p, Object value) {
        // For precision 2, the cell "1500" is converted to 1500.0 and multiplied by PS_RATIO[2];
        // the cast needs convert to yield a Double.
        return new Double(((Double)p.convert(value)).doubleValue() * PerformanceStore.PS_RATIO[p.getPrecision()]);
    }

    public String toString() {
        // Throws NullPointerException if getData has not run, since container is still null.
        return this.container.toString();
    }

    public DataContainer getDataContainer() {
        return this.container;
    }
}
