/*
 * Presents managed objects as a security domain with a single operation code. It turns tree
 * objects into slash paths and turns slash paths back into naming paths through the ConfigManager,
 * which setManager must supply before any tree or path call.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.SecurityDomain;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import javax.swing.tree.TreeModel;

public class MoDomain implements SecurityDomain {
  public static final String DOMAIN_NAME = "被管对象域";
  public static final String OPERATIONS = "r";
  public static final String[] OPERATION_NAMES = new String[]{"对象操作"};
  private ConfigManager manager;

  public void setManager(ConfigManager manager) {
    this.manager = manager;
  }

  public String getName() {
    return DOMAIN_NAME;
  }

  public String operations() {
    return OPERATIONS;
  }

  public String[] operationNames() {
    return OPERATION_NAMES;
  }

  public TreeModel getTreeModel() {
    return manager.getConfigViewModel();
  }

  /**
   * MoInfo is checked first, and its dot path becomes a slash path, e.g. "22.3.154" gives
   * "/22/3/154". Tree nodes join their shorts the same way, and other objects give null.
   */
  public String getPath(Object obj) {
    if (obj instanceof MoInfo) {
      MoInfo mo = (MoInfo) obj;
      return new StringBuilder("/").append(StringUtil.replace(mo.getDotPath(), ".", "/")).toString();
    } else if (obj == manager.getConfigViewModel().getRoot()) {
      return "/";
    } else if (obj instanceof ConfigTreeNode) {
      ConfigTreeNode node = (ConfigTreeNode) obj;
      short[] path = node.getNodePath();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < path.length; i++) {
        sb.append("/").append(path[i]);
      }
      return sb.toString();
    } else {
      return null;
    }
  }

  public String getNamingPath(String path) {
    if ("/".equals(path)) {
      return manager.getNamingPathByPath(null);
    } else {
      // Reverses getPath, e.g. "/22/3/154" becomes "22.3.154" before the lookup.
      return manager.getNamingPathByPath(BeanUtil.getIdbyDotId(path.substring(1).replace('/', '.')));
    }
  }
}
