package com.ralsarex.toptea.sysmgr.webframe.internal;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 视图
 * 
 */
public class View extends Window {
	// 扩展视图列表
	private List extendsViews = new ArrayList();
	// 扩展视图标识数组
	private String[] _extendsViewIds;

	public View() {
		super();
	}

	public void init() {
		super.init();

		// 根据标识名称确定扩展视图对象列表
		if (_extendsViewIds != null) {
			for (int i = 0; i < _extendsViewIds.length; i++) {
				// Extended views are resolved only at init, through the parent's findWindow, so
				// they must be reachable from the parent by then. Ids that find nothing are logged
				// and skipped, as are ids that name a window that is not a view.
				Object w = this.getParent().findWindow(_extendsViewIds[i]);
				View v = (w instanceof View) ? (View) w : null;
				if (v != null)
					extendsViews.add(v);
				else
					WebFrameManager.logger.warn(new StringBuffer("无效的扩展标识:").append(_extendsViewIds[i]).toString());
			}
		}
	}

	/**
	 * 获取扩展视图列表
	 * 
	 * @return 扩展视图列表
	 */
	public List getExtendsViews() {
		return extendsViews;
	}

	/**
	 * 设置扩展视图列表
	 * 
	 * @param extendsViews
	 *            扩展视图列表
	 */
	public void setExtendsViews(List extendsViews) {
		this.extendsViews = extendsViews;
	}

	public String parameters() {
		return "viewId, targets";
	}

	/**
	 * 为View对象设置属性
	 * 
	 * @param pe
	 *            视图类型节点,可以接收一个extends属性。此属性值表示扩展自某些View。如果有
	 *            多个扩展视图则用逗号分隔。例如:
	 * 
	 *            <pre>
	 * &lt;view id=&quot;listMobilePaymentSrv&quot; label=&quot;查询移动付费服务&quot;&gt;
	 * &lt;/view&gt;
	 *            &lt;view id=&quot;addMobilePaymentSrv&quot;
	 * 			label=&quot;添加移动付费服务&quot;
	 * 			extends=&quot;listMobilePaymentSrv&quot;&gt;
	 * &lt;/view&gt;
	 * </pre>
	 */
	void read(Element pe) {
		super.read(pe);

		String extendViews = pe.getAttribute("extends");
		if (extendViews.length() != 0) {
			// Ids are not trimmed, so "a, b" yields " b", which matches nothing. A missing
			// attribute reads as "", which leaves the array null.
			this._extendsViewIds = extendViews.split("[,]");
		}
	}
}
