/*
 * Handles web requests for assessment tables. Each public method reads request parameters, calls
 * the injected IBAssessManager, stores the results as request attributes and returns a named
 * Struts forward. The list views share one path: fetch the tables, sort them in place, then build
 * the cycles, states, values and user roles as arrays whose positions match the sorted table
 * array. The write actions build IBAssessTable or IBAssessValue objects from parallel form
 * parameter arrays and pass them to the manager in one call. ibam starts as null, so setIbam must
 * run before any dispatch method is called.
 */
package com.ralsarex.toptea.swp.iba.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.swp.iba.IBAssessEntry;
import com.ralsarex.toptea.swp.iba.IBAssessManager;
import com.ralsarex.toptea.swp.iba.IBAssessTable;
import com.ralsarex.toptea.swp.iba.IBAssessUser;
import com.ralsarex.toptea.swp.iba.IBAssessValue;

import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class IBAAction extends DispatchAction {
    
    /**
     * Used only for debug output, and every call is guarded by isDebugEnabled.
     */
    private Category logger = Category.getInstance(IBAAction.class);
    /**
     * Injected through setIbam and shared by every dispatch method.
     */
    private IBAssessManager ibam = null;

    /**
     * Orders tables by IB name, then by project name. A pair where either object is not an
     * IBAssessTable compares as 0. compareTo is called on both names, so they are expected to be
     * non-null.
     */
    private Comparator ibatComparator = new Comparator() {
        // Arrays.sort uses only compare, so this equals does not affect the ordering.
        public boolean equals(Object obj){return false;}
        public int compare(Object o1, Object o2){
            int k = 0;
            if(o1 instanceof IBAssessTable){
                if(o2 instanceof IBAssessTable){
                    IBAssessTable ibat1 = (IBAssessTable)o1;
                    IBAssessTable ibat2 = (IBAssessTable)o2;
                    // Example: ("A","P2") against ("A","P1") ties on the IB name, and the project
                    // names then give a positive result, so the ("A","P1") table sorts first.
                    k = ibat1.getIBName().compareTo(ibat2.getIBName());
                    if(k == 0){
                        k = ibat1.getProjectName().compareTo(ibat2.getProjectName());
                    }
                }
            }
            return k;
        }
    };
    
    /**
     * 获取自己的所有考核表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showMyIBATable(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        IBAssessTable[] ibats = ibam.findMyIBATable();
        // The attribute holds the same array that is sorted on the next line, so the page sees the
        // sorted order.
        request.setAttribute("ibats", ibats);
        Arrays.sort(ibats,ibatComparator);       
        
        // Every array built from here on is indexed by position in the sorted ibats, so the sort
        // must come first.
        String ibatsCycles[][] = getIbatsCycles(ibats);
        request.setAttribute("ibatsCycles", ibatsCycles);
        // Uses the general per-table state here, while showMyIBATableByType uses the per-user
        // variant.
        int ibatStates[][] = getIBAssessState(ibats,ibatsCycles);
        request.setAttribute("ibatStates", ibatStates);
        request.setAttribute("cycle", ibam.getCycle());
        request.setAttribute("userStates", getUserStates(ibats));
        request.setAttribute("ibavs", getIBATableValue(ibats, ibatsCycles));
        return mapping.findForward("showIBATable");
    }
    
    /**
     * 获取自己的某类考核表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showMyIBATableByType(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        // A missing or empty ibType falls back to the full list of the user's own tables.
        String type = request.getParameter("ibType");
        System.out.println(type);
        if(type == null || type.length() == 0){
            return showMyIBATable(mapping, form, request, response);
        }
        IBAssessTable[] ibats = ibam.findMyIBATableByType(type);
        request.setAttribute("ibats", ibats);
        Arrays.sort(ibats,ibatComparator);
        
        String ibatsCycles[][] = getIbatsCycles(ibats);
        request.setAttribute("ibatsCycles", ibatsCycles);        
        // Uses the manager's by-user state, unlike showMyIBATable and showAllIBATable.
        int ibatStates[][] = getIBAssessStateByUser(ibats,ibatsCycles);
        request.setAttribute("ibatStates", ibatStates);
        request.setAttribute("cycle", ibam.getCycle());
        request.setAttribute("ibavs", getIBATableValue(ibats, ibatsCycles));
        request.setAttribute("userStates", getUserStates(ibats));
        return mapping.findForward("showIBATable");
    }
    
    /**
     * Builds a ragged array where values[i][j] is the manager's value for table i in cycle
     * ibatsCycles[i][j]. Example: two tables with 3 and 1 cycles give rows of length 3 and 1.
     * ibats and ibatsCycles must come from the same array so that their indexes match.
     */
    private String[][]  getIBATableValue(IBAssessTable[] ibats,String ibatsCycles[][]){
        String[][] values = new String[ibatsCycles.length][];
        for(int i=0;i<values.length;i++){
            values[i] = new String[ibatsCycles[i].length];
            for(int j=0;j<values[i].length;j++){
                values[i][j] = ibam.getValue(ibats[i].getId(), ibatsCycles[i][j]);
            }
        }
        return values;
    }
    
    /**
     * Returns one role code per table, in the same order as ibats, using the codes documented on
     * getUserState.
     */
    private int[] getUserStates(IBAssessTable[] ibats){
        int[] userStates = new int[ibats.length];
        for(int i=0;i<userStates.length;i++){
            userStates[i] = getUserState(ibats[i].getId());
        }
        return userStates;
    }
    
    /**
     * 获取所有考核表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showAllIBATable(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
        // Unlike the two "my" views, this view sets no userStates attribute.
        IBAssessTable[] ibats = ibam.findAllIBATable();
        request.setAttribute("ibats", ibats);
        Arrays.sort(ibats,ibatComparator);

        String ibatsCycles[][] = getIbatsCycles(ibats);
        request.setAttribute("ibatsCycles", ibatsCycles);        
        int ibatStates[][] = getIBAssessState(ibats,ibatsCycles);
        request.setAttribute("ibatStates", ibatStates);
        request.setAttribute("ibavs", getIBATableValue(ibats, ibatsCycles));
        request.setAttribute("cycle", ibam.getCycle());
        return mapping.findForward("showIBATable");
    }
    
    /**
     * Row i holds the manager's state codes for table i, one for each cycle in ibatsCycles[i].
     */
    private int[][] getIBAssessState(IBAssessTable[] ibats,String ibatsCycles[][]){
        int[][] ibatStates = new int[ibats.length][];
        for(int i=0;i<ibatStates.length;i++){
            ibatStates[i] = ibam.getIBAssessState(ibats[i].getId(), ibatsCycles[i]);
        }
        return ibatStates;
    }
    
    /**
     * Same shape as getIBAssessState, but each row comes from getIBAssessStateByUser.
     */
    private int[][] getIBAssessStateByUser(IBAssessTable[] ibats,String ibatsCycles[][]){
        int[][] ibatStates = new int[ibats.length][];
        for(int i=0;i<ibatStates.length;i++){
            ibatStates[i] = ibam.getIBAssessStateByUser(ibats[i].getId(), ibatsCycles[i]);
        }
        return ibatStates;
    }
    
    
    
    /**
     * Row i lists the cycles of table i. Later steps read ibatsCycles[i].length, so each row is
     * expected to be non-null.
     */
    private String[][] getIbatsCycles(IBAssessTable[] ibats){
        String[][] ibatsCycles = new String[ibats.length][];
        for(int i=0;i<ibatsCycles.length;i++){
            ibatsCycles[i] = ibam.getCycles(ibats[i].getId());
        }
        return ibatsCycles;
    }
    
    
    
    /**
     * 获取当前用户和某考核表的用户状态
     * @param ibatId
     * @return 结果：（0：一般用户，1：考核用户，2：考核管理用户，3：系统管理用户,4:型号负责人）
     */
    private int getUserState(String ibatId){
        // The current user is read from the shared Context under Context.USER, not from the
        // request.
        User user = (User)Context.getContext().getAttribute(Context.USER);
        // With no user, or a user whose id is "root", the method returns 3 without looking up the
        // table.
        if (user != null && !"root".equals(user.getId())){
            IBAssessTable ibat = ibam.findIBATInfoById(ibatId);
            // An unknown table id gives 0.
            if(ibat == null) return 0;
            // The IB user check runs before the member list, so a user who is both the table's
            // ibUserId and a listed member gets 4.
            if(user.getId().equals(ibat.getIbUserId())){
                return 4;
            }else{
                IBAssessUser[] users = ibat.getUsers();
                if(logger.isDebugEnabled()){
                    logger.debug("ibat:"+ibatId+"\tuser:"+user.getId());
                }
                if(users == null) return 0;
                // The first member entry whose id matches decides the result: 2 if that entry is a
                // manager, 1 otherwise. If no entry matches, the method returns 0 below.
                for(int i=0;i<users.length;i++){
                    if(logger.isDebugEnabled()){
                        logger.debug("\tibatuser:"+users[i].getUserId());
                    }
                    if(user.getId().equals(users[i].getUserId())){
                        return (users[i].isManager())?2:1;
                    }
                }
            }
            return 0;
        }
        return 3;
    }
    
    public ActionForward showIBATableInfo(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        String tid = request.getParameter("tid");
        // With a missing or empty tid, no ibat attribute is set, but the request is still
        // forwarded.
        if(tid != null && tid.length() > 0){
            request.setAttribute("ibat", ibam.findIBATInfoByTid(tid));
        }
        return mapping.findForward("showIBATableInfo");
    }
    
    /**
     * 显示考核表详细信息
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward updateIBATableInfo(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        String id = request.getParameter("id");
        // With a missing or empty id, the page is forwarded without an ibat attribute.
        if(id != null && id.length() > 0){
            request.setAttribute("ibat", ibam.findIBATInfoById(id));
        }
        return mapping.findForward("updateIBATableInfo");
    }
    
    /**
     * 添加考核表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward addIBATable(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        // Only forwards to the entry form. Nothing is read or stored.
        return mapping.findForward("addIBATable");
    }
    
    /**
     * 显示某考核表测评值
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showIBATableValue(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        String ibaId = request.getParameter("id");
        String cycle = request.getParameter("cycle");
        // Only a missing cycle parameter falls back to the table's last cycle. An empty string is
        // passed on as given.
        if(cycle == null){
            cycle = ibam.getLastCycle(ibaId);
        }
        String[] cycles = ibam.getCycles(ibaId);
        String[][] gather = ibam.findIBAGather(ibaId, cycle);
        request.setAttribute("history", ibam.getHistory(ibaId, cycle));
        request.setAttribute("gather", gather);
        request.setAttribute("ibat", ibam.findIBATInfoById(ibaId));
        request.setAttribute("cycle", cycle);
        request.setAttribute("cycles", cycles);
        request.setAttribute("userStatus", new Integer(getUserState(ibaId)));
        // Wraps the single cycle in a one-element array, so the attribute holds the by-user state
        // for just that cycle.
        request.setAttribute("ibatStatus", ibam.getIBAssessStateByUser(ibaId, new String[]{cycle}));
        request.setAttribute("notMarkUsers", ibam.getNotMarkUsers(ibaId,cycle));
        return mapping.findForward("showIBATableValue");
    }

    /**
     * 动态显示某人某个考核表测评表的样子
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward markValue(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) {
        String id = request.getParameter("id");
        String cycle = request.getParameter("cycle");
        // A missing cycle defaults to the table's last cycle before the table and its values are
        // loaded.
        if(cycle == null){
            cycle = ibam.getLastCycle(id);
        }
        // Uses the two-argument lookup, which takes the cycle into account, so the form matches
        // that cycle.
        IBAssessTable ibat = ibam.findIBATInfoById(id,cycle);
        IBAssessValue[] ibavs = ibam.findIBAValue(id, cycle);
        request.setAttribute("ibat", ibat);
        request.setAttribute("ibavs", ibavs);
        request.setAttribute("cycle", cycle);
        return mapping.findForward("markValue");
    }
    
    /**
     * 开始考核循环
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward startIBAT(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        String id = request.getParameter("id");
        if(id != null && id.length() > 0){
            // With a missing or empty id, nothing is started, but the value page is still rendered
            // from the same request parameters.
            ibam.startIBAT(id);
        }
        return showIBATableValue(mapping, form, request, response);
    }
    
    /**
     * 调整某循环的考核表结构
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward adjustIBAT(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        String id = request.getParameter("id");
        String cycle = request.getParameter("cycle");
        if(id != null && id.length() > 0){
            // The cycle is passed as received and may be null. The call is skipped only when id is
            // missing or empty.
            ibam.adjustIBAT(id, cycle);
        }
        return showIBATableValue(mapping, form, request, response);
    }
    
    /**
     * 更新测评值
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward updateIBAValue(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        String id = request.getParameter("id");
        String cycle = request.getParameter("cycle");
        String[] eids = request.getParameterValues("eid");
        // The eid count sets the number of values. _info, _value and isAdd are read at the same
        // index, so each must hold at least as many entries as eid.
        if(eids == null) eids = new String[0];
        String[] isAdds = request.getParameterValues("isAdd");
        String[] values = request.getParameterValues("_value");
        String[] infos = request.getParameterValues("_info");
        IBAssessValue[] ibavs = new IBAssessValue[eids.length];
        for(int i=0;i<ibavs.length;i++){
            ibavs[i] = new IBAssessValue();
            // Each value is stamped with the time this request was handled.
            ibavs[i].setAssessTime(System.currentTimeMillis());
            ibavs[i].setEid(eids[i]);
            ibavs[i].setInfo(infos[i]);
            try{
                // Example: _value "5" with isAdd "true" gives 5.0, and any other isAdd gives -5.0.
                // When _value cannot be parsed, setValue is not called and the object keeps its
                // default value.
                float v = Float.parseFloat(values[i]);
                v = ("true".equals(isAdds[i]))?v:-v;
                ibavs[i].setValue(v);
            }catch(NumberFormatException e){
                ;
            }
        }
        if(logger.isDebugEnabled()){
            logger.debug("id="+id+",cycle="+cycle);
            for(int i=0;i<eids.length;i++){
                logger.debug("eid["+i+"]="+eids[i]);
            }
            // This loop reads values.length, so it runs only when debug logging is on.
            for(int i=0;i<values.length;i++){
                logger.debug("value["+i+"]="+values[i]);
            }
            logger.debug("更新value,ibaId="+id+",cycle="+cycle+",ibavs.length="+ibavs.length);
        }
        // All values are sent in one call. With no eid parameters, the array is empty.
        ibam.updateIBAssessValue(id, cycle, ibavs);
        return mapping.findForward("updateSusses");
    }
    
    /**
     * 结束考核循环
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward endIBAT(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        String id = request.getParameter("id");
        String cycle = request.getParameter("cycle");
        // A missing or empty cycle becomes the last cycle. If the table has no cycle at all, the
        // request ends at endError.
        if(cycle == null || cycle.length() == 0) cycle = ibam.getLastCycle(id);
        if(cycle == null) {
            request.setAttribute("msg", "未进行过相应考核");
            return mapping.findForward("endError");
        }
        // The table is looked up before ending, both so the result page can show it and so an
        // unknown table stops the request before endIBAT runs.
        IBAssessTable ibat = ibam.findIBATInfoById(id,cycle);
        if(ibat == null){
        	request.setAttribute("msg", "未找到相应的考核表");
        	return mapping.findForward("endError");
        }
        // A null result from the manager is shown as a wrong-state error, and nothing is put in
        // the success attributes.
        String value = ibam.endIBAT(id, cycle);
        if(value == null){
            request.setAttribute("msg", "考核表状态不对");
            return mapping.findForward("endError");
        }
        request.setAttribute("value", value);
        request.setAttribute("ibat", ibat);
        request.setAttribute("cycle", cycle);
        return mapping.findForward("endSusses");
    }
    
    /**
     * 更新
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward updateIBAEntry(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response){
        String unable = request.getParameter("unable");
        // The form sends an "unable" checkbox, and an "on" value means disabled. Without the
        // parameter, the table is enabled.
        boolean enable = !("on".equals(unable));
        if(logger.isDebugEnabled()){
            logger.debug("unable="+unable);
        }
        String ibName = request.getParameter("ibName");
        String id = request.getParameter("id");
        String name = request.getParameter("name");
        String pjName = request.getParameter("pjName");        
        
        IBAssessTable ibat = new IBAssessTable();
        ibat.setEnable(enable);
        ibat.setIBName(ibName);
        ibat.setId(id);
        // Marks the submitted table as the last one before it is handed to the manager.
        ibat.setLast(true);
        ibat.setName(name);
        ibat.setProjectName(pjName);
        
        String userIds[] = request.getParameterValues("userId");
        IBAssessUser[] users = new IBAssessUser[(userIds == null)? 0: userIds.length];
        for(int i=0;i<users.length;i++){
            users[i] = new IBAssessUser();
            users[i].setUserId(userIds[i]);
            // Each user's manager flag comes from a separate parameter named "manager_" plus the
            // user id. The flag is true only for "on".
            String manager = request.getParameter("manager_" + userIds[i]);
            if(logger.isDebugEnabled()){
                logger.debug("manager=" + manager);
            }
            users[i].setManager(("on".equals(manager))? true:false);
        }
        ibat.setUsers(users);
        String grades[] = request.getParameterValues("grade");
        String captions[] = request.getParameterValues("caption");
        String descriptions[] = request.getParameterValues("description");
        String maxValues[] = request.getParameterValues("maxValue");
        String isAdds[] = request.getParameterValues("isAdd");
        String sns[] = request.getParameterValues("sn");
        
        // The grade count sets the number of entries. sn, caption, description, maxValue and isAdd
        // are read at the same index. With no grade parameters, setIbaes is never called.
        if(grades != null ){
            IBAssessEntry[] ibaEntries = new IBAssessEntry[grades.length];
            for(int i=0;i<grades.length;i++){
                // Stays 0 when maxValue cannot be parsed as a float.
                float maxValue = 0;
                try{
                    maxValue = Float.parseFloat(maxValues[i]);
                }catch(NumberFormatException e){
                    ;
                }
                // The first two constructor arguments are null. The last argument is true only
                // when isAdd is exactly "true".
                ibaEntries[i] = new IBAssessEntry(null,null,sns[i],captions[i],
                        descriptions[i],maxValue,("true".equals(isAdds[i])));
            }
            ibat.setIbaes(ibaEntries);
        }       
        ibat.setIbUserId(request.getParameter("ibUserId"));
        ibat.setIbType(request.getParameter("ibType"));
        
        ibam.updateIBAssess(ibat);       
        
        return mapping.findForward("updateSusses");
        
    }
    
    /**
     * 更新基础信息
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward updateIBATable(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response){
        // Here enable is true only for the string "true", unlike the "unable" checkbox in
        // updateIBAEntry.
        boolean enable = "true".equals(request.getParameter("enable"));
        String ibName = request.getParameter("ibName");
        String id = request.getParameter("id");
        String name = request.getParameter("name");
        String pjName = request.getParameter("pjName");
        String[] userIds = request.getParameterValues("userId");
        // Manager flags are matched to userIds by position, and users past the end of the array
        // get false. Example: three userIds with manager ["true"] make only the first user a
        // manager.
        String[] manager = request.getParameterValues("manager");
        
        IBAssessTable ibat = new IBAssessTable();
        ibat.setEnable(enable);
        ibat.setIBName(ibName);
        ibat.setId(id);
        ibat.setLast(true);
        ibat.setName(name);
        ibat.setProjectName(pjName);        
        IBAssessUser[] users = new IBAssessUser[(userIds == null)? 0: userIds.length];
        for(int i=0;i<users.length;i++){
            users[i] = new IBAssessUser();
            users[i].setUserId(userIds[i]);
            if(manager == null || i >= manager.length){
                users[i].setManager(false);
            }else{
                users[i].setManager("true".equals(manager[i]));
            }
        }
        ibat.setUsers(users);
        //新版本沿用当前版本的考核项、集成商和类型
        IBAssessTable current = ibam.findIBATInfoById(id);
        if(current != null){
            ibat.setIbaes(current.getIbaes());
            ibat.setIbUserId(current.getIbUserId());
            ibat.setIbType(current.getIbType());
        }
        ibam.updateIBAssess(ibat);
        return mapping.findForward("updateSusses");
    }

    /**
     * Injection point for the manager that every action uses.
     */
    public void setIbam(IBAssessManager ibam) {
        this.ibam = ibam;
    }

    /**
     * 更新考核的确认信息
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward updateAffirm(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response){
    	String ibaId = request.getParameter("id");
    	String cycle = request.getParameter("cycle");
    	String user = request.getParameter("user");
    	String mind = request.getParameter("mind");
    	// A user value other than "ib" or "user" leaves type at 0 and mind unchanged, and the
    	// values are still passed to updateAffirm.
    	int type = 0 ;
    	if("ib".equals(user)){
    		// For the IB confirmation, an empty or missing mind is replaced by a fixed
    		// confirmation text.
    		if(mind == null || mind.length() == 0){
    			mind = "已确认.";
    		}
    		type = IBAssessManager.TYPE_IB;
    	}else if("user".equals(user)){
    		// For a user confirmation, the fixed end-of-marking text is always placed first, with
    		// any submitted mind appended after it.
    		if(mind != null && mind.length() != 0){
    			mind = "确认打分结束." + mind;
    		}else{
    			mind = "确认打分结束.";
    		}

    		type = IBAssessManager.TYPE_USER;
    	}
    	// The id and cycle are passed as received, without null or empty checks.
    	ibam.updateAffirm(ibaId, cycle, mind, type);
    	return mapping.findForward("updateSusses");

    }
}
