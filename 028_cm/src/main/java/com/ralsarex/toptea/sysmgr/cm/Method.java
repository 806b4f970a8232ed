/*
 * Holds a named script with a caption and a description. The setters, which the constructors and
 * clone also use, reject a null name, caption or script, while a null description is accepted.
 * equals compares all four strings through StringUtil.equals.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.StringUtil;

import java.io.Serializable;

public class Method implements Serializable, Cloneable {

  protected String name;
  protected String caption;
  protected String description;
  
  protected String script;

  /**
   * The caption defaults to the name and the description to "".
   */
  public Method(String name, String script) {
    this(name, name, "", script);
  }
  public Method(String name, String caption, String script) {
	  this(name, caption, "", script);
  }
  public Method(String name, String caption, String description, String script) {
    setName(name);
    setCaption(caption);
    setDescription(description);
    setScript(script);
  }

  public void setName(String name) {
    if (name == null) {
      throw new IllegalArgumentException("argument is null");
    }
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setCaption(String caption) {
    if (caption == null) {
      throw new IllegalArgumentException("argument is null");
    }
    this.caption = caption;
  }

  public String getCaption() {
    return caption;
  }


  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setScript(String script) {
    if (script == null) {
      throw new IllegalArgumentException("argument is null");
    }
    this.script = script;
  }

  public String getScript() {
    return script;
  }

  /**
   * The copy's fields are set again through the setters, so they pass the same null checks as in
   * the constructor.
   */
  public Object clone() throws CloneNotSupportedException {
    Method method = (Method) super.clone();
    method.setName(name);
    method.setCaption(caption);
    method.setDescription(description);
    method.setScript(script);
    return method;
  }
  
  /**
   * Equal only when name, caption, script and description all match.
   */
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (o instanceof Method) {
      Method m = (Method)o;
      if (!StringUtil.equals(name, m.name) ||
        !StringUtil.equals(caption, m.caption) ||
        !StringUtil.equals(script, m.script) ||
        !StringUtil.equals(description, m.description)) {
        return false;
      }
      return true;
    }
    return false;
  }

}
