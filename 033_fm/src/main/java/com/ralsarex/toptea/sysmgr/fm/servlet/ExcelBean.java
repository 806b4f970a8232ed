/*
 * Writes rows from an ExcelData source into a single-sheet Excel workbook on an output stream,
 * using the JXL library. exportExcel writes the header into row 0 and pulls rows one at a time
 * through writeRow. It can then apply column widths, freezes the header row, and writes and closes
 * the workbook and stream. Output is capped at 5000 source rows, and either every row or one page
 * of rows is exported.
 */
package com.ralsarex.toptea.sysmgr.fm.servlet;

import java.io.OutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExcelBean {
    private static final Log logger = LogFactory.getLog(ExcelBean.class);
    
    @SuppressWarnings("unchecked")
    private void writeRow(WritableSheet sheet, int rowNum, Object data[])
            throws RowsExceededException, WriteException {
        WritableCell label = null;
        for (int i = 0; i < data.length; i++) {
            if (Number.class.isAssignableFrom(data[i].getClass())) {
                label = new jxl.write.Number(i, rowNum,
                        ((Number) data[i]).doubleValue());
            } else {
                label = new Label(i, rowNum, data[i].toString());
            }
            sheet.addCell(label);
        }
    }

    /**
     * Widths are applied by position, so size[0] sets column 0.
     */
    private void setColumnSize(WritableSheet sheet, int size[]) {
        for (int i = 0; i < size.length; i++) {
            sheet.setColumnView(i, size[i]);
        }
    }

    /**
     * The header always occupies row 0 as text, which is why data rows start at 1.
     */
    private void writeHead(WritableSheet sheet, Object data[])
            throws RowsExceededException, WriteException {
        for (int i = 0; i < data.length; i++) {
            Label label = new Label(i, 0, data[i].toString());
            sheet.addCell(label);
        }
    }

    /**
     * 导出excel
     * @param os 流对象
     * @param data 数据封装接口
     * @param pageNum 当前页
     * @param pageCount 每页条数
     */
    @SuppressWarnings("unchecked")
    public void exportExcel(OutputStream os, ExcelData data, int pageNum, int pageCount) {

        // Any exception is logged and rethrown unchecked, and the stream is closed only when writing
        // succeeds.
        try {
            WritableWorkbook book = Workbook.createWorkbook(os);
            WritableSheet sheet = book.createSheet(" 第一页 ", 0);
            writeHead(sheet, data.getHead());
            int rows = 1;
            int rowCount = 1;
            // rowCount counts source rows consumed, starting at 1. With pageNum < 0 every row up
            // to 5000 is written at its own index. Otherwise, for pageNum=1 and pageCount=20, rows
            // 1–20 are skipped, rows 21–40 are written, and the loop stops at 41.
            for (; data.HasNextRow() && rowCount <= 5000 && (pageNum < 0 || rowCount <= (pageNum + 1) * pageCount); rowCount++) {
                if(rowCount <= 5000 && pageNum < 0){
                    Object row[] = data.nextRow();
                    writeRow(sheet, rowCount, row);
                }else if(pageNum >= 0 && rowCount > (pageNum) * pageCount && rowCount <= (pageNum + 1) * pageCount ){
                    Object row[] = data.nextRow();
                    // rows packs the page's rows into consecutive sheet rows from 1, so that page
                    // of 20 lands in sheet rows 1–20.
                    writeRow(sheet, rows ++ , row);
                }else{
                    // Rows before the requested page are still read and thrown away, so the source
                    // stays aligned with rowCount.
                    data.nextRow();
                }
            }
            // 如果存在的话设置列宽
            if (data.getColumnSize() != null) {
                setColumnSize(sheet, data.getColumnSize());
            }
            // 冻结第一行
            sheet.getSettings().setVerticalFreeze(1);
            book.write();
            book.close();
            os.close();
        } catch (Exception e) {
             logger.error("生成excel失败！",e);
             throw new RuntimeException("生成excel失败！", e);
        }
    }
}
