/*
 * The row source ExcelBean pulls from: a header, optional column widths, and rows while HasNextRow
 * holds.
 */
package com.ralsarex.toptea.sysmgr.fm.servlet;

public interface ExcelData {

    // 标题栏
    public Object[] getHead();
    // 每行数据
    public Object[] nextRow();
    // 设置每列宽度
    public int[] getColumnSize();
    // 是否存在下一行
    public boolean HasNextRow();
}
