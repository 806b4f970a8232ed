/*
 * Declares the apply operations: finding applies by ID, type, user, status or filter, reading
 * their audits and typed items, saving, deleting and counting applies, and giving the attachment
 * path.
 */
package com.ralsarex.toptea.swp.apply.mgr;

import com.ralsarex.toptea.swp.apply.Apply;
import com.ralsarex.toptea.swp.apply.ApplyFilter;
import com.ralsarex.toptea.swp.apply.ApplyItem;
import com.ralsarex.toptea.swp.apply.Audit;

public interface ApplyManager {

    Apply getApplyById(String applyId);

    Apply[] getApplyByType(String type);

    Apply[] getApplyByUser(String userId, String type);

    Apply[] getApplyByStatus(String userId, int status);

    Apply[] getApplyByFilter(ApplyFilter filter);

    Audit[] getApplyAuditByApplyId(String applyId, int type);

    ApplyItem[] getApplyItemByApplyIdAndItemType(String applyId,
	    String itemType);

    String saveApply(Apply apply, String user);

    String deleteApply(String[] applyIds);

    String getAttachPath();

    int getApplyCountByFilter(ApplyFilter filter);
}
