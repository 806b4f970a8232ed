/*
 * Writes an HTML fragment for a Swing TreeModel held in the HTTP session. The renderer, optional
 * filter and optional comparator are also session attributes, named by request parameters.
 * Expansion state for each model lives in a synchronized map stored under the model name plus
 * "_sm". Its keys are node lists from the root to a node, and its values are NodeState objects. A
 * request either walks the visible tree or, when ec or lc is given, loads one subtree as expanded
 * or collapsed; both hand off to one shared TreeWalker.
 */
package com.ralsarex.toptea.sysmgr.web;

import com.ralsarex.toptea.util.ChineseComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.tree.TreeModel;

import org.springframework.web.bind.RequestUtils;

public class TreeServlet extends HttpServlet {

	private static final String CONTENT_TYPE = "text/html; charset=GBK";
  /**
   * Orders nodes by their toString text using ChineseComparator. Anything that is not a
   * NodeWrapper compares equal to everything.
   */
  private static Comparator defaultNodeWrapperComparator = new Comparator(){
                          private final Comparator c = new ChineseComparator();
                          public int compare(Object o1, Object o2){
                            if(! (o1 instanceof TreeWalker.NodeWrapper)
                                  || !(o2 instanceof TreeWalker.NodeWrapper))
                              return 0;
                            return c.compare(((TreeWalker.NodeWrapper)o1).node.toString(),
                                             ((TreeWalker.NodeWrapper)o2).node.toString());
                          }
                        };

  /**
   * Built once in init and shared by every request, including concurrent ones.
   */
  TreeWalker tw;

	//Initialize global variables
	public void init(ServletConfig config)  throws ServletException {
		// Must run first so getServletConfig, used below to build this servlet's URL, is set.
		super.init(config);
    tw = new TreeWalker(); // tw is Thread safety ?
	}

	//Process the HTTP Get request
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		response.setContentType(CONTENT_TYPE);
    PrintWriter out = response.getWriter();

    // The id parameter names the node acted on. ec set to 1 expands and any other value collapses.
    // lc locates a node by renderer id, and expand is the initial expansion depth. shrink both
    // skips the first-time root expansion and makes loadNode receive the previously active id.
    String id      = RequestUtils.getStringParameter(request, "id",null);
    String expandParam = RequestUtils.getStringParameter(request, "ec", null); // 展开状态 1, 收缩2.
    String locateId  = RequestUtils.getStringParameter(request, "lc",null); // 定位id
    int expand     = RequestUtils.getIntParameter(request, "expand", 0); // 展开深度
    boolean shrink  = RequestUtils.getBooleanParameter(request, "shrink",false); // 收缩所有

    out                 = response.getWriter();
    HttpSession session = request.getSession();
    String modelName    = request.getParameter("model");
    if(modelName == null)
      throw new ServletException("没有指定树模型名称");
		// The cast fails if the attribute is not a TreeModel. A missing name or attribute is
		// reported as a ServletException.
		TreeModel model  = (TreeModel)session.getAttribute(modelName);
    if(model == null)
      throw new ServletException("会话中, 没有指定的树模型");

    String rendererName = request.getParameter("renderer");
    if(rendererName == null)
      throw new ServletException("没有指定树修饰器名称");
    TreeRenderer render = (TreeRenderer)session.getAttribute(rendererName);
    if(render == null)
      throw new ServletException("会话中，没有指定树修饰器"+rendererName);
    // A plain TreeRenderer is wrapped, so everything below works with TreeRenderer2 only.
    TreeRenderer2 nodeRenderer;
    if(render instanceof TreeRenderer2)
      nodeRenderer = (TreeRenderer2) render;
    else
      nodeRenderer = new TreeRenderer2(render);
    String filterName   = request.getParameter("filter");
    TreeFilter filter   = null;
    if(filterName != null) {
      // A filter name with no matching attribute leaves filter null, which getRoot treats as no
      // filtering.
      filter = (TreeFilter) session.getAttribute(filterName);
    }
    // 得到树节点比较器
    String comparator   = request.getParameter("comparator");
    Comparator nodeComparator = null;
    // The session comparator sees raw nodes, so it is wrapped to unwrap NodeWrapper elements.
    // Without one, the default ordering applies.
    if(comparator == null || session.getAttribute(comparator) == null) {
       nodeComparator = defaultNodeWrapperComparator;
    } else {
       nodeComparator = new NodeWrapperComparator((Comparator)session.getAttribute(comparator));
    }
    //  得到树结点展开状态
    Map stateMap = (Map)session.getAttribute(modelName+"_sm");
    if (stateMap == null) { // 第一次运行, 加入root结点状态
      // The attribute is re-read under the session lock so two concurrent first requests install
      // only one map. Root expansion also runs inside the lock.
      synchronized (session) {
        stateMap = (Map)session.getAttribute(modelName + "_sm");
        if (stateMap == null) {
          stateMap = Collections.synchronizedMap(new HashMap());
          session.setAttribute(modelName + "_sm", stateMap);
        }
        if(!shrink) {
          List nodePath = new ArrayList(1);
          // The filtered effective root, which may be a descendant of the model root, starts the
          // key path.
          Object rootNode = getRoot(model, filter);
          nodePath.add(rootNode);
          if(rootNode != null)
            setExpandState(model, stateMap, rootNode, nodePath, 0, expand);
        }
      }
    } // end if

    // 收集本页面的所有参数
    StringBuffer thisUrl  = new StringBuffer(128);
    // Produces, for example, /ctx/tree?model=m&renderer=r&. Every parameter except id and ec is
    // URL-encoded with the response charset, or GBK if it has none, and each pair ends with '&'.
    thisUrl.append(request.getContextPath())
           .append("/").append(this.getServletConfig().getServletName())
           .append("?");
    String urlEncoding  = response.getCharacterEncoding();
    if(urlEncoding == null)
      urlEncoding = "GBK";
    Enumeration names   = request.getParameterNames();
    while(names.hasMoreElements()) {
       String name        = (String)names.nextElement();
       if(!name.equals("id") && !name.equals("ec")) {
        String value      = request.getParameter(name);
        thisUrl.append(URLEncoder.encode(name, urlEncoding)).append("=")
               .append(value == null ? "" : URLEncoder.encode(value, urlEncoding)).append("&");
       }
    }
    if(locateId != null) { // 如果定位到制定节点
      // Marks each ancestor on the located node's path as expanded, but not the node itself, since
      // the loop stops at length-1. Unless id was sent, the first non-root ancestor that was new
      // or collapsed becomes the id to load.
      Object[] path  = nodeRenderer.getObjectPath(locateId); // 得到该节点的path
      int i   = 0;
      List pathSoFar = new ArrayList();
      while(path != null && i < path.length-1) { // 展开到节点路径
          pathSoFar.add(path[i]);
          // Lookup relies on lists comparing equal by their elements. A copy is stored, because
          // pathSoFar keeps growing and would otherwise change a stored key.
          NodeState nodeState = (NodeState)stateMap.get(pathSoFar); // 得到结点状态
          if(nodeState == null) { // 新结点
             nodeState = new NodeState(true);
             stateMap.put(new ArrayList(pathSoFar), nodeState);
             if(id == null && i != 0) {
              // 第一次设置, 并且不是根结点
              id = nodeState.getStringId();
            }
          } else {
            if(nodeState.getState() == false) {
              nodeState.setState(true);
              if(id == null && i != 0) {
                id = nodeState.getStringId();
              }
            }
          }
          i++;
      } // end while
      // Locating a child of the root gives a path of length 2. Only i=0 runs, id stays null, and
      // nothing is written.
      if(id == null) // 定位的是root
         return;
      // 实现子树的打开
      expandParam = "1";
    } // end if
    if(expandParam != null) { // 子树展开/收缩
      boolean newState = false;
      // Only "1" expands; "2" or any other value collapses.
      if(expandParam.equals("1"))
        newState   = true;
      else
        newState   = false;
      String lastId = null;
      // In shrink mode the previous active id is read and the current id saved, so loadNode
      // receives both. Otherwise lastId is null.
      if(shrink) {
        lastId = (String)session.getAttribute(modelName + ".lastActiveId");
        session.setAttribute(modelName + ".lastActiveId", id);
      }
      tw.loadNode(request.getContextPath(), thisUrl.toString(), out, model, filter, nodeRenderer, stateMap, lastId, id, newState, nodeComparator);
    }  else {
        tw.walk(request.getContextPath(), thisUrl.toString(), out, model, filter, nodeRenderer, stateMap, id, false, nodeComparator);
    } // end if
 }

  /**
   * Puts an expanded NodeState under nodePath for every non-leaf node, recursing while deep is
   * below expand. Children come from the unfiltered model. With expand 0 only the root gets an
   * entry; with 2, non-leaf children and grandchildren do too.
   */
  public void setExpandState(TreeModel model,
                             Map stateMap, Object node,
                             List nodePath,
                             int deep, int expand) {
    if(!model.isLeaf(node)) {
      NodeState nodeState = new NodeState(true);
      stateMap.put(nodePath, nodeState);
    }
    if(deep < expand) {
      for(int i=0; i<model.getChildCount(node); i++) {
        Object child     = model.getChild(node, i);
        List chNodePath  = new ArrayList(nodePath);
        chNodePath.add(child);
        setExpandState(model, stateMap, child, chNodePath, deep+1, expand);
      }
    } else return;
  }

  /**
   * Finds the node shown as root. With no filter it is the model root. A PASSED node is returned,
   * and PASSLESS gives null. An HPASSED node with exactly one non-PASSLESS child gives way to that
   * child and the check repeats; with zero or several it stays. For example, an HPASSED root whose
   * only matching child A is PASSED yields A.
   */
  static Object getRoot(TreeModel treeModel, TreeFilter filter) {
    Object node;
    int  rootState;
    Object root = treeModel.getRoot();
    if(filter == null)
      return root;
    for(node = root;;) {
      rootState = filter.accept(node);
      if(rootState == TreeFilter.CHK_PASSED)
        return node;
      if(rootState == TreeFilter.CHK_PASSLESS)
        return null;
      if(rootState == TreeFilter.CHK_HPASSED) {
        int childCount = treeModel.getChildCount(node);
        int matchCount = 0;
        Object tmp  = null;
        // Scanning stops once the count exceeds two, since only a count of exactly one matters.
        for(int i=0; i < childCount && matchCount <= 2; i++) {
          Object child   = treeModel.getChild(node,i);
          if(filter.accept(child) != TreeFilter.CHK_PASSLESS) {
            tmp       = child;
            matchCount++;
          }
        }
        if(matchCount != 1)
          return node;
        else // matchCount == 1;
          node = tmp;
      }
    }
  }

   /**
    * Lets a session comparator written for raw nodes order NodeWrapper elements by comparing their
    * node fields. Non-wrappers compare equal.
    */
   class NodeWrapperComparator implements Comparator{

    private Comparator inner;
    public NodeWrapperComparator(Comparator c) {
        inner = c;
    }

    public int compare(Object o1, Object o2){
      if(! (o1 instanceof TreeWalker.NodeWrapper)
            || !(o2 instanceof TreeWalker.NodeWrapper))
        return 0;
      return inner.compare(((TreeWalker.NodeWrapper)o1).node,
                       ((TreeWalker.NodeWrapper)o2).node);
    }
  }

}
