/*
 * Handles a Struts dispatch request that rewrites or removes one code category through the
 * injected CodeManager. The request carries a count in act and three @-separated lists of values,
 * captions and parent values, aligned by index. A count of zero deletes the category; otherwise
 * the first n entries become Code objects, are linked to their parents by value, and are passed
 * together to defineCategory.
 */
package com.ralsarex.toptea.code.action;

import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.code.impl.Code;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

public class CodeAction extends
		DispatchAction {
	private CodeManager codeManager;

	public void setCodeManager(CodeManager codeManager) {
		this.codeManager = codeManager;
	}

	private Log logger = LogFactory.getLog(getClass());

	public CodeAction() {
		super();
	}

	public ActionForward updateCode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String act = RequestUtils.getStringParameter(request, "act", "");
		String category = RequestUtils.getStringParameter(request, "category",
				"");
		String values = RequestUtils.getStringParameter(request, "values", "");
		String captions = RequestUtils
				.getStringParameter(request, "captions", "");
		String parentids = RequestUtils.getStringParameter(request, "parentids",
				"");
		String valueArr[] = values.split("@");
		String captionArr[] = captions.split("@");
		String parentArr[] = parentids.split("@");
		// An empty or non-numeric act makes this throw NumberFormatException.
		int n = (new Integer(act)).intValue();
		// n may reach but not exceed each list's length, so values "a@b@c" with act=2 uses only a
		// and b.
		if (n < 0 || n > valueArr.length || n > captionArr.length
				|| n > parentArr.length) {
			throw new IllegalArgumentException("编码数量不一致:" + n);
		}
		HashMap maps = new HashMap();
		int m = 0;
		if (n == 0) {
			System.out.println("undefineCategory(" + category + ")");
			codeManager.undefineCategory(category);
		} else {
			for (int i = 0; i < n; i++) {
				Code code = new Code(category, valueArr[i], captionArr[i]);
				// Codes are keyed by value, so a repeated value keeps only its last Code and
				// defineCategory gets fewer than n codes.
				maps.put(valueArr[i], code);
			}
			for (Iterator iterator = maps.keySet().iterator(); iterator
					.hasNext();) {
				String key = (String) iterator.next();
				Code code = (Code) maps.get(key);
				// m becomes the first index holding this value, and the parent entry at that index
				// decides the link.
				for (int i = 0; i < n; i++) {
					if (code.getValue().equals(valueArr[i])) {
						m = i;
						break;
					}
				}

				// CODE$MANAGER marks a top-level code; any other parent must be one of the first n
				// values, or maps.get returns null and addChild is called on null, throwing
				// NullPointerException.
				if (parentArr[m].equals("CODE$MANAGER"))
					code.setParent(null);
				else
					((Code) maps.get(parentArr[m])).addChild(code);
			}

			Code codes[] = (Code[]) maps.values().toArray(new Code[0]);
			codeManager.defineCategory(codes);
		}
		request.setAttribute("doWhat", "操作成功！");
		return mapping.findForward("updateCodeSuccess");
	}
}
