/*
 * Shows the latest performance snapshot of a set of managed objects as a table and keeps it live.
 * showMoPerformance picks either the non-directory children of a config tree path or every object
 * of one type, drops those the user may not read, and builds each object's rows through perfToList
 * or emptyPerfToList. It then registers a ProcListListener on the "performance" topic, which
 * rebuilds an object's rows the same way when events arrive. Both paths share the names column
 * array and fill and read it under this action's lock.
 */
package com.ralsarex.toptea.sysmgr.pm.action;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoDomain;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.model.BlockTableModelListener;
import com.ralsarex.toptea.sysmgr.pm.PerformanceEvent;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

public class PmAction extends DispatchAction {
    /**
     * All five collaborators arrive through the setters and must be set before a request or
     * listener event is handled.
     */
    private ConfigManager cm;
    private PerformanceManager pm;
    private Log logger = LogFactory.getLog(this.getClass());

    private TopicEventCenter eventCenter;

    private com.ralsarex.toptea.auc.SecurityManager securityManager;

    private MoDomain moDomain;

    /**
     * Column names in header order for the table being built. showMoPerformance and the listener
     * fill names while holding this action's lock, and emptyPerfToList and perfToList read them
     * under that lock. The metadata is kept in locals rather than in meta.
     */
    private String names[];
    private MetadataInfo meta;

    public PmAction() {
        super();
    }

    public void setConfigManager(ConfigManager configManager) {
        this.cm = configManager;
    }

    public void setPerformanceManager(PerformanceManager performanceManager) {
        this.pm = performanceManager;
    }

    public void setEventCenter(TopicEventCenter _eventCenter) {
        eventCenter = _eventCenter;
    }

    /**
     * Shared by every request this action instance serves; getTimeString locks it because
     * SimpleDateFormat holds mutable state.
     */
    SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * A zero timestamp means no time and yields an empty string, so missing times show as blank
     * cells.
     */
    private String getTimeString(long time) {
        if (time == 0) return "";
        Date date = new Date(time);
        synchronized (formatter) { return formatter.format(date); }
    }

    /**
     * Path takes priority over type. When no readable object remains, no request attribute is set
     * and no listener is added before forwarding.
     */
    public ActionForward showMoPerformance(ActionMapping mapping,
                                           ActionForm form, HttpServletRequest request,
                                           HttpServletResponse response) {
        String path = RequestUtils.getStringParameter(request, "path", null);
        String type = RequestUtils.getStringParameter(request, "type", null);

        List lMoes = new ArrayList();

        // Only direct children count, and only those whose user object is an MoInfo of a
        // non-directory type.
        if (path != null) {
            ConfigViewModel cvm = cm.getConfigViewModel();
            ConfigTreeNode ctn = cvm.getNodeByPath(BeanUtil.getIdbyDotId(path));
            for (int i = 0; i < cvm.getChildCount(ctn); i++) {
                ConfigTreeNode n = (ConfigTreeNode) cvm.getChild(ctn, i);
                if (n.getUserObject() instanceof MoInfo) {
                    MoInfo mo = (MoInfo) n.getUserObject();
                    if (!cvm.isDirectory(mo.getType()))
                        lMoes.add(mo);
                }
            }
        }
        else {
            // This local meta shadows the field and is separate from the one taken from the first object.
            MetadataInfo meta = cm.findMetadataByType(type);
            // 根据该被管对象类型获得所有被管对象的列表
            MoInfo[] moes = cm.findMoByType(meta.getType());
            lMoes.addAll((Collection) Arrays.asList(moes));
        }

        // Anything other than 1 from the read check on the object's domain path drops it; the
        // iterator's remove lets the list shrink during the walk.
        for (Iterator iter = lMoes.iterator(); iter.hasNext(); ) {
            MoInfo mo = (MoInfo) iter.next();
            int rights = securityManager.check("被管对象域", moDomain.getPath(mo),
                                               'r');
            if (rights != 1) {
                iter.remove();
            }
        }

        MoInfo[] moes = null;
        if (lMoes.size() > 0) {
            List addedHeads = new ArrayList(); // 表头
            List addedHeadsType = new ArrayList(); // 表头对应的值的类型
            // Each header has a matching entry in addedHeadsType listing store type, precision and
            // performance name as strings; the object-name column uses 0, 1 and PerName.
            addedHeads.add("对象名称");
            List temp = new ArrayList();
            temp.add(new Byte((byte) 0).toString());
            temp.add(new Integer(1).toString());
            temp.add("PerName");
            addedHeadsType.add(temp);

            // 一个被管对象对应的内容
            Map table = new LinkedHashMap();

            // Columns come from the first remaining object's metadata and are used for every
            // object's rows.
            MoInfo motemp = (MoInfo) lMoes.get(0);
            // 根据该被管对象获得其元数据对象
            MetadataInfo meta = motemp.getType();
            String perfKey = meta.getPrimaryKey();
            List perfs = meta.getPerformances();
            // The lock spans filling names and building every row group, since a listener thread
            // may replace names meanwhile.
            synchronized (this) {
            names = new String[perfs.size()];
            for (int i = 0; i < perfs.size(); i++) {
                PerformanceMetadata performanceMetadata = (PerformanceMetadata) perfs.
                                                           get(i);
                names[i] = performanceMetadata.getName();
                addedHeads.add(performanceMetadata.getCaption());
                List tt = new ArrayList();
                tt.add(new Byte(performanceMetadata.getStoreType()).toString());
                tt.add(new Integer(performanceMetadata.getPrecision()).toString());
                tt.add(performanceMetadata.getName());
                addedHeadsType.add(tt);
            }

            for (int i = 0; i < lMoes.size(); i++) {


                MoInfo mo = (MoInfo) lMoes.get(i);
                // 在被管对象树中获得该对象所处的路径
                String moId = mo.getDotId();
                List tableValue = new ArrayList(); // 一个被管对象对应的内容数组
                // A null snapshot or one without value rows gets the blank layout.
                PerformanceInfo orgperf = pm.fetchSnap(mo.getDotId());
                Object[][] values = null;
                if (orgperf != null
                    && (values = orgperf.getValues()).length > 0) {
                    tableValue = perfToList(meta, orgperf, values);
                }else
                {
                   tableValue = emptyPerfToList();
                }

                // The LinkedHashMap keeps the filtered object order; a repeated dot id would
                // overwrite the earlier rows.
                table.put(moId, tableValue);

            }
            }

            moes = new MoInfo[lMoes.size()];
            lMoes.toArray(moes);
            String sessionId = request.getRequestedSessionId();
            String uri = request.getRequestURI();
            String queryString = request.getQueryString();
            // Plain concatenation, e.g. /pm.do, method=show and S1 give /pm.domethod=showS1, so
            // reloading the same page in one session yields the same key; a null part appears as
            // the text null.
            String listenerKey = uri + queryString + sessionId;
            // 为多个被管对象性能设置监听者，返回的监听者标记存放在listener里
            ProcListListener listener = new ProcListListener(listenerKey, moes);
            eventCenter.addListener("performance", listener);

            request.setAttribute("tableHeader", addedHeads);
            request.setAttribute("tableHeaderType", addedHeadsType);
            request.setAttribute("listenerId", listenerKey);
            request.setAttribute("table", table);
            if (perfKey != null && perfKey.length() > 0)
                request.setAttribute("perfKey", perfKey);

        }
        return mapping.findForward("showMoPerformance");
    }

    /**
     * Blank layout for an object without data: one value row and one time row of names.length
     * empty strings, the same shape perfToList produces. Both entries are the same list instance.
     * Callers hold the action's lock so names stays fixed.
     */
    private List emptyPerfToList() {
        List lt = new ArrayList();
        List tableValue = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            String temp = "";
             lt.add(temp);
           }
        tableValue.add(lt);
        tableValue.add(lt);
       return tableValue;
    }

    /**
     * Lays out a snapshot as one row per value row plus a final time row, each with a cell per
     * entry of names in names order; columns the snapshot lacks stay blank. A snapshot with no
     * names falls back to emptyPerfToList. Callers hold the action's lock.
     */
    private List perfToList(MetadataInfo meta
                            , PerformanceInfo orgperf, Object[][] values) {

       List tableValue = new ArrayList();
       String[] pfNames = orgperf.getNames();
       int[] pos = new int[names.length];
       if (pfNames.length > 0) {
           // pos[m] is the index of names[m] among the snapshot's names, or -1 when absent; names
           // [cpu, mem] against [mem, disk] give pos [-1, 0].
           for (int m = 0; m < names.length; m++) {
               int n = 0;
               for (n = 0; n < pfNames.length; n++) {
                   if (names[m].equals(pfNames[n])) {
                       pos[m] = n;
                       break;
                   }

               }
               if (n >= pfNames.length) {
                   pos[m] = -1;
               }

           }

           // Found cells go through the column's metadata formatter and a null result becomes an
           // empty string, so no cell is null.
           for (int p = 0; p < values.length; p++) {
               Object[] rValue = values[p];
               List rowValue = new ArrayList(names.length);
               for (int q = 0; q < pos.length; q++) {
                   String v = "";
                   if (pos[q] >= 0) {
                       Object value = rValue[pos[q]];
                       v = meta.getPerformance(names[q]).format(value);
                       if (v == null)
                           v = "";
                   }
                   rowValue.add(v);
               }
               tableValue.add(rowValue);
           }
           // times is indexed like the snapshot's names, so pos selects each column's time; pos
           // [-1, 0] gives "" and the formatted times[0].
           long[] times = orgperf.getTimes();
           List ltimes = new ArrayList();
           for (int l = 0; l < pos.length; l++) {
               if (pos[l] >= 0) {
                   ltimes.add(getTimeString(times[pos[l]]));
               } else {
                   ltimes.add(new String(""));
               }
           }
           tableValue.add(ltimes);
       }
       else
          return emptyPerfToList();
       return tableValue;
   }


    /**
     * Keeps one page's table current: accepts admits performance events naming any of the page's
     * objects, and onEvent rebuilds each matching object's rows and passes them to setChangedTable
     * under its dot id.
     */
    public class ProcListListener extends BlockTableModelListener {
        /** 要过滤的管理对象的信息 */
        private MoInfo[] filterInfos;

        public ProcListListener(String listenerKey, MoInfo[] moes) {
            super();
            // The id equals the listenerId sent to the page.
            super.setId(listenerKey);
            filterInfos = moes;
        }

        public void onEvent(EventObject event) {
            PerformanceEvent pEvent = (PerformanceEvent) event;

            PerformanceInfo[] perfInfo = pEvent.getInfo();
            // Infos for objects outside the page are skipped; the inner loop stops at the first
            // dot id match.
            for (int i = 0; i < perfInfo.length; i++) {
                PerformanceInfo orgperf = perfInfo[i];
                String moId = orgperf.getMoId();
                for (int j = 0; j < filterInfos.length; j++) {
                    if (moId.equals(filterInfos[j].getDotId())) {
                        MoInfo mo = filterInfos[j];
                        // Uses the metadata of this page's first object, which gave its columns.
                        MetadataInfo meta = filterInfos[0].getType();
                        List perf = meta.getPerformances();
                        if (mo != null) {
                            List tableValue = new ArrayList(); // 一个被管对象对应的内容数组
                            Object[][] values = null;
                            // names is reset to the first object's columns inside the lock, since
                            // a request for another page may have left different columns there.
                            synchronized (PmAction.this) {
                            names = new String[perf.size()];
                            for (int k = 0; k < perf.size(); k++)
                                names[k] = ((PerformanceMetadata) perf.get(k)).getName();
                            if (orgperf != null
                                && (values = orgperf.getValues()).length > 0) {

                                tableValue = perfToList(meta,
                                                        orgperf, values);

                            } else {
                                tableValue = emptyPerfToList();
                            }
                            }
                            this.setChangedTable(moId, tableValue);
                        }
                        break;
                    }
                }
            }
        }

        /**
         * True as soon as any info's object, looked up by id, has the dot id of one of the page's
         * objects; other event types and an empty info array give false.
         */
        public boolean accepts(EventObject event) {
            if (event instanceof PerformanceEvent) {
                PerformanceEvent pEvent = (PerformanceEvent) event;

                PerformanceInfo[] perfInfo = pEvent.getInfo();
                for (int j = 0; j < perfInfo.length; j++) {
                    //过滤掉我们所不关注的消息
                    String moId = perfInfo[j].getMoId();
                    MoInfo mo = cm.findMoById(moId);
                    for (int i = 0; i < filterInfos.length; i++) {
                        if (mo.getDotId().equals(filterInfos[i].getDotId()))
                            return true;
                    }
                }
                return false;

            }
            return false;
        }
    }

    public void setMoDomain(MoDomain moDomain) {
        this.moDomain = moDomain;
    }

    public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

}
