/*
 * Holds the name, description, return type and parameter types of one script function for
 * completion hints; the parameter array is stored and returned as given.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

/**
 * <p>Title: 函数</p>
 * <p>Description: 描述函数信息用于脚本函数的自动提示</p>
 */
public class Function {
  private String name;
  private String description;
  private Class returnType;
  private Class[] parameterType;

  public Function(String name, String description, Class returnType,
                  Class[] parameterType) {
    this.name = name;
    this.description = description;
    this.returnType = returnType;
    this.parameterType = parameterType;
  }

  public String getDescription() {
    return description;
  }

  public Class getReturnType() {
    return returnType;
  }

  public String getName() {
    return name;
  }

  public Class[] getParameterType() {
    return this.parameterType;
  }

}
