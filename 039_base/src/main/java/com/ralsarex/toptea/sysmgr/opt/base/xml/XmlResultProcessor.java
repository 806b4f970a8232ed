/*
 * Turns an agent's XML report into configuration updates and result entries. The text between the
 * first '<' and the last '>' is parsed, and each mo element is matched to a stored managed object:
 * by id or dn at top level, by a key attribute when nested. Attributes are merged into the stored
 * object. Performance and alarm elements become Performance and EventInfo entries appended to the
 * caller's list. inner_group elements recurse into child mo lists, and stored children a group
 * does not report are removed. The four manager fields must be set through the setters before
 * processResult runs.
 */
package com.ralsarex.toptea.sysmgr.opt.base.xml;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.ccm.CollectConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeSort;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.util.Table;
import com.ralsarex.toptea.util.StringUtil;

import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * 本类以XML格式来处理操作的结果
 */
public class XmlResultProcessor {
  /**
   * Order matters, because processMoNode handles every child of one kind before the next.
   * Attributes are therefore stored, and a new child gets its id, before performance, alarm and
   * inner_group elements use that id.
   */
  private static String[] NODE_NAMES = {
    "attribute", "performance", "alarm", "inner_group"
  };
  
  // for NODE_NAMES
  private final static int ATTRIBUTE = 0;
  private final static int PERFORMANCE = 1;
  private final static int ALARM = 2;
  private final static int INNER_GROUP = 3;

  /**
   * Grade text is looked up after toUpperCase, and numeric and named forms both work. For example
   * "major" and "3" both give 3, and CLEAR gives -2. Any other grade drops the alarm.
   */
  private static Map GRADE_MAPPING = new HashMap();
  static {
    GRADE_MAPPING.put("-2", new Integer(-2));
    GRADE_MAPPING.put("1", new Integer(1));
    GRADE_MAPPING.put("2", new Integer(2));
    GRADE_MAPPING.put("3", new Integer(3));
    GRADE_MAPPING.put("4", new Integer(4));
    
    GRADE_MAPPING.put("CLEAR", new Integer(-2));
    GRADE_MAPPING.put("WARNING", new Integer(1));
    GRADE_MAPPING.put("MINOR", new Integer(2));
    GRADE_MAPPING.put("MAJOR", new Integer(3));
    GRADE_MAPPING.put("CRITICAL", new Integer(4));
  }

  /**
   * Holds one SimpleDateFormat per thread, since a single SimpleDateFormat instance is not safe to
   * share between threads; getFormatter creates it lazily on first use in each thread.
   */
  static ThreadLocal threadLocal = new ThreadLocal();

  public static SimpleDateFormat getFormatter() {
    SimpleDateFormat formatter = (SimpleDateFormat) threadLocal.get();
    if (formatter == null) {
      // Every time, begin_time and end_time value is parsed with this pattern; a string that does
      // not match throws ParseException out of processResult.
      formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      threadLocal.set(formatter);
    }
    return formatter;
  }

  private ConfigManager configManager;
  private CollectConfigManager collectConfigManager;
  private ConfigTreeSort configTreeSort;
  private AlarmStormManager alarmStormManager;

  final static Category log = Category
      .getInstance(XmlResultProcessor.class);

  /**
   * 处理返回<br>
   * 
   * @param orgResult agent返回的原始结果
   * @param result 返回的结果保存在此
   */
  public void processResult(String orgResult, List result) throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("get xml:\n" + orgResult);
    }
    
    String xml = null;
    
    // 截取第一个'<'到最后一个'>'之间的内容
    int begin = orgResult.indexOf('<');
    // Any text before the first '<' or after the last '>' is dropped. Input with no '<', no '>',
    // or whose last '>' comes before its first '<' is rejected.
    int end = orgResult.lastIndexOf('>');
    if (begin == -1 || end == -1 || end < begin) {
      throw new BaseException("输出结果非法\n" + orgResult);
    }
    xml = orgResult.substring(begin, end + 1);

    Reader reader = null;
    try {
      reader = new StringReader(xml);
      DOMParser parser = new DOMParser();
      // 不解析外部实体
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      parser.parse(new InputSource(reader));
      Element root = parser.getDocument().getDocumentElement();
      // The root acts as a group with no owner, so each mo under it is handled as a top-level
      // object. Nothing is removed afterwards, because lastMoArray is null.
      processMoGroup(null, null, null, null, null, root, result);
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * @param type mo类型
   * @param owner 父对象
   * @param moduleId 模块
   * @param lastMoArray 该模块上此时应该存在的所有此类对象
   * @param keyField 关键字段(子对象不为空)
   * @param groupNode Group标签
   * @param result 返回的结果保存在此
   */
  private void processMoGroup(String type, MoInfo owner, String moduleId,
      MoInfo[] lastMoArray, String keyField, Element groupNode, List result)
      throws Exception {
    // Only direct child elements named mo are processed; text and other elements are skipped.
    NodeList nl = groupNode.getChildNodes();
    for (int i = 0; i < nl.getLength(); ++i) {
      Node node = nl.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE
          && "mo".equals(node.getNodeName())) {
        Element element = (Element) node;
        processMoNode(type, owner, moduleId, lastMoArray, keyField, element, result);
      }
    }

    // 该模块上还存在这些对象,没有再报告,说明这些对象已经不存在,于是删除
    if (lastMoArray != null) {
      // A slot that is still non-null was never matched, because updateMoByKeyField clears each
      // slot it matches. Example: stored keys a and b, reported a and c. Then a is updated, c is
      // created and b is removed here.
      for (int i = 0; i < lastMoArray.length; ++i) {
        if (lastMoArray[i] != null) {
          if (log.isDebugEnabled()) {
            log.debug("删除对象: " + lastMoArray[i].getCaption());
          }
          configManager.removeMo(lastMoArray[i].getDotId());
        }
      }
    }
  }
  
  /**
   * DOM getAttribute returns an empty string for a missing attribute, so a missing and an empty
   * attribute both yield defaultValue.
   */
  private String getDomAttribute(Element element, String name, String defaultValue) {
    String value = element.getAttribute(name);
    if (value.length() == 0) {
      return defaultValue;
    }
    return value;
  }
  
  /**
   * With an id, returns mo.clone() of the stored object, or null when the id is unknown or clone
   * fails. Without an id, builds a new unsaved object of the given type from caption and dn, and
   * throws if the type has no metadata.
   */
  private MoInfo makeMoInfo(String type, MoInfo owner, Element moNode) {
    String moId = getDomAttribute(moNode, "id", null);
    if (moId != null && !"".equals(moId)) {
      MoInfo mo = configManager.findMoById(moId);
      if (mo != null) {
        try {
          mo = (MoInfo)mo.clone();
        } catch (CloneNotSupportedException ex) {
          log.error("", ex);
          mo = null;
        }
      }
      return mo;
    }
    
    String caption = getDomAttribute(moNode, "caption", "");
    String dn = getDomAttribute(moNode, "dn", "");

    MetadataInfo meta = configManager.findMetadataByType(type);
    if (meta == null) {
      throw new BaseException("未知类型:" + type);
    }
    MoInfo mo = new MoInfo(meta, caption, owner);
    mo.setDn(dn);
    
    return mo;
  }

  /**
   * @param type mo类型
   * @param owner 父对象
   * @param moduleId 模块
   * @param lastMoArray 该模块上此时应该存在的所有此类对象
   * @param keyField 关键字段(子对象不为空)
   * @param moNode Mo标签
   * @param result 返回的结果保存在此
   */
  private MoInfo processMoNode(String type, MoInfo owner, String moduleId,
      MoInfo[] lastMoArray, String keyField, Element moNode, List result)
      throws Exception {
    MoInfo mo;
    String moId = getDomAttribute(moNode, "id", null);
    // A null owner marks a top-level mo, whose type and module come from its own attributes;
    // nested mo elements take type and module from the caller.
    boolean isMainMo = (owner == null);
    
    if (isMainMo) // 主对象
    {
      type = getDomAttribute(moNode, "type", null);
      
      // 模块
      moduleId = getDomAttribute(moNode, "module", null);

      // A top-level mo without an id is resolved by dn. The found id is written back onto the node
      // so that makeMoInfo later looks it up by id rather than building a new object. An unknown
      // dn skips the whole mo and returns null.
      if (moId == null) {
        String dn = getDomAttribute(moNode, "dn", null);

        if (dn == null) {
          throw new BaseException("如果是采集主对象, id或dn, 不能同时为空");
        }

        mo = configManager.findMoByDn(dn);
        if (mo == null) {
          log.warn("无效的DN:" + dn);
          return null;
        }
        moId = mo.getDotId();
        moNode.setAttribute("id", moId);
      }
    }

    // A nested mo always has an owner here, so this check only fails when keyField is null.
    if (!isMainMo && (owner == null || keyField == null)) {
      throw new BaseException("对象标识和关键域不能同时为空或不为空");
    }

    mo = null;

    // Nested objects are built up front. A top-level one is built only when an attribute element
    // appears, so a top-level mo without attributes is never updated.
    if (!isMainMo) {
      mo = makeMoInfo(type, owner, moNode);
    }

    NodeList nl = moNode.getChildNodes();
    List<EventInfo> ignoreAlarms = new ArrayList<EventInfo>();
    for (int kind = 0; kind < NODE_NAMES.length; ++kind) {
      for (int i = 0; i < nl.getLength(); ++i) {
        Node node = nl.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE
            && NODE_NAMES[kind].equals(node.getNodeName())) {
          Element element = (Element) node;
          
          if (kind == ATTRIBUTE) // 属性
          {
            if (mo == null) {
              mo = makeMoInfo(type, owner, moNode);
              if (mo == null) {
                log.error("找不到对象,id=" + moId);
                continue;
              }
            }
            String name = getDomAttribute(element, "name", null);
            if (name != null) {
              String value = getDomAttribute(element, "value", "");
              mo.setAttribute(name, value);
            }
            // Added even when name is missing, which gives type@null.
            result.add(mo.getType().getType() + "@" + name);
          } else if (PERFORMANCE == kind) // 性能
          {
            if (log.isDebugEnabled()) {
              log.debug("moId:" + moId);
            }
            Table table = new Table(element);
            Performance performance = null;
            // A time attribute gives a single timestamp. Otherwise begin_time and end_time are
            // both parsed, and both must be present.
            String strTime = getDomAttribute(element, "time", null);
            if (strTime != null) {
              long time 
                = getFormatter().parse(strTime).getTime();
              performance = new Performance(moId, table, time);
            } else {
              String strBeginTime = getDomAttribute(element, "begin_time", null);
              String strEndTime = getDomAttribute(element, "end_time", null);
              performance = new Performance(moId, table, 
                  getFormatter().parse(strBeginTime).getTime(),
                  getFormatter().parse(strEndTime).getTime());
            }
            // Applied only when the top-level mo named a module, and its return value replaces the
            // Performance.
            if (moduleId != null) {
              performance = collectConfigManager.mappingName(performance, moduleId);
            }
            if (log.isDebugEnabled()) {
              log.debug("table is:\n" + performance.getTable());
            }
            result.add(performance);
          } else if (ALARM == kind) // 告警
          {
            Integer grade = (Integer) GRADE_MAPPING.get(element
                .getAttribute("grade").toUpperCase());
            if (grade != null) {
              EventInfo event = new EventInfo();
              event.setMoId(moId);
              event.setSource(element.getAttribute("source"));
              event.setCode(element.getAttribute("code"));
              event.setContent(element.getAttribute("content"));
              // When the content attribute is empty, the trimmed text of the first child node is
              // used, if that node is text.
              if (event.getContent().length() == 0) {
                Node firstChild = element.getFirstChild();
                if (firstChild != null && firstChild instanceof Text) {
                  event.setContent(StringUtil.trim2(((Text)firstChild).getData()));
                }
              }
              event.setTime(getFormatter().parse(element.getAttribute("time"))
                  .getTime());
              if (grade != null) {
                event.setGrade(grade);
              }
              String caseId = element.getAttribute("caseid");
              if (caseId != null && caseId.length() != 0) {
                event.setCaseId(caseId);
              }
              
              event.setCreatorId("agent");
              event.setCreatorType(2);

              // nl counts every child node of this mo, text nodes and all kinds included, not only
              // alarms. When that count exceeds ALARM_IGNORE_NUM, alarms below ALARM_IGNORE_GRADE
              // are held back. They go to the storm manager in one batch after all kinds are done,
              // instead of into result.
              if (nl.getLength() > AlarmStormManager.ALARM_IGNORE_NUM
                  && grade.intValue() < AlarmStormManager.ALARM_IGNORE_GRADE) {
                ignoreAlarms.add(event);
              } else {
                result.add(event);
              }
            }
          } else if (INNER_GROUP == kind) // 子对象组
          {
            String sType = element.getAttribute("type");
            String sKeyField = element.getAttribute("keyfield");
            if (sType.length() == 0 || sKeyField.length() == 0) {
              throw new BaseException("子对象组的type和keyfield不能为空");
            }

            // A top-level mo without attributes is loaded by id here only to supply the owner and
            // its type.
            if (mo == null) {
              mo = configManager.findMoById(moId);
              if (mo == null) {
                log.error("找不到主对象,id=" + moId);
                continue;
              }
            }
            
            // Records that objects of type sType appear under the parent's type.
            configTreeSort.saveDragRule(mo.getType().getType(), sType);
            
            // 该对象下,该类型的所有对象
            MoInfo[] lastArray = configManager.findMoByOwnerMo(moId, sType);
            if (log.isDebugEnabled()) {
              log.debug("获取该对象的子对象: type=" + sType + "@ownerId=" + moId);
              for (int k = 0; k < lastArray.length; ++k) {
                log.debug("at " + k + ": " + lastArray[k].getCaption());
              }
            }
            processMoGroup(sType, mo, moduleId, lastArray, sKeyField, element,
                result);
          }
        }
      }
      
      // 更新该对象
      if (kind == ATTRIBUTE && mo != null) {
        // Runs once, right after all attribute elements. moId is then refreshed from the stored
        // object, so a newly created child's id is used by its performance, alarms and sub-groups.
        if (isMainMo) {
          if (log.isDebugEnabled()) {
            log.debug("update mo by id:" + mo.getDotId());
          }
          mo = updateMoById(mo);
        } else {
          if (log.isDebugEnabled()) {
            log.debug("update mo by keyField:" + keyField);
          }
          mo = updateMoByKeyField(mo, lastMoArray, keyField);
        }
        moId = mo.getDotId();
      }
    }
    
    // Held-back alarms are sent together, only once this mo's children have all been processed.
    if (ignoreAlarms.size() > 0) {
      alarmStormManager.insertStorm(ignoreAlarms);
    }
    return mo;
  }
  
  // 仅更新有变化的属性
  private MoInfo updateMo(MoInfo mo, MoInfo lastMo) throws Exception {
    boolean updated = false;
    MoInfo copy = null;

    // The caption is filled in only when the stored one is null, empty or "-" and the reported one
    // is none of these; a stored caption is never overwritten.
    if (mo.getCaption() != null && mo.getCaption().length() != 0 && !"-".equals(mo.getCaption())
        && (lastMo.getCaption() == null || lastMo.getCaption().length() == 0 || "-".equals(lastMo.getCaption()))) {
      updated = true;
      if (copy == null) {
        // The stored object is cloned at most once, on the first change, and every later change
        // goes to that same copy.
        copy = (MoInfo) lastMo.clone();
      }
      copy.setCaption(mo.getCaption());
    }

    // The dn is likewise only filled in when the stored dn is null or empty.
    if (mo.getDn() != null && mo.getDn().length() != 0
        && (lastMo.getDn() == null || lastMo.getDn().length() == 0)) {
      updated = true;
      if (copy == null) {
        copy = (MoInfo) lastMo.clone();
      }
      copy.setDn(mo.getDn());
    }

    // Attributes are merged with putAll: reported keys overwrite stored values, and stored keys
    // absent from the report stay.
    if (!mo.getAttributes().equals(lastMo.getAttributes())) {
      updated = true;
      if (copy == null) {
        copy = (MoInfo) lastMo.clone();
      }
      copy.getAttributes().putAll(mo.getAttributes());
    }

    if (updated) {
      if (log.isDebugEnabled()) {
        log.debug("由于配置发生变化, 确实要更新对象: " + mo.getCaption());
      }
      // Saves only when something changed and returns the saved copy; otherwise the stored object
      // is returned untouched.
      configManager.updateMo(copy, 1);
      return copy;
    }
    return lastMo;
  }

  // 主对象,指定了id的
  private MoInfo updateMoById(MoInfo mo) throws Exception {
    MoInfo lastMo = configManager.findMoById(mo.getDotId());
    if (log.isDebugEnabled()) {
      log.debug("更新对象: " + mo.getCaption());
    }
    return updateMo(mo, lastMo);
  }

  // 根据keyField取得对象
  private MoInfo updateMoByKeyField(MoInfo mo, MoInfo[] lastMoArray,
      String keyField) throws Exception {
    int index = -1;
    // key must be non-null, so the nested mo needs an attribute named keyField. The first non-null
    // stored entry with an equal value is the match.
    String key = mo.getAttribute(keyField);
    for (int i = 0; i < lastMoArray.length; ++i) {
      if (lastMoArray[i] != null
          && key.equals(lastMoArray[i].getAttribute(keyField))) {
        index = i;
        break;
      }
    }

    if (index == -1) {
      if (log.isDebugEnabled()) {
        log.debug("创建对象: " + mo);
      }
      
      // With no stored match, a new object is created and the object createMo returns is used from
      // then on.
      mo = configManager.createMo(mo, 1);//创建对象
    } else {
      if (log.isDebugEnabled()) {
        log.debug("更新对象: " + mo.getCaption());
      }
      mo = updateMo(mo, lastMoArray[index]);
      // Clearing the slot keeps processMoGroup from removing this object. It also means a later mo
      // with the same key finds no match and creates a new object.
      lastMoArray[index] = null;
    }

    return mo;
  }

  /**
   * The setters inject the collaborators; processResult uses configManager, collectConfigManager,
   * configTreeSort and alarmStormManager without null checks.
   */
  public void setCollectConfigManager(
      CollectConfigManager collectConfigManager) {
    this.collectConfigManager = collectConfigManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  public void setConfigTreeSort(ConfigTreeSort configTreeSort) {
    this.configTreeSort = configTreeSort;
  }

  public void setAlarmStormManager(AlarmStormManager alarmStormManager) {
    this.alarmStormManager = alarmStormManager;
  }
}
