/*
 * Describes one script property for completion hints, keeping its access as a bit mask of READ and
 * WRITE.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

/**
 * <p>Title: 属性</p>
 * <p>Description: 描述属性信息用于脚本属性的自动提示</p>
 */
public class Property {
  private String name;
  private String description;
  private int access;

  public Property(String name, String description, int access) {
    this.name = name;
    this.description = description;
    this.access = access;
  }

  public static final int READ = 1; ///< 可读
  public static final int WRITE = 2; ///< 可写

  public String getDescription() {
    return description;
  }

  public String getName() {
    return name;
  }

  public boolean canRead() {
    if ( (access & READ) != 0) {
      return true;
    }

    return false;
  }

  public boolean canWrite() {
    if ( (access & WRITE) != 0) {
      return true;
    }

    return false;
  }

  /**
   * setAccess adds a flag without clearing the others. For example, READ (1) then WRITE (2) leaves
   * access at 3, so both canRead and canWrite return true.
   */
  public void setAccess(int mod) {
    this.access |= mod;
  }

}
