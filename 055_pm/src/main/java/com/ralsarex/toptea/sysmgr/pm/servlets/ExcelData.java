/*
 * Supplies exportExcel with header, rows through HasNextRow/nextRow, column widths, and an
 * optional image or image files.
 */
package com.ralsarex.toptea.sysmgr.pm.servlets;

import java.io.ByteArrayOutputStream;

public interface ExcelData {

	Object[] getHead();
    
	Object[] nextRow();
	
	boolean HasNextRow();
	
	int[] getColumnSize();
	
	ByteArrayOutputStream getImage();
	
	int[] getImageSize();
	
	// Excel带的图片列表。
	String[] getImageFileNames();
}
