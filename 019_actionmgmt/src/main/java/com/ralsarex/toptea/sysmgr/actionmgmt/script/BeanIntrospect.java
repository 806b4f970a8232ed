/*
 * Builds descriptions of the classes visible to scripts so that scripts can offer auto-completion.
 * describe reflects over a ScriptableObject subclass and turns its public jsFunction_, jsGet_ and
 * jsSet_ methods into Function and Property entries inside a Prototype. getGlobalClassDesc writes
 * the global Root entry by hand. getClassDescription joins Agent, Mo, every bean class from Config
 * and the global entry, and caches the result in prototypes.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionConfigException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ScriptableObject;

/**
 * <p>Title: 类型介绍器</p>
 * <p>Description: 获取 com.ralsarex.toptea.sysmgr.script.impl包中定义的类用于脚本中的自动提示 <br></p>
 */
public class BeanIntrospect {

  private final static String FUNCTION_PREFIX = "jsFunction_";
  private final static String PROPERTY_READ_PREFIX = "jsGet_";
  private final static String PROPERTY_WRITER_PREFIX = "jsSet_";
  /**
   * Cache filled by getClassDescription. Its last slot holds the global Root description.
   */
  private Prototype[] prototypes;

  /**
   * 获取类型的描述
   * @param clazz Class
   * @return Prototype
   */
  private Prototype describe(Class clazz) {
    if (!ScriptableObject.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException("不是ScriptableObject类型");
    }

    // getDeclaredMethods returns only the methods declared on this class, so jsFunction_ methods
    // inherited from a superclass are not listed.
    Method[] methods = clazz.getDeclaredMethods();
    List funcList = new ArrayList();
    Map propMap = new HashMap();
    for (int i = 0; i < methods.length; i++) {
      if (Modifier.isPublic(methods[i].getModifiers())) {
        String methodName = methods[i].getName();
        String shortName = null;
        // The prefix is stripped, and the short name also serves as the description. For example,
        // jsFunction_exec becomes a Function named exec whose description is exec.
        if (methodName.startsWith(BeanIntrospect.FUNCTION_PREFIX)) {
          shortName = methodName.substring(BeanIntrospect.FUNCTION_PREFIX.length());
          Function f = new Function(shortName, shortName, methods[i].getReturnType(), methods[i].getParameterTypes());
          funcList.add(f);
        }
        else if (methodName.startsWith(BeanIntrospect.PROPERTY_READ_PREFIX)) {
          shortName = methodName.substring(BeanIntrospect.PROPERTY_READ_PREFIX.length());
          Property prop = null;
          // A getter and a setter with the same short name merge into one Property. Whichever is
          // seen first creates it with its own flag, and the other ORs in its flag. So
          // jsGet_caption plus jsSet_caption ends with access READ|WRITE.
          if (propMap.containsKey(shortName)) {
            prop = (Property)propMap.get(shortName);
            prop.setAccess(Property.READ);
          }
          else {
            prop = new Property(shortName, shortName, Property.READ);
          }
          propMap.put(shortName, prop);
        }
        else if (methodName.startsWith(BeanIntrospect.PROPERTY_WRITER_PREFIX)) {
          shortName = methodName.substring(BeanIntrospect.PROPERTY_WRITER_PREFIX.length());
          Property prop = null;
          if (propMap.containsKey(shortName)) {
            prop = (Property)propMap.get(shortName);
            prop.setAccess(Property.WRITE);
          }
          else {
            prop = new Property(shortName, shortName, Property.WRITE);
          }
          propMap.put(shortName, prop);
        }
      }
    }

    Function[] funcs = new Function[funcList.size()];
    funcList.toArray(funcs);
    Property[] props = new Property[propMap.size()];
    propMap.values().toArray(props);
    Prototype p = new Prototype();
    // The simple name is the text after the last dot. A class with no dot in its name keeps the
    // full name.
    int index = clazz.getName().lastIndexOf('.');
    if (index != -1) {
      p.setName(clazz.getName().substring(index + 1));
    }
    else {
      p.setName(clazz.getName());
    }
    p.setClassName(clazz.getName());
    p.setFunctions(funcs);
    p.setProperties(props);

    return p;
  }

  /**
   * 获取绑定到全局属性的类型
   * @return Prototype
   */
  private Prototype getGlobalClassDesc() {
    // Describes the global scope by hand rather than by reflection: one read-only property,
    // thisMo, and thirteen functions with their return and parameter types.
    Prototype ptt = new Prototype();
    ptt.setName("Root");
    ptt.setDescription("全局函数");

    ptt.setClassName(com.ralsarex.toptea.sysmgr.script.impl.Root.class.getName());
    Property thisMo = new Property("thisMo", "绑定的配置树对象",
                                   Property.READ);

    ptt.setProperties(new Property[] {thisMo});

    Function f1 = new Function("findMoByDn", "根据dn查询mo对象",
                               String.class, new Class[] {String.class});
    Function f2 = new Function("findMoById", "根据id查询mo对象",
                               String.class, new Class[] {String.class});
    Function f3 = new Function("findMoByOwner", "获取指定Mo对象的所有子对象",
                               com.ralsarex.toptea.sysmgr.script.impl.Mo[].
                               class,
                               new Class[] {
                               com.ralsarex.toptea.sysmgr.script.impl.Mo.class});
    Function f4 = new Function("findMoByType", "获取指定类型的Mo对象",
                               com.ralsarex.toptea.sysmgr.script.impl.Mo[].
                               class,
                               new Class[] {
                               String.class});
    Function f5 = new Function("findMoByTypeExt", "获取指定类型的Mo对象(包括子类型)",
                               com.ralsarex.toptea.sysmgr.script.impl.Mo[].
                               class,
                               new Class[] {
                               String.class});
    Function f6 = new Function("findAgentByHost", "根据dn查询mo对象",
                               com.ralsarex.toptea.sysmgr.script.impl.Agent.class,
                               new Class[] {
                               com.ralsarex.toptea.sysmgr.script.impl.Mo.class});
    // Void.class marks functions that return nothing to the script.
    Function f7 = new Function("print", "输出字符串", Void.class,
                               new Class[] {String.class});
    Function f8 = new Function("println", "输出字符串并换行", Void.class,
                               new Class[] {String.class});
    Function f9 = new Function("getStdOut", "获取标准输出", String.class,
                               new Class[0]);

    Function f10 = new Function("createBeanById", "根据id创建用户自定义动作Bean",
                                ScriptableObject.class,
                                new Class[] {String.class});
    Function f11 = new Function("sendActionMessage", "发送动作消息", Void.class,
                                new Class[] {String.class, String.class});
    Function f12 = new Function("sendAlarm", "发送告警", String.class,
                                new Class[] {String.class, String.class,
                                String.class,
                                Integer.class, String.class});
    Function f13 = new Function("updatePerfSnap", "更新性能", Void.class,
                                new Class[] {String.class, String.class,
                                String.class});

    ptt.setFunctions(new Function[] {f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13});
    return ptt;
  }

  /**
   * 获取类型描述
   * @return Prototype[]
   * @throws ActionConfigException
   */
  public Prototype[] getClassDescription() throws
      ActionConfigException {
    // The array is built only while it is null or empty. Once it is filled, later changes to
    // Config's beans are not reflected.
    if (prototypes == null || prototypes.length == 0) {
      // A set drops duplicates when a configured bean class is also Agent or Mo. HashSet has no
      // fixed order, so the slot each class lands in can vary; only the final global slot is
      // fixed.
      Set classSet = new HashSet();
      classSet.add(com.ralsarex.toptea.sysmgr.script.impl.Agent.class);
      classSet.add(com.ralsarex.toptea.sysmgr.script.impl.Mo.class);
      Class[] cs = Config.getInstance().getAllDefinedBeanClass();
      for (int i = 0; i < cs.length; i++) {
        classSet.add(cs[i]);
      }
      // The extra slot is reserved for the global description.
      prototypes = new Prototype[classSet.size() + 1];
      int i = 0;
      for (Iterator iter = classSet.iterator(); iter.hasNext(); ) {
        Class clazz = (Class)iter.next();
        prototypes[i++] = describe(clazz);
      }
      prototypes[prototypes.length - 1] = this.getGlobalClassDesc();
    }
    return prototypes;
  }
}
