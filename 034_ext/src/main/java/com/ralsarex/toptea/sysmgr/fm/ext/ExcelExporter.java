/*
 * Builds .xls reports with the jxl library and saves them as reportForms.xls in the temp folder
 * under catalina.home. One overload draws a hierarchical list of ReportFormInfo entries: a header
 * row, parent rows whose first two columns are merged across their children's rows, and a totals
 * row whose ratios come from getDivideString. The other draws per-hour averages of an int array
 * over a day count, plus two-, four- and six-hour groupings. Both write the same path, so each
 * call replaces the previous file, and both print failures instead of throwing them.
 */
package com.ralsarex.toptea.sysmgr.fm.ext;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelExporter {
	
	/**
	 * Elements must be ReportFormInfo, with each parent directly followed by its children; the
	 * parent's childCount sets how many rows its merged cells span.
	 */
	@SuppressWarnings("unused")
	public void exporterExcel(ArrayList infoList)
	{
		int alarmCount = 0;
		int importentCount = 0;
		int dealCount = 0;
		String fatherMoId = "";
		try
        {
            // The path is catalina.home, temp and reportForms.xls joined by the platform
            // separator; if the property is unset, String.valueOf turns it into the text null.
            String fileSeparator = System.getProperty("file.separator");
            String tomcatHome = System.getProperty("catalina.home");
            String tempFolder = "temp";
            String tempPath = new StringBuilder(String.valueOf(tomcatHome)).append(fileSeparator).append(tempFolder).append(fileSeparator).toString();
            File tempDir = new File(new StringBuilder(String.valueOf(tempPath)).append("reportForms.xls").toString());
            WritableWorkbook workbook = Workbook.createWorkbook(tempDir);
            WritableSheet sheet = workbook.createSheet("\u62a5\u8868\u7edf\u8ba1", 0);
            Label label = null;
			// Both formats centre vertically; rightFormat also aligns right and is used for counts
			// and percentages.
			WritableCellFormat centreFormat = new WritableCellFormat();
			WritableCellFormat rightFormat = new WritableCellFormat();
            centreFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
            rightFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
            rightFormat.setAlignment(Alignment.RIGHT);
            // Only entries without children are summed, so a parent's own counts are not added on
            // top of its children's.
            for(int i = 0; i < infoList.size(); i++)
            {
            	ReportFormInfo info = (ReportFormInfo)infoList.get(i);
            	if(info.getChildCount() <= 0){
            		alarmCount += ((ReportFormInfo)infoList.get(i)).getAlarmCount();
            		importentCount += ((ReportFormInfo)infoList.get(i)).getImportanceAlarmCount();
            		dealCount += ((ReportFormInfo)infoList.get(i)).getAlarmDealCount();
            	}
            }
            // i starts at 1 to keep row 0 for the header; parents and standalone entries use row
            // i, children use row i-1.
            for(int i = 1; i <= infoList.size(); i++)
            {
            	ReportFormInfo info = (ReportFormInfo)infoList.get(i-1);
            	// The header is written only on the first pass, so an empty list gets no header,
            	// only a totals row at row 1.
            	if(i ==1)
            	{
            		label = new Label(0, i-1, "\u6a21\u5757\u7c7b\u522b", centreFormat);
    	            sheet.addCell(label);
    	            label = new Label(1, i-1, "\u544a\u8b66\u6570\u91cf", rightFormat);
    	            sheet.addCell(label);
    	            label = new Label(2, i-1, "\u544a\u8b66\u6bd4", rightFormat);
    	            sheet.addCell(label);
    	            label = new Label(3, i-1, "\u6a21\u5757\u5b50\u7c7b\u522b", centreFormat);
    	            sheet.addCell(label);
    	            label = new Label(4, i-1, "\u91cd\u8981\u7ea7\u4ee5\u4e0a\u544a\u8b66", rightFormat);
    	            sheet.addCell(label);
    	            label = new Label(5, i-1, "\u91cd\u8981\u544a\u8b66\u6bd4", rightFormat);
    	            sheet.addCell(label);
    	            label = new Label(6, i-1, "\u5b9e\u9645\u5904\u7406\u5de5\u5355\u6570", rightFormat);
    	            sheet.addCell(label);
    	            label = new Label(7, i-1, "\u6709\u6548\u6bd4", rightFormat);
    	            sheet.addCell(label);
            	}
            	// A parent fills columns 0 and 1 and remembers its id; following entries that name
            	// that id as father are drawn as its children.
            	if(info.getChildCount() > 0)
            	{
            		// Example: a parent at index 0 with childCount 3 merges rows 1 to 3 in columns
            		// 0 and 1.
            		sheet.mergeCells(0, i, 0, i+info.getChildCount()-1);
                    sheet.mergeCells(1, i, 1, i+info.getChildCount()-1);
            		label = new Label(0, i, info.getCaption(), centreFormat);
            		sheet.addCell(label);
            		label = new Label(1, i, String.valueOf(info.getAlarmCount()), rightFormat);
            		sheet.addCell(label);
            		fatherMoId = info.getMoId();
            	}else if(info.getFatherMoId().equals(fatherMoId)){
            		label = new Label(2, i-1, info.getAlarmPercent(), rightFormat);
            		sheet.addCell(label);
            		label = new Label(3, i-1, info.getCaption(), centreFormat);
            		sheet.addCell(label);
            		label = new Label(4, i-1, String.valueOf(info.getImportanceAlarmCount()), rightFormat);
            		sheet.addCell(label);
            		label = new Label(5, i-1, String.valueOf(info.getImportancePercent()), rightFormat);
            		sheet.addCell(label);
            		label = new Label(6, i-1, String.valueOf(info.getAlarmDealCount()), rightFormat);
            		sheet.addCell(label);
            		label = new Label(7, i-1, info.getAlarmDealPercent(), rightFormat);
            		sheet.addCell(label);
            	}else{
            		// Any other entry clears the remembered id and fills all eight columns of row
            		// i, with a dash in column 3.
            		fatherMoId = "";
            		label = new Label(0, i, info.getCaption(), centreFormat);
            		sheet.addCell(label);
            		label = new Label(1, i, String.valueOf(info.getAlarmCount()), rightFormat);
            		sheet.addCell(label);
            		label = new Label(2, i, info.getAlarmPercent(), rightFormat);
            		sheet.addCell(label);
            		label = new Label(3, i, "-", centreFormat);
            		sheet.addCell(label);
            		label = new Label(4, i, String.valueOf(info.getImportanceAlarmCount()), rightFormat);
            		sheet.addCell(label);
            		label = new Label(5, i, String.valueOf(info.getImportancePercent()), rightFormat);
            		sheet.addCell(label);
            		label = new Label(6, i, String.valueOf(info.getAlarmDealCount()), rightFormat);
            		sheet.addCell(label);
            		label = new Label(7, i, info.getAlarmDealPercent(), rightFormat);
            		sheet.addCell(label);
            	}
            }
    		// The totals row sits at size+1, below the data.
    		label = new Label(0, infoList.size()+1, "\u603b\u8ba1", centreFormat);
    		sheet.addCell(label);
    		label = new Label(1, infoList.size()+1, String.valueOf(alarmCount), rightFormat);
    		sheet.addCell(label);
    		label = new Label(4, infoList.size()+1, String.valueOf(importentCount), rightFormat);
    		sheet.addCell(label);
    		// Columns 2 and 3 stay empty in the totals row; the two ratios are recomputed from the
    		// summed counts rather than taken from entries.
    		label = new Label(5, infoList.size()+1, getDivideString(importentCount,alarmCount), rightFormat);
    		sheet.addCell(label);
    		label = new Label(6, infoList.size()+1, String.valueOf(dealCount), rightFormat);
    		sheet.addCell(label);
    		label = new Label(7, infoList.size()+1, getDivideString(dealCount,alarmCount), rightFormat);
    		sheet.addCell(label);
    		// Widths are in characters; columns 1, 2 and 7 keep the default.
    		sheet.setColumnView(0, 20);
    		sheet.setColumnView(3, 20);
    		sheet.setColumnView(4, 15);
    		sheet.setColumnView(5, 12);
    		sheet.setColumnView(6, 15);
            workbook.write();
            workbook.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	// Percentage of numerator in count, rounded to two decimals.
	private String getDivideString(int numerator,int count)
	{
		// A zero count returns the fixed text 0.0% instead of dividing.
		if(count ==0)
		{
			return "0.0%";
		}
		// Example: 1 of 3 gives 33.333, which is scaled to 3333.33, rounded to 3333 and scaled
		// back to 33.33%; 1 of 2 prints 50.0% because Double.toString keeps one decimal.
		double number = ((double)numerator)/((double)count);
		number = number*100;
		double result = number*Math.pow(10, 2);
	    result = (double)(Math.round(result))/Math.pow(10, 2);
	    return String.valueOf(String.valueOf(result)+"%");
	}
	/**
	 * Fills four blocks from one array, each value divided by day: single hours in rows 1 to 3,
	 * then two-, four- and six-hour groups in rows 6 to 8, 11 to 13 and 16 to 18.
	 */
	public void exporterExcel(int[] dataArr,long day) {
		double total = 0;
		String avgCount = "";
		// Held outside the try so the finally block can close it after a failure.
		WritableWorkbook workbook = null;
		try {
			String fileSeparator = System.getProperty("file.separator");
			String tomcatHome = System.getProperty("catalina.home");
			String tempFolder = "temp";
			String tempPath = new StringBuilder(String.valueOf(tomcatHome))
					.append(fileSeparator).append(tempFolder).append(
							fileSeparator).toString();
			File tempDir = new File(new StringBuilder(String.valueOf(tempPath))
					.append("reportForms.xls").toString());
			workbook = Workbook.createWorkbook(tempDir);
			WritableSheet sheet = workbook.createSheet("\u62a5\u8868\u7edf\u8ba1",
					0);
			WritableCellFormat centreFormat = new WritableCellFormat();
			WritableCellFormat rightFormat = new WritableCellFormat();
			WritableCellFormat leftFormat = new WritableCellFormat();
			centreFormat.setAlignment(Alignment.CENTRE);
			rightFormat.setAlignment(Alignment.RIGHT);
			leftFormat.setAlignment(Alignment.LEFT);
			centreFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			rightFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			leftFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			Label label = null;
			label = new Label(0, 1, "\u544a\u8b66\u65f6\u523b", rightFormat);
			sheet.addCell(label);
			label = new Label(0, 2, "\u544a\u8b66\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			for(int i=0; i < dataArr.length; i++){
				label = new Label(i+1, 1,String.valueOf((i+1))+"\u65f6", centreFormat);
				sheet.addCell(label);
				// Averages are cut, not rounded, to two decimals by splitting the text at the dot:
				// 2/3 gives 0.6666666666666666, which becomes 0.66. A day of 0 gives Infinity or
				// NaN, which has no dot, so the index throws and the catch ends the export.
				String avg = String.valueOf(dataArr[i]/(double)day);
				if(avg.split("\\.")[1].length() > 2)
					avg = avg.split("\\.")[0]+"."+avg.split("\\.")[1].substring(0,2);
				label = new Label(i+1, 2,avg, rightFormat);
				sheet.addCell(label);
				total = total + dataArr[i];
				sheet.setColumnView(i+1, 6);
			}
			label = new Label(0, 3, "\u6bcf\u5929\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			// avgCount is computed once and reused in the summary line of all four blocks; total
			// prints with a decimal, such as 120.0.
			avgCount = String.valueOf(total/(double)day);
			if(avgCount.split("\\.")[1].length() > 2)
				avgCount = avgCount.split("\\.")[0]+"."+avgCount.split("\\.")[1].substring(0,2);
			label = new Label(1, 3, "\u544a\u8b66\u603b\u91cf("+total+")/\u7edf\u8ba1\u5929\u6570("+day+") = " + avgCount, leftFormat);
			sheet.addCell(label);
			// The summary spans columns 1 to 24, the width of the single-hour block for 24
			// entries.
			sheet.mergeCells(1, 3, 24, 3);
			
			label = new Label(0, 6, "\u544a\u8b66\u65f6\u523b", rightFormat);
			sheet.addCell(label);
			label = new Label(0, 7, "\u544a\u8b66\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			// Pairs read dataArr[i+1], so the length must be even; for i = 2 the header starts
			// 2-4, the value is (dataArr[2] + dataArr[3]) / day, and columns 3 and 4 merge.
			for(int i=0; i < dataArr.length; i=i+2){
				label = new Label(i+1, 6,String.valueOf(i)+"-"+(i+2)+"\u70b9", rightFormat);
				sheet.addCell(label);
				double sum = dataArr[i] + dataArr[i+1];
				String avg = String.valueOf(sum/(double)day);
				if(avg.split("\\.")[1].length() > 2)
					avg = avg.split("\\.")[0]+"."+avg.split("\\.")[1].substring(0,2);

				label = new Label(i+1, 7,avg, rightFormat);
				sheet.addCell(label);
				sheet.setColumnView(i+1, 6);
				sheet.mergeCells(i+1, 6, i+2, 6);
				sheet.mergeCells(i+1, 7, i+2, 7);
			}
			label = new Label(0, 8, "\u6bcf\u5929\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			label = new Label(1, 8, "\u544a\u8b66\u603b\u91cf("+total+")/\u7edf\u8ba1\u5929\u6570("+day+") = " + avgCount, leftFormat);
			sheet.addCell(label);
			sheet.mergeCells(1, 8, 24, 8);

			label = new Label(0, 11, "\u544a\u8b66\u65f6\u523b", rightFormat);
			sheet.addCell(label);
			label = new Label(0, 12, "\u544a\u8b66\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			// Groups of four need a length divisible by 4; for i = 4 the header starts 4-8 and
			// columns 5 to 8 merge.
			for(int i=0; i < dataArr.length; i=i+4){
				label = new Label(i+1, 11,String.valueOf(i)+"-"+(i+4)+"\u70b9", rightFormat);
				sheet.addCell(label);
				double sum = dataArr[i] + dataArr[i+1]+dataArr[i+2]+dataArr[i+3];
				String avg = String.valueOf(sum/(double)day);
				if(avg.split("\\.")[1].length() > 2)
					avg = avg.split("\\.")[0]+"."+avg.split("\\.")[1].substring(0,2);
				label = new Label(i+1, 12,avg, rightFormat);
				sheet.addCell(label);
				sheet.setColumnView(i+1, 6);
				sheet.mergeCells(i+1, 11, i+4, 11);
				sheet.mergeCells(i+1, 12, i+4, 12);
			}
			label = new Label(0, 13, "\u6bcf\u5929\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			label = new Label(1, 13, "\u544a\u8b66\u603b\u91cf("+total+")/\u7edf\u8ba1\u5929\u6570("+day+") = " + avgCount, leftFormat);
			sheet.addCell(label);
			sheet.mergeCells(1, 13, 24, 13);
					
			label = new Label(0, 16, "\u544a\u8b66\u65f6\u523b", rightFormat);
			sheet.addCell(label);
			label = new Label(0, 17, "\u544a\u8b66\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			// Groups of six need a length divisible by 6; with 24 entries the headers 0-6, 6-12,
			// 12-18 and 18-24 start in columns 1, 7, 13 and 19.
			for(int i=0; i < dataArr.length; i=i+6){
				label = new Label(i+1, 16,String.valueOf(i)+"-"+(i+6)+"\u70b9", rightFormat);
				sheet.addCell(label);
				double sum = dataArr[i] + dataArr[i+1]+dataArr[i+2]+dataArr[i+3]+dataArr[i+4]+dataArr[i+5];
				String avg = String.valueOf(sum/(double)day);
				if(avg.split("\\.")[1].length() > 2)
					avg = avg.split("\\.")[0]+"."+avg.split("\\.")[1].substring(0,2);

				label = new Label(i+1, 17,avg, rightFormat);
				sheet.addCell(label);
				sheet.setColumnView(i+1, 6);
				sheet.mergeCells(i+1, 16, i+6, 16);
				sheet.mergeCells(i+1, 17, i+6, 17);
			}
			label = new Label(0, 18, "\u6bcf\u5929\u5e73\u5747\u503c", rightFormat);
			sheet.addCell(label);
			label = new Label(1,18,"\u544a\u8b66\u603b\u91cf("+total+")/\u7edf\u8ba1\u5929\u6570("+day+") = " + avgCount, leftFormat);
			sheet.addCell(label);
			sheet.mergeCells(1, 18, 24, 18);
			
			sheet.setColumnView(0, 12);
			workbook.write();
			workbook.close();
			// Clearing the reference after a successful close stops the finally block from closing
			// it again.
			workbook = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A non-null reference here means a step after creation threw, so close is tried once
			// more and its own error is printed.
			if (workbook != null) {
				try {
					workbook.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}
	}

}
