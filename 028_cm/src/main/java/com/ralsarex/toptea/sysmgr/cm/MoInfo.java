/*
 * Holds one managed object's identity, tree path, owner link, attributes, connections, lock data
 * and state, and lets state-change rules stack up and unwind on it. updateState pushes [state,
 * ruleId] pairs onto a stack. recoverState, unrecoverState and getRecoverState read or pop that
 * stack, and all four synchronize on the object. setState resolves the enabled flag and the state
 * caption through the CodeManager held in the global Context, so that context must be in place
 * before states change. getAttribute resolves built-in names, owner chains and quoted literals
 * before it falls back to the property table.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateManager;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateRule;
import com.ralsarex.toptea.util.StringUtil;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * 被管对象信息封装对象
 */
public final class MoInfo implements Serializable, Cloneable, Comparable {

  private static final long serialVersionUID = -3461524155082411002L;
  /**
   * 被管对象状态－离线
   */
  public static final String MO_STATE_OFFLINE = "-1";

  /**
   * 表示数据库中存储的ID
   */
  public static final int STORE_REAL = -1;

  /**
   * 代码管理器成员－被管对象状态－代码Code标识ID
   */
  public static final String STRING_STATE = "MO_STATE";

  /**
   * 有效状态对应的静态编码
   */
  public static final String BASESTATE_ENABLE = "1";

  /**
   * 未绑定业务单元
   */
  public static final int RESOURCE_NONE = 0;

  /**
   * 业务单元无效
   */
  public static final int RESOURCE_FAIL = -1;

  /**
   * 被管对象信息表中ID名称，被管对象唯一标识
   */
  private String id;

  /**
   * 被管对象识别名，命名路劲
   */
  private String dn;

  /**
   * 被管对象类型
   */
  private MetadataInfo type;

  /**
   * 被管对象简用名称
   */
  private String caption;

  /**
   * 被管对象拓扑路径信息
   */
  private short[] path;

  /**
   * 以"."连接的被管对象路径
   */
  private String dotPath;

  /**
   * 被管对象历史保存期限
   */
  private int storePeriod;

  /**
   * 被管对象数据计算与采集数据最大时间
   */
  private int maxStoreTime;

  /**
   * 被管对象换序字段
   */
  private int sortIndex;

  /**
   * 被管对象入网时间
   */
  private Date entryTime;

  /**
   * 被管对象属性－KEY－VALUE表
   */
  private Properties attributes = new Properties();

  /**
   * 链路组集合
   */
  private List connections = Collections.synchronizedList(new ArrayList());

  /**
   * 上级被管对象
   */
  private transient MoInfo owner = null;

  /**
   * 被管对象描述
   */
  private String description = "";

  /**
   * 被管对象状态ID（指定与CodeManager中的BaseCode对应的编码ID）
   */
  private String state = BASESTATE_ENABLE;

  /**
   * 被管对象状态注释
   */
  private String stateNotes = null;

  /**
   * 被管对象状态标题
   */
  private String stateCaption;

  /**
   * 有效状态标识
   */
  private boolean enable = true;

  /**
   * 被管对象锁定用户ID或者名称
   */
  private String lockUser = null;

  /**
   * 被管对象锁定注释
   */
  private String lockNotes = null;

  /**
   * 被管对象状态锁定标志
   */
  private int stateLock;

  /**
   * mo所属AP
   */
  private String ownerId;

  public String getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }

  //业务单元ID
  private int resourceId = 0;

  public MoInfo() {
  }

  /**
   * Both path constructors go through setPath so that dotPath is derived, which means the path
   * must hold at least one element.
   */
  public MoInfo(MetadataInfo type, String id, short[] path,
                String caption, String dn, int storePeriod, int maxStoreTime) {
    this.type = type;
    this.id = id;
    setPath(path);
    this.caption = caption;
    this.dn = dn;
    this.storePeriod = storePeriod;
    this.maxStoreTime = maxStoreTime;
  }

  public MoInfo(MetadataInfo type, MoInfo owner, String id, short[] path,
                String caption, String dn, int storePeriod, int maxStoreTime) {
    this.type = type;
    this.owner = owner;
    this.id = id;
    setPath(path);
    this.caption = caption;
    this.dn = dn;
    this.storePeriod = storePeriod;
    this.maxStoreTime = maxStoreTime;
  }

  /**
   * Leaves id and path unset, so dotPath stays null until setPath is called; dn starts empty.
   */
  public MoInfo(MetadataInfo type, String caption, MoInfo owner) {
    this.type = type;
    this.caption = caption;
    this.owner = owner;
    this.dn = "";
  }

  public int getStateLock() {
    return stateLock;
  }

  public synchronized void setStateLock(int stateLock) {
    this.stateLock = stateLock;
  }


  public void setCaption(String caption) {
    this.caption = caption;
  }


  protected void setType(MetadataInfo type) {
    this.type = type;
  }

  public void setDn(String dn) {
    this.dn = dn;
  }


  public void setStorePeriod(int storePeriod) {
    this.storePeriod = storePeriod;
  }

  public void setMaxStoreTime(int maxStoreTime) {
    this.maxStoreTime = maxStoreTime;
  }

  void setId(String id) {
    this.id = id;
  }

  /**
   * Derives dotPath by joining the shorts with dots, e.g. {22,3,154} gives "22.3.154". An empty
   * array fails on path[0], and the array itself is kept rather than copied.
   */
  protected void setPath(short[] path) {
    this.path = path;
    StringBuilder buff = new StringBuilder();
    buff.append(String.valueOf(path[0]));
    for (int i = 1; i < path.length; i++) {
      buff.append(".").append(String.valueOf(path[i]));
    }
    dotPath = buff.toString();
  }

  public void setAttributes(Properties attributes) {
    this.attributes = attributes;
  }

  /**
   * Wraps the given list instead of copying it, so later changes to the caller's list show
   * through.
   */
  public void setConnections(List connections) {
    this.connections = Collections.synchronizedList(connections);
  }

  protected void setOwner(MoInfo owner) {
    this.owner = owner;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * 设置状态，并根据代码管理器更新有效标识和状态标题
   *
   * @param state 状态编码
   */
  public void setState(String state) {
    // Null or unchanged codes return early, so enable and stateCaption are recomputed only on a
    // real change; stateCaption stays null until the first change.
    if (state == null || this.state.equals(state)) {
      return;
    }
    this.state = state;
    CodeManager cm = (CodeManager) Context.getContext().
        getAttribute("codeManager");
    // The CodeManager decides whether this code counts as enabled under MO_STATE; isEnable and
    // getStateNotes read the result.
    this.enable = cm.isBaseCode(STRING_STATE, BASESTATE_ENABLE, state);
    this.stateCaption = cm.getCodeCaption(STRING_STATE, state);
  }

  public void setLockUser(String lockUser) {
    // An empty name is stored as null, so isLocked, which tests only for null, treats it as
    // unlocked.
    if (lockUser == null || lockUser.length() == 0) {
      this.lockUser = null;
    } else {
      this.lockUser = lockUser;
    }
  }

  public void setLockNotes(String lockNotes) {
    this.lockNotes = lockNotes;
  }

  public void setStateNotes(String stateNotes) {
    this.stateNotes = stateNotes;
  }

  public String getCaption() {
    return caption;
  }

  public MetadataInfo getType() {
    return type;
  }


  public String getDn() {
    return dn;
  }

  public int getStorePeriod() {
    return storePeriod;
  }

  public int getMaxStoreTime() {
    return maxStoreTime;
  }

  public String getDotId() {
    return id;
  }

  public String getId() {
    return id;
  }

  public short[] getPath() {
    return path;
  }

  public String getDotPath() {
    return dotPath;
  }

  public Properties getAttributes() {
    return attributes;
  }

  public List getConnections() {
    return connections;
  }

  public MoInfo getOwner() {
    return owner;
  }

  public String getDescription() {
    return description;
  }

  public String getState() {
    return state;
  }

  public String toString() {
    return caption;
  }

  /**
   * 获取被管对象属性值
   *
   * @param name 被管对象属性名称
   * @return 返回被管对象属性值
   */
  public String getAttribute(String name) {
    if (name == null) {
      return null;
    } else if ("id".equalsIgnoreCase(name)) {
      return id;
    } else if ("caption".equalsIgnoreCase(name)) {
      return caption;
    } else if ("description".equalsIgnoreCase(name)) {
      return description;
    } else if ("dn".equalsIgnoreCase(name)) {
      return dn;
    } else if ("type".equalsIgnoreCase(name)) {
      return type.getType();
    } else if ("@path".equalsIgnoreCase(name)) {
      return dotPath;
    } else if ("@resourceId".equalsIgnoreCase(name)) {
      return String.valueOf(resourceId);
    } else if ("state".equalsIgnoreCase(name)) {
      // Yields the caption resolved by setState rather than the raw code, and null before any
      // state change.
      return stateCaption;
    } else if ("$".equals(name) || "owner".equals(name)) {
      return owner != null ? owner.id : null;
    } else if (name.startsWith("$")) {
      // Each leading "$" climbs one level, e.g. "$$caption" returns the caption of the owner's
      // owner.
      if (owner != null) {
        return owner.getAttribute(name.substring(1));
      } else {
        return null;
      }

    } else if (name.startsWith("owner.")) {
      if (owner != null) {
        return owner.getAttribute(name.substring(6));
      } else {
        return null;
      }
    } else if (name.length() > 1 && name.startsWith("'") &&
        name.endsWith("'")) {
      return name.substring(1, name.length() - 1);
    }

    String value = attributes.getProperty(name);
    if (value == null) {
      // A missing value gives "" when the type knows the attribute and null otherwise, so callers
      // can tell an unset attribute from an unknown one.
      if (type.getAttribute(name) == null) {
        return null;
      } else {
        return "";
      }
    }
    return value;

  }

  /**
   * 设置被管对象属性名称和属性值
   *
   * @param name  被管对象属性名称
   * @param value 被管对象属性值
   */
  public void setAttribute(String name, String value) {
    // Only these four names, matched case-sensitively, go to their setters; "id" and "type" land
    // in the property table. A null value removes the entry, except for "state", whose setter
    // ignores null.
    if ("caption".equals(name)) {
      setCaption(value);
    } else if ("description".equals(name)) {
      setDescription(value);
    } else if ("dn".equals(name)) {
      setDn(value);
    } else if ("state".equals(name)) {
      setState(value);
    } else if (value == null) {
      attributes.remove(name);
    } else {
      attributes.setProperty(name, value);
    }
  }

  /**
   * 克隆被管对象信息，属性表、连接和状态栈另行复制
   *
   * @return Object
   * @throws CloneNotSupportedException 进行被管对象克隆时异常
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies shallowly, so path, type and owner stay shared while attributes,
    // connections and the state stack are rebuilt below.
    MoInfo obj = (MoInfo) super.clone();
    obj.attributes = new Properties();
    if (this.attributes != null) {
      obj.attributes.putAll(attributes);
    }
    if (connections != null) {
      obj.connections = Collections.synchronizedList(new ArrayList(connections.size()));
      // Iterating a synchronized list requires holding the list's own lock, and each
      // ConnectionInfo is cloned rather than shared.
      synchronized (connections) {
        Iterator iter = connections.iterator();
        while (iter.hasNext()) {
          ConnectionInfo item = (ConnectionInfo) iter.next();
          obj.connections.add(item.clone());
        }
      }
    } else {
      obj.connections = new java.util.ArrayList();
    }

    if (this.stateStack != null) {
      // Copies the stack through its string form, which turns a null rule id into "", e.g. ("1",
      // null) comes back as ("1", ""). getCurrentStateRuleId treats both the same.
      obj.setStateStackAsString(this.getStateStackAsString());
    }

    return obj;

  }

  /**
   * 检查路径结构是否与类型和上级被管对象一致
   */
  public boolean checkStructure() {
    // At least two levels are needed because the second-to-last element must equal the type id,
    // e.g. type id 3 with path {22,3,154}. The owner's path must also be a prefix, e.g. {22}.
    if (path.length < 2) {
      return false;
    }
    int length = path.length;

    if (type.getId() != path[length - 2]) {
      return false;
    }

    if (owner != null) {
      if (owner.path.length > length) {
        return false;
      }
      for (int i = 0; i < owner.path.length; i++) {
        if (owner.path[i] != path[i]) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * 添加连接
   *
   * @param index   索引
   * @param newConn 新的连接属性
   * @return 添加成功标识
   */
  private boolean addConnection(int index, ConnectionInfo newConn) {
    // The duplicate check and the insert run under the list's lock, so another add through this
    // list cannot slip in between them. A duplicate returns false.
    synchronized (connections) {
      for (int i = 0; i < connections.size(); i++) {
        if (newConn.equals((ConnectionInfo) connections.get(i))) {
          return false;
        }
      }
      connections.add(index, newConn);
    }
    return true;
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof MoInfo)) {
      return false;
    }
    MoInfo mo = (MoInfo) obj;

    // Compares id, path, caption, lock user, dn, store settings, description, attributes and
    // connections, while state, owner and sort index are ignored. hashCode uses only id, which
    // equal objects share.
    if (!id.equals(mo.getId())) {
      return false;
    }
    if (path.length != mo.path.length) {
      return false;
    }
    for (int i = 0; i < path.length; i++) {
      if (path[i] != mo.path[i]) {
        return false;
      }
    }
    if (StringUtil.equals(caption, mo.caption) &&
        StringUtil.equals(lockUser, mo.lockUser) &&
        StringUtil.equals(dn, mo.dn) &&
        this.storePeriod == mo.storePeriod &&
        this.maxStoreTime == mo.maxStoreTime &&
        StringUtil.equals(description, mo.description) &&
        attributes.equals(mo.attributes)) {
      return equalsConnections(mo.connections);
    } else {
      return false;
    }
  }

  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }

  /**
   * 比较连接集合，排序后忽略末尾类型为3的连接
   *
   * @param list 新的连接集合
   * @return 其余连接逐一相等时返回true
   */
  public boolean equalsConnections(List list) {
    // Sorts array copies so that list order does not matter, then finds in each the last entry
    // whose type is not TYPE_ATTR_DEPEND. Only the trailing run of such entries is skipped. E.g.
    // sorted [A,B,D1,D2] against sorted [A,B,D3] gives index 1 on both sides and compares A and B,
    // and two empty lists both give -1 and match.
    ConnectionInfo[] conn = new ConnectionInfo[connections.size()];
    ConnectionInfo[] oConn = new ConnectionInfo[list.size()];
    connections.toArray(conn);
    list.toArray(oConn);

    Arrays.sort(conn);
    Arrays.sort(oConn);

    int index = -1, oIndex = -1;
    for (int i = conn.length - 1; i >= 0; i--) {
      if (conn[i].getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND) {
        index = i;
        break;
      }
    }

    for (int i = oConn.length - 1; i >= 0; i--) {
      if (oConn[i].getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND) {
        oIndex = i;
        break;
      }
    }

    if (index != oIndex) {
      return false;
    }

    for (int i = 0; i <= index; i++) {
      if (!conn[i].equals(oConn[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * 按路径比较两个被管对象
   *
   * @param arg Object：比较的对象
   * @return int：dotPath的比较结果，非被管对象时为0
   */
  public int compareTo(Object arg) {

    if (!(arg instanceof MoInfo)) {
      return 0;
    }

    MoInfo mo = (MoInfo) arg;
    // Ordering compares dot paths as strings, so "22.10" sorts before "22.9".
    return dotPath.compareTo(mo.dotPath);

  }

  /**
   * 被管对象当前状态是否为有效状态
   *
   * @return enable boolean：true 表示当前状态有效
   */
  public boolean isEnable() {
    return this.enable;
  }

  /**
   * 获取被管对象状态标题
   *
   * @return stateCaption String:
   */
  public String getStateCaption() {
    return stateCaption;
  }

  /**
   * 获取被管对象锁定用户ID或者名称
   *
   * @return String：锁定用户ID或者名称
   */
  public String getLockUser() {
    return lockUser;
  }

  /**
   * 获取被管对象锁定注释
   *
   * @return String：锁定注释
   */
  public String getLockNotes() {
    return lockNotes;
  }

  /**
   * 获取被管对象状态注释，有效状态时为null
   *
   * @return String：状态注释
   */
  public String getStateNotes() {
    return enable ? null : stateNotes;
  }

  /**
   * 被管对象是否锁定
   *
   * @return 锁定的条件：锁定的用户（登陆用户）不为空
   */
  public boolean isLocked() {
    if (lockUser != null) {
      return true;
    }
    return false;
  }

  /**
   * 获取被管对象排序标识
   *
   * @return int:排序数字
   */
  public int getSortIndex() {
    return sortIndex;
  }

  /**
   * 设置排序索引
   *
   * @param sortIndex int:排序数字
   */
  public void setSortIndex(int sortIndex) {
    this.sortIndex = sortIndex;
  }

  /**
   * 获取进入时间
   *
   * @return entryTime java.sql.Date:进入时间
   */
  public Date getEntryTime() {
    return entryTime;
  }

  /**
   * 设置时间进入时间
   *
   * @param entryTime java.sql.Date:时间
   */
  public void setEntryTime(Date entryTime) {
    this.entryTime = entryTime;
  }

  /**
   * 获取有无状态锁
   */
  public synchronized boolean isStateLocked() {
    // Only STATE_LOCK_ON counts as locked, and any other stored value reads as unlocked.
    if (stateLock == STATE_LOCK_ON) {
      return true;
    } else {
      return false;
    }
  }

  public static final int STATE_LOCK_ON = 1;
  public static final int STATE_LOCK_OFF = 0;
  /**
   * MO状态栈，存储的是每个状态切换规则对应的信息，其格式为[(状态值,来源ruleId),(),...]
   */
  private List<String[]> stateStack;

  /**
   * 将"状态:规则ID;..."格式的状态信息转化为状态栈
   *
   * @param moStateStackStr 状态栈字符串
   */
  public synchronized void setStateStackAsString(String moStateStackStr) {
    // Null or empty input leaves the existing stack untouched; otherwise the stack is replaced.
    // Each entry splits at its first colon only, e.g. "0:a;1:b" gives [("0","a"),("1","b")], and
    // "2:x:y" keeps "x:y" as the rule id.
    if (moStateStackStr == null || moStateStackStr.length() == 0) {
      return;
    }

    String[] temp = moStateStackStr.split(";");
    stateStack = new ArrayList<String[]>();
    for (int i = 0; i < temp.length; i++) {
      stateStack.add(temp[i].split(":", 2));
    }
  }

  /**
   * 将MO状态栈以格式"状态:规则ID;..."的形式返回
   *
   * @return moStateStackStr String
   */
  public synchronized String getStateStackAsString() {

    if (stateStack == null) {
      return null;
    }

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < stateStack.size(); i++) {
      String[] temp = stateStack.get(i);
      if (i > 0) {
        buf.append(";");
      }
      buf.append(temp[0]).append(":").append(temp[1] != null ? temp[1] : "");
    }

    return buf.toString();
  }

  /**
   * 更新状态
   *
   * @param rule 状态规则
   */
  public synchronized void updateState(MoStateRule rule) {
    // A state lock blocks every rule. A rule whose mo id differs from this id applies only when
    // its from state is null or equals the current state, while a rule naming this id skips that
    // check.
    if (this.isStateLocked()) {
      return;
    }

    //检验当前状态是否合法
    if (!this.id.equals(rule.getMoId())) {
      //domain下所有mo
      if (rule.getFromState() != null
          && !this.state.equals(rule.getFromState())) {
        return;
      }
    }

    if (stateStack == null) {
      stateStack = new ArrayList<String[]>();
    }

    // A recovering rule keeps history: on first use it saves the current state as a bottom entry
    // with a null rule id. A non-recovering rule clears the stack, so nothing beneath it can be
    // restored. E.g. state "1" with recover rule r1 to "0" gives [("1",null),("0","r1")], and a
    // later recover rule r2 to "2" appends ("2","r2").
    if (rule.isRecover()) {
      if (stateStack.size() == 0) { //存储原始状态
        stateStack.add(new String[]{state, null});
      }
    } else {
      stateStack.clear();
    }

    stateStack.add(new String[]{rule.getToState(), rule.getId()});
    setState(rule.getToState());
    stateNotes = rule.getFullNote();
  }

  /**
   * 恢复至前一有效状态
   *
   * @param rule 所对应的规则
   */
  public synchronized void recoverState(MoStateRule rule) {
    if (stateStack == null) {
      return;
    }

    int stackSize = stateStack.size();

    int ruleIndex = -1;
    // Removes the topmost entry pushed by this rule. Entries with a null id never match, so the
    // saved original state is not removed here.
    for (int i = stateStack.size() - 1; i >= 0; i--) {
      if (rule.getId().equals(stateStack.get(i)[1])) {
        ruleIndex = i;
        stateStack.remove(i);
        break;
      }
    }

    // E.g. after a non-recovering rule, the stack holds only that rule's entry at index 0.
    // Recovering it removes the entry, keeps the state and leaves a null stack.
    if (ruleIndex == -1) { // 未找到指定规则, 不设置新状态
      return;
    }

    //首先判断该规则是否是导致当前状态变化的那个规则
    if (ruleIndex == stackSize - 1 && ruleIndex != 0
        && (!this.isStateLocked())) { //存储的原始状态位置为0
      setState(stateStack.get(ruleIndex - 1)[0]);
      MoStateManager moStateManager = (MoStateManager) Context.getContext().
          getAttribute("moStateManager");
      MoStateRule prevStateRule = moStateManager.getStateRuleById(stateStack.
          get(ruleIndex - 1)[1]);
      if (prevStateRule != null) {
        stateNotes = prevStateRule.getFullNote();
      }
    }

    // An emptied stack returns to null, the starting point that updateState checks for.
    if (stateStack.size() == 0) {
      stateStack = null;
    }
  }

  /**
   * 取得恢复时的状态.(不作恢复)
   *
   * @return state String
   */
  public synchronized String getRecoverState() {
    if (stateStack == null) {
      return null;
    }

    // Gives the state recoverState would restore if the top rule were recovered, e.g. "0" for
    // [("1",null),("0","r1"),("2","r2")].
    if (stateStack.size() > 1) {
      return stateStack.get(stateStack.size() - 2)[0];
    }

    return null;
  }

  /**
   * 取消一个状态规则对该MO造成的影响
   *
   * @param rule MoStateRule
   */
  public synchronized void unrecoverState(MoStateRule rule) {
    if (stateStack == null) {
      return;
    }

    // Drops every entry below the rule's topmost entry, so that entry becomes the bottom and
    // recovering the rule later restores nothing. E.g. "0:a;1:b;2:c;3:d" with rule c leaves
    // "2:c;3:d". A rule that is not found or already at the bottom changes nothing.
    int ruleIndex = -1;
    for (int i = stateStack.size() - 1; i >= 0; i--) {
      if (rule.getId().equals(stateStack.get(i)[1])) {
        ruleIndex = i;
        break;
      }
    }

    if (ruleIndex > 0) {
      for (int i = 0; i < ruleIndex; i++) { //移除该规则之前的状态记录
        stateStack.remove(0);
      }
    }
  }

  /**
   * 获取当前状态规则id
   *
   * @return String
   */
  public synchronized String getCurrentStateRuleId() {
    if (stateStack == null || stateStack.size() == 0) {
      return null;
    }

    String ruleId = stateStack.get(stateStack.size() - 1)[1];
    return ruleId == null || ruleId.length() <= 0 ? null : ruleId;
  }

  /**
   * 返回当前的状态说明
   *
   * @return String
   */
  public String getCurrentStateNote() {
    return stateNotes;
  }

  /**
   * Runs unrecoverState with rule id "a1" on "0:a;1:b;2:c;3:d". No entry carries that id, so the
   * printed stack equals the input.
   */
  public static void main(String[] args) {
    MoStateRule rule = new MoStateRule();
    rule.setId("a1");
    rule.setMoId("22.3.154.0");
    rule.setMoPath("22.3.154.0");
    rule.setBeginTime(null);
    rule.setEndTime(null);
    rule.setFromState(null);
    rule.setToState("0");
    rule.setCreatorId("root");
    rule.setCreateTime(new java.sql.Date(System.currentTimeMillis()));
    rule.setIncludeSub(false);
    rule.setNote("test");
    rule.setStatus(0);

    MoInfo mo = new MoInfo();
    mo.setStateStackAsString("0:a;1:b;2:c;3:d");
    mo.unrecoverState(rule);
    System.out.println(mo.getStateStackAsString());
  }

  public int getResourceId() {
    return resourceId;
  }

  public void setResourceId(int resourceId) {
    this.resourceId = resourceId;
  }

  /**
   * Both -1 (STORE_REAL, also RESOURCE_FAIL) and RESOURCE_NONE count as unbound, and any other id,
   * e.g. 5, counts as bound. isValidResourceId applies the same test to a given id.
   */
  public boolean isBindResource() {
    if (resourceId == MoInfo.STORE_REAL
        || resourceId == RESOURCE_NONE) {
      return false;
    }
    return true;
  }

  public static boolean isValidResourceId(int resourceId) {
    if (resourceId == MoInfo.STORE_REAL
        || resourceId == RESOURCE_NONE) {
      return false;
    }
    return true;
  }
}
