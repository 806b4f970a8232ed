/*
 * Callback interface through which a caller asks for a Window to be rendered.
 */
package com.ralsarex.toptea.sysmgr.webframe;

import com.ralsarex.toptea.sysmgr.webframe.internal.Window;

/**
 * 嵌入窗口显示控制操作句柄
 */
public interface AddInHandle
{
	void renderWindow(Window window);
}
