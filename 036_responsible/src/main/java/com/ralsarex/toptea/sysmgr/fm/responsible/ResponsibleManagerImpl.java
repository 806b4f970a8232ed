/*
 * Keeps an in-memory tree of responsible-person assignments, keyed by MO path, that mirrors table
 * tf_tt_alarm_responsible. The class also serves lookups, paged listings, Excel export and import,
 * and audit-log queries over that data. init fills the tree and then subscribes to the
 * ConfigManager topic, and every accepted event rebuilds the whole tree. The write methods (save,
 * addResponsibleInfo, removeByMoId, removeById) change the database inside a monitor on the "lock"
 * literal and then patch the tree through putNodetoTree or removeNode. Those two methods lock the
 * static root. Lookups walk up the MO path to inherit an ancestor's assignment when that
 * ancestor's child flag is set. Export builds row strings that writeResponsibleXLS splits into
 * cells, and importExcel reads the same column layout back.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.LogInfo;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.checker.Checker;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.ChangeChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.ExpressionChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.StringChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.TimeChecker;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Also implements Listener, so the event center can hand it ConfigManager topic events through
 * accepts and onEvent.
 */
public class ResponsibleManagerImpl implements ResponsibleManager, Listener {

    /**
     * Diagnostic logger; most catch blocks in this class log here with an empty message.
     */
    private Log logger = LogFactory.getLog(ResponsibleManagerImpl.class);
    private DataSource dataSource;
    /**
     * Receives the audit entries written after each successful change and import, all tagged with
     * LOG_TYPE.
     */
    private BusinessLogger bussinessLogger;
    private TopicEventCenter eventCenter;
    /**
     * The log queries further down filter on the same literal 'responsible' inside their SQL, so
     * the two must stay equal for audit entries to be found.
     */
    private static final String LOG_TYPE = "responsible";
    /**
     * Supplies MoInfo objects, their short[] paths, owner and child MO lists and the config view
     * tree; nearly every method here depends on it.
     */
    private ConfigManager configManager;
    /**
     * Resolves stored user ids to display names for export cells and for searches by responsible.
     */
    private UserManager userManager;

    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    public void setBusinessLogger(BusinessLogger bussinessLogger) {
        this.bussinessLogger = bussinessLogger;
    }

    public void setDataSource(DataSource _dataSource) {
        this.dataSource = _dataSource;
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public void setConfigManager(ConfigManager _configManager) {
        this.configManager = _configManager;
    }

    public ConfigManager getConfigManager() {
        return this.configManager;
    }

    public void setUserManager(UserManager _userManager) {
        this.userManager = _userManager;
    }

    public UserManager getUserManager() {
        return this.userManager;
    }

    /**
     * Static, so all instances share one tree. Its monitor guards mutation in removeNode,
     * putNodetoTree and loadTree. Reads through RespTree.getNodeByPath elsewhere do not take it.
     */
    public static ResponsibleTreeNode root = new ResponsibleTreeNode();
    /**
     * Model over root; getNodeByPath takes the same short[] MO path that ConfigManager returns,
     * and returns null when no node exists at that path.
     */
    public static ResponsibleTreeModel RespTree = new ResponsibleTreeModel(root);

    /**
     * Holds the root monitor, which putNodetoTree and loadTree also use. Only a child
     * whose entry has this moId is detached. A node found at the path without a matching entry
     * stays in place.
     */
    public void removeNode(String moId) {
        // Holds the same monitor as the other tree mutators, so removal cannot interleave with a
        // single level of putNodetoTree or with the clearing step in loadTree.
        synchronized (root) {
            try {
                MoInfo mo = configManager.findMoById(moId);
                if (mo == null) {
                    return;
                }
                short[] path = mo.getPath();
                // Looks the node up by the MO's current path. An MO that ConfigManager no longer
                // knows returns early, leaving its node for the next loadTree to drop.
                ResponsibleTreeNode node = RespTree.getNodeByPath(path);
                if (node != null) {
                    ResponsibleTreeNode pnode = (ResponsibleTreeNode) node.getParent();
                    int index = -1;
                    // Scans the siblings under the parent for the entry's moId instead of removing
                    // the node found by path, and stops at the first match.
                    for (int i = 0; i < pnode.getChildCount(); i++) {
                        ResponsibleTreeNode tn = (ResponsibleTreeNode) pnode.getChildAt(i);
                        if (tn.getResponsible() != null && tn.getResponsible().getMoId() != null
                                && tn.getResponsible().getMoId().equals(moId)) {
                            index = i;
                            break;
                        }
                    }
                    if (index > -1) {
                        pnode.remove(index);
                    }
                    return;
                }
            } catch (Exception e) {
                // Errors are only logged. removeByMoId and removeById go on to write their audit
                // entry even if the tree was not changed.
                logger.error("", e);
            }
        }
    }

    /**
     * Walks the MO's path from root, matching each level's child by nodeId and creating any
     * missing node, then stores info on the last node and replaces any earlier entry there.
     * Example: path {1,4,2} with only node 1 present adds node 4 under 1 and node 2 under 4, then
     * sets info on node 2. An MO unknown to ConfigManager, or an empty path, changes nothing.
     */
    public void putNodetoTree(String moId, ResponsibleInfo info) {
        ResponsibleTreeNode node = null;
        MoInfo mo = configManager.findMoById(moId);
        if (mo == null) {
            return;
        }
        short[] nodes = mo.getPath();
        for (int i = 0; i < nodes.length; i++) {
            // The root lock is taken once per level, so the walk as a whole is not atomic against
            // other tree writers, although each level's check-then-add is.
            synchronized (root) {
                if (node == null) {
                    node = root;
                }
                boolean ishave = false;
                for (int j = 0; j < node.getChildCount(); j++) {
                    ResponsibleTreeNode cnode = (ResponsibleTreeNode) node.getChildAt(j);
                    if (cnode.getNodeId() == nodes[i]) {
                        node = cnode;
                        ishave = true;
                        break;
                    }
                }
                // Nodes created on the way carry no responsible entry. Lookups that walk upward
                // step past them to the next ancestor.
                if (!ishave) {
                    ResponsibleTreeNode nd = new ResponsibleTreeNode();
                    nd.setNodeId(nodes[i]);
                    node.add(nd);
                    node = nd;
                }
                // Only the final node receives info; entries already stored on intermediate nodes
                // are left as they were.
                if (i == nodes.length - 1) {
                    node.setResponsible(info);
                    logger.debug("更新内存数据： 原数据" + ToStringBuilder.reflectionToString(node.getResponsible())
                            + ", 更新后数据: " + ToStringBuilder.reflectionToString(info));
                }
            }
        }
    }

    /**
     * Rebuilds the tree from scratch from every row of tf_tt_alarm_responsible, one putNodetoTree
     * call per row.
     */
    public void loadTree() {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "";
        ResultSet rs = null;
        try {
            synchronized (root) {
                // Clearing happens first and filling follows without the lock held across it, so
                // concurrent lookups may see an empty or partly filled tree until the loop ends.
                root.removeAllChildren();
            }
            sql = "select * from tf_tt_alarm_responsible";
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            ResponsibleInfo info = null;
            Timestamp ts = null;
            while (rs.next()) {
                info = new ResponsibleInfo();
                info.setId(rs.getString("id"));
                info.setMoId(rs.getString("mo_id"));
                info.setResponsible1(rs.getString("responsible1"));
                info.setResponsible2(rs.getString("responsible2"));
                info.setResponsible3(rs.getString("responsible3"));
                info.setResponsible4(rs.getString("responsible4"));
                info.setResponsible5(rs.getString("responsible5"));
                info.setResponsible6(rs.getString("responsible6"));
                info.setResponsible7(rs.getString("responsible7"));
                info.setResponsible8(rs.getString("responsible8"));
                // ctime is copied only when the column is non-null; otherwise it keeps whatever a
                // new ResponsibleInfo holds.
                ts = rs.getTimestamp("ctime");
                if (ts != null) {
                    info.setCtime(ts.getTime());
                }
                // getInt returns 0 for SQL NULL, so only a stored 1 marks the assignment as
                // inherited by descendants.
                info.setChild(rs.getInt("ISCHILD") == 1);
                // Rows whose mo_id ConfigManager cannot resolve are dropped inside putNodetoTree,
                // so the tree can hold fewer entries than the table.
                putNodetoTree(rs.getString("mo_id"), info);
            }
        } catch (Exception e) {
            // A failure midway is only logged, leaving the tree holding the rows read so far.
            logger.error("", e);
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
    }

    /**
     * Loads before subscribing; after that, each accepted tree-move event triggers onEvent and a
     * full reload.
     */
    public void init() {
        loadTree();
        eventCenter.addListener(ConfigManager.TOPIC, this);
    }

    /**
     * Exports the subtree at a dotted config path. getChildByPath collects one row string per MO,
     * and writeResponsibleXLS turns them into the workbook. len+1 becomes the recursion depth: len
     * -2 gives -1, which is unlimited, and len 0 gives 1, which is the start node and its direct
     * MO children. value is passed on as perId, which filters rows by owner.
     */
    public long exportExcel(String path, int len, String condition, String value) {
        RespExportInfo info = new RespExportInfo();
        try {
            // 得到当前节点对象
            ConfigViewModel model = configManager.getConfigViewModel();
            ConfigTreeNode node = model.getNodeByPath(BeanUtil.getIdbyDotId(path));
            getChildByPath(node, len + 1, 0, info, condition, value);

            // getChildByPath stops entering nodes once the count passes 2000, so the count here is
            // at most 2001. At that size no file is written, and the caller can tell this case
            // from the returned count.
            if (info.getCount() > 2000) {
                return info.getCount();
            }
            writeResponsibleXLS(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also returned after an exception, so it reflects the rows collected before the failure.
        return info.getCount();
    }

    /**
     * Writes one row per stored assignment for the comma-separated MO ids. Returns 1 when the
     * workbook was written and -1 on any exception.
     */
    public long exportExcel(String moIds) {
        try {

            List<ResponsibleInfo> infos = getResponsibleInfoByMoIds(moIds);
            // Builds <catalina.home>/temp/responsible.xls; if catalina.home is unset,
            // String.valueOf gives "null". writeResponsibleXLS uses the same file, so each export
            // overwrites the last one.
            String FS = System.getProperty("file.separator");
            String TOMCAT_HOME = System.getProperty("catalina.home");
            String TEMP_PATH = new StringBuilder(String.valueOf(TOMCAT_HOME)).append(FS).append("temp").append(FS).toString();
            File tempDir = new File(new StringBuilder(String.valueOf(TEMP_PATH)).append("responsible.xls").toString());
            WritableWorkbook wwb = jxl.Workbook.createWorkbook(tempDir);
            WritableSheet ws;
            // Column order matches writeResponsibleXLS and importExcel: id, current node, six
            // level columns, eight responsibles, override, recursive, third-party id, threshold.
            // Only the level columns are narrower here.
            ws = wwb.createSheet("对象责任人", 0);

            WritableFont font = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
            font.setColour(Colour.BLUE);
            WritableCellFormat format2 = new WritableCellFormat();

            format2.setVerticalAlignment(VerticalAlignment.CENTRE);
            format2.setAlignment(Alignment.CENTRE);
            format2.setFont(font);

            int i = 0;
            int j = 0;
            Label label = null;
            ws.setColumnView(j, 35);
            label = new Label(j++, i, "对象ID(不要修改)", format2);
            ws.addCell(label);
            ws.setColumnView(j, 25);
            label = new Label(j++, i, "当前节点", format2);
            ws.addCell(label);

            for (int m = 1; m <= 6; m++) {
                ws.setColumnView(j, 10);
                label = new Label(j++, i, m + "级子节点", format2);
                ws.addCell(label);
            }

            ws.setColumnView(j, 15);
            label = new Label(j++, i, "平台责任人1", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "平台责任人2", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "平台责任人3", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "业务责任人1", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "业务责任人2", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "业务责任人3", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "备用责任人1", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "备用责任人2", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "是否覆盖", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "是否递归", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "第三方标识", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "阀值", format2);
            ws.addCell(label);

            MoInfo mo = null;
            for (ResponsibleInfo info : infos) {
                // Assignments whose MO ConfigManager no longer resolves are skipped before i
                // advances, so no blank rows appear.
                mo = configManager.findMoById(info.getMoId());
                if (mo == null) {
                    continue;
                }
                i++;
                j = 0;
                label = new Label(j++, i, info.getMoId());
                ws.addCell(label);
                // The naming path stands in for the tree position, so the six level columns below
                // stay empty.
                label = new Label(j++, i, configManager.getNamingPathById(info.getMoId()));
                ws.addCell(label);

                for (int m = 1; m <= 6; m++) {
                    label = new Label(j++, i, "");
                    ws.addCell(label);
                }

                // Slots are written in the order 1, 2, 7, 3, 4, 8, 5, 6. importExcel reads columns
                // 8 to 15 back in the same order, so the two must change together.
                label = new Label(j++, i, getUserStr(info.getResponsible1()));
                ws.addCell(label);
                label = new Label(j++, i, getUserStr(info.getResponsible2()));
                ws.addCell(label);
                label = new Label(j++, i, getUserStr(info.getResponsible7()));
                ws.addCell(label);
                label = new Label(j++, i, getUserStr(info.getResponsible3()));
                ws.addCell(label);
                label = new Label(j++, i, getUserStr(info.getResponsible4()));
                ws.addCell(label);
                label = new Label(j++, i, getUserStr(info.getResponsible8()));
                ws.addCell(label);
                label = new Label(j++, i, getUserStr(info.getResponsible5()));
                ws.addCell(label);
                label = new Label(j++, i, getUserStr(info.getResponsible6()));
                ws.addCell(label);
                // The override column is written as N; the recursive column shows the stored child
                // flag, and the MO's dn fills the third-party column.
                label = new Label(j++, i, "N");
                ws.addCell(label);
                label = new Label(j++, i, info.isChild() ? "Y" : "N");
                ws.addCell(label);
                label = new Label(j++, i, mo.getDn());
                ws.addCell(label);
                label = new Label(j++, i, "");
                ws.addCell(label);

            }
            // write puts the cells into the file and close finishes it; both are needed before the
            // file is usable.
            wwb.write();
            wwb.close();
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Formats a user id as "name=id" for export, e.g. id u7 whose user is named Wang gives
     * "Wang=u7". An unknown id gives "u7=u7", and null or empty gives "". importExcel takes the
     * text after "=" back as the id.
     */
    private String getUserStr(String userId) {
        String userName = userId;
        if (userId == null || "".equals(userId)) {
            return "";
        }
        userId = userId == null ? "" : userId;
        User user = this.userManager.getUser(userId);
        if (user != null) {
            userName = user.getName();
        }
        return new StringBuilder(String.valueOf(userName)).append("=").append(userId).toString();
    }

    /**
     * Writes the same header as the id-based export, then unpacks the row strings collected by
     * getChildByPath into cells. Errors are logged and not passed to exportExcel.
     */
    private void writeResponsibleXLS(RespExportInfo info) {

        String FS = System.getProperty("file.separator");
        String TOMCAT_HOME = System.getProperty("catalina.home");
        String TEMP_PATH = new StringBuilder(String.valueOf(TOMCAT_HOME)).append(FS).append("temp").append(FS).toString();
        File tempDir = new File(new StringBuilder(String.valueOf(TEMP_PATH)).append("responsible.xls").toString());

        try {
            WritableWorkbook wwb = jxl.Workbook.createWorkbook(tempDir);
            WritableSheet ws;
            ws = wwb.createSheet("对象责任人", 0);

            WritableFont font = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
            font.setColour(Colour.BLUE);
            WritableCellFormat format2 = new WritableCellFormat();

            format2.setVerticalAlignment(VerticalAlignment.CENTRE);
            format2.setAlignment(Alignment.CENTRE);
            format2.setFont(font);

            int i = 0;
            int j = 0;
            Label label = null;
            ws.setColumnView(j, 35);
            label = new Label(j++, i, "对象ID(不要修改)", format2);
            ws.addCell(label);
            ws.setColumnView(j, 25);
            label = new Label(j++, i, "当前节点", format2);
            ws.addCell(label);

            for (int m = 1; m <= 6; m++) {
                ws.setColumnView(j, 25);
                label = new Label(j++, i, m + "级子节点", format2);
                ws.addCell(label);
            }

            ws.setColumnView(j, 15);
            label = new Label(j++, i, "平台责任人1", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "平台责任人2", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "平台责任人3", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "业务责任人1", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "业务责任人2", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "业务责任人3", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "备用责任人1", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "备用责任人2", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "是否覆盖", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "是否递归", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "第三方标识", format2);
            ws.addCell(label);
            ws.setColumnView(j, 15);
            label = new Label(j++, i, "阀值", format2);
            ws.addCell(label);

            // Closing tags are dropped, and the text is split first on "<tr>" for rows and then on
            // "<td>" for cells.
            String html = info.getHtml().replace("</tr>", "").replace("</td>", "");
            String[] tr = html.split("<tr>");
            // The array index m is used directly as the sheet row. The piece before the first
            // "<tr>" is skipped when empty, so collected rows land from row 1, under the header at
            // row 0.
            if (tr != null && tr.length > 0) {
                for (int m = 0; m < tr.length; m++) {
                    if (tr[m] == null || "".equals(tr[m])) {
                        continue;
                    }
                    String[] td = tr[m].split("<td>");
                    j = 0;
                    // td[0] is the text before the first "<td>", so cells start at n=1 and are
                    // written from column 0.
                    for (int n = 1; n < td.length; n++) {
                        if (td[n] == null) {
                            continue;
                        }
                        label = new Label(j++, m, td[n]);
                        ws.addCell(label);
                    }
                }
            }

            wwb.write();
            wwb.close();
            return;
        } catch (Exception e) {
            logger.error("", e);
        }

    }

    /*
     * @param node 对象树node
     */
    private void getChildByPath(ConfigTreeNode node, int len, int index, RespExportInfo info, String condition,
            String perId) throws Exception {

        // Appends one row for this node when it is an MO that passes the filters, then recurses
        // into its children. len is the remaining MO depth: 0 stops, -1 means unlimited, and any
        // other value drops by one per MO level. index picks the caption column. condition matches
        // caption or responsible text, and perId restricts rows to MOs owned by that user.
        if (info.getCount() > 2000) {
            return;
        }

        StringBuffer html = new StringBuffer();
        html.append("<tr>");

        // Non-MO grouping nodes produce no row and consume neither depth nor caption column, so
        // their children appear at the grouping node's own level.
        boolean isMeta = true;
        String h = "";
        if (node.getUserObject() instanceof MoInfo) {
            // An MO in state "-1" returns before recursion, so its whole subtree is left out of
            // the export.
            if (((MoInfo) node.getUserObject()).getState().equals("-1")) {
                return;
            }
            // The MO id is the first cell, which importExcel reads back as column 0.
            html.append(new StringBuilder("<td>").append(((MoInfo) node.getUserObject()).getId()).append("</td>").toString());
            h = ((MoInfo) node.getUserObject()).getCaption();
            isMeta = false;
        }

        // Seven caption cells follow, with the caption only at position index. Example: index 2
        // puts it in sheet column 3, under the second-level header. MOs deeper than index 6 get
        // seven empty cells.
        for (int i = 0; i <= 6; i++) {
            if (i == index) {
                html.append(new StringBuilder("<td>").append(h).append("</td>").toString());
            } else {
                html.append("<td></td>");
            }
        }

        ResponsibleTreeNode tnd = null;
        // Looks up this node's own tree entry only; unlike getResponsibleInfo, no assignment is
        // inherited from ancestors for the exported cells.
        tnd = RespTree.getNodeByPath(node.getNodePath());
        ResponsibleInfo resp = null;
        String dn = null;
        StringBuffer checkName = new StringBuffer();
        // Checker descriptions are built only for MOs without a dn; an MO with a dn shows the dn
        // instead.
        if (node.getUserObject() instanceof MoInfo) {
            dn = ((MoInfo) node.getUserObject()).getDn();
            if (dn == null || "".equals(dn)) {
                // CheckerManager comes from the global Context under the attribute name
                // "checkerManager" rather than by injection.
                CheckerManager checkerManager = (CheckerManager) Context.getContext().getAttribute("checkerManager");
                Checker[] checkers = checkerManager.findMoEffectiveChecker((MoInfo) node.getUserObject());

                for (int i = 0; i < checkers.length; i++) {
                    String name = ((CheckerInfoEntity) checkers[i]).getName();
                    MultiChecker mCheck = ((CheckerInfoEntity) checkers[i]).getChecker();
                    SimpleChecker[] simpleCheckers = mCheck.getSimpleCheckers();
                    for (int j = 0; j < simpleCheckers.length; j++) {

                        // Turns the limit in milliseconds into text, e.g. 30000 gives "30"
                        // followed by the seconds unit; a limit of 0 gives the real-time label.
                        String timeLimit = simpleCheckers[j].getTimeLimit() == 0 ? "实时" : new StringBuilder(String.valueOf(simpleCheckers[j]
                                .getTimeLimit() / 1000)).append("秒").toString();

                        if (simpleCheckers[j] instanceof ChangeChecker) {
                            ChangeChecker _checker = (ChangeChecker) simpleCheckers[j];
                            // Each checker kind fills its template by replacing ${timelimit} and
                            // ${name}, and NumberChecker also fills ${max}.
                            checkName.append(_checker.getContent().replaceAll("\\$\\{timelimit\\}", timeLimit).replaceAll("\\$\\{name\\}", name));
                        } else if (simpleCheckers[j] instanceof ExpressionChecker) {
                            ExpressionChecker _checker = (ExpressionChecker) simpleCheckers[j];
                            checkName.append(_checker.getContent().replaceAll("\\$\\{timelimit\\}", timeLimit).replaceAll("\\$\\{name\\}", name));
                        } else if (simpleCheckers[j] instanceof NumberChecker) {
                            NumberChecker _checker = (NumberChecker) simpleCheckers[j];
                            // A NumberChecker without a max adds no text, but the separator below
                            // is still appended for it.
                            if (_checker.getMax() != null) {
                                checkName.append(_checker.getUpperContent().replaceAll("\\$\\{timelimit\\}", timeLimit)
                                        .replaceAll("\\$\\{name\\}", name).replaceAll("\\$\\{max\\}", _checker.getMax()));
                            }
                        } else if (simpleCheckers[j] instanceof StringChecker) {
                            StringChecker _checker = (StringChecker) simpleCheckers[j];
                            checkName.append(_checker.getContent().replaceAll("\\$\\{timelimit\\}", timeLimit).replaceAll("\\$\\{name\\}", name));
                        } else if (simpleCheckers[j] instanceof TimeChecker) {
                            TimeChecker _checker = (TimeChecker) simpleCheckers[j];
                            checkName.append(_checker.getContent().replaceAll("\\$\\{timelimit\\}", timeLimit).replaceAll("\\$\\{name\\}", name));
                        }
                        // Entries are joined with CRLF; only the last simple checker of the last
                        // checker gets no trailing separator.
                        checkName.append((i == checkers.length - 1) && (j == simpleCheckers.length - 1) ? "" : "\r\n");
                    }
                }
            }
        }

        // Eight responsible cells in slot order 1, 2, 7, 3, 4, 8, 5, 6, each as "name=id" via
        // getUserName. Eight blanks are written when the node has no entry.
        if (tnd != null) {
            resp = tnd.getResponsible();
            if (resp != null) {
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible1())).append("</td>")
                        .toString());
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible2())).append("</td>")
                        .toString());
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible7())).append("</td>")
                        .toString());
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible3())).append("</td>")
                        .toString());
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible4())).append("</td>")
                        .toString());
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible8())).append("</td>")
                        .toString());
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible5())).append("</td>")
                        .toString());
                html.append(new StringBuilder("<td>").append(resp == null ? "" : getUserName(resp.getResponsible6())).append("</td>")
                        .toString());
            } else {
                html.append("<td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td>");
            }
        } else {
            html.append("<td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td>");
        }
        // In this export, override is always N and recursive is always Y, whatever the stored
        // flag, so re-importing the file marks every row recursive.
        html.append("<td>N</td><td>Y</td>");
        if (node.getUserObject() instanceof MoInfo) {
            html.append(new StringBuilder("<td>").append(dn == null ? "" : dn).append("</td>").toString());
            // Then the dn, the checker text only when the dn is empty, and one trailing cell
            // holding a space.
            html.append(new StringBuilder("<td>").append(dn != null && !"".equals(dn) ? "" : checkName.toString())
                    .append("</td><td> </td></tr>").toString());
        } else {
            html.append("<td></td><td></td><td> </td></tr>");
        }

        // With a non-empty perId, the row is dropped unless isEquals finds that user as
        // responsible1 or responsible2 on the nearest ancestor entry. Dropping the row does not
        // stop the recursion into children.
        if (perId != null && !"".equals(perId)
                && !isEquals(tnd, perId, node.getNodePath())) {
            html = null;
        }

        if (!isMeta) {
            if (condition != null && !"".equals(condition) && html != null) {
                // The caption match uses h, and the responsible match uses resp, the node's own
                // entry. With no own entry only the caption can match, because indexOfResponsible
                // returns false for null.
                if (h.indexOf(condition) > -1 || indexOfResponsible(resp, condition)) {
                    // Only MO rows that survive every filter are counted; this count is what
                    // exportExcel compares against 2000 and returns.
                    info.setCount(info.getCount() + 1);
                    info.setHtml(new StringBuilder(String.valueOf(info.getHtml())).append(html.toString()).toString());
                } else {
                    html = null;
                }
            } else {
                if (html != null) {
                    info.setHtml(new StringBuilder(String.valueOf(info.getHtml())).append(html.toString()).toString());
                    info.setCount(info.getCount() + 1);
                }
            }
        }

        // With len 0, this node's row is written but its children are not visited.
        if (len == 0) {
            return;
        } else {
            int ct = node.getChildCount();
            ConfigTreeNode nd = null;
            for (int i = 0; i < ct; i++) {
                nd = (ConfigTreeNode) node.getChildAt(i);
                if (len == -1) {
                    // -1 is passed unchanged so depth never runs out. index still grows by one
                    // under an MO so each level moves one caption column right.
                    getChildByPath(nd, len, isMeta ? index : index + 1, info, condition, perId);
                } else {
                    getChildByPath(nd, isMeta ? len : len - 1, isMeta ? index : index + 1, info, condition, perId);
                }
            }
        }
    }

    /*
     * 校验excel 是否有变更权限
     */
    private boolean isEquals(ResponsibleTreeNode tnd, String preId, short[] dotPath) {
        // Walks up from tnd to the nearest tree node carrying an entry and reports whether preId
        // is that entry's responsible1 or responsible2; that nearest entry decides even when its
        // child flag is false. Example: path {1,3,5} with no node at {1,3,5} checks {1,3}. If
        // {1,3} is also absent, the path length is 2 and the result is false.
        boolean equals = false;
        ResponsibleInfo resp = null;
        String id = "";
        if (tnd == null) {
            // Paths of length two or less stop the climb, so a missing node that near the top
            // yields false.
            if (dotPath.length - 1 <= 1) {
                return equals;
            }
            short[] st = new short[dotPath.length - 1];
            for (int i = 0; i < st.length; i++) {
                st[i] = dotPath[i];
            }
            ResponsibleTreeNode nd = RespTree.getNodeByPath(st);
            equals = isEquals(nd, preId, st);
            return equals;
        } else if (tnd.getResponsible() != null) {
            resp = tnd.getResponsible();
            // Only slots 1 and 2 grant the match; the other six slots are not compared.
            id = resp.getResponsible1();
            if (id != null) {
                if (id.equals(preId)) {
                    equals = true;
                    return equals;
                }
            }
            id = resp.getResponsible2();
            if (id != null) {
                if (id.equals(preId)) {
                    equals = true;
                    return equals;
                }
            }
            return equals;
        } else {
            // In this branch the node exists without an entry. The climb continues only if the
            // parent node exists, whereas a missing tnd recurses even when its parent is missing.
            if (dotPath.length - 1 <= 1) {
                return equals;
            }
            short[] st = new short[dotPath.length - 1];
            for (int i = 0; i < st.length; i++) {
                st[i] = dotPath[i];
            }
            ResponsibleTreeNode nd = RespTree.getNodeByPath(st);
            if (nd != null) {
                equals = isEquals(nd, preId, st);
            }
            return equals;
        }
    }

    /**
     * Always yields "name=id" text or "". An unknown user or one with no name gives "id=id", e.g.
     * "u9=u9", so searches on it can still hit the raw id.
     */
    private String getUserName(String id) {
        if (id == null) {
            return "";
        }
        User user = userManager.getUser(id);
        if (user == null || user.getName() == null) {
            return new StringBuilder(String.valueOf(id)).append("=").append(id).toString();
        }

        return new StringBuilder(String.valueOf(user.getName())).append("=").append(user.getId()).toString();
    }

    /*
     * 根据对象获取查询对象个数
     */
    public int getResponsiblesMoCount(String moid, String search) throws Exception {
        // Counts the MO itself plus the MOs returned by findMoByOwnerMo, matching search against
        // captions only; an empty search counts them all. An unknown moid gives 0.
        int count = 0;
        try {
            MoInfo mo = configManager.findMoById(moid);
            if (mo == null) {
                return count;
            }
            // 判断自己是否在内
            if (search != null && !search.equals("")) {
                if (mo.getCaption().indexOf(search) > -1) {
                    count++;
                }
            } else {
                count++;
            }

            // A null owner list leaves just the MO itself counted.
            MoInfo[] mos = configManager.findMoByOwnerMo(moid);
            if (mos == null) {
                return count;
            }
            for (int i = 0; i < mos.length; i++) {
                // 判断自己是否在内
                if (search != null && !search.equals("")) {
                    if (mos[i].getCaption().indexOf(search) > -1) {
                        count++;
                    }
                } else {
                    count++;
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            throw e;
        }
        return count;
    }

    /*
     * 根据对象集合查询
     */
    public List<ResponsibleMoInfo> getResponsiblesByMo(String moid, String search, int start, int limit) throws Exception {
        // Builds entries for the MO and the MOs returned by findMoByOwnerMo, each with its
        // effective assignment, filters them by search and returns one page. An unknown moid
        // yields an empty list, or null when start is above zero.
        List<ResponsibleMoInfo> items = new ArrayList<ResponsibleMoInfo>();
        List<ResponsibleMoInfo> items2 = new ArrayList<ResponsibleMoInfo>();
        try {
            MoInfo mo = configManager.findMoById(moid);
            if (mo != null) {
                ResponsibleMoInfo info = new ResponsibleMoInfo();
                info.setMoinfo(mo);
                ResponsibleTreeNode node = RespTree.getNodeByPath(mo.getPath());
                // The attached info may be inherited from an ancestor, or be null when nothing
                // applies.
                info.setRespinfo(getParentResponsibleInfo(node, mo.getId(), mo.getPath()));
                // 判断自己是否在内
                if (search != null && !search.equals("")) {
                    // A non-empty search keeps an entry when the caption or any responsible
                    // "name=id" text contains it. getResponsiblesMoCount checks captions only, so
                    // its count can be lower than the number of items here.
                    if (mo.getCaption().indexOf(search) > -1) {
                        items.add(info);
                    } else if (indexOfResponsible(info.getRespinfo(), search)) {
                        items.add(info);
                    }
                } else {
                    items.add(info);
                }

                MoInfo[] mos = configManager.findMoByOwnerMo(moid);
                if (mos != null) {
                    for (int i = 0; i < mos.length; i++) {
                        ResponsibleMoInfo infoc = new ResponsibleMoInfo();
                        infoc.setMoinfo(mos[i]);
                        ResponsibleTreeNode nodec = RespTree.getNodeByPath(mos[i].getPath());
                        infoc.setRespinfo(getParentResponsibleInfo(nodec, mos[i].getId(), mos[i].getPath()));
                        // 判断自己是否在内
                        if (search != null && !search.equals("")) {
                            if (mos[i].getCaption().indexOf(search) > -1) {
                                items.add(infoc);
                            } else if (indexOfResponsible(infoc.getRespinfo(), search)) {
                                items.add(infoc);
                            }
                        } else {
                            items.add(infoc);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            throw e;
        }

        // Paging: with 25 items, start 0 and limit 10, items 0 to 9 are returned. With start 20,
        // 25-20 is not above 10, so the loop below gives items 20 to 24. With start 30 the result
        // is null. A start equal to the size gives an empty list.
        if (items.size() - start > limit) {
            for (int i = start; i < start + limit; i++) {
                items2.add(items.get(i));
            }
            return items2;
        } else if (items.size() < start) {
            return null;
        }
        int count = items.size();

        for (int i = 0; i < limit && count > start + i; i++) {
            items2.add(items.get(start + i));
        }
        return items2;
    }

    /**
     * 根据指定userId 查询责任人
     * 
     */
    public boolean indexOfResponsible(ResponsibleInfo info, String condition) {
        // Matches condition as a substring of each slot's "name=id" text, in slot order 1 to 8, so
        // either a name or an id fragment can match. A null info gives false, and a null or empty
        // condition gives true.
        if (info == null) {
            return false;
        }

        if (condition == null || "".equals(condition)) {
            return true;
        }
        String name = getUserName(info.getResponsible1());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        name = getUserName(info.getResponsible2());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        name = getUserName(info.getResponsible3());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        name = getUserName(info.getResponsible4());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        name = getUserName(info.getResponsible5());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        name = getUserName(info.getResponsible6());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        name = getUserName(info.getResponsible7());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        name = getUserName(info.getResponsible8());
        if (name != null) {
            if (name.indexOf(condition) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据对象，取到责任人
     */
    public ResponsibleInfo getResponsibleInfo(String moId) throws Exception {
        // Returns the MO's own entry or an inherited copy via getParentResponsibleInfo. Returns
        // null when the MO is unknown or no assignment applies.
        MoInfo mo = configManager.findMoById(moId);
        if (mo == null) {
            return null;
        }
        ResponsibleInfo info = new ResponsibleInfo();
        ResponsibleTreeNode node = RespTree.getNodeByPath(mo.getPath());
        info = getParentResponsibleInfo(node, moId, mo.getPath());
        return info;
    }

    /**
     * Climbs the path one level at a time until it finds a tree node with an entry. Example: MO at
     * {1,3,5} with an entry only at {1,3} whose child flag is set returns a copy with moId set to
     * the requested MO. If that entry's flag is clear, the result is null. Paths of length two or
     * less end the climb with null.
     */
    private ResponsibleInfo getParentResponsibleInfo(ResponsibleTreeNode node, String moId, short[] pathDot) {
        ResponsibleInfo info = null;
        if (node == null) {
            if (pathDot.length - 1 <= 1) {
                return null;
            }
            short[] st = new short[pathDot.length - 1];
            for (int i = 0; i < st.length; i++) {
                st[i] = pathDot[i];
            }
            ResponsibleTreeNode nd = RespTree.getNodeByPath(st);
            info = getParentResponsibleInfo(nd, moId, st);
            return info;
        } else if (node.getResponsible() != null) {
            // For the MO's own entry the stored object is returned, so a caller that modifies it
            // affects the tree's entry.
            if (moId.equals(node.getResponsible().getMoId())) {
                return node.getResponsible();
            } else {
                // An inherited result is a new object with a null id and the child flag false;
                // passing it to save therefore inserts a row for the descendant rather than
                // updating the ancestor's row.
                if (node.getResponsible().isChild()) {
                    ResponsibleInfo info2 = new ResponsibleInfo();
                    info2.setId(null);
                    info2.setMoId(moId);
                    info2.setChild(false);
                    info2.setResponsible1(node.getResponsible().getResponsible1());
                    info2.setResponsible2(node.getResponsible().getResponsible2());
                    info2.setResponsible3(node.getResponsible().getResponsible3());
                    info2.setResponsible4(node.getResponsible().getResponsible4());
                    info2.setResponsible5(node.getResponsible().getResponsible5());
                    info2.setResponsible6(node.getResponsible().getResponsible6());
                    info2.setResponsible7(node.getResponsible().getResponsible7());
                    info2.setResponsible8(node.getResponsible().getResponsible8());
                    return info2;
                } else {
                    // The nearest ancestor entry decides alone: a non-recursive entry there hides
                    // any recursive entry higher up.
                    return null;
                }
            }
        } else {
            // Here the node exists but has no entry, so the climb continues with the shortened
            // path.
            if (pathDot.length - 1 <= 1) {
                return null;
            }
            short[] st = new short[pathDot.length - 1];
            for (int i = 0; i < st.length; i++) {
                st[i] = pathDot[i];
            }
            ResponsibleTreeNode nd = RespTree.getNodeByPath(st);
            info = getParentResponsibleInfo(nd, moId, st);
            return info;
        }
    }

    /*
     * 根据分组查询 对象责任人
     */
    public List<ResponsibleMoInfo> getResponsiblesByType(String path, String search, int start, int limit) throws Exception {
        // Lists the direct children of the config node at a dotted path that are MOs not in state
        // "-1", each with its effective assignment. search matches captions only. Paging follows
        // getResponsiblesByMo.
        List<ResponsibleMoInfo> items = new ArrayList<ResponsibleMoInfo>();
        List<ResponsibleMoInfo> items2 = new ArrayList<ResponsibleMoInfo>();
        // 得到当前节点对象
        ConfigViewModel model = configManager.getConfigViewModel();
        ConfigTreeNode node = model.getNodeByPath(BeanUtil.getIdbyDotId(path));
        int count = node.getChildCount();
        ConfigTreeNode nd = null;
        for (int i = 0; i < count; i++) {
            nd = (ConfigTreeNode) node.getChildAt(i);
            if (nd == null || !(nd.getUserObject() instanceof MoInfo)
                    || ((MoInfo) nd.getUserObject()).getState().equals("-1")) {
                continue;
            }
            ResponsibleMoInfo infoc = new ResponsibleMoInfo();
            infoc.setMoinfo(((MoInfo) nd.getUserObject()));
            ResponsibleTreeNode nodec = RespTree.getNodeByPath(((MoInfo) nd.getUserObject()).getPath());
            infoc.setRespinfo(getParentResponsibleInfo(nodec, ((MoInfo) nd.getUserObject()).getId(),
                    ((MoInfo) nd.getUserObject()).getPath()));
            // 判断自己是否在内
            if (search != null && !search.equals("")) {
                if (((MoInfo) nd.getUserObject()).getCaption().indexOf(search) > -1) {
                    items.add(infoc);
                }
            } else {
                items.add(infoc);
            }
        }
        // With 25 items, start 10 and limit 10, items 10 to 19 are returned. With start 20, the
        // last loop returns items 20 to 24, which stays within limit because this branch is
        // reached only when no more than limit items remain.
        if (items.size() - start > limit) {
            for (int i = start; i < start + limit; i++) {
                items2.add(items.get(i));
            }
            return items2;
        } else if (items.size() < start) {
            return null;
        }

        int c = items.size();
        for (int i = start; i < c; i++) {
            items2.add(items.get(i));
        }
        return items2;
    }

    /*
     * 根据分组查询 对象责任人
     */
    public int getResponsiblesTypeCount(String path, String search) throws Exception {
        // Counts the same children, with the same state and caption filters as
        // getResponsiblesByType, so the two agree on totals for paging.
        int count = 0;
        try {
            // 得到当前节点对象
            ConfigViewModel model = configManager.getConfigViewModel();
            ConfigTreeNode node = model.getNodeByPath(BeanUtil.getIdbyDotId(path));
            int all = node.getChildCount();
            ConfigTreeNode nd = null;
            for (int i = 0; i < all; i++) {
                nd = (ConfigTreeNode) node.getChildAt(i);
                if (nd == null || !(nd.getUserObject() instanceof MoInfo)
                        || ((MoInfo) nd.getUserObject()).getState().equals("-1")) {
                    continue;
                }
                if (search != null && !search.equals("")) {
                    if (((MoInfo) nd.getUserObject()).getCaption().indexOf(search) > -1) {
                        count++;
                    }
                } else {
                    count++;
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            throw e;
        }
        return count;
    }

    /*
     * excel 导入 格式为 1） 对象ID 2）当前节点 3-8) 子节点 9-16） 责任人 17） 是否覆盖 18） 是否递归
     */
    public void importExcel(InputStream is, String userId) throws Exception {
        // Reads every sheet of the uploaded workbook and writes one assignment per data row. Rows
        // with at least one responsible go to save; rows with none and Y in the override column
        // delete the MO's rows. map caches name-to-id results for the whole import to avoid
        // repeating database queries.
        if (is == null) {
            throw new Exception("读取文件失败!");
        }
        Map<String, String> map = new HashMap<String, String>();

        try {
            Workbook workbook = Workbook.getWorkbook(is);

            int numSheets = 0;
            while (numSheets < workbook.getNumberOfSheets()) {
                if (workbook.getSheet(numSheets) != null) {

                    Sheet aSheet = workbook.getSheet(numSheets);

                    int rowNumOfSheet = 0;
                    while (rowNumOfSheet < aSheet.getRows()) {
                        // Row 0 of each sheet is treated as the header and skipped.
                        if (rowNumOfSheet == 0 || aSheet.getRow(rowNumOfSheet) == null) {
                            rowNumOfSheet++;
                            continue;
                        }
                        boolean isChange = false;
                        Cell[] aRow = aSheet.getRow(rowNumOfSheet);
                        try {
                            ResponsibleInfo info = new ResponsibleInfo();
                            for (int cellNumOfRow = 0; cellNumOfRow < aRow.length; cellNumOfRow++) {
                                Cell cell = aRow[cellNumOfRow];
                                if (cell != null) {
                                    String temp = cell.getContents();
                                    switch (cellNumOfRow) {
                                    case 0:
                                        // Column 0 must hold the MO id; if it is missing or empty,
                                        // save returns without writing.
                                        info.setMoId(temp);
                                        break;
                                    case 8: {
                                        // Text such as "Wang=u7" yields "u7", the part after the
                                        // first "="; exported cells take this path. A cell without
                                        // "=" is treated as a user name and resolved below.
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible1(items[1]);
                                            break;
                                        }
                                        // The name cache is consulted before the database query.
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible1(userid);
                                            break;
                                        }
                                        // Slot 0 holds the matched user id and slot 1 the name.
                                        // With no match both are null, so the slot stays null and
                                        // a null key is cached.
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible1(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    // Columns 9 to 15 repeat the same three-step lookup, filling
                                    // slots 2, 7, 3, 4, 8, 5 and 6 in that order.
                                    case 9: {
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible2(items[1]);
                                            break;
                                        }
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible2(userid);
                                            break;
                                        }
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible2(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    case 10: {
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible7(items[1]);
                                            break;
                                        }
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible7(userid);
                                            break;
                                        }
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible7(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    case 11: {
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible3(items[1]);
                                            break;
                                        }
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible3(userid);
                                            break;
                                        }
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible3(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    case 12: {
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible4(items[1]);
                                            break;
                                        }
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible4(userid);
                                            break;
                                        }
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible4(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    case 13: {
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible8(items[1]);
                                            break;
                                        }
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible8(userid);
                                            break;
                                        }
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible8(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    case 14: {
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible5(items[1]);
                                            break;
                                        }
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible5(userid);
                                            break;
                                        }
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible5(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    case 15: {
                                        String[] items = temp.split("=");
                                        if (items.length > 1) {
                                            info.setResponsible6(items[1]);
                                            break;
                                        }
                                        String userid = map.get(temp);
                                        if (userid != null) {
                                            info.setResponsible6(userid);
                                            break;
                                        }
                                        String[] s = getUserIdByExcelCell(temp);
                                        info.setResponsible6(s[0]);
                                        map.put(s[1], s[0]);
                                        break;
                                    }
                                    // Column 16, when Y in any case, allows an all-empty row to
                                    // delete the MO's existing assignment. It has no effect on
                                    // rows that have responsibles.
                                    case 16:
                                        if (temp != null && temp.toUpperCase().equals("Y")) {
                                            isChange = true;
                                        }
                                        break;
                                    // Column 17 sets the recursive flag, Y in any case for true. A
                                    // row shorter than 18 cells leaves the flag as a new
                                    // ResponsibleInfo holds it.
                                    case 17:
                                        if (temp != null) {
                                            if (temp.toUpperCase().equals("Y")) {
                                                info.setChild(true);
                                            } else {
                                                info.setChild(false);
                                            }
                                        } else {
                                            info.setChild(false);
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                            // A row counts as empty when responsible1 through responsible8 are all
                            // null. Otherwise the row goes to save, which updates the MO's row or
                            // inserts a new one.
                            if (info.getResponsible1() == null && info.getResponsible2() == null && info.getResponsible3() == null
                                    && info.getResponsible7() == null && info.getResponsible4() == null && info.getResponsible5() == null
                                    && info.getResponsible6() == null && info.getResponsible8() == null) {
                                // 没有责任人 为空
                                if (isChange) {
                                    // Deletes every row for the MO and its tree entry.
                                    removeByMoId(info.getMoId());
                                }
                            } else {
                                save(info);
                            }
                        } catch (Exception ex) {
                            // A failing row is logged and skipped, and later rows are still
                            // processed; the message shows the array's default toString, not its
                            // cell contents.
                            logger.error(new StringBuilder("解析Excel失败").append(aRow.toString()).toString());
                        }
                        rowNumOfSheet++;
                    }
                }
                numSheets++;
            }
            // One audit entry is written per import, after all sheets, not one per row.
            bussinessLogger.log(LOG_TYPE, userId, new StringBuilder("导入excel,导入者:").append(userId).toString());
            return;
        } catch (Exception e) {
            logger.error("解析Excel失败", e);
            throw e;
        } finally {
            // The stream is closed here on success and on failure, so callers need not close it.
            is.close();
        }
    }

    /**
     * Looks a name up in tf_tt_users and returns the first match as {id, name}, or {null, null}
     * when none matches. Database errors are rethrown and handled by importExcel's per-row catch.
     */
    private String[] getUserIdByExcelCell(String cellstr) throws Exception {
        String[] usrs = new String[2];
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "";
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            sql = "select * from tf_tt_users where name=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, cellstr);
            rs = ps.executeQuery();
            if (rs.next()) {
                usrs[0] = rs.getString("id");
                usrs[1] = cellstr;
            }
        } catch (Exception e) {
            logger.error("", e);
            throw e;
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
        return usrs;
    }

    public void removeByMoId(String moId) throws Exception {
        // A string literal is interned, so this monitor is the same object in save,
        // addResponsibleInfo, removeById and any other code in the JVM that synchronizes on
        // "lock".
        synchronized ("lock") {
            Connection conn = null;
            PreparedStatement ps = null;
            String sql = "";
            try {
                conn = dataSource.getConnection();
                sql = "delete from tf_tt_alarm_responsible where mo_id=?";
                ps = conn.prepareStatement(sql);
                ps.setString(1, moId);

                // Deletes every row for the MO, then drops the node's entry from the tree, then
                // writes the audit entry; a database error stops before the tree is touched.
                ps.executeUpdate();
                removeNode(moId);

                bussinessLogger.log(LOG_TYPE, moId, new StringBuilder("删除对象责任人:").append(moId).toString());
            } catch (Exception e) {
                logger.error("", e);
                throw e;
            } finally {
                BeanUtil.closeResource(ps, conn);
            }
        }
    }

    public void removeById(String id) throws Exception {
        // Serialized with the other writers on the shared "lock" monitor.
        synchronized ("lock") {
            Connection conn = null;
            PreparedStatement ps = null;
            String sql = "";
            ResultSet rs = null;
            try {
                conn = dataSource.getConnection();
                String moId = null;
                // The row's mo_id is read first because the tree and the audit entry are keyed by
                // MO, not by row id.
                sql = "select * from tf_tt_alarm_responsible where id=?";
                ps = conn.prepareStatement(sql);
                ps.setString(1, id);
                rs = ps.executeQuery();
                if (rs.next()) {
                    moId = rs.getString("MO_ID");
                }
                // An unknown id returns without deleting or logging; the finally block still
                // closes the connection.
                if (moId == null || moId.equals("")) {
                    return;
                }
                rs.close();
                ps.close();
                sql = "delete from tf_tt_alarm_responsible where id=?";
                ps = conn.prepareStatement(sql);
                ps.setString(1, id);

                ps.executeUpdate();
                removeNode(moId);

                bussinessLogger.log(LOG_TYPE, moId, new StringBuilder("删除对象责任人:").append(moId)
                        .toString());
            } catch (Exception e) {
                logger.error("", e);
                throw e;
            } finally {
                BeanUtil.closeResource(ps, conn);
            }
        }
    }

    /*
     * 更新对象责任人
     */
    public void save(ResponsibleInfo info) throws Exception {
        // Upserts one assignment in a transaction. The row is looked up by mo_id, and also by id
        // when info carries one; a match is updated, otherwise a row with a fresh UUID is
        // inserted. The tree is patched only after the commit.
        synchronized ("lock") {
            if (info == null || info.getMoId() == null || info.getMoId().equals("")) {
                return;
            }

            Connection conn = null;
            PreparedStatement ps = null;
            String sql = "";
            ResultSet rs = null;
            String id = "";
            try {
                boolean isHave = false;
                conn = dataSource.getConnection();
                conn.setAutoCommit(false);

                sql = "select * from tf_tt_alarm_responsible where mo_Id=?";
                // When info has an id, both mo_id and id must match; if none does, a new row is
                // inserted.
                if (info.getId() != null && !info.getId().equals("")) {
                    sql = new StringBuilder(String.valueOf(sql)).append(" and id=?").toString();
                }
                ps = conn.prepareStatement(sql);
                ps.setString(1, info.getMoId());
                if (info.getId() != null && !info.getId().equals("")) {
                    ps.setString(2, info.getId());
                }
                rs = ps.executeQuery();
                if (rs.next()) {
                    isHave = true;
                    id = rs.getString("id");
                    // The found row's id is copied into info, so the update below targets exactly
                    // that row.
                    info.setId(id);
                }
                rs.close();
                ps.close();
                if (!isHave) {
                    // Neither the insert nor the update writes ctime.
                    sql = "insert into tf_tt_alarm_responsible(id,mo_id,responsible1,responsible2,responsible3,responsible4,responsible5,responsible6,responsible7,responsible8,ISCHILD) values(?,?,?,?,?,?,?,?,?,?,?)";
                    ps = conn.prepareStatement(sql);
                    // The new UUID is stored in info before the insert, so the caller sees the id
                    // of the created row.
                    UUID uid = UUID.randomUUID();
                    info.setId(uid.toString());
                    ps.setString(1, uid.toString());
                    ps.setString(2, info.getMoId());
                    ps.setString(3, info.getResponsible1());
                    ps.setString(4, info.getResponsible2());
                    ps.setString(5, info.getResponsible3());
                    ps.setString(6, info.getResponsible4());
                    ps.setString(7, info.getResponsible5());
                    ps.setString(8, info.getResponsible6());
                    ps.setString(9, info.getResponsible7());
                    ps.setString(10, info.getResponsible8());
                    ps.setInt(11, info.isChild() ? 1 : 0);
                    ps.executeUpdate();
                } else {
                    sql = "update tf_tt_alarm_responsible set responsible1=?,responsible2=?,responsible3=?,responsible4=?,responsible5=?,responsible6=?,responsible7=?,responsible8=?,ISCHILD=? where id=?";
                    ps = conn.prepareStatement(sql);
                    ps.setString(1, info.getResponsible1());
                    ps.setString(2, info.getResponsible2());
                    ps.setString(3, info.getResponsible3());
                    ps.setString(4, info.getResponsible4());
                    ps.setString(5, info.getResponsible5());
                    ps.setString(6, info.getResponsible6());
                    ps.setString(7, info.getResponsible7());
                    ps.setString(8, info.getResponsible8());
                    ps.setInt(9, info.isChild() ? 1 : 0);
                    ps.setString(10, info.getId());
                    ps.executeUpdate();
                }
                // Committing before putNodetoTree keeps the tree from showing data that could
                // still be rolled back.
                conn.commit();
                // 更新内存树
                putNodetoTree(info.getMoId(), info);
                // ctime is set on info after it was handed to the tree, so the time is the moment
                // of saving rather than a database value.
                info.setCtime(System.currentTimeMillis());
                bussinessLogger.log(LOG_TYPE, info.getMoId(), new StringBuilder("修改对象责任人:").append(ToStringBuilder.reflectionToString(info))
                        .toString());
            } catch (Exception e) {
                // Rollback is attempted only when a connection was obtained; the original
                // exception is then rethrown.
                if (conn != null) {
                    conn.rollback();
                }
                logger.error("", e);
                throw e;
            } finally {
                // Auto-commit is restored before the connection goes back through closeResource.
                if (conn != null) {
                    conn.setAutoCommit(true);
                }
                BeanUtil.closeResource(ps, conn);
            }
        }
    }

    /*
     * 插入责任人信息
     */
    public boolean addResponsibleInfo(String userId, String moId, int type) {
        // Inserts a new assignment naming one user for an MO, marked recursive. Each call inserts
        // a row without checking for an existing one. Returns false for a null or empty userId or
        // moId, or on any error, and true otherwise.
        synchronized ("lock") {

            if (userId == null || "".equals(userId)) {
                return false;
            }

            if (moId == null || "".equals(moId)) {
                return false;
            }

            Connection conn = null;
            PreparedStatement ps = null;
            // ISCHILD is fixed at 1 in the SQL, matching info.setChild(true) below.
            String sql = "insert into tf_tt_alarm_responsible(id,mo_id, responsible1,responsible3,responsible5,ISCHILD) values(?,?,?,?,?,1) ";

            try {
                ResponsibleInfo info = new ResponsibleInfo();
                UUID uid = UUID.randomUUID();
                info.setId(uid.toString());
                info.setMoId(moId);
                info.setChild(true);
                // type 1 fills slot 1, type 2 slot 3 and type 3 slot 5. Any other type inserts a
                // row with all three slots null.
                if (type == 1) {
                    info.setResponsible1(userId);
                }
                if (type == 2) {
                    info.setResponsible3(userId);
                }
                if (type == 3) {
                    info.setResponsible5(userId);
                }
                conn = dataSource.getConnection();
                ps = conn.prepareStatement(sql);

                ps.setString(1, uid.toString());
                ps.setString(2, info.getMoId());
                ps.setString(3, info.getResponsible1());
                ps.setString(4, info.getResponsible3());
                ps.setString(5, info.getResponsible5());
                ps.executeUpdate();
                // 更新内存树
                putNodetoTree(info.getMoId(), info);

                bussinessLogger.log(LOG_TYPE, moId, new StringBuilder("新增对象责任人:").append(ToStringBuilder.reflectionToString(info))
                        .toString());

            } catch (Exception e) {
                logger.error("addResponsibleInfo", e);
                return false;
            } finally {
                BeanUtil.closeResource(ps, conn);
            }
        }
        return true;
    }

    /**
     * Counts audit entries of type 'responsible' matching the optional user, date and path
     * filters. It uses the same filter SQL as getLogInfoListByLogType, so both agree for paging.
     */
    public int getLogInfoListCount(String userId, String path, String startTime, String endTime) throws Exception {

        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "";
        ResultSet rs = null;
        int count = 0;
        try {
            conn = this.dataSource.getConnection();
            // A null connection yields 0 rather than an exception.
            if (conn == null) {
                return 0;
            }
            // The subquery attaches each entry's MO path by joining object_id to tf_tt_mo.
            sql = "select count(*) from ( select l.user_id, l.object_id, l.operate_time, l.do_what, (select path from tf_tt_mo where id = l.object_id) as path from tl_tt_log l  where l.log_type = 'responsible'";

            // userId is matched as a substring through LIKE '%userId%'.
            if ((userId != null) && (!"".equals(userId))) {
                sql = new StringBuilder(String.valueOf(sql)).append(" and user_id like ?").toString();
            }
            if ((startTime != null) && (!"".equals(startTime))) {
                sql = new StringBuilder(String.valueOf(sql)).append(" and l.operate_time>=to_date(?,'yyyy-mm-dd')").toString();
            }
            if ((endTime != null) && (!"".equals(endTime))) {
                // The end date is exclusive of the following day: adding 1 to an Oracle date moves
                // it one day on, so the whole end day is included.
                sql = new StringBuilder(String.valueOf(sql)).append(" and l.operate_time<to_date(?,'yyyy-mm-dd') + 1").toString();
            }
            // Example: path "1.3" matches "1.3" and "1.3.5" but not "1.30". Entries whose object
            // has no MO path are also kept.
            sql = new StringBuilder(String.valueOf(sql)).append(" ) tt where tt.path like ? or tt.path = ? or tt.path is null").toString();
            ps = conn.prepareStatement(sql);
            // Parameters are bound in the same order the optional conditions were appended; the
            // two sequences must stay aligned.
            int index = 1;
            if ((userId != null) && (!"".equals(userId))) {
                ps.setString(index++, "%" + userId + "%");
            }
            if ((startTime != null) && (!"".equals(startTime))) {
                ps.setString(index++, startTime);
            }
            if ((endTime != null) && (!"".equals(endTime))) {
                ps.setString(index++, endTime);
            }
            ps.setString(index++, String.valueOf(path) + ".%");
            ps.setString(index, String.valueOf(path));

            rs = ps.executeQuery();
            if (rs.next())
                count = rs.getInt(1);
        } catch (Exception e) {
            this.logger.error("", e);
            throw e;
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
        return count;
    }

    /**
     * Returns one page of the audit entries that getLogInfoListCount counts, built with the same
     * filters. Returns null when no connection is obtained.
     */
    public List<LogInfo> getLogInfoListByLogType(String userId, String path, int start, int limit, String startTime, String endTime)
            throws Exception {
        List<LogInfo> list = new ArrayList<LogInfo>();
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "";
        ResultSet rs = null;
        LogInfo info = null;
        try {
            conn = this.dataSource.getConnection();
            if (conn == null) {
                return null;
            }

            sql = "select * from ( select l.user_id, l.object_id, l.operate_time, l.do_what, (select path from tf_tt_mo where id = l.object_id) as path from tl_tt_log l  where l.log_type = 'responsible'";

            if ((userId != null) && (!"".equals(userId))) {
                sql = new StringBuilder(String.valueOf(sql)).append(" and user_id like ?").toString();
            }
            if ((startTime != null) && (!"".equals(startTime))) {
                sql = new StringBuilder(String.valueOf(sql)).append(" and l.operate_time>=to_date(?,'yyyy-mm-dd')").toString();
            }
            if ((endTime != null) && (!"".equals(endTime))) {
                sql = new StringBuilder(String.valueOf(sql)).append(" and l.operate_time<to_date(?,'yyyy-mm-dd')+1").toString();
            }
            sql = new StringBuilder(String.valueOf(sql)).append(" ) tt where tt.path like ? or tt.path = ? or tt.path is null").toString();

            // Oracle ROWNUM paging keeps rows numbered start+1 through start+limit; e.g. start 20
            // with limit 10 gives rows 21 to 30.
            sql = new StringBuilder("SELECT t2.* from (SELECT ROWNUM NO,T.* from (").append(sql).append(") T WHERE ROWNUM <=")
                    .append(start + limit).append(") T2 WHERE NO>").append(start).toString();
            ps = conn.prepareStatement(sql);

            int index = 1;
            if ((userId != null) && (!"".equals(userId))) {
                ps.setString(index++, "%" + userId + "%");
            }
            if ((startTime != null) && (!"".equals(startTime))) {
                ps.setString(index++, startTime);
            }
            if ((endTime != null) && (!"".equals(endTime))) {
                ps.setString(index++, endTime);
            }
            ps.setString(index++, String.valueOf(path) + ".%");
            ps.setString(index, String.valueOf(path));

            rs = ps.executeQuery();
            while (rs.next()) {
                info = new LogInfo();
                info.setUserId(rs.getString("user_id"));
                info.setObjectId(rs.getString("object_id"));
                info.setOperateTime(rs.getTimestamp("operate_time"));
                info.setDoWhat(rs.getString("do_what"));
                list.add(info);
            }
        } catch (Exception e) {
            this.logger.error("", e);
            throw e;
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
        return list;
    }

    /*
     * 内部处理树调整事件 更新责任人
     */

    public boolean accepts(EventObject event) {
        // Accepts only MapEvent instances whose map has type "movedNode" or "updateTreeNodePath",
        // the changes that alter MO paths and so invalidate the tree.
        if (!(event instanceof MapEvent)) {
            return false;
        }
        Map map = ((MapEvent) event).getMap();
        Object eventType = map.get("type");
        if (!"movedNode".equals(eventType) && !"updateTreeNodePath".equals(eventType)) {
            return false;
        }
        return true;
    }

    /**
     * Listener identity reported to the event center: the fully qualified class name.
     */
    public String getId() {
        return getClass().getName();
    }

    public void onEvent(EventObject event) {

        // Any accepted event rebuilds the whole tree from the table, because moved nodes change
        // the paths the tree is keyed by.
        loadTree();
    }

    /**
     * Loads the stored rows for a comma-separated list of MO ids. A failure is only logged and
     * returns the rows read so far. MOs without a row simply contribute nothing.
     */
    public List<ResponsibleInfo> getResponsibleInfoByMoIds(String moIdStr) {
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = " SELECT * FROM TF_TT_ALARM_RESPONSIBLE WHERE MO_ID IN (?) ";
        List<ResponsibleInfo> result = new ArrayList<ResponsibleInfo>();
        String t = "";
        // Placeholders are built from the id count: "a,b,c" becomes "IN (?,?,?)", replacing the
        // single "?" in the template, and each id is then bound as its own parameter.
        String[] moIds = moIdStr.split(",");
        for ( int i = 0; i < moIds.length; i++ ) {
            t += "?";
            if ( i != moIds.length - 1 ) {
                t += ",";
            }
        }
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql.replace("?", t));
            for ( int i = 0; i < moIds.length; i++ ) {
                ps.setString(i + 1, moIds[i]);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                ResponsibleInfo info = new ResponsibleInfo();
                info.setId(rs.getString("id"));
                info.setMoId(rs.getString("mo_id"));
                info.setResponsible1(rs.getString("responsible1"));
                info.setResponsible2(rs.getString("responsible2"));
                info.setResponsible3(rs.getString("responsible3"));
                info.setResponsible4(rs.getString("responsible4"));
                info.setResponsible5(rs.getString("responsible5"));
                info.setResponsible6(rs.getString("responsible6"));
                info.setResponsible7(rs.getString("responsible7"));
                info.setResponsible8(rs.getString("responsible8"));
                Timestamp ts = rs.getTimestamp("ctime");
                if ( ts != null ) {
                    info.setCtime(ts.getTime());
                }
                info.setChild(rs.getInt("ISCHILD") == 1);

                result.add(info);
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            // Unlike the other readers here, this one passes the ResultSet to closeResource as
            // well.
            BeanUtil.closeResource(rs, ps, conn);
        }
        return result;
    }

}
