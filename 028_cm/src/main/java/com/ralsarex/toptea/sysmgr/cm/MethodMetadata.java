/*
 * Describes a method by name, caption, script and parallel and extend flags, with parameters
 * parsed from text, one per line in the form of a head letter, a name, "=" and a caption. The head
 * letter S, P or C sets the mode 0, 1 or 2, and getParametersStr writes the list back in the same
 * form joined by CRLF. addParameter replaces a parameter with the same name or appends a new one.
 * clone copies the parameter array element by element, and equals compares parameters by name and
 * mode in order.
 */
package com.ralsarex.toptea.sysmgr.cm;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public final class MethodMetadata implements Cloneable, Serializable {

  private static final long serialVersionUID = -3068880179243020119L;
  
  public static final int PARAMETER_STRING = 0;
  public static final int PARAMETER_PASSWD = 1;
  public static final int PARAMETER_CODE = 2;
  
  /**
   * The letter at index i marks mode i, both when parsing and when writing.
   */
  private static final char[] PARAMETER_HEAD_CHAR = new char[] {'S','P','C'};

  private String caption;
  private boolean extend; 
  private String name;
  private String script;
  private boolean parallel;
  private Parameter[] parameters;
  
  private static final Category logger = Category.getInstance(MethodMetadata.class);

  public MethodMetadata(String name,
		  				String caption,
		  				String script,
		  				String parametersStr,
		  				boolean parallel,
		  				boolean extend) {
    this.name = name;
    this.caption = caption;
    this.script = script;
    this.setParameters(parametersStr);
    this.parallel = parallel;
    this.extend = extend;
  }
  /**
   * null or "" yields an empty array, which the other methods rely on when reading
   * parameters.length. Lines ending in LF or CRLF both split correctly, lines that fail to parse
   * are dropped, and on an IOException the lines read so far are kept.
   */
  public void setParameters(String parametersStr) {
	  if(parametersStr==null||parametersStr.length()==0) {
		  this.parameters = new Parameter[0];
		  return;
	  }
	  ByteArrayInputStream input = new ByteArrayInputStream(parametersStr.getBytes());
	  BufferedReader read = new BufferedReader(new InputStreamReader(input));
	  List l = new ArrayList();
	  try{
		  String line;
		  while((line=read.readLine())!=null) {
			  Parameter para = parseParameter(line);
			  if(para!=null)l.add(para);
		  }
	  }catch(IOException ex) {
		  logger.error(ex.getMessage(),ex);
	  }
	  
	  this.parameters = new Parameter[l.size()];
	  l.toArray(this.parameters);
  }
  /**
   * "=" must be at index 2 or later and not be the last character, so the name has at least one
   * character and the caption is not empty. Example: "Pkey=Pass word" gives name "key", caption
   * "Pass word", mode 1. An unknown head letter still gives mode 0 and is dropped from the name,
   * and the caption keeps any further "=".
   */
  private Parameter parseParameter(String line) {
	  if(line == null || line.length() == 0) {
		  return null;
	  }
	  int p = line.indexOf("=");
	  if(p <2 || p == line.length()-1) {
		  return null;
	  }
	  int mode = 0;
	  char h = line.charAt(0);
	  for(int i=0;i < PARAMETER_HEAD_CHAR.length;i++) {
		  if(PARAMETER_HEAD_CHAR[i] == h) {
			  mode = i;
			  break;
		  }
	  }
	  return new Parameter(line.substring(1,p),line.substring(p+1),mode);
  }
  
  public String getParametersStr() {
	  StringBuffer sb = new StringBuffer();
	  for(int i =0;i<this.parameters.length;i++) {
		  // A mode outside 0 to 2 is written with 'S', so it reads back as mode 0.
		  if(this.parameters[i].mode >= 0 && this.parameters[i].mode < PARAMETER_HEAD_CHAR.length) {
			  sb.append(PARAMETER_HEAD_CHAR[this.parameters[i].mode]);
		  }else{
			  sb.append(PARAMETER_HEAD_CHAR[0]);
		  }
		  sb.append(this.parameters[i].name);
		  sb.append("=");
		  sb.append(this.parameters[i].caption);
		  sb.append("\r\n");
	  }
	  return sb.toString();
  }
  
  public String getCaption() {
	  return caption;
  }
  public boolean isExtend() {
	  return extend;
  }
  public String getName() {
	  return name;
  }
  public String getScript() {
	  return script;
  }
  public boolean isParallel() {
	  return parallel;
  }
  public MethodMetadata.Parameter[] getParameters() {
	  return parameters;
  }
  public void setCaption(String caption) {
	  this.caption = caption;
  }
  public void setExtend(boolean extend) {
	  this.extend = extend;
  }
  public void setName(String name) {
	  this.name = name;
  }
  public void setScript(String script) {
	  this.script = script;
  }
  public void setParallel(boolean parallel) {
	  this.parallel = parallel;
  }
  public void setParameters(Parameter[] parameters) {
	  this.parameters = parameters;
  }
  
  /**
   * An existing parameter with the same name is updated in place; otherwise the array grows by one
   * and the new parameter goes last.
   */
  public void addParameter(String name,String caption,int mode) {
	  for(int i =0;i <this.parameters.length;i++) {
		  if(this.parameters[i].name.equals(name)) {
			  this.parameters[i].caption = caption;
			  this.parameters[i].mode = mode;
			  return;
		  }
	  }
	  Parameter[] parameters = new Parameter[this.parameters.length+1];
	  System.arraycopy(this.parameters,0,parameters,0,this.parameters.length);
	  parameters[this.parameters.length] = new Parameter(name,caption,mode);
	  this.parameters = parameters;
  }
  
  /**
   * Parameters are cloned one by one, but Object.clone keeps each copy bound to the original
   * MethodMetadata as its enclosing instance.
   */
  public Object clone() throws CloneNotSupportedException {
    MethodMetadata mm = (MethodMetadata) super.clone();
    Parameter[] paras = new Parameter[mm.parameters.length];
    for(int i=0; i<mm.parameters.length; i++) {
      paras[i] = (Parameter) mm.parameters[i].clone();
    }
    mm.parameters = paras;
    return mm;
  }
  
  /**
   * Inner class whose private fields the enclosing class reads and writes directly.
   */
  public class Parameter implements Cloneable, Serializable {

    private static final long serialVersionUID = -176796502864303019L;
    
	private String name;
    private String caption;
    private int mode;
    public Parameter(String name, String caption, int mode) {
    	this.name= name;
    	this.caption = caption;
    	this.mode=mode;
	}
	public void setName(String name) {
	    this.name = name;
	}
    public void setCaption(String caption) {
      this.caption = caption;
    }
    public void setMode(int mode){
    	this.mode = mode;
	}
	public String getName() {
	    return name;
	}
    public String getCaption() {
      return caption;
    }
    public int getMode() {
        return this.mode;
      }
    public String toString() {
      return this.caption;
    }
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  public String toString() {
    return this.caption;
  }

  /**
   * The extend flag and the parameter captions are not compared, and parameters must appear in the
   * same order.
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof MethodMetadata)) return false;
    MethodMetadata mm = (MethodMetadata)obj; 
    if (this.name.equals(mm.name) &&
        this.caption.equals(mm.caption) &&
        this.parallel == mm.parallel &&
        this.script.equals(mm.script) &&
        equalsParameters(mm.parameters)) {
      return true;
    }
    return false;
  }
  
  private boolean equalsParameters(Parameter[] parameters) {
    if (parameters.length != this.parameters.length) {
      return false;
    }
    for (int i = 0; i < parameters.length; i++) {
      if (!parameters[i].name.equals(this.parameters[i].name) ||
    		  parameters[i].mode != this.parameters[i].mode)
      {
      	return false;
      }
    }
    return true;
  }

}
