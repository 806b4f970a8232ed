/*
 * Keeps models, each an id, a title and VML text, as model elements under a config root in an XML
 * file found relative to the classpath root, working through the EditXML helper held in ex. The
 * constructor finds or creates that file, remembers its location in url and loads its text into
 * ex. save, getModelAll and getModelByID then work on that in-memory document. save writes the
 * whole document back to url, so the constructor must have set both ex and url before any call.
 */
package com.ralsarex.toptea.sysmgr.topo;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
 * Description: 模型配置功能
 */
public class ModelConfig {
  private String xmlpath = "../vml/ModelSave.xml";
  private  EditXML  ex=null;
  private URL url=null;

  /**
   *构建模型配置类
   */
  public ModelConfig() {
    
    try {
      ex=new EditXML();
      String xml="";
      //从类路径根目录旁查找模型文件
      url=new URL(this.getClass().getClassLoader().getResource(""), xmlpath);
      if(!new File(url.toURI().getPath()).exists()){
        // 类路径的根目录
        String v_Path=this.getClass().getClassLoader().getResource("").toURI().getPath();
        File file=new File(v_Path+xmlpath);
        String newXml="";
        try{
          boolean b=file.exists();
          // When the file is absent it is created with an empty config root, and url is repointed
          // at the new file. An error here is only printed, and the fallback below still supplies
          // a root.
          if(!b){
            file.getParentFile().mkdirs();
            b=file.createNewFile();
            newXml="<?xml version=\"1.0\" encoding=\"gb2312\"?><config></config>";
            ex.saveNewXML(file.getPath(),newXml);
            xml=newXml;
            url=file.toURI().toURL();
          }
          
        }catch(Exception e){
          e.printStackTrace();
          
        }
      }else xml=ex.getStringByXMLFile(url.toURI().getPath());
      // Null or empty text is replaced by an empty config root, so ex is always handed a document
      // with a root.
      if(xml==null||xml.equals("")){
        xml="<?xml version=\"1.0\" encoding=\"gb2312\"?><config></config>";
      }
      ex.setXMLString(xml);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
  
  /**
   * 保存模型,已存在则更新标题和内容
   * @param id String
   * @param title String
   * @param vml String
   */
  public void save(String id,String title,String vml){
    try{
      Element el=ex.getElement(modelPath(id));
      if(el==null){
        Element root=ex.getRootElement();
        if(root!=null){
          String xmlStr = "<?xml version=\"1.0\" encoding=\"GB2312\"?>";
          // New models are embedded as text inside a built XML fragment, so &, < and > in the VML
          // are escaped first and the id and title go through escapeXml.
          String escaped = vml.replaceAll("&","&amp;").replaceAll("<","&lt;");
          escaped = escaped.replaceAll(">", "&gt;");
          xmlStr += ("<model id=\"" + EditXML.escapeXml(id) + "\" title=\"" + EditXML.escapeXml(title)+ "\">" + escaped + "</model>");
          ex.addXMLToDocument(root,xmlStr);
        }
      }else{
       // An existing model keeps its element and has only its title and text replaced.
       el.setAttribute("title",title);
       String escaped = vml.replaceAll("<","&lt;");
       escaped = escaped.replaceAll(">", "&gt;");
       el.setText(escaped+"");
      }
      // The whole document is rewritten after both inserts and updates. Any failure is rethrown
      // unchecked so callers learn the save did not happen.
      ex.saveNewXML(url.toURI().getPath(),ex.getNewXmlContent());
    }catch(Exception e){
      e.printStackTrace();  
      throw new RuntimeException(e);
    }
  }
  
  private static String modelPath(String id){
    // Picks a quote that cannot clash with the id: x gives model[@id="x"] and a"b gives
    // model[@id='a"b'].
    String q=id!=null&&id.indexOf('"')>=0?"'":"\"";
    return "model[@id=" + q + id + q + "]";
  }

  /**
   * 获取所有模型的列表
   *
   * @return Vector
   */
  public Vector getModelAll() {

    // Holds one String[]{id, title} per child of the root, in document order. It stays empty for
    // an empty root and is returned as far as it got if an exception occurs.
    Vector models = new Vector();
    try {
      Element el = ex.getRootElement();
      //逐一取出子元素
      List items = el.getChildren();
      if (items != null) {
        for (int i = 0; i < items.size(); i++) {
          Element item = (Element) items.get(i);
          if (item != null) {
            //取得节点的属性
            String id = item
                        .getAttributeValue("id");
            String title = item
                           .getAttributeValue("title");
            models.add(i, new String[]{id, title});
          }
        }
      }
    }  catch (Exception e) {
      e.printStackTrace();
    }
    return models;
  }

  /**
   * 根据模型的ID取得模型
   *
   * @param id String
   * @return String[] id、标题和内容
   */
  public String[] getModelByID(String id) {
    // If no model matches the id, all three entries stay null.
    String[] m=new String[3];
    try{
      Element el=ex.getElement(modelPath(id));
      if(el!=null){
        m[0]=new String();
        m[0] = el.getAttributeValue("id");
        m[1]=new String();
        m[1] = el.getAttributeValue("title");
        m[2]=new String();
        String content = el.getText();
        // Undoes the escaping done in save, with &amp; handled last. For example, stored
        // "&amp;lt;" matches neither of the first two patterns and ends as "&lt;", not "<".
        content = content.replaceAll("&lt;", "<");
        content = content.replaceAll("&gt;", ">");
        content = content.replaceAll("&amp;", "&");
        m[2] = content;
      }
    }catch(Exception e){
      e.printStackTrace();  
    }
    return m;
  }
}
