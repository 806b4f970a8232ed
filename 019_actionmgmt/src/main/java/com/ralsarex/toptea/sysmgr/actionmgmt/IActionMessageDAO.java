/*
 * Storage contract for action messages: save one message, or list the messages for a given action
 * id.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.util.List;

/**
 * DAO definitian.
 */
public interface IActionMessageDAO {
    public int save(ActionMessage p);
    public List findByActionId(String actionId);
}
