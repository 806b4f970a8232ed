/*
 * Adds a menu action for stored scripts to web-frame windows, and refreshes the frame when scripts
 * change. While a window renders, every script in the perspective_script category whose additional
 * info equals the window id becomes an action that runs the script through the script action's
 * executeScript URL. After the setters, init must be called to register this object with the
 * TopicEventCenter; without it, onEvent is never triggered and script changes do not update the
 * frame.
 */
package com.ralsarex.toptea.sysmgr.script.action;

import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.script.Script;
import com.ralsarex.toptea.sysmgr.script.ScriptEvent;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;
import com.ralsarex.toptea.sysmgr.webframe.AddInHandle;
import com.ralsarex.toptea.sysmgr.webframe.internal.Action;
import com.ralsarex.toptea.sysmgr.webframe.internal.View;
import com.ralsarex.toptea.sysmgr.webframe.internal.WebFrameManager;
import com.ralsarex.toptea.sysmgr.webframe.internal.Window;

import java.util.EventObject;
import java.util.List;

public class ScriptAddInHandle implements AddInHandle, Listener {
    /**
     * Category used to look up scripts that should appear as window actions.
     */
    public static final String PERSPECTIVE_SCRIPT = "perspective_script";
    private TopicEventCenter topicEventCenter;
    private ScriptManager scriptManager;
    private WebFrameManager webFrameManager;
    
    public void init(){
        topicEventCenter.addListener(this);
    }
    
    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }
    
    public void setTopicEventCenter(TopicEventCenter topicEventCenter){
        this.topicEventCenter = topicEventCenter;
    }
    
    public void setWebFrameManager(WebFrameManager webFrameManager){
        this.webFrameManager = webFrameManager;
    }
    
    public void renderWindow(Window window) {
        // 装载自定义的脚本
        List list = scriptManager.findScript(PERSPECTIVE_SCRIPT);
        for(int i = 0; i < list.size(); i++){
            Script script = (Script)list.get(i);
            // A script's additional info names the window it belongs to; scripts for other windows
            // are skipped.
            if(window.getId().equals(script.getAdditionalInfo())){
                Action action = new Action(window);
                // The underscore-prefixed action id matches the JavaScript function name built
                // below.
                action.setId("_" + script.getId());
                action.setName(script.getName());
                action.setImage("/images/icons/script.gif");
                action.setMenuPath("tools:自定义脚本/script");
                // The URL is JavaScript source, not a plain link; for script id 7 it defines
                // _7_getURL, which returns '/script/script.do?method=executeScript&id=7'.
                String jsp = "function _" + script.getId() + "_getURL(viewId, targets, task) {" +
                    "return '/script/script.do?method=executeScript&id=" + script.getId() + "'" +
                    "}";
                action.setURL(jsp);                
                window.addAction(action);
            }       
        }
    }

    public void addViewActions(View view) {
    }

    public String getId() {
        // Class name plus the hex identity hash gives each instance its own id.
        return this.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    public void onEvent(EventObject e) {
        // Any accepted script event triggers update with both arguments null.
        webFrameManager.update(null, null);
    }
    
    public boolean accepts(EventObject e){
        return e instanceof ScriptEvent;
    }
}
