/*
 * Describes one draggable, absolutely positioned browser window and renders it as an HTML string.
 * Position, size and stacking values are kept as decimal text, so the int setters convert their
 * arguments. getWindowHTML joins every field into a div holding a table, with a header row for the
 * icon, caption and close button and a cell for the caller's content. Unset values fall back to a
 * 300 by 300 window at left 10, top 50, z-index 1, with home.gif as the icon.
 */
package com.ralsarex.toptea.sysmgr.topo;

/**
 * Title:窗口类
 * Description:用于描述窗口的属性信息
 */

public class Window {
    private String caption   ="";
    private String icon      ="home.gif";
    private String width     ="300";
    private String height    ="300";
    private String left      ="10";
    private String top       ="50";
    /**
     * Used as the CSS z-index of the outer div.
     */
    private String index     ="1";
    /**
     * Inserted as the CSS display value. Left empty, it produces "display:;".
     */
    private String display   ="";
    /**
     * Copied into the content cell as is, so it must already be HTML.
     */
    private String windowcontent ="";      //窗口内容HTML    
    /**
     * Rebuilt from scratch on each getWindowHTML call.
     */
    private String windowHTML  ="";
    /**
     * Prefix joined with "/" to the icon name and to window/cmnuClose.gif when building image
     * paths.
     */
    private String imagespath  ="";
    private String id        ="";
    
    public Window(String title,String id) {
        this.caption=title;
        this.id     =id;
    }
    /**
     * The caption stays empty, so the header shows no title until setCaption is called.
     */
    public Window(String id) {
        this.id     =id;
    }
    /**
     * 
     * @param icon String　
     */
    public void setIcon(String icon){
    	this.icon=icon;
    }
    /**
     * 
     * @return String
     */
    public String getIcon(){
    	return this.icon;
    }
    /**
     * 设置顺序
     * @param indx int顺序
     */
    public void setIndex(int indx){
    	try{
    	  // Stored as decimal text, so setIndex(3) yields "z-index: 3" in the rendered style.
    	  this.index=Integer.toString(indx);
    	  }catch(Exception e){
    	  	
    	}
    }
    /**
     * 获取顺序
     * @return String　
     */
    public String getIndex(){
    	return this.index;
    }
    /**
     * 设置左边的位置
     * @param lf int左边的位置
     */
    public void setLeft(int lf){
    	try{
    	  // Becomes the left offset in pixels, for example 120 gives "left: 120px".
    	  this.left=Integer.toString(lf);
        }catch(Exception e){
    	  	
    	}
    }
    /**
     * 获取左边的位置
     * @return String　
     */
    public String getLeft(){
    	return this.left;
    }
    /**
     * 设置top的位置
     * @param tp int top的位置
     */
    public void setTop(int tp){
    	try{
    	  // Becomes the top offset in pixels, measured the same way as left.
    	  this.top=Integer.toString(tp);
        }catch(Exception e){
    	  	
    	}
    }
    /**
     * 获取top的位置
     * @return String　
     */
    public String getTop(){
    	return this.top;
    }
    /**
     * 
     * @param id String
     * 窗口id号
     */
    public void setId(String id) {
      this.id = id;
    }

    /**
     * 
     * @return String
     * 窗口id号
     */
    public String getId() {
      return this.id;
    }

    /**
     * 设置标题
     * @param caption 标题
     */
    public void setCaption(String caption) {
        this.caption =caption;
    }
    
    /**
     * 得到标题
     * @return 标题
     */
    public String getCaption() {
        return this.caption;
    }
    /**
     * set宽度
     * @param w int 宽度
     */
    public void setWidth(int w){
    	try{
        
       // For example, 250 renders as "width: 250px" on the outer div.
       this.width =Integer.toString(w);
    	 }catch(Exception e){
    	  	
    	 }
    }
    /**
     * 取得宽度
     * @return String
     */
    public String getWidth(){
        return this.width ;
    }
    
    /**
     * set高度
     * @param h int 高
     */
    public void setHeight(int h){
        try{
       this.height =Integer.toString(h);
    	 }catch(Exception e){
    	  	
    	 }
    }
    
    /**
     * 得到高度
     * @return 高度
     */
    public String getHeight(){
        return this.height ;
    }
    
    /**
     * set可见属性
     * @param display String 
     */
    public void setDisplay(String display){
        
       // A value of none renders the window hidden, which is also the state the close button
       // leaves it in.
       this.display =display;
    }
    /**
     * 得到可见属性
     * @return 可见属性
     */
    public String getDisplay(){
        return this.display ;
    }
    
    public void setWindowContent(String html){
    	this.windowcontent=html;
    }
    
    public String getWindowContent(){
    	return this.windowcontent;
    }
    /**
     * set images path
     * @param path String 路径
     */
    public void setImagePath(String path){
        this.imagespath=path;
    }
    /**
     * get images path
     * @return String 路径
     */
    public String getImagePath(){
        return this.imagespath;
    }
    /**
     * 返回主窗体
     * @return String 
     */
    public String getWindowHTML(){
        
        // The div's id is the window id, and every value is inserted without conversion. With the
        // defaults the style reads "width: 300px; height: 300px; z-index: 1; left: 10px; top:
        // 50px".
        this.windowHTML="<div  style=\"display:"+display+";position: absolute; width: "+this.width+"px; height: "+this.height+"px; z-index: "+this.index+"; left: "+this.left+"px; top: "+this.top+"px;\" id=\""+this.id+"\">\n";
        this.windowHTML +="<table border=\"0\" width=\"100%\"  cellspacing=\"0\" cellpadding=\"0\" height=\"100%\" class=\"WindowBorder\">\n";
        
        this.windowHTML +="<tr >\n";
        // The header drives dragging through a page-level drag flag and the WindowmouseDown and
        // WindowmouseMove script functions, each given this window's id.
        this.windowHTML +="<td height=\"22\" bgcolor=red  onmouseout=\"drag=0\" onmousedown=\"WindowmouseDown('"+this.id+"')\" onmousemove=\"WindowmouseMove('"+this.id+"')\" onmouseover=\"drag=1;\" class=\"WindowHeaderBorder\">\n";
        this.windowHTML +="<table border='0' width='100%'  cellspacing='0' cellpadding='0' height='24'>";
        this.windowHTML +="<tr style=\"cursor:default\">";
        // With the default icon and an imagespath of img, this renders img/home.gif.
        this.windowHTML +="<td width='26'><p align='center'><img src='" + this.imagespath + "/" + this.icon + "'></td>";
        this.windowHTML +="<td><font size=2 color=#ffffff><b>"+this.caption+"</b></font></td>";
        // The close handler uses the id as a script expression to hide the div, so the id serves
        // both as the element id and as a script reference.
        this.windowHTML +="<td width='20'><center><img src=\"" + this.imagespath + "/window/cmnuClose.gif\" title=\"关闭窗口\" onclick=\""+this.id+".style.display='none';\" onmouseover=\"this.className='WindowContentBorder'\" onmouseout=\"this.className=''\"></center></td>";
        this.windowHTML +="</tr>";
        this.windowHTML +="</table>";
        this.windowHTML +="</td>\n";
        this.windowHTML +="</tr>\n";
       
        this.windowHTML +="<tr>\n";
        // The content cell's id is derived from the window id, for example w1 gives
        // windowHTMLContent_w1, so scripts can locate the cell.
        this.windowHTML +="<td valign=\"top\"  id=\"windowHTMLContent_"+this.id+"\" class=\"WindowContentBorder\">\n";
 		this.windowHTML +=windowcontent ;
        this.windowHTML +="</td>\n";
        this.windowHTML +="</tr>\n";
        this.windowHTML +="</table>\n";
        
        this.windowHTML +="</div>\n";
        
        return this.windowHTML;
    }
    
}
