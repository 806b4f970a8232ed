/*
 * Builds the script and HTML fragments that draw one managed object and its directly connected
 * neighbours on a topology page. The constructor resolves the centre object and the shared
 * managers from the application context. It then calls findConnect, which sorts the object's
 * connections into five neighbour lists: data from and to, dependency from and to, and network
 * links. Callers read those lists through the getters and use judgeMoExist or getClassVector to
 * decide what to show. They then join the output of getMOHTML, addMoAndLine, addMoAndLineByNet and
 * getObjectHTML into a page, with text for script strings passed through jsText and text for HTML
 * markup through htmlText.
 */
package com.ralsarex.toptea.sysmgr.topo.dynamic;

import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmState;
import com.ralsarex.toptea.sysmgr.fm.AlarmStateManager;
import com.ralsarex.toptea.util.StringUtil;
import com.ralsarex.toptea.sysmgr.viewicon.Type;
import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 动态组件
 */
public class DynamicTopo {

    private String moid = "";
    /**
     * Same id with each '.' replaced by '_', e.g. "a.b.c" becomes "a_b_c"; getMOHTML uses it as
     * the drawn element id, the same form addMoAndLine builds for neighbours.
     */
    private String mo_id = "";
    private String path = "";
    private ConfigManager configManager = null;
    /**
     * Centre object; stays null when moid is null or configManager finds no such id, and then
     * findConnect and getMOHTML return early.
     */
    private MoInfo mi = null;
    private int count =1;
    private AlarmStateManager asm = null;
    private ViewiconManager vm = null;	   	// 图标管理
    private CodeManager cm = null;
    private SecurityManager securityManager =null;

    public DynamicTopo(String moid) {

        // With a null moid nothing is looked up, so every manager stays null and the neighbour
        // lists stay empty.
        if(moid != null) {
            this.moid = moid;
            this.mo_id = moid.replace('.', '_');
            // configManager must be registered in the context, since findMoById is called on it
            // straight away.
            configManager = (ConfigManager)Context.getContext().getAttribute("configManager");
            mi = configManager.findMoById(moid);
            vm = (ViewiconManager)Context.getContext().getAttribute("viewiconManager");
            cm = (CodeManager)Context.getContext().getAttribute("codeManager");
            securityManager = (SecurityManager)Context.getContext().getAttribute("securityManager");
            asm = (AlarmStateManager)Context.getContext().getAttribute("alarmStateManager");
            try {
                this.path = moid;

                // findConnect assigns the lists only at its end, so an exception printed here
                // leaves the initial empty lists in place.
                this.findConnect();
            } catch(Exception err) {
                System.out.print(err.getMessage());
            }
        }
    }

    /**
     * Position of the centre object used by getMOHTML; defaults to (250, 200) unless setLeft or
     * setTop is called first.
     */
    private int left = 250;
    private int top = 200;

    /**
     * Set the value of left
     * @param param left
     */
    public void setLeft(int param) {
        this.left = param;
    }

    /**
     * Set the value of top
     * @param param top
     */
    public void setTop(int param) {
        this.top = param;
    }

    /**
     * 判断挂接数据对象是否存在
     * @param type
     * @return boolean
     */
    public boolean judgeMoExist(int type) {
        // For Dynamic_DATA the result is true when either data list has an entry; for Dynamic_NET,
        // when netlink has one; any other type gives false, and the dependency lists are never
        // consulted.
        if (type == Dynamic_DATA) {
            boolean exist = false;
            if (datafrom != null && datafrom.size()> 0){
                return true;
            }

            if (datato != null && datato.size() > 0){
                return true;
            }
            return exist;
        }

        if (type == Dynamic_NET) {
            if (this.netlink == null) {
                return false;
            }

            if (this.netlink.size() == 0) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * 功能：取得指定信息对象图标路径。
     *
     * @param mi 对象信息
     * @param type 显示类型（大图标、小图标）
     * @return 对象图标路径
     */
    public String getIcon(MoInfo mi, int type) {
        String icon = "";
        if (type == ICON_BIG) {
            icon = "/sysmgr/images/page.gif32";
        } else {
            icon = "/sysmgr/images/page.gif";
        }
        // With a null mi, or no default viewicon for its id, the page.gif default chosen above is
        // kept; a non-null mi needs vm to be set.
        if (mi != null) {
            String id = mi.getId();
            Viewicon vi = vm.getDefaultViewicon(Type.TYPE_MO, id);

            if (vi != null) {
                icon = vi.getIconUrl();
            }
        }

        // A configured URL gets "32" appended for big icons, e.g. "/x/router.gif" becomes
        // "/x/router.gif32"; the default already ends in "32" and is left as is.
        if (type == ICON_BIG &&
            icon != null &&
            !icon.equals("/sysmgr/images/page.gif32")) {	// 大图标路径在末尾加32
            icon += "32";
        }

        return icon;
    }

    /**
     * 功能：取得指定信息对象的当前告警描述。
     *
     * @param alarmState 告警状态
     * @return 当前告警描述
     */
    private String getMoAlarmInfo(AlarmState alarmState) {
        String info = "";

        if (alarmState == null) {
            return "";
        }

        // Each array index is a grade and each value a count; only non-zero counts are written.
        // Example: states {0,2,0,1,0} give "警告告警：2条\n重要告警：1条\n". An index above 4 adds just the
        // count, with no label and no newline.
        int[] grades = alarmState.getStates();

        for (int i = 0; i < grades.length; i++) {

            if (grades[i] == 0) {
                continue;
            }

            if (i == 0) {
                info += "未确定告警";
            }

            if (i == 1) {
                info += "警告告警";
            }

            if (i == 2) {
                info += "一般告警";
            }

            if (i == 3) {
                info += "重要告警";
            }

            if (i == 4) {
                info += "严重告警";
            }

            info += "：" + grades[i] + "条";

            if (i <= 4) {
                info += "\n";
            }
        }

        return info;
    }

    /**
     * 功能：取得指定长度字符。
     *
     * @param text 字符串
     * @param len 指定长度
     * @return 字符串
     */
    public String getCaption(String text, int len) {
        // text must not be null. Example: getCaption("ABCDEFGHIJKL", 10) returns "ABCDEFGHIJ...",
        // while a text of 10 or fewer characters is returned unchanged.
        String st = text;
        if (st.length() > len) {
            st = st.substring(0, len) + "...";
        }
        return st;
    }

    /**
     * 功能：将文本编码为脚本字符串字面量内容。
     *
     * @param value 文本
     * @return 编码后的文本
     */
    private static String jsText(String value) {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' ||
                c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 功能：将文本编码为HTML文本或属性值。
     *
     * @param value 文本
     * @return 编码后的文本
     */
    private static String htmlText(String value) {
        // Works one character at a time, so an existing "&amp;" is encoded again rather than kept.
        String s = String.valueOf(value);
        // As in jsText, a null value is written as the text "null".
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private Vector datafrom = new Vector();
    private Vector datato = new Vector();
    private Vector dependfrom = new Vector();
    private Vector dependto = new Vector();
    private Vector netlink = new Vector();
    public static final int LINE_TYPE_DTF = 1;
    public static final int LINE_TYPE_DTT = 2;
    public static final int LINE_TYPE_DPF = 3;
    public static final int LINE_TYPE_DPT = 4;
    public static final int LINE_TYPE_NET = 5;
    public static final int ICON_BIG = 1;
    public static final int ICON_SMALL = 0;
    public static final int Dynamic_DATA = 1;
    public static final int Dynamic_NET = 2;

    public Vector getDataFrom() {
        return datafrom;
    }

    public Vector getDataTo() {
        return datato;
    }

    public Vector getDependFrom() {
        return dependfrom;
    }

    public Vector getDependTo() {
        return dependto;
    }

    public Vector getNetLink() {
        return netlink;
    }

    /**
     * Fills the five neighbour lists from the centre object's connections. It returns early and
     * leaves the current lists untouched when mi is null or there are no connections.
     */
    public void findConnect() {

        if (this.mi == null || this.moid == null) {
            return;
        }

        List conns = mi.getConnections();

        if (conns == null || conns.size() <= 0) {
            return;
        }

        Vector formv = new Vector();		// 数据挂接自
        Vector tov = new Vector();			// 数据挂接至
        Vector formy = new Vector();		// 业务挂接自
        Vector toy = new Vector();			// 业务挂接至
        Vector net = new Vector();			// 互连关系

        MoInfo mo = null;

        // For each connection, the end that is not the centre decides which list it joins. The
        // centre is checked as the from end first, so a connection whose both ends are the centre
        // is filed under the "to" list.
        for (int n = 0; n < conns.size(); n++) {

            ConnectionInfo conn = (ConnectionInfo)conns.get(n);


            // Type 2 is a data link, types 1 and 3 are dependency links, and type 0 is a network
            // link, recorded in netlink whichever direction it points; any other type is ignored.
            if (conn.getConnectionType() == 2) {

                if (conn.getFromMoId().equals(mi.getId())) {

                    // A neighbour id that configManager cannot resolve returns null and is
                    // dropped.
                    mo = configManager.findMoById(conn.getToMoId());

                    if (mo != null) {
                        tov.add(mo);
                    }
                } else if (conn.getToMoId().equals(mi.getId())) {
                    mo = configManager.findMoById(conn.getFromMoId());

                    if (mo != null) {
                        formv.add(mo);
                    }
                }
            } else if (conn.getConnectionType() == 3 ||
                       conn.getConnectionType() == 1) {

                if (conn.getFromMoId().equals(mi.getId())) {

                    mo = configManager.findMoById(conn.getToMoId());

                    if (mo != null) {
                        toy.add(mo);
                    }
                } else if (conn.getToMoId().equals(mi.getId())) {
                    mo = configManager.findMoById(conn.getFromMoId());

                    if (mo != null) {
                        formy.add(mo);
                    }
                }
            } else if(conn.getConnectionType() == 0) {

                if (conn.getFromMoId().equals(mi.getId())) {

                    mo = configManager.findMoById(conn.getToMoId());

                    if (mo != null) {
                        net.add(mo);
                    }
                } else if (conn.getToMoId().equals(mi.getId())) {
                    mo = configManager.findMoById(conn.getFromMoId());

                    if (mo != null) {
                        net.add(mo);
                    }
                }
            }
        }

        // The lists are replaced only here, so callers never see a partly built set.
        datafrom = formv;
        datato = tov;
        dependfrom = formy;
        dependto = toy;
        netlink = net;

    }

    /**
     * 功能：取得中心对象的动态组件代码。
     *
     * @return 中心对象的动态组件代码
     */
    public String getMOHTML() {

        if (mi == null) { return ""; }

        String html = "";
        String id = mo_id;

        String name = mi.getCaption();

        // Captions longer than 12 characters are cut to 10 plus "...": a 15-character caption
        // becomes 13 characters, and one of exactly 12 is kept. The full caption is still passed
        // separately as the second argument.
        if (name != null && name.length() > 12) {
            name = name.substring(0, 10) + "...";
        }

        boolean state = cm.isBaseCode("MO_STATE", "1", mi.getState());

        // Argument order: element id, full caption, x, y, big icon, type, inherit type, an empty
        // slot, short name, state, dot path.
        html = "<script>DrawWorkFlowImage(\"" + jsText(mo_id) +
            "\",\"" + jsText(mi.getCaption()) + "\"," + this.left + "," + this.top +
            ",\"" + jsText(this.getIcon(mi, ICON_BIG)) +
            "\",\"" + jsText(mi.getType().getType()) + "\",\"" + jsText(mi.getType().getInheritType()) +
            "\",\"\",\"" + jsText(name) + "\",\"" + state + "\",\"" + jsText(mi.getDotPath()) + "\");</script>";

        return html;
    }

    /**
     * 功能：取得当前对象在数据库中路径。
     *
     * @param value (配置管理对象中的id)
     * @return value路径 (/用.分开,并增加最顶层根节点)
     */
    public String getPath(String value) {
        String path = value;
        path = path.replace('.', '/');
        path ="/"+path;
        return path;
    }

    /**
     * 功能：绘制和中心对象挂接的某一个对象和联线。
     *
     * @param moInfo 要绘制的对象信息
     * @param x      绘制对象的x坐标
     * @param y      绘制对象的y坐标
     * @param type   挂接方向（left、right）
     * @return 挂接对象和联线的动态组件代码
     */
    public String addMoAndLine(MoInfo moInfo, int x, int y, String type) {

        if (moInfo == null) {
            return "";
        }

        if(type==null){
        	return "";
        }

        String html = "";
        String name = "";
        name = moInfo.getCaption();

        if (name != null && name.length() > 12) {
            name = name.substring(0, 10) + "...";
        }
        boolean state = cm.isBaseCode("MO_STATE", "1", moInfo.getState());

        // 无读权限时不输出继承类型
        int num = this.securityManager.check("被管对象域", getPath(moInfo.getId()),'r');

        if(num==SecurityManager.CHK_PASSED){
                html = "<script>DrawWorkFlowImage(\"" + jsText(StringUtil.replace(moInfo.getId(), ".", "_")) +
                "\",\"" + jsText(moInfo.getCaption()) + "\"," + x + "," + y +
                ",\"" + jsText(getIcon(moInfo, ICON_BIG))  +
                "\",\"" + jsText(moInfo.getType().getType()) +
                "\",\"" + jsText(moInfo.getType().getInheritType()) +
                "\",\"\",\"" + jsText(name) + "\",\"" + state + "\",\"" + jsText(moInfo.getDotPath()) + "\");</script>\n";
        }else{
            html = "<script>DrawWorkFlowImage(\"" + jsText(StringUtil.replace(moInfo.getId(), ".", "_")) +
                "\",\"" + jsText(moInfo.getCaption()) + "\"," + x + "," + y +
                ",\"" + jsText(getIcon(moInfo, ICON_BIG)) +
                "\",\"" + jsText(moInfo.getType().getType()) +
                "\",\"" + "" +
                "\",\"\",\"" + jsText(name) + "\",\"" + state + "\",\"" + jsText(moInfo.getDotPath()) + "\");</script>\n";
        }

        // "left" draws the line from the neighbour to the centre, "right" from the centre to the
        // neighbour; any other type value yields the image without a line. The line ends use the
        // dotted ids, not the underscored element id.
        if (type.equals("left")) {
            html += "<script>AutoDrawObjectLine('" + jsText(moInfo.getId()) + "','" +
                jsText(mi.getId()) + "',2,'','" + type + "');</script>";
        } else if (type.equals("right")) {
            html += "<script>AutoDrawObjectLine('" + jsText(mi.getId()) + "','" +
                jsText(moInfo.getId()) + "',2,'','" + type + "');</script>";
        }

        return html;

    }

    /**
     * 功能：绘制和中心对象挂接的某一个网络对象的联线。
     *
     * @param moInfo 要绘制的对象信息
     * @param index  网络对象的位置索引
     * @return 联线的动态组件代码
     */
    public String addMoAndLineByNet(MoInfo moInfo, int index) {

        String html = "";

        // Draws only the line from the neighbour to the centre, marked 'net', not the neighbour's
        // image; it returns "" for a null moInfo, a negative index or a null netlink.
        if (moInfo == null) {
            return "";
        }

        if (index < 0) {
            return "";
        }

        if (this.getNetLink() == null) {
            return "";
        }

        int len = this.getNetLink().size();

        html += "<script>AutoDrawObjectLine('" + jsText(moInfo.getId()) + "','" +
            jsText(mi.getId()) + "',2,'','net');</script>";

        return html;
    }

    /**
     * 功能：取得对象的分类列表数据。
     *
     * @param moList 对象列表
     * @return 以类型id为键的分类列表
     */
    public Map getClassVector(Vector moList) {
        Map map = new HashMap();

        // A null or empty list returns null rather than an empty map, so callers must check for
        // null.
        if (moList == null) {

            return null;
        }

        if (moList.size() <= 0) {

            return null;
        }

        for (int i = 0; i < moList.size(); i++) {

            // This loop variable hides the centre-object field mi.
            MoInfo mi = (MoInfo)moList.get(i);
            String typeid = mi.getType().getType();

            if (typeid == null) {

                continue;
            }

            // The first object of a type creates its group, named after the type's caption, and
            // later objects of that type are appended in list order. Objects whose type id is null
            // are left out, and a HashMap gives no fixed order between groups.
            MoTypeList mtl = (MoTypeList)map.get(typeid);

            if (mtl == null) {

                MoTypeList mt = new MoTypeList();
                mt.setTypeId(mi.getType().getType());
                mt.setTypeName(mi.getType().getCaption());
                mt.add(mi);
                map.put(mt.getTypeId(), mt);
            } else {

                mtl.add(mi);
                map.put(mtl.getTypeId(), mtl);
            }
        }

        return map;
    }

    /**
     * 功能：取得指定信息对象的HTML代码。
     *
     * @param mi 对象信息
     * @return 对象的HTML代码
     */
    public String getObjectHTML(MoInfo mi) {

        String html = "";
        // getIcon returns the default big icon when mi is null, so calling it before the null
        // check does not fail.
        String icon = getIcon(mi, ICON_BIG);

        if (mi == null) {
            return "";
        }

        AlarmState sa = asm.getCurrentState(mi.getId());

        // A grade above -1 adds an alarm badge whose image is chosen by the grade, e.g. grade 3
        // gives ".../grade/grade3.gif".
        int grade = sa.getMaxGrade();

        String info = getMoAlarmInfo(sa);

        if (info == null) {
            info = "";
        }

        info += "\n对象名称：" + mi.getCaption();

        html += "<div align=\"center\">\n";

        html +=
            "<table border=\"0\" width=\"60\"  cellspacing=\"0\" cellpadding=\"0\" height=\"65\">\n";
        html += "<tr><td>\n";
        html += "<div align=\"center\">";
        // 显示对象图标
        html +=
            "<table border=\"0\" width=\"32\"  height=\"32\" cellspacing=\"0\" cellpadding=\"0\">";
        html += "<tr><td background=\"" + htmlText(icon) + "\" " +
            "metadata=\"\" inheritType=\"\" moid=\"" + htmlText(mi.getId()) +
            "\" name=\"showimg\" valign=\"top\"" + " title=\"" +
            htmlText(mi.getCaption()) + "\">";

        // 图元对象td里加一个image
        if (grade > -1) {
            html += "<img id=\"" + "alarm_img_" + htmlText(mi.getId()) + "\" " +
                "moid=\"" + htmlText(mi.getId()) + "\" " + " src=\"/sysmgr/topo/images/grade/grade" +
                grade + ".gif\">" + "</v:image>\n";
        }

        html += "</td></tr></table></div>";

        // 对象名称
        html +=
            "</td></tr><tr><td height=\"20\"><center><font size=2>" +
            htmlText(getCaption(mi.getCaption().trim(), 10)) +
            "</td></tr></table></div>";

        return html;
    }

}
