/*
 * Reads the object-model configuration from relational tables through a JDBC DataSource. It loads
 * type metadata (attributes, performance items, statistics and methods) and managed-object (MO)
 * rows together with their name/value attributes. Metadata is built by stepping through a master
 * result set of types and pulling matching rows from detail result sets sorted the same way. Each
 * type is then linked to its parent through EXTEND, and inherited members are copied down to it.
 * MO lookups map one TF_TT_MO row to a MoInfo, load its attributes through a second prepared
 * statement, and attach metadata by type. Database lookups open and close their own connection,
 * and most of them log SQL errors and return null or an empty result.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBConfigManagerImpl implements ConfigManager {
    /**
     * Injected DataSource; setSource must be called before any database lookup, because each
     * lookup takes a fresh connection from it and releases it through BeanUtil.closeResource in a
     * finally block.
     */
    private DataSource source = null;
    /**
     * Shared by seekType to compare a wanted type with the TYPE column of detail rows; the merge
     * there only works if this comparator orders type names the same way the queries' ORDER BY
     * TYPE does.
     */
    private static final ChineseComparator comparator = new ChineseComparator();
    private Log logger = LogFactory.getLog(getClass());
    private static final String metaSQL = "SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,"
            + "SNAP_STORE,statistic FROM TD_TT_METADATA ORDER BY TYPE";
    private static final String attMetaSQL = "SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM "
            + "TD_TT_ATTRIBUTE_METADATA ORDER BY TYPE,ORDER_NO";
    private static final String pfmMetaSQL = "SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,"
            + "precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA ORDER BY TYPE, ORDER_NO";
    private static final String statMetaSQL = "select type,name,caption,description,performanceName,modes,method,fieldname,"
            + "extend from td_tt_statistic_metadata ORDER BY TYPE, ORDER_NO";
    private static final String moSQL = "SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
            + "state_notes,lock_notes,sort_index,entry_time FROM TF_TT_MO ORDER BY TYPE, ID";
    private static final String attributeSQL = "SELECT M.TYPE,A.MO_ID,A.NAME,A.VALUE FROM TF_TT_ATTRIBUTE A,"
            + " TF_TT_MO M WHERE A.MO_ID = M.ID ORDER BY M.TYPE, M.ID";
    private static final String connectionSQL = "SELECT FROM_MO_ID,TO_MO_ID,TYPE,DIRECTION,NAME FROM TF_TT_CONNECTION ORDER BY FROM_MO_ID";
    private static final String methodMetaSQL = "SELECT type,name,caption,script,parameters,parallel,extend FROM TD_TT_METHOD_METADATA order by type,order_no";

    /**
     * Plain setter with no validation; a null source makes every later lookup fail with a
     * NullPointerException when it asks for a connection.
     */
    public void setSource(DataSource source) {
        this.source = source;
    }

    /**
     * This and the other write, tree-model and view-model operations below that throw
     * UnsupportedOperationException make this implementation read-only; callers must route changes
     * elsewhere.
     */
    public void addPlugin(ConfigManagerPlugin cpin) {
        throw new UnsupportedOperationException();
    }

    public MoInfo removeMo(String dotId, char flag) throws UpdateException {
        throw new UnsupportedOperationException();
    }

    public MetadataInfo createMetadata(MetadataInfo metadataInfo)
            throws UpdateException {
        throw new UnsupportedOperationException();
    }

    public MetadataInfo removeMetadata(String type) throws UpdateException {
        throw new UnsupportedOperationException();
    }

    public MetadataInfo updateMetadata(MetadataInfo metadataInfo)
            throws UpdateException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns every metadata type, already linked to its parent and with inherited members merged;
     * the array order follows HashMap iteration, so callers must not rely on it.
     */
    public MetadataInfo[] findAllMetadata() {
        Map<String, MetadataInfo> allMeta = _findAllMetadata();
        MetadataInfo[] metas = new MetadataInfo[allMeta.size()];
        allMeta.values().toArray(metas);
        return metas;
    }

    /**
     * Loads all types in one pass, then links parents and children; the map is keyed by type name
     * and holds exactly one MetadataInfo instance per type, which findBaseMetadata depends on for
     * its identity comparisons.
     */
    private Map<String, MetadataInfo> _findAllMetadata() {
        Map<String, List<String>> meta2Children = new HashMap();
        // getAllMetadatas fills meta2Children (parent type to list of child types) as a side
        // effect while it builds the map.
        Map<String, MetadataInfo> allMeta = getAllMetadatas(meta2Children);
        // Linking has to wait until every type is loaded, because a child row may be read before
        // its parent row.
        makeRelation(allMeta, meta2Children);
        return allMeta;
    }

    /**
     * Loads the given type and every ancestor up the EXTEND chain, then links and merges them, so
     * the returned metadata carries inherited performances, statistics, attributes and methods.
     * Returns null when the type has no row or when a SQL error occurs.
     */
    public MetadataInfo findMetadataByType(String type) {
        Connection con = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        PreparedStatement ps4 = null;
        PreparedStatement ps5 = null;

        ResultSet metaRS = null;
        ResultSet attMetaRS = null;
        ResultSet pfmMetaRS = null;
        ResultSet methodMetaRS = null;
        ResultSet statMetaRS = null;
        Map<String, List<String>> meta2Children = new HashMap();
        Map<String, MetadataInfo> allMeta = new HashMap();
        try {
            con = this.source.getConnection();

            ps1 = con
                    .prepareStatement("SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,"
                            + "SNAP_STORE,statistic FROM TD_TT_METADATA where type=?");

            ps2 = con
                    .prepareStatement("SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM "
                            + "TD_TT_ATTRIBUTE_METADATA where type=? ORDER BY ORDER_NO");

            ps3 = con
                    .prepareStatement("SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,"
                            + "precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA where type=? ORDER BY ORDER_NO");

            ps4 = con
                    .prepareStatement("SELECT type,name,caption,script,parameters,parallel,extend FROM "
                            + "TD_TT_METHOD_METADATA where type=? order by order_no");

            ps5 = con
                    .prepareStatement("select type,name,caption,description,performanceName,modes,method,fieldname,"
                            + "extend from td_tt_statistic_metadata where type=? ORDER BY ORDER_NO");

            // Walks upward one level per pass. For example, with C extends B and B extends A, the
            // passes load C, then B, then A, and stop when A's EXTEND is null or empty.
            String _type = type;
            while ((_type != null) && (_type.length() > 0)) {
                ps1.setString(1, _type);
                // Re-executing a prepared statement closes the result set it produced on the
                // previous pass, so each pass reads only the rows for the current type.
                metaRS = ps1.executeQuery();

                ps2.setString(1, _type);
                attMetaRS = ps2.executeQuery();

                ps3.setString(1, _type);
                pfmMetaRS = ps3.executeQuery();

                ps4.setString(1, _type);
                methodMetaRS = ps4.executeQuery();

                ps5.setString(1, _type);
                statMetaRS = ps5.executeQuery();

                // makeMetadata advances metaRS onto its single row; a null result means the type
                // (or an ancestor named in EXTEND) has no metadata row, and the walk stops there.
                MetadataInfo metaInfo = makeMetadata(metaRS, meta2Children);
                if (metaInfo == null) {
                    break;
                }
                makeAttributeMetadata(metaInfo, attMetaRS);
                makePerformanceMetadata(metaInfo, pfmMetaRS);
                makeMethodMetadata(metaInfo, methodMetaRS);

                makeStatisticMetadata(metaInfo, statMetaRS);
                allMeta.put(metaInfo.getType(), metaInfo);

                // Reads column 3 (EXTEND) from the row makeMetadata just moved onto, giving the
                // parent type for the next pass.
                _type = metaRS.getString(3);
            }

            // Only the chain itself was loaded, so meta2Children holds exactly the child-to-parent
            // links along it, and merging runs from the top ancestor down.
            makeRelation(allMeta, meta2Children);
            // Looks up the requested type rather than the last one loaded, which is the topmost
            // ancestor.
            return allMeta.get(type);
        } catch (SQLException ex) {
            this.logger.error("", ex);
            return null;
        } finally {
            // Closing the statements also closes any result sets they still hold, so the result
            // sets are not listed separately.
            BeanUtil.closeResource(new Object[]{ps1, ps2, ps3, ps4, ps5, con});
        }
    }

    /**
     * Returns the given type followed by all of its descendants, found level by level through the
     * EXTEND column. Every entry is linked to its loaded ancestors. Returns an empty array when
     * the type is unknown or a SQL error occurs.
     */
    public MetadataInfo[] findMetadataByTypeExt(String type) {
        Connection con = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        PreparedStatement ps4 = null;
        PreparedStatement ps5 = null;

        ResultSet metaRS = null;
        ResultSet attMetaRS = null;
        ResultSet pfmMetaRS = null;
        ResultSet methodMetaRS = null;
        ResultSet statMetaRS = null;
        Map<String, List<String>> meta2Children = new HashMap();
        Map<String, MetadataInfo> allMeta = new HashMap();
        try {
            con = this.source.getConnection();

            ps1 = con
                    .prepareStatement("SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,"
                            + "SNAP_STORE,statistic FROM TD_TT_METADATA where type=?");

            ps2 = con
                    .prepareStatement("SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM "
                            + "TD_TT_ATTRIBUTE_METADATA where type=? ORDER BY ORDER_NO");

            ps3 = con
                    .prepareStatement("SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,"
                            + "precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA where type=? ORDER BY ORDER_NO");

            ps4 = con
                    .prepareStatement("SELECT type,name,caption,script,parameters,parallel,extend FROM "
                            + "TD_TT_METHOD_METADATA where type=? order by order_no");

            ps5 = con
                    .prepareStatement("select type,name,caption,description,performanceName,modes,method,fieldname,"
                            + "extend from td_tt_statistic_metadata where type=? ORDER BY ORDER_NO");

            // First phase: the same upward walk as findMetadataByType, so that the ancestors of
            // the type are present in allMeta when makeRelation runs.
            String _type = type;
            while ((_type != null) && (_type.length() > 0)) {
                ps1.setString(1, _type);
                metaRS = ps1.executeQuery();

                ps2.setString(1, _type);
                attMetaRS = ps2.executeQuery();

                ps3.setString(1, _type);
                pfmMetaRS = ps3.executeQuery();

                ps4.setString(1, _type);
                methodMetaRS = ps4.executeQuery();

                ps5.setString(1, _type);
                statMetaRS = ps5.executeQuery();

                MetadataInfo metaInfo = makeMetadata(metaRS, meta2Children);
                if (metaInfo == null) {
                    break;
                }
                makeAttributeMetadata(metaInfo, attMetaRS);
                makePerformanceMetadata(metaInfo, pfmMetaRS);
                makeMethodMetadata(metaInfo, methodMetaRS);
                makeStatisticMetadata(metaInfo, statMetaRS);
                allMeta.put(metaInfo.getType(), metaInfo);

                _type = metaRS.getString(3); //extend
            }
            // ps1 is closed here because the next line reassigns it, and the finally block would
            // only close the newer statement.
            ps1.close();

            ps1 = con.prepareStatement("SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,"
                    + "SNAP_STORE,statistic FROM TD_TT_METADATA where EXTEND=?");
            //先查扩展了该对象的对象
            List<MetadataInfo> metas = new ArrayList();

            // The upward walk found no row for the requested type, so there is nothing to descend
            // from.
            if (allMeta.get(type) == null) {
                return new MetadataInfo[0];
            }
            metas.add(allMeta.get(type));

            // Breadth-first search: metas grows while it is being scanned, and the index-based
            // loop reaches the appended children too. With A having children B and C, and B having
            // child D, metas goes [A] to [A,B,C] to [A,B,C,D].
            for (int i = 0; i < metas.size(); i++) {
                ps1.setString(1, metas.get(i).getType());
                metaRS = ps1.executeQuery();

                // Each child row read here records its own EXTEND in meta2Children, so
                // makeRelation later links it to the parent it was found under.
                while (true) {
                    MetadataInfo metaInfo = makeMetadata(metaRS, meta2Children);

                    if (metaInfo == null) {
                        break;
                    }
                    _type = metaInfo.getType();

                    ps2.setString(1, _type);
                    attMetaRS = ps2.executeQuery();

                    ps3.setString(1, _type);
                    pfmMetaRS = ps3.executeQuery();

                    ps4.setString(1, _type);
                    methodMetaRS = ps4.executeQuery();

                    ps5.setString(1, _type);
                    statMetaRS = ps5.executeQuery();

                    makeAttributeMetadata(metaInfo, attMetaRS);
                    makePerformanceMetadata(metaInfo, pfmMetaRS);
                    makeMethodMetadata(metaInfo, methodMetaRS);
                    makeStatisticMetadata(metaInfo, statMetaRS);
                    allMeta.put(metaInfo.getType(), metaInfo);

                    metas.add(metaInfo);
                }

            }

            // Links the whole loaded tree at once; extendRelation recurses upward, so deeper
            // descendants also receive members that were merged into their parents.
            makeRelation(allMeta, meta2Children);

            MetadataInfo[] ms = new MetadataInfo[metas.size()];

            metas.toArray(ms);
            return ms;
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps1, ps2, ps3, ps4, ps5, con});
        }

        // Reached only after a logged SQLException, because the try block otherwise returns.
        return new MetadataInfo[0];
    }

    /**
     * Finds the nearest type that is the same as or an ancestor of every listed type. It returns
     * null for an empty array, for an unknown first type, or when some type shares no ancestor
     * with the current candidate.
     */
    public MetadataInfo findBaseMetadata(String[] types) {
        if (types.length == 0) {
            return null;
        }

        Map<String, MetadataInfo> allMeta = _findAllMetadata();

        MetadataInfo meta = allMeta.get(types[0]);
        if (meta == null) {
            return null;
        }

        // For each further type, moves the candidate up its own chain until it appears in that
        // type's chain (the type itself included). Later types therefore only ever move the
        // candidate higher.
        loop:
        for (int i = 1; i < types.length; i++) {
            MetadataInfo meta2 = allMeta.get(types[i]);

            // Example: types {D, C}, where D extends B, B extends A and C extends A. C's chain is
            // C, A; the candidate goes D (no match), then B (no match), then A (match), so A is
            // returned.
            while (meta != null) {
                MetadataInfo _meta2 = meta2;
                while (true) {
                    if (_meta2 == null) {
                        break;
                    }

                    // Identity comparison works because every instance comes from the one map
                    // built above, which holds a single object per type.
                    if (meta == _meta2) {
                        // Keeps the matched candidate and moves on to the next type.
                        continue loop;
                    }

                    _meta2 = _meta2.getExtend();
                }

                meta = meta.getExtend();
            }

            // The candidate ran past its top ancestor without meeting this type's chain; an
            // unknown types[i] also ends here, because meta2 is null and never matches.
            return null;
        }

        return meta;
    }

    /**
     * Returns true when type1 equals type2 or is one of type2's ancestors. It climbs from type2
     * one EXTEND value per query and never loads full metadata.
     */
    public boolean isBaseType(String type1, String type2) {
        if ((type1 == null) || (type2 == null)) {
            return false;
        }
        if (type1.equals(type2)) {
            return true;
        }
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = this.source.getConnection();
            ps = con.prepareStatement("select extend from td_tt_metadata where type=?");
            // Each pass replaces type2 with its parent. It stops with false at an empty or null
            // EXTEND or a missing row, and with true once the parent equals type1.
            do {
                if ((type2 == null) || (type2.length() <= 0)) {
                    return false;
                }
                ps.setString(1, type2);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    return false;
                }
                type2 = rs.getString(1);
            } while (!type1.equals(type2));

            return true;
        } catch (SQLException ex) {
            this.logger.error("", ex);
            return false;
        } finally {
            BeanUtil.closeResource(ps, con);
        }
    }

    public MoInfo createMo(MoInfo moInfo) throws UpdateException {
        throw new UnsupportedOperationException();
    }

    public MoInfo removeMo(String moDotId) throws UpdateException {
        throw new UnsupportedOperationException();
    }

    public MoInfo removeMo(short[] moId) throws UpdateException {
        throw new UnsupportedOperationException();
    }

    public MoInfo updateMo(MoInfo moInfo) throws UpdateException {
        throw new UnsupportedOperationException();
    }

    public MoInfo[] findAllMo() {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks up one MO by DN. Returns null for a null or empty DN, when no row matches, or after a
     * logged SQL error.
     */
    public MoInfo findMoByDn(String dn) {
        if ((dn == null) || (dn.length() == 0)) {
            return null;
        }

        Connection con = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        MoInfo mo = null;
        short[] path = (short[]) null;
        String type = null;
        try {
            con = this.source.getConnection();
            ps2 = con.prepareStatement("select name,value from tf_tt_attribute where mo_id=?");
            ps = con.prepareStatement("SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
                    + "state_notes,lock_notes,sort_index,entry_time,(select id from tf_tt_mo t2 where t2.path = substr(t.path, 0, instr(t.path, '.', -1, 2) -1)) ownerId FROM TF_TT_MO t where dn=?");
            ps.setString(1, dn);

            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used if several MOs share the DN.
            if (!rs.next()) { //未找到
                return null;
            }

            type = rs.getString(1);

            String id = rs.getString(2);
            String dotPath = rs.getString(3);
            path = BeanUtil.getIdbyDotId(dotPath);

            String caption = rs.getString(5);
            caption = caption == null ? "" : caption;
            int period = rs.getInt(6);
            int maxTime = rs.getInt(7);

            // Built with a null type; the metadata is attached after the connection has been
            // released, because findMetadataByType opens a connection of its own.
            mo = new MoInfo(null, id, path, caption, dn, period, maxTime);
            mo.setDescription(rs.getString(8));
            mo.setState(rs.getString(9));
            mo.setLockUser(rs.getString(10));
            mo.setStateNotes(rs.getString(11));
            mo.setLockNotes(rs.getString(12));
            mo.setSortIndex(rs.getInt(13));
            mo.setEntryTime(rs.getDate(14));
            mo.setOwnerId(rs.getString(15));

            // Uses ps2 for the attribute query while rs is still open on ps; the two statements
            // are separate, so this does not disturb rs.
            setMoAttributeByDb(mo, ps2);
        } catch (SQLException ex) {
            this.logger.error("", ex);
            return null;
        } finally {
            BeanUtil.closeResource(new Object[]{ps, ps2, con});
        }

        // mo is non-null here, because every path that leaves it null has already returned. The
        // type can still resolve to null if its metadata row is missing.
        mo.setType(findMetadataByType(type));
        return mo;
    }

    /**
     * Returns the ID of the MO stored at exactly this dotted path, or null when there is no such
     * row or after a logged SQL error.
     */
    public String findMoIdByPath(String path) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = this.source.getConnection();
            ps = con.prepareStatement("select id from tf_tt_mo where path=?");
            ps.setString(1, path);

            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps, con});
        }

        return null;
    }

    /**
     * Returns the MOs of exactly this type, with no subtypes. A null or empty type gives null,
     * while an unknown type gives an empty array.
     */
    public MoInfo[] findMoByType(String type) {
        if ((type == null) || (type.length() == 0)) {
            return null;
        }

        // Metadata is loaded once before the scan and the same instance is shared by every MO
        // returned.
        MetadataInfo meta = findMetadataByType(type);
        if (meta == null) {
            return new MoInfo[0];
        }
        Connection con = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        MoInfo mo = null;
        short[] path = (short[]) null;
        try {
            con = this.source.getConnection();
            ps2 = con.prepareStatement("select name,value from tf_tt_attribute where mo_id=?");
            ps = con.prepareStatement("SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
                    + "state_notes,lock_notes,sort_index,entry_time,(select id from tf_tt_mo t2 where t2.path = substr(t.path, 0, instr(t.path, '.', -1, 2) -1)) ownerId FROM TF_TT_MO t where type=?");
            ps.setString(1, type);

            ResultSet rs = ps.executeQuery();
            List<MoInfo> list = new ArrayList();
            while (rs.next()) {
                type = rs.getString(1);
                String id = rs.getString(2);
                String dotPath = rs.getString(3);
                path = BeanUtil.getIdbyDotId(dotPath);

                String dn = rs.getString(4);
                dn = dn == null ? "" : dn;
                String caption = rs.getString(5);
                caption = caption == null ? "" : caption;
                int period = rs.getInt(6);
                int maxTime = rs.getInt(7);

                mo = new MoInfo(meta, id, path, caption, dn, period, maxTime);
                mo.setDescription(rs.getString(8));
                mo.setState(rs.getString(9));
                mo.setLockUser(rs.getString(10));
                mo.setStateNotes(rs.getString(11));
                mo.setLockNotes(rs.getString(12));
                mo.setSortIndex(rs.getInt(13));
                mo.setEntryTime(rs.getDate(14));
                mo.setOwnerId(rs.getString(15));
                // Runs one attribute query per MO row, through the shared ps2.
                setMoAttributeByDb(mo, ps2);

                list.add(mo);
            }

            MoInfo[] moes = new MoInfo[list.size()];
            list.toArray(moes);

            return moes;
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps, ps2, con});
        }
        return new MoInfo[0];
    }

    /**
     * Loads the name/value rows for the MO's id into it; ps must be the attribute query that takes
     * mo_id as its only parameter. Re-executing ps closes the attribute result set of the previous
     * MO.
     */
    private void setMoAttributeByDb(MoInfo mo, PreparedStatement ps)
            throws SQLException {
        ps.setString(1, mo.getId());

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            mo.setAttribute(rs.getString(1), rs.getString(2));
        }
    }

    /**
     * Like findMoByType, but covers the type and all descendant types from findMetadataByTypeExt.
     * Results are grouped in that breadth-first type order, and each MO carries the metadata of
     * its own type.
     */
    public MoInfo[] findMoByTypeExt(String type) {
        if ((type == null) || (type.length() == 0)) {
            return null;
        }

        MetadataInfo[] metas = findMetadataByTypeExt(type);
        if (metas.length == 0) {
            return new MoInfo[0];
        }
        Connection con = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        MoInfo mo = null;
        short[] path = (short[]) null;

        List<MoInfo> list = new ArrayList();
        try {
            con = this.source.getConnection();
            ps2 = con.prepareStatement("select name,value from tf_tt_attribute where mo_id=?");
            ps = con.prepareStatement("SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
                    + "state_notes,lock_notes,sort_index,entry_time,(select id from tf_tt_mo t2 where t2.path = substr(t.path, 0, instr(t.path, '.', -1, 2) -1)) ownerId FROM TF_TT_MO t where type=?");
            // One query per type, reusing the same statement; metas[i] is attached directly
            // because each result set contains only rows of that type.
            for (int i = 0; i < metas.length; i++) {
                ps.setString(1, metas[i].getType());

                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    type = rs.getString(1);
                    String id = rs.getString(2);
                    String dotPath = rs.getString(3);
                    path = BeanUtil.getIdbyDotId(dotPath);

                    String dn = rs.getString(4);
                    dn = dn == null ? "" : dn;
                    String caption = rs.getString(5);
                    caption = caption == null ? "" : caption;
                    int period = rs.getInt(6);
                    int maxTime = rs.getInt(7);

                    mo = new MoInfo(metas[i], id, path, caption, dn, period,
                            maxTime);
                    mo.setDescription(rs.getString(8));
                    mo.setState(rs.getString(9));
                    mo.setLockUser(rs.getString(10));
                    mo.setStateNotes(rs.getString(11));
                    mo.setLockNotes(rs.getString(12));
                    mo.setSortIndex(rs.getInt(13));
                    mo.setEntryTime(rs.getDate(14));
                    setMoAttributeByDb(mo, ps2);
                    mo.setOwnerId(rs.getString(15));

                    list.add(mo);
                }
            }

            MoInfo[] moes = new MoInfo[list.size()];
            list.toArray(moes);

            return moes;
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps, ps2, con});
        }
        return new MoInfo[0];
    }

    /**
     * Looks up one MO by ID. A null DN is turned into an empty string, and the metadata is
     * attached after the connection is closed, as in findMoByDn.
     */
    public MoInfo findMoById(String dotId) {
        if ((dotId == null) || (dotId.length() == 0)) {
            return null;
        }

        Connection con = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        MoInfo mo = null;
        short[] path = (short[]) null;
        String type = null;
        try {
            con = this.source.getConnection();
            ps2 = con.prepareStatement("select name,value from tf_tt_attribute where mo_id=?");
            ps = con.prepareStatement("SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
                    + "state_notes,lock_notes,sort_index,entry_time,(select id from tf_tt_mo t2 where t2.path = substr(t.path, 0, instr(t.path, '.', -1, 2) -1)) ownerId FROM TF_TT_MO t where id=?");
            ps.setString(1, dotId);

            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }

            type = rs.getString(1);

            String id = rs.getString(2);
            String dotPath = rs.getString(3);
            path = BeanUtil.getIdbyDotId(dotPath);

            String dn = rs.getString(4);
            dn = dn == null ? "" : dn;
            String caption = rs.getString(5);
            caption = caption == null ? "" : caption;
            int period = rs.getInt(6);
            int maxTime = rs.getInt(7);

            mo = new MoInfo(null, id, path, caption, dn, period, maxTime);
            mo.setDescription(rs.getString(8));
            mo.setState(rs.getString(9));
            mo.setLockUser(rs.getString(10));
            mo.setStateNotes(rs.getString(11));
            mo.setLockNotes(rs.getString(12));
            mo.setSortIndex(rs.getInt(13));
            mo.setEntryTime(rs.getDate(14));
            mo.setOwnerId(rs.getString(15));
            setMoAttributeByDb(mo, ps2);
        } catch (SQLException ex) {
            this.logger.error("", ex);
            return null;
        } finally {
            BeanUtil.closeResource(new Object[]{ps, ps2, con});
        }

        mo.setType(findMetadataByType(type));
        return mo;
    }

    /**
     * Converts the numeric path to its dotted string through BeanUtil and delegates, so both forms
     * of path lookup share one query.
     */
    public MoInfo findMoByPath(short[] path) {
        String path2 = BeanUtil.getDotIdbyId(path);
        return findMoByPath(path2);
    }

    /**
     * Looks up one MO by its exact dotted PATH and returns null for an empty path, a missing row
     * or a SQL error.
     */
    public MoInfo findMoByPath(String path) {
        if ((path == null) || (path.length() == 0)) {
            return null;
        }

        Connection con = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        MoInfo mo = null;
        short[] _path = (short[]) null;
        String type = null;
        try {
            con = this.source.getConnection();
            ps2 = con.prepareStatement("select name,value from tf_tt_attribute where mo_id=?");
            ps = con.prepareStatement("SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
                    + "state_notes,lock_notes,sort_index,entry_time,(select id from tf_tt_mo t2 where t2.path = substr(t.path, 0, instr(t.path, '.', -1, 2) -1)) ownerId FROM TF_TT_MO t where path=?");
            ps.setString(1, path);

            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }

            type = rs.getString(1);

            String id = rs.getString(2);
            String dotPath = rs.getString(3);
            _path = BeanUtil.getIdbyDotId(dotPath);

            String dn = rs.getString(4);
            dn = dn == null ? "" : dn;
            String caption = rs.getString(5);
            caption = caption == null ? "" : caption;
            int period = rs.getInt(6);
            int maxTime = rs.getInt(7);

            mo = new MoInfo(null, id, _path, caption, dn, period, maxTime);
            mo.setDescription(rs.getString(8));
            mo.setState(rs.getString(9));
            mo.setLockUser(rs.getString(10));
            mo.setStateNotes(rs.getString(11));
            mo.setLockNotes(rs.getString(12));
            mo.setSortIndex(rs.getInt(13));
            mo.setEntryTime(rs.getDate(14));
            mo.setOwnerId(rs.getString(15));
            setMoAttributeByDb(mo, ps2);
        } catch (SQLException ex) {
            this.logger.error("", ex);
            return null;
        } finally {
            BeanUtil.closeResource(new Object[]{ps, ps2, con});
        }

        mo.setType(findMetadataByType(type));
        return mo;
    }

    public MoInfo[] findMoByFilter(MoFilter filter) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the direct children of an MO. It resolves the owner's path, matches every path below
     * it with LIKE, and keeps only the rows exactly one level down.
     */
    public MoInfo[] findMoByOwnerMo(String ownerMoId) {
        String ownerMoPath = findMoPathById(ownerMoId);
        if (ownerMoPath == null) {
            return new MoInfo[0];
        }
        // The trailing .% keeps the owner's own row out of the match and also stops a sibling path
        // that merely begins with the same digits from matching.
        String pathStart = ownerMoPath + ".%";

        // Counts the owner's dot-separated segments; for example, 1.5 gives 2.
        int ownerPathDepth = ownerMoPath.split("[.]").length;
        Connection con = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        MoInfo mo = null;
        short[] path = (short[]) null;
        try {
            con = this.source.getConnection();
            ps2 = con.prepareStatement("select name,value from tf_tt_attribute where mo_id=?");
            ps = con.prepareStatement("SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
                    + "state_notes,lock_notes,sort_index,entry_time FROM TF_TT_MO t where path like ? order by type");
            ps.setString(1, pathStart);

            ResultSet rs = ps.executeQuery();

            List<MoInfo> list = new ArrayList();

            MetadataInfo meta = null;
            while (rs.next()) {
                String type = rs.getString(1);
                String id = rs.getString(2);
                String dotPath = rs.getString(3);
                path = BeanUtil.getIdbyDotId(dotPath);

                if (path.length != 2 + ownerPathDepth) {
                    continue;
                }
                String dn = rs.getString(4);
                dn = dn == null ? "" : dn;
                String caption = rs.getString(5);
                caption = caption == null ? "" : caption;
                int period = rs.getInt(6);
                int maxTime = rs.getInt(7);

                // The rows are ordered by type, so metadata is looked up only when the type
                // changes from the previous row. Each lookup costs a separate connection through
                // findMetadataByType.
                if ((meta == null) || (!meta.getType().equals(type))) {
                    meta = findMetadataByType(type);
                }
                mo = new MoInfo(meta, id, path, caption, dn, period, maxTime);
                mo.setDescription(rs.getString(8));
                mo.setState(rs.getString(9));
                mo.setLockUser(rs.getString(10));
                mo.setStateNotes(rs.getString(11));
                mo.setLockNotes(rs.getString(12));
                mo.setSortIndex(rs.getInt(13));
                mo.setEntryTime(rs.getDate(14));
                setMoAttributeByDb(mo, ps2);
                // The owner is set from the argument, since this query has no ownerId subquery.
                mo.setOwnerId(ownerMoId);

                list.add(mo);
            }

            MoInfo[] moes = new MoInfo[list.size()];
            list.toArray(moes);

            return moes;
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps, ps2, con});
        }
        return new MoInfo[0];
    }

    /**
     * Direct children of an MO restricted to one type; an unknown type or owner gives an empty
     * array before any MO query runs.
     */
    public MoInfo[] findMoByOwnerMo(String ownerMoId, String type) {
        MetadataInfo meta = findMetadataByType(type);
        if (meta == null) {
            return new MoInfo[0];
        }
        String ownerMoPath = findMoPathById(ownerMoId);
        if (ownerMoPath == null) {
            return new MoInfo[0];
        }

        // Puts the metadata id into the segment that follows the owner path, so the LIKE already
        // narrows the match to that type's branch. For owner path 1.5 and metadata id 3 the
        // pattern is 1.5.3.%.
        String pathStart = ownerMoPath + "." + meta.getId() + ".%";

        int ownerPathDepth = ownerMoPath.split("[.]").length;
        Connection con = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        MoInfo mo = null;
        short[] path = (short[]) null;

        try {
            con = this.source.getConnection();
            ps2 = con.prepareStatement("select name,value from tf_tt_attribute where mo_id=?");
            ps = con.prepareStatement("SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,"
                    + "state_notes,lock_notes,sort_index,entry_time FROM TF_TT_MO t where path like ? and type=?");
            ps.setString(1, pathStart);
            // The type is matched on the TYPE column as well as through the path segment.
            ps.setString(2, type);

            ResultSet rs = ps.executeQuery();

            List<MoInfo> list = new ArrayList();

            while (rs.next()) {
                type = rs.getString(1);
                String id = rs.getString(2);
                String dotPath = rs.getString(3);
                path = BeanUtil.getIdbyDotId(dotPath);

                // Same depth rule as the other overload: exactly two elements below the owner.
                if (path.length != 2 + ownerPathDepth) {
                    continue;
                }
                String dn = rs.getString(4);
                dn = dn == null ? "" : dn;
                String caption = rs.getString(5);
                caption = caption == null ? "" : caption;
                int period = rs.getInt(6);
                int maxTime = rs.getInt(7);

                mo = new MoInfo(meta, id, path, caption, dn, period, maxTime);
                mo.setDescription(rs.getString(8));
                mo.setState(rs.getString(9));
                mo.setLockUser(rs.getString(10));
                mo.setStateNotes(rs.getString(11));
                mo.setLockNotes(rs.getString(12));
                mo.setSortIndex(rs.getInt(13));
                mo.setEntryTime(rs.getDate(14));
                mo.setOwnerId(ownerMoId);
                setMoAttributeByDb(mo, ps2);

                list.add(mo);
            }

            MoInfo[] moes = new MoInfo[list.size()];
            list.toArray(moes);

            return moes;
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps, ps2, con});
        }
        return new MoInfo[0];
    }

    /**
     * Returns the stored dotted PATH for an MO id, or null when there is no row or after a logged
     * SQL error; the owner-based lookups use it to build their LIKE patterns.
     */
    private String findMoPathById(String moId) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = this.source.getConnection();
            ps = con.prepareStatement("select path from tf_tt_mo where id=?");
            ps.setString(1, moId);

            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps, con});
        }

        return null;
    }

    public DefaultTreeModel getConfigTreeModel() {
        throw new UnsupportedOperationException();
    }

    public DefaultTreeModel getMetaTreeModel() {
        throw new UnsupportedOperationException();
    }

    public ConfigViewModel getConfigViewModel() {
        throw new UnsupportedOperationException();
    }

    public ConfigViewModel getConfigViewModel(boolean hasRelation) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns only the direct subtypes of the given type, without the type itself. Each subtype is
     * linked to the type's ancestor chain, which is loaded first.
     */
    public MetadataInfo[] findMetadataByExtend(String type) {
        Connection con = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        PreparedStatement ps4 = null;
        PreparedStatement ps5 = null;

        ResultSet metaRS = null;
        ResultSet attMetaRS = null;
        ResultSet pfmMetaRS = null;
        ResultSet methodMetaRS = null;
        ResultSet statMetaRS = null;
        Map<String, List<String>> meta2Children = new HashMap();
        Map<String, MetadataInfo> allMeta = new HashMap();
        try {
            con = this.source.getConnection();
            ps1 = con.prepareStatement("SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,"
                    + "SNAP_STORE,statistic FROM TD_TT_METADATA where type=?");
            ps2 = con.prepareStatement("SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM "
                    + "TD_TT_ATTRIBUTE_METADATA where type=? ORDER BY ORDER_NO");
            ps3 = con.prepareStatement("SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,"
                    + "precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA where type=? ORDER BY ORDER_NO");

            ps4 = con.prepareStatement("SELECT type,name,caption,script,parameters,parallel,extend FROM "
                    + "TD_TT_METHOD_METADATA where type=? order by order_no");

            ps5 = con.prepareStatement("select type,name,caption,description,performanceName,modes,method,fieldname,"
                    + "extend from td_tt_statistic_metadata where type=? ORDER BY ORDER_NO");

            String _type = type;

            // Upward walk as in findMetadataByType, so that makeRelation can attach each child to
            // a fully merged parent.
            while ((_type != null) && (_type.length() > 0)) {
                ps1.setString(1, _type);
                metaRS = ps1.executeQuery();

                ps2.setString(1, _type);
                attMetaRS = ps2.executeQuery();

                ps3.setString(1, _type);
                pfmMetaRS = ps3.executeQuery();

                ps4.setString(1, _type);
                methodMetaRS = ps4.executeQuery();

                ps5.setString(1, _type);
                statMetaRS = ps5.executeQuery();

                // Unlike the other walks, this loop has no null check on the result of
                // makeMetadata.
                MetadataInfo metaInfo = makeMetadata(metaRS, meta2Children);
                makeAttributeMetadata(metaInfo, attMetaRS);
                makePerformanceMetadata(metaInfo, pfmMetaRS);
                makeMethodMetadata(metaInfo, methodMetaRS);
                makeStatisticMetadata(metaInfo, statMetaRS);
                allMeta.put(metaInfo.getType(), metaInfo);

                _type = metaRS.getString(3); //extend
            }
            ps1.close();

            // ps1 was closed just before this, for the reason given in findMetadataByTypeExt, and
            // is reopened as the EXTEND=? query.
            ps1 = con.prepareStatement("SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,"
                    + "SNAP_STORE,statistic FROM TD_TT_METADATA where EXTEND=?");
            //先查扩展了该对象的对象
            List<MetadataInfo> metas = new ArrayList();

            // Queried once for the given type, so grandchildren are not collected.
            ps1.setString(1, type);
            metaRS = ps1.executeQuery();

            // Each child row also records the given type as its parent in meta2Children.
            while (true) {
                MetadataInfo metaInfo = makeMetadata(metaRS, meta2Children);

                if (metaInfo == null) {
                    break;
                }
                _type = metaInfo.getType();

                ps2.setString(1, _type);
                attMetaRS = ps2.executeQuery();

                ps3.setString(1, _type);
                pfmMetaRS = ps3.executeQuery();

                ps4.setString(1, _type);
                methodMetaRS = ps4.executeQuery();

                ps5.setString(1, _type);
                statMetaRS = ps5.executeQuery();

                makeAttributeMetadata(metaInfo, attMetaRS);
                makePerformanceMetadata(metaInfo, pfmMetaRS);
                makeMethodMetadata(metaInfo, methodMetaRS);
                makeStatisticMetadata(metaInfo, statMetaRS);
                allMeta.put(metaInfo.getType(), metaInfo);

                metas.add(metaInfo);
            }

            makeRelation(allMeta, meta2Children);

            MetadataInfo[] ms = new MetadataInfo[metas.size()];

            metas.toArray(ms);
            // The array holds the children in the order the EXTEND query returned them; that query
            // has no ORDER BY.
            return ms;
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps1, ps2, ps3, ps4, ps5, con});
        }

        return new MetadataInfo[0];
    }

    public String getNamingPath(String moId) {
        throw new UnsupportedOperationException();
    }

    public String getNamingPathById(String id) {
        throw new UnsupportedOperationException();
    }

    public String getNamingPathByPath(short[] path) {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves an attribute reference against an MO already in memory. A quoted name such as 'abc'
     * is returned as the literal abc, and "''" gives the empty string, while a lone ' gives null.
     */
    public String getMoAttribute(MoInfo mo, String name) {
        if (name == null) {
            return null;
        }

        if (name.startsWith("'")) {
            if ((name.length() > 1) && (name.endsWith("'"))) {
                return name.substring(1, name.length() - 1);
            }
            return null;
        }

        // index > 0 means a leading dot is not treated as a path separator; a name such as .x
        // falls through to a plain attribute lookup.
        int index = name.indexOf(".");
        if (index > 0) {
            // For a.b, the value of attribute a is treated as another MO id, and b is looked up in
            // the database through the String overload. For owner.caption this means looking up
            // caption on the MO whose id is stored in owner.
            return getMoAttribute(
                    mo.getAttribute(name.substring(0, index)), name
                    .substring(index + 1));
        }
        return mo.getAttribute(name);
    }

    /**
     * Database version of the same reference rules. A null or empty id or name gives null, which
     * also ends a dotted chain as soon as an intermediate attribute is missing.
     */
    public String getMoAttribute(String moId, String name) {
        if ((moId == null) || (moId.length() == 0) || (name == null) || (name.length() == 0)) {
            return null;
        }

        if (name.startsWith("'")) {
            if ((name.length() > 1) && (name.endsWith("'"))) {
                return name.substring(1, name.length() - 1);
            }
            return null;
        }

        int index = name.indexOf(".");
        // Only the first segment is split off, and the rest recurses. For a.b.c, a is resolved on
        // moId, then b.c on that result, then c on the result of b.
        if (index > 0) {
            return getMoAttribute(
                    getMoAttribute(moId, name.substring(0, index)), name
                    .substring(index + 1));
        }

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = this.source.getConnection();
            // Reads a single stored value; when the MO has no such attribute the method returns
            // null.
            ps = con.prepareStatement("select value from tf_tt_attribute where mo_id=? and name=?");
            ps.setString(1, moId);
            ps.setString(2, name);

            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch (SQLException ex) {
            this.logger.error("", ex);
        } finally {
            BeanUtil.closeResource(new Object[]{ps, con});
        }
        return null;
    }

    public void updateConnections(ConnectionInfo[] conns) {
        throw new UnsupportedOperationException();
    }

    public void updateMoState(String moId, String state, boolean includeSub) {
        throw new UnsupportedOperationException();
    }

    public void updateMoState(String path, String state1, String state2, boolean includeSub, String notes) {
        throw new UnsupportedOperationException();
    }

    public int lockPath(String path, String lockedUser, String lockUser, boolean force) {
        throw new UnsupportedOperationException();
    }

    public int lockPath(String path, String lockedUser, String lockUser, boolean force, String notes) {
        throw new UnsupportedOperationException();
    }

    public void updateMoAttr(String moId, String attrName, String attrValue) {
        throw new UnsupportedOperationException();
    }

    public void updateMoAttr(String moId, String[] attrNames,
            String[] attrValues) {
        throw new UnsupportedOperationException();
    }

    public int getMoStateLock(String moid) {
        throw new UnsupportedOperationException();
    }

    public void stateLock(String moId, String state_lock, boolean includeSub) {
        throw new UnsupportedOperationException();
    }

    public void addMoStateLog(String id, String moId, String includeSub,
            String bstate, String lstate, String timerCtrol, String btime,
            String ltime, String notes, String bscriptid, String lscriptid) {
        throw new UnsupportedOperationException();
    }

    public void updateStateLog(String id, String time1, String time2, String lscriptId) {
        throw new UnsupportedOperationException();
    }

    public List selectMoStateLog() {
        throw new UnsupportedOperationException();
    }

    public List selectMoStateLogByMoid(String moid) {
        throw new UnsupportedOperationException();
    }

    public Map selectMoStateLogById(String id) {
        throw new UnsupportedOperationException();
    }

    public void deleteMoStateLog(String id) {
        throw new UnsupportedOperationException();
    }

    public int getNodeState(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean copyMo(String moid, String id) {
        throw new UnsupportedOperationException();
    }

    public List searchMoByType(String path, String type) {
        throw new UnsupportedOperationException();
    }

    public List searchMoByStartPath(String startPath) {
        throw new UnsupportedOperationException();
    }

    public List searchMoByCaption(String caption) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns fully linked metadata for every type whose caption contains the given text, with
     * percent and underscore in the text matched literally. It returns an empty list when nothing
     * matches or after a logged error.
     */
    public List searchMetadataByCaption(String caption) {
        List<MetadataInfo> list = new ArrayList();
        MetadataInfo metadataInfo = null;
        // Replaces percent and underscore in the stored caption with placeholder characters, so
        // that the only wildcards left in LIKE are the ones around the parameter.
        StringBuffer sql = new StringBuffer(
                " select type from td_tt_metadata where replace(replace(caption, '%', 'ψ'), '_', 'ω') like '%'||?||'%' ");

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = this.source.getConnection();
            ps = conn.prepareStatement(sql.toString());

            // The same replacement is applied to the input, so a search for 50% becomes a literal
            // match against captions containing 50%. A null caption throws inside the try and is
            // caught below, so the result is an empty list.
            ps.setString(1, caption.replaceAll("%", "ψ").replaceAll("_", "ω"));
            rs = ps.executeQuery();

            String type = "";
            Map<String, MetadataInfo> allMeta = null;
            while (rs.next()) {
                // Loads all metadata lazily, only once the first row arrives, which saves the full
                // load when nothing matches.
                if (allMeta == null) {
                    allMeta = this._findAllMetadata();
                }
                type = rs.getString(1);
                if ((type != null) && (!type.equals(""))) {
                    metadataInfo = allMeta.get(type);
                    // A type the full load did not produce is skipped rather than added as null.
                    if (metadataInfo != null) {
                        list.add(metadataInfo);
                    }
                }
            }
        } catch (Exception ex) {
            // Catches any Exception, not just SQLException, and returns whatever was collected
            // before the failure.
            this.logger.error(ex);
        } finally {
            BeanUtil.closeResource(new Object[]{rs, ps, conn});
        }

        return list;
    }

    public boolean isOnlineMoParentNode(String path) {
        throw new UnsupportedOperationException();
    }

    public List findMoByState(String state) {
        throw new UnsupportedOperationException();
    }

    public void reflush() throws Exception {
        throw new UnsupportedOperationException();
    }

    public String ChineseToBytesString(String chineseStr) {
        throw new UnsupportedOperationException();
    }

    public String bytesToChineseString(String bytesStr) {
        throw new UnsupportedOperationException();
    }

    /**
     * Delegates unchanged, so both names return the same list.
     */
    public List findAllOnlineMo() {
        return allOnlineMo();
    }

    /**
     * Returns the IDs of all MOs whose state column is '-1'. On a SQL error the same list is
     * returned, holding any IDs read before the failure.
     */
    public List allOnlineMo() {
        String sql = "select ID from tf_tt_mo t where t.state='-1'";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> allOnlineMo = new ArrayList();
        try {
            con = this.source.getConnection();
            ps = con.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                String moid = rs.getString(1);
                allOnlineMo.add(moid);
            }
            return allOnlineMo;
        } catch (SQLException e) {
            this.logger.error("查找所有下线状态对象失败！", e);
        } finally {
            BeanUtil.closeResource(new Object[]{rs, ps, con});
        }
        return allOnlineMo;
    }

    public void offlineMo(String moid, String[] offlineMoIds) {
        throw new UnsupportedOperationException();
    }

    /**
     * Loads every type in one pass: five full-table queries, each ordered by type, are read in
     * step. Each master row pulls its detail rows through seekType. Failures are logged and
     * rethrown as RuntimeException, unlike the lookups that return null.
     */
    private Map<String, MetadataInfo> getAllMetadatas(Map<String, List<String>> meta2Children) {
        Connection con = null;
        Statement metaStmt = null;
        Statement attMetaStmt = null;
        Statement pfmMetaStmt = null;
        Statement methodMetaStmt = null;
        Statement statMetaStmt = null;
        try {
            con = this.source.getConnection();

            metaStmt = con.createStatement();
            // A larger fetch size lets the driver pull rows in bigger batches, which helps these
            // full-table reads.
            metaStmt.setFetchSize(256);
            ResultSet metaRS = metaStmt
                    .executeQuery("SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,"
                            + "SNAP_STORE,statistic FROM TD_TT_METADATA ORDER BY TYPE");

            attMetaStmt = con.createStatement();
            attMetaStmt.setFetchSize(256);
            ResultSet attMetaRS = attMetaStmt
                    .executeQuery("SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM "
                            + "TD_TT_ATTRIBUTE_METADATA ORDER BY TYPE,ORDER_NO");

            pfmMetaStmt = con.createStatement();
            pfmMetaStmt.setFetchSize(256);
            ResultSet pfmMetaRS = pfmMetaStmt
                    .executeQuery("SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,"
                            + "precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA ORDER BY TYPE, ORDER_NO");

            statMetaStmt = con.createStatement();
            statMetaStmt.setFetchSize(256);
            ResultSet statMetaRS = statMetaStmt
                    .executeQuery("select type,name,caption,description,performanceName,modes,method,fieldname,"
                            + "extend from td_tt_statistic_metadata ORDER BY TYPE, ORDER_NO");

            methodMetaStmt = con.createStatement();
            methodMetaStmt.setFetchSize(256);
            ResultSet methodMetaRS = methodMetaStmt
                    .executeQuery("SELECT type,name,caption,script,parameters,parallel,extend FROM "
                            + "TD_TT_METHOD_METADATA order by type,order_no");

            Map<String, MetadataInfo> allMeta = new HashMap();

            // Relies on every detail query being ordered by type, just as the master query is. A
            // detail row whose type sorts before the current master type is skipped, so a detail
            // row with no master type is never attached.
            while (true) {
                MetadataInfo metaInfo = makeMetadata(metaRS, meta2Children);
                if (metaInfo == null) {
                    break;
                }
                makeAttributeMetadata(metaInfo, attMetaRS);
                makePerformanceMetadata(metaInfo, pfmMetaRS);
                makeMethodMetadata(metaInfo, methodMetaRS);
                makeStatisticMetadata(metaInfo, statMetaRS);
                allMeta.put(metaInfo.getType(), metaInfo);
            }

            return allMeta;
        } catch (Exception ex) {
            this.logger.error("", ex);
            throw new RuntimeException(ex);
        } finally {
            // Closing the statements also closes the five result sets opened from them.
            BeanUtil.closeResource(new Object[]{metaStmt, attMetaStmt,
                pfmMetaStmt, methodMetaStmt, statMetaStmt, con});
        }
    }

    /**
     * Advances rs by one row and builds a MetadataInfo from it, returning null once rows run out.
     * Callers treat null as the end of a scan, or as a missing type in per-type queries, and they
     * may read further columns from rs afterwards.
     */
    private MetadataInfo makeMetadata(ResultSet rs,
            Map<String, List<String>> meta2Children) throws SQLException {
        if (rs.next()) {
            String type = rs.getString(1);
            String caption = rs.getString(2);
            String extend = rs.getString(3);
            short id = rs.getShort(4);
            int period = rs.getInt(5);
            int maxTime = rs.getInt(6);
            boolean finalExtend = rs.getBoolean(7);
            String primaryKey = rs.getString(8);
            boolean snapStore = rs.getBoolean(9);

            int statistic = rs.getInt(10);

            // Records the type under its parent in meta2Children. A null EXTEND is not equal to
            // the empty string, so such a row is also recorded, under a null key, and makeRelation
            // then gives it a null parent.
            if (!"".equals(extend)) {
                List children = (List) meta2Children.get(extend);
                if (children == null) {
                    children = new ArrayList();
                }
                children.add(type);
                meta2Children.put(extend, children);
            }

            // The parent slot is left null here; makeRelation fills it in once every type in the
            // batch exists.
            MetadataInfo meta = new MetadataInfo(type, caption, null, id,
                    finalExtend, period, maxTime, primaryKey, snapStore);
            meta.setStatistic(statistic);
            return meta;
        }
        return null;
    }

    /**
     * Adds the attribute rows of meta's type from a result set ordered by type. After each row the
     * cursor is advanced, and seekType then decides whether the next row still belongs to this
     * type.
     */
    private void makeAttributeMetadata(MetadataInfo meta, ResultSet rs)
            throws SQLException {
        while (seekType(meta.getType(), rs)) {
            String name = rs.getString(2);
            String caption = rs.getString(3);
            String classInfo = rs.getString(4);
            boolean hide = rs.getBoolean(5);
            boolean passwd = rs.getBoolean(6);
            byte valueType = rs.getByte(7);
            String defaultValue = rs.getString(8);
            boolean nullAble = rs.getBoolean(9);

            AttributeMetadata attr = new AttributeMetadata(name, caption,
                    classInfo, hide, passwd, valueType, false);

            attr.setDefaultValue(defaultValue);
            attr.setNullAble(nullAble);
            meta.addAttributeMetadata(attr);
            // Moves past the row just read; seekType handles the case where this steps past the
            // last row.
            rs.next();
        }
    }

    /**
     * Adds the performance rows of meta's type in the same merge style as makeAttributeMetadata.
     * PERFORMANCE_METADATA's EXTEND column becomes the per-item extend flag that extendRelation
     * later tests.
     */
    private void makePerformanceMetadata(MetadataInfo meta, ResultSet rs)
            throws SQLException {
        while (seekType(meta.getType(), rs)) {
            String name = rs.getString(2);
            String caption = rs.getString(3);
            boolean store = rs.getBoolean(4);
            byte storeType = rs.getByte(5);
            byte storeMode = rs.getByte(6);
            boolean calculate = rs.getBoolean(7);
            String methodValue = rs.getString(8);
            String fieldName = rs.getString(9);
            boolean extend = rs.getBoolean(10);
            int precision = rs.getInt(11);
            String unit = rs.getString(12);
            boolean statistic = rs.getBoolean(13);
            byte gatherMode = rs.getByte(14);
            int decimalDigits = rs.getInt(15);
            boolean lastZero = rs.getBoolean(16);

            PerformanceMethod method = null;

            if (calculate && (methodValue != null)) {
                methodValue.length();
            }
            // The performance method is passed as null, whatever the MOTHED column holds.
            PerformanceMetadata perf = new PerformanceMetadata(name, caption,
                    store, storeType, storeMode, calculate, method, fieldName,
                    extend, statistic);

            perf.setPrecision(precision);
            perf.setDecimalDigits(decimalDigits);
            perf.setLastZero(lastZero);
            // A null unit leaves whatever default PerformanceMetadata holds in place.
            if (unit != null) {
                perf.setUnit(unit);
            }

            perf.setGatherMode(gatherMode);

            meta.addPerformanceMetadata(perf);
            rs.next();
        }
    }

    /**
     * Adds the statistic rows of meta's type in the same merge style, and then lets meta reconcile
     * its performance fields.
     */
    private void makeStatisticMetadata(MetadataInfo meta, ResultSet rs)
            throws SQLException {
        while (seekType(meta.getType(), rs)) {
            String name = rs.getString(2);
            String caption = rs.getString(3);
            String description = rs.getString(4);
            String perfName = rs.getString(5);
            int mode = rs.getInt(6);
            String method = rs.getString(7);
            String fieldName = rs.getString(8);
            boolean extend = rs.getBoolean(9);
            StatisticMetadata stat = new StatisticMetadata(name, caption, description,
                    perfName, method, fieldName, mode, extend);
            meta.addStatisticMetadata(stat);
            rs.next();
        }
        // Runs even when the type has no statistic rows, and always after performances have been
        // added, because makeStatisticMetadata is called last in every loading loop.
        meta.checkPerformanceField();
    }

    /**
     * Adds the method rows of meta's type in the same merge style as the other detail builders.
     */
    private void makeMethodMetadata(MetadataInfo meta, ResultSet rs)
            throws SQLException {
        while (seekType(meta.getType(), rs)) {
            String name = rs.getString(2);
            String caption = rs.getString(3);
            String script = rs.getString(4);
            String parameters = rs.getString(5);
            boolean parallel = rs.getBoolean(6);
            boolean extend = rs.getBoolean(7);
            MethodMetadata mm = new MethodMetadata(name, caption, script, parameters,
                    parallel, extend);
            meta.addMethodMetadata(mm);
            rs.next();
        }
    }

    /**
     * Positions rs on the first row whose type equals type and returns true, or returns false and
     * leaves the cursor on the first row that sorts after it. For rows A, A, B, D: seeking B skips
     * both A rows and returns true. After the B row is read and the cursor moves on, seeking B
     * again stops at D and returns false, which leaves D ready for a later type.
     */
    private boolean seekType(String type, ResultSet rs) throws SQLException {
        // getRow() is 0 before the first call to next(), so a fresh result set is moved onto its
        // first row here; an empty result set gives false.
        if ((rs.getRow() == 0) && (!rs.next())) {
            return false;
        }
        // Covers a cursor that an earlier caller already moved past the last row.
        if (rs.isAfterLast()) {
            return false;
        }
        int c;
        // Skips rows whose type sorts before the wanted one; reaching the end while skipping gives
        // false.
        for (;;) {
            String aType = rs.getString(1);
            c = comparator.compare(type, aType);
            if (c <= 0) {
                break;
            }
            if (!rs.next()) {
                return false;
            }
        }
        // A row that sorts after the wanted type means this type has no rows, and the cursor stays
        // there for the next, larger type.
        if (c == 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets each child's parent from meta2Children, and then merges inherited members into every
     * child that has a parent. Both the child and the parent types must be in allMeta.
     */
    private void makeRelation(Map<String, MetadataInfo> allMeta, Map<String, List<String>> meta2Children) {
        List allHasOwnerMeta = new ArrayList();

        Iterator iter = meta2Children.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String ownerType = (String) entry.getKey();
            // Every child in this entry shares the same parent instance, so later identity checks
            // on getExtend() hold.
            MetadataInfo ownerMeta = allMeta.get(ownerType);

            List lChildren = (List) entry.getValue();

            synchronized (lChildren) {
                Iterator it = lChildren.iterator();
                while (it.hasNext()) {
                    String childType = (String) it.next();
                    MetadataInfo childMeta = allMeta.get(childType);

                    childMeta.setExtend(ownerMeta);

                    allHasOwnerMeta.add(childMeta);
                }
            }
        }

        // Merging happens only after every parent link is set, because extendRelation climbs the
        // whole chain.
        Iterator iter1 = allHasOwnerMeta.iterator();
        while (iter1.hasNext()) {
            MetadataInfo meta = (MetadataInfo) iter1.next();

            extendRelation(meta);
        }
    }

    /**
     * Copies the parent's performances, statistics, attributes and methods into meta as entries
     * marked extend. It recurses first, so the parent already carries its own inherited members
     * and several levels propagate in one call. It can run more than once for the same type,
     * because makeRelation visits each child and the recursion revisits parents.
     */
    private void extendRelation(MetadataInfo meta) {
        MetadataInfo owner = meta.getExtend();
        if (owner == null) {
            return;
        }

        // Merges the parent before this type, so that grandparent members reach this type through
        // the parent's lists.
        if (owner.getExtend() != null) {
            extendRelation(owner);
        }

        List performances = meta.getPerformances();
        List ownerPerfs = owner.getPerformances();

        // Drops inherited performances that the parent no longer has, with matching done by
        // equals; entries the type declares itself are kept.
        synchronized (performances) {
            Iterator iter = performances.iterator();
            while (iter.hasNext()) {
                PerformanceMetadata item = (PerformanceMetadata) iter
                        .next();

                if ((item.isExtend()) && (ownerPerfs.indexOf(item) < 0)) {
                    iter.remove();
                }

            }

        }

        // i counts the parent's performances, so inherited ones are placed at the front in the
        // parent's order. With parent [p1, p2] and child [c1], the result is [p1, p2, c1].
        int i = 0;
        synchronized (ownerPerfs) {
            Iterator iter = ownerPerfs.iterator();
            while (iter.hasNext()) {
                PerformanceMetadata perf = (PerformanceMetadata) iter
                        .next();

                PerformanceMetadata extendPerf = null;
                try {
                    extendPerf = (PerformanceMetadata) perf.clone();
                } catch (CloneNotSupportedException ex) {
                    this.logger.error("", ex);
                    throw new RuntimeException(ex);
                }
                extendPerf.setExtend(true);

                // Matching is by equals, so a repeated merge or an entry the type already has is
                // replaced in place, not added again.
                int index = performances.indexOf(extendPerf);

                // A new inherited entry gets no field name; the type has to map it itself.
                if (index == -1) {
                    extendPerf.setFieldName(null);
                    performances.add(i, extendPerf);
                } else {
                    // Keeps the field name of the existing entry and swaps in the flagged clone at
                    // the same position. With child [c1, p2] and parent [p1, p2], this gives [p1,
                    // c1, p2], where the p2 copy carries the old field name.
                    extendPerf.setFieldName(
                            ((PerformanceMetadata) performances.get(index))
                            .getFieldName());

                    performances.remove(index);

                    performances.add(index, extendPerf);
                }

                i++;
            }

        }

        // Statistics follow the same rules as performances: inherited entries missing from the
        // parent are removed, then the parent's entries are cloned in front, or replaced in place
        // when they match.
        List statistics = meta.getStatisticPerformances();
        List ownerStats = owner.getStatisticPerformances();
        synchronized (statistics) {
            Iterator iter = statistics.iterator();
            while (iter.hasNext()) {
                StatisticMetadata item = (StatisticMetadata) iter.next();
                if ((item.isExtend()) && (ownerStats.indexOf(item) < 0)) {
                    iter.remove();
                }
            }
        }
        i = 0;
        synchronized (ownerStats) {
            Iterator iter = ownerStats.iterator();
            while (iter.hasNext()) {
                StatisticMetadata perf = (StatisticMetadata) iter.next();
                StatisticMetadata extendStat = null;
                try {
                    extendStat = (StatisticMetadata) perf.clone();
                } catch (CloneNotSupportedException ex) {
                    this.logger.error("", ex);
                    throw new RuntimeException(ex);
                }
                extendStat.setExtend(true);

                int index = statistics.indexOf(extendStat);

                if (index == -1) {
                    extendStat.setFieldName(null);
                    statistics.add(i, extendStat);
                } else {
                    extendStat.setFieldName(((StatisticMetadata) statistics
                            .get(index)).getFieldName());
                    statistics
                            .remove(index);

                    statistics
                            .add(index, extendStat);
                }
                i++;
            }
        }
        // Rechecks the performance fields now that the performance and statistic lists have
        // changed.
        meta.checkPerformanceField();

        // owner attributes and methods are only merged when no inherited attribute is present yet
        List attributes = meta.getAttributes();
        // Scans the attributes; the merge branch sits inside the !iter.hasNext() test, so it only
        // runs once the scan reaches the end without meeting an attribute whose isExtend() is
        // true.
        Iterator iter = attributes.iterator();
        AttributeMetadata attr;
        do {
            if (!iter.hasNext()) {
                // Before copying parent methods, this call re-flags the type's existing methods by
                // comparing them with the parent's.
                List methods = checkerMethodIsExtend(meta, owner);

                i = 0;
                synchronized (owner.getAttributes()) {
                    Iterator iter1 = owner.getAttributes().iterator();
                    while (iter1.hasNext()) {
                        AttributeMetadata ownerAttr = (AttributeMetadata) iter1
                                .next();

                        AttributeMetadata extendAttr = null;
                        try {
                            extendAttr = (AttributeMetadata) ownerAttr.clone();
                        } catch (CloneNotSupportedException ex) {
                            this.logger.error("", ex);
                            throw new RuntimeException(ex);
                        }
                        extendAttr.setExtend(true);

                        // The parent's attributes are cloned, flagged and placed at the front in
                        // the parent's order; iter is no longer used after this, so inserting into
                        // the list here is harmless.
                        attributes.add(i, extendAttr);
                        i++;
                    }
                }

                i = 0;
                synchronized (owner.getMethods()) {
                    Iterator iter1 = owner.getMethods().iterator();
                    while (iter1.hasNext()) {
                        MethodMetadata method = (MethodMetadata) iter1
                                .next();
                        // A method the type already defines under the same name takes precedence,
                        // and the parent's version is not copied.
                        if (meta.getMethod(method.getName()) != null) {
                            continue;
                        }
                        MethodMetadata extendMethod = null;
                        try {
                            extendMethod = (MethodMetadata) method.clone();
                        } catch (CloneNotSupportedException ex) {
                            this.logger.error("", ex);
                            throw new RuntimeException(ex);
                        }
                        extendMethod.setExtend(true);

                        // Copied methods go to the front in the parent's order, with overridden
                        // names skipped.
                        methods.add(i, extendMethod);

                        i++;
                    }
                    // Ends the whole method once the methods are merged; the do-while exits the
                    // other way when an inherited attribute is found, and then nothing is merged.
                    return;
                }
            }
            attr = (AttributeMetadata) iter.next();
        } while (!attr.isExtend());
    }

    /**
     * Marks each method of meta as inherited when it equals the parent's method of the same name,
     * and as its own otherwise. This keeps the flags correct when the merge runs again, then
     * returns meta's live method list so the caller can insert into it.
     */
    private List checkerMethodIsExtend(MetadataInfo meta, MetadataInfo owner) {
        List methods = meta.getMethods();
        Iterator iter = methods.iterator();

        while (iter.hasNext()) {
            MethodMetadata method = (MethodMetadata) iter.next();

            MethodMetadata oMethod = owner.getMethod(method.getName());

            if (!method.equals(oMethod)) {
                method.setExtend(false);
            } else {
                method.setExtend(true);
            }
        }
        return methods;
    }

    public MoInfo createMo(MoInfo moInfo, int source) throws UpdateException {
        return null;
    }

    public List<MoInfo> findMoByResource(int resourceId) {
        return null;
    }

    public MoInfo updateMo(MoInfo moInfo, int source) throws UpdateException {
        return null;
    }

    public void updateMoAttr(String moId, String attrName, String attrValue,
            int source) {
    }

    public void updateMoAttr(String moId, String[] attrNames,
            String[] attrValues, int source) {
    }

    public int updateMoResource(String moId, int resourceId) throws Exception {
        return 0;
    }

    public void changeMoStat(int status, String moid, String userid,
            String notes, boolean issub) {
    }
}
