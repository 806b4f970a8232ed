/*
 * Builds each user's portal layout from portlet definitions read from the extension registry and
 * from saved per-user placement rows. init registers this object as a registry observer, loads the
 * definitions and groups every saved row by user id and then portlet id in memory. getUserPortlets
 * combines both sources into ordered columns for the user in Context. setPortlet and setEnabled
 * rebuild that layout, change it and write only the changed rows through Hibernate, so the
 * in-memory settings and the database stay in step.
 */
package com.ralsarex.toptea.portal;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.webframe.ExtensionRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>PortalManager</code>的实现。
 */
public class PortalManagerImpl extends HibernateDaoSupport implements Observer, PortalManager {

    private ExtensionRegistry extensionRegistry;
    private static final String EXTENTION_POINT = "com.ralsarex.toptea.portal";
    private Log logger = LogFactory.getLog(PortalManagerImpl.class);
    /**
     * Replaced as a whole map by load, never changed in place, so readers see either the old or
     * the new set of definitions.
     */
    private volatile Map portlets = new HashMap();
    /**
     * User id to a map of portlet id to PortletSetting. A portlet without an entry uses its
     * default position. An entry with column and index of -1 is disabled.
     */
    private Map setttings = new HashMap();

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    public void update(Observable observable, Object arg) {
        try {
            // Runs when the registry notifies observers. If reloading fails, the error is logged
            // and the previous portlets map stays in use.
            load(extensionRegistry.getExtensionPoint(EXTENTION_POINT));
        }
        catch (Exception e) {
            logger.error("更新配置失败", e);
        }
    }

    private static final String[] DEF_COLUMNS = { "20%", "57%", "20%" };
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ralsarex.toptea.portal.PortalManager#getColumns()
     */
    public String[] getColumns() {
        // The same array is returned on every call. Its length of three sets how many columns
        // getUserPortlets builds.
        return DEF_COLUMNS;
    }

    /* (non-Javadoc)
     * @see com.ralsarex.toptea.portal.PortalManager#setColumns(java.lang.String[])
     */
    public void setColumns(String[] columns) {
        // 列宽固定为DEF_COLUMNS，不做修改。
    }

    private void load(Element[] elements) {
        // Filled completely before the assignment at the end, so a partly built map is never
        // published.
        Map newPortlets = new HashMap();
        for (int i = 0; i < elements.length; i++) {
            NodeList list = elements[i].getElementsByTagName("portlet");
            for (int j = 0; j < list.getLength(); j++) {
                Element element = ((Element) list.item(j));
                Portlet portlet = new Portlet();
                // Absent attributes come back from DOM as empty strings, not null.
                portlet.setGroup(element.getAttribute("group"));
                portlet.setId(element.getAttribute("id"));
                portlet.setName(element.getAttribute("name"));
                portlet.setImage(element.getAttribute("icon"));
                portlet.setUrl(element.getAttribute("url"));
                portlet.setMoreUrl(element.getAttribute("more"));
                // An empty "more" attribute is stored as null.
                if (portlet.getMoreUrl().length() == 0)
                    portlet.setMoreUrl(null);
                final String pos = element.getAttribute("position");
                // "left" maps to 0 and "right" to 2. Any other value, including a missing
                // attribute, maps to the middle column 1.
                portlet.setPosition("left".equals(pos) ? 0 : "right".equals(pos) ? 2 : 1);
                // If two definitions share an id, the one read last replaces the earlier one.
                newPortlets.put(portlet.getId(), portlet);
            }
        }
        portlets = newPortlets;
    }

    public void setExtensionRegistry(ExtensionRegistry extensionRegistry) {
        this.extensionRegistry = extensionRegistry;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralsarex.toptea.portal.PortalManager#getAllPortlets()
     */
    public Map getAllPortlets() {
        return portlets;
    }

    /**
     * Needs setExtensionRegistry to have been called first. Loads every PortletSetting row once
     * and groups it by user.
     */
    void init() {
        extensionRegistry.addObserver(this);
        load(extensionRegistry.getExtensionPoint(EXTENTION_POINT));
        List portletSettings = getHibernateTemplate().loadAll(PortletSetting.class);
        for (Iterator it = portletSettings.iterator(); it.hasNext();) {
            PortletSetting ps = (PortletSetting) it.next();
            Map map = (Map) setttings.get(ps.getUserId());
            if (map == null) {
                map = new HashMap();
                setttings.put(ps.getUserId(), map);
            }
            map.put(ps.getPortletId(), ps);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralsarex.toptea.portal.PortalManager#setEnabled(java.lang.String,
     * boolean)
     */
    public void setEnabled(String id, boolean enabled) {
        // Enabling puts the portlet back at the end of its default column.
        if (enabled)
            setPortlet(id, ((Portlet) portlets.get(id)).getPosition(), Integer.MAX_VALUE);
        else
            setPortlet(id, -1, -1);
    }

    private void updatePortletSetting(String uid, Map userSetting, String id, int column, int index) {
        // A new setting is added to the user's map before it is saved, so later reads of this map
        // already see it.
        PortletSetting ps = (PortletSetting) userSetting.get(id);
        if (ps == null) {
            ps = new PortletSetting();
            ps.setPortletId(id);
            ps.setUserId(uid);
            userSetting.put(id, ps);
        }
        // Unchanged settings are not saved again. This keeps the renumbering loop in setPortlet
        // from writing every row. A new setting is always saved.
        else if (ps.getColumn() == column && ps.getIndex() == index)
            return;
        ps.setColumn(column);
        ps.setIndex(index);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer().append(id).append(",").append(column).append(",").append(index).toString());
        }
        getHibernateTemplate().saveOrUpdate(ps);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralsarex.toptea.portal.PortalManager#setPortlet(java.lang.String,
     * int, int)
     */
    public void setPortlet(String id, int column, int index) {
        // Acts for the user stored in the current Context. Settings created here are kept under
        // that user's id.
        User user = (User) Context.getContext().getAttribute(Context.USER);
        Map userSetting = (Map) setttings.get(user.getId());
        if (userSetting == null) {
            userSetting = new HashMap();
            setttings.put(user.getId(), userSetting);
        }
        // get
        Portlet[][] pp = getUserPortlets();
        // Either -1 disables the portlet. Only its own row is written, and other portlets keep
        // their indexes.
        if (column == -1 || index == -1) {
            // disable
            updatePortletSetting(user.getId(), userSetting, id, -1, -1);
        }
        else {
            // enable
            List lst = new ArrayList(Arrays.asList(pp[column]));
            // 查找当前是否存在该id
            int oldColumn = -1, oldIndex = -1;
            // Searches every column and stops at the first match. If the portlet is disabled or
            // not shown, oldColumn stays -1.
            for (int i = 0; i < pp.length; i++) {
                for (int j = 0; j < pp[i].length; j++) {
                    if (pp[i][j].getId().equals(id)) {
                        oldColumn = i;
                        oldIndex = j;
                        break;
                    }
                }
                if (oldColumn != -1)
                    break;
            }
            // 如果在原列中，删除
            if (oldColumn == column) {
                // Only a move inside the same column removes the old entry. From another column,
                // writing the new column below moves it out of the old one, and that column is not
                // renumbered.
                lst.remove(oldIndex);
            }
            // An index past the end, such as Integer.MAX_VALUE from setEnabled, appends to the
            // column.
            if (index >= lst.size()) {
                lst.add(portlets.get(id));
            }
            else
                lst.add(index, portlets.get(id));
            // 修改顺序.
            for (int i = 0; i < lst.size(); i++) {
                Portlet portlet = (Portlet) lst.get(i);
                updatePortletSetting(user.getId(), userSetting, portlet.getId(), column, i);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralsarex.toptea.portal.PortalManager#getUserPortlets()
     */
    public Portlet[][] getUserPortlets() {
        List[] lsts = new List[getColumns().length];
        Portlet[][] pp = new Portlet[getColumns().length][];
        for (int i = 0; i < lsts.length; i++)
            lsts[i] = new ArrayList();
        User user = (User) Context.getContext().getAttribute(Context.USER);
        final Map userSetting = (Map) setttings.get(user.getId());
        for (Iterator it = portlets.values().iterator(); it.hasNext();) {
            Portlet portlet = (Portlet) it.next();
            PortletSetting ps = null;
            if (userSetting != null) {
                ps = (PortletSetting) userSetting.get(portlet.getId());
            }
            if (ps == null) {
                // default value
                lsts[portlet.getPosition() < lsts.length ? portlet.getPosition() : 0].add(portlet);
            }
            else if (ps.getColumn() != -1 && ps.getIndex() != -1) {
                // enabled
                lsts[ps.getColumn() < lsts.length ? ps.getColumn() : 0].add(portlet);
            }
            // disabled, not in list.
        }

        for (int i = 0; i < lsts.length; i++) {
            // Collections.sort is stable, so portlets that compare equal keep the order the
            // portlets map iterates in.
            Collections.sort(lsts[i], new Comparator() {
                public int compare(Object o1, Object o2) {
                    Portlet p1 = (Portlet) o1;
                    Portlet p2 = (Portlet) o2;
                    PortletSetting ps1 = userSetting == null ? null : (PortletSetting) userSetting.get(p1.getId());
                    PortletSetting ps2 = userSetting == null ? null : (PortletSetting) userSetting.get(p2.getId());
                    if (ps1 == ps2)
                        return 0;
                    // Portlets without a setting sort before all portlets with one.
                    if (ps1 == null)
                        return -1;
                    if (ps2 == null)
                        return 1;
                    // Saved indexes sort ascending. For indexes 3 and 1 this returns 2, so the
                    // portlet with index 1 comes first.
                    return (ps1.getIndex() - ps2.getIndex());
                }
            });
            pp[i] = (Portlet[]) lsts[i].toArray(new Portlet[lsts[i].size()]);
        }
        return pp;
    }

}
