/*
 * Builds a single-sheet Excel alarm statistics report with the jxl library. The sheet has a
 * four-row header, then one two-column table per statistic type, each beside a chart image loaded
 * from Tomcat's temp directory. Both export methods take a map from statistic-type key to rows.
 * They first compute every table's start row from the list sizes, then walk the map and place each
 * table at its precomputed row, so the map's iteration order does not change the layout. setTable
 * writes the heading, field labels and data rows of one table, and setPicture resolves and places
 * the image file. On failure the workbook is closed, the file deleted and a RuntimeException
 * thrown.
 */
package com.ralsarex.toptea.sysmgr.fm.ext;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class AlarmStatExcel {
	/**
	 * These values are the keys of the statistics map and also the indexes into pictureName, so
	 * pictureName must hold an image name at the index of every key present in the map.
	 */
	public static final int ALARM_GRADE		= 0;	//按告警等级
	public static final int ALARM_STATE		= 1;	//按告警状态
	public static final int ALARM_TIMING	= 2;	//按告警时间段
	public static final int ALARM_DIRECTION	= 3;	//按告警目录
	public static final int ALARM_HF		= 4;	//高频告警
	/**
	 * Only exporterExcel2 has a branch for this key; exporterExcel skips entries with it.
	 */
	public static final int ALARM_FRE		= 5;	//每日（或每月）告警
	/**
	 * 告警统计
	 * 
	 * @param	Map<Integer, ArrayList<AlarmTypeInfo>> map
	 * 		所有的统计数据
	 * @param	String excel
	 * 		Excel文件名 需包含路径
	 * @param	String[] pictureName
	 * 		用于生成报表的图片名（位于Tomcat的temp目录下）
	 * @param	int state
	 * 		告警主状态
	 * @param	String timeType
	 * 		告警时间类型
	 * @param	String startTime
	 * 		开始时间
	 * @param	String endTime
	 * 		结束时间
	 * @param	int countNum
	 * 		用于统计表头告警总计
	 * @param	String userName
	 * 		用户
	 * @param	String roleName
	 * 		角色
	 */
	public void exporterExcel(Map<Integer, ArrayList<AlarmTypeInfo>> map, String excel, String[] pictureName, int state, String timeType, String startTime, String endTime, int countNum, String userName, String roleName){
		// Declared outside the try so the catch block can still reach the workbook, close it and
		// delete its file when a later step fails.
		WritableWorkbook wwb = null;
		try
		{
			//根据map中的数据来分配各表格在Excel报表中的起始行
			int[] rows;
			File tempDir 				= new File(excel);//Excel文件
			wwb 		= Workbook.createWorkbook(tempDir);//创建工作簿
			WritableSheet ws 			= null;//声明需要操作的表
			Label label 				= null;//表格
			WritableCellFormat format_title 	= new WritableCellFormat();//大标题格式
			WritableCellFormat format_fuTitle 	= new WritableCellFormat();//副标题格式
			WritableCellFormat format_picture 	= new WritableCellFormat();//图片格式
			
			//大标题字体样式
			WritableFont font_title 	= new WritableFont(WritableFont.TIMES, 16, WritableFont.BOLD);
			//声明形式
			format_title.setVerticalAlignment(VerticalAlignment.CENTRE);	//表格单元格上下居中
			format_title.setAlignment(Alignment.CENTRE);					//表格单元格左右居中
			format_title.setBackground(Colour.LIGHT_ORANGE);				//表格单元格颜色
			format_title.setBorder(Border.ALL, BorderLineStyle.THIN);		//边框细
			format_title.setFont(font_title);
			
			//副标题字体样式
			WritableFont font_fuTitle 	= new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
			//声明形式
			format_fuTitle.setVerticalAlignment(VerticalAlignment.CENTRE);
			format_fuTitle.setBorder(Border.ALL, BorderLineStyle.THIN);
			format_fuTitle.setFont(font_fuTitle);
			
			//图片位置　边框细
			format_picture.setBorder(Border.ALL, BorderLineStyle.THIN);
			
			// Each block needs four rows besides its entries: one blank separator row, two heading
			// rows and one field-name row, matching the size + 4 offsets below.
			int step = 4;//表与表之间的间隔行数
			int col = 0; //开始坐标
			int row = 0; //开始坐标
			String title = "";	//标题
	        // Maps the timeType code to the period prefix of the sheet title; an unknown or null
	        // timeType leaves the prefix empty, so the title is only the state name.
	        if("year".equals(timeType)) {
	        	title = "本年度";
	        } else if("twohour".equals(timeType)) {
	        	title = "最后2小时";
	        } else if("sixhour".equals(timeType)) {
	        	title = "最后6小时";
	        } else if("day".equals(timeType)) {
	        	title = "最后24小时";
	        } else if("today".equals(timeType)) {
	        	title = "当天";
	        } else if("yesterday".equals(timeType)) {
	        	title = "前一天";
	        } else if("week".equals(timeType)) {
	        	title = "最后7天";
	        } else if("lastweek".equals(timeType)) {
	        	title = "前一周";
	        } else if("month".equals(timeType)) {
	        	title = "当月";
	        } else if("lastmonth".equals(timeType)) {
	        	title = "前一月";
	        }
	        
			//按告警类型赋以不同的标题
	        //实时告警统计
			if(state == 1){
				// State 1 selects the real-time title and sheet name, 2 the history ones, and any
				// other value the all-alarms ones; this sheet at index 0 is the workbook's only
				// sheet.
				label = new Label(col, row, title + "实时告警统计", format_title);
				ws = wwb.createSheet("实时告警统计", 0);//写入到0页
			} else if(state == 2) {
				label = new Label(col, row, title + "历史告警统计", format_title);
				ws = wwb.createSheet("历史告警统计", 0);//写入到0页
			} else {
				label = new Label(col, row, title + "全部告警统计", format_title);
				ws = wwb.createSheet("全部告警统计", 0);//写入到0页
			}
			// Header rows 0 to 3 hold the title, time range, role and account, and total; each
			// spans columns 0 to 7, the same width as the table-plus-picture blocks below.
			ws.mergeCells(col, row, col + 7, row);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			
			//时间
			label = new Label(col, row + 1, "统计时间:(" + startTime + "~" + endTime + ")", format_fuTitle);
			ws.mergeCells(col, row + 1, col + 7, row + 1);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			//角色
			label = new Label(col, row + 2, "角色:" + roleName + ", 账号:" + userName, format_fuTitle);
			ws.mergeCells(col, row + 2, col + 7, row + 2);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			//告警总计
			label = new Label(col, row + 3, "告警总计:" + countNum, format_fuTitle);
			ws.mergeCells(col, row + 3, col + 7, row + 3);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			
			// One start row per key 0 to 4. Every block after the first takes size + 4 rows:
			// separator, two heading rows, field names and one row per entry.
			rows = new int[5];
			
			//=========================== 开始写 ===========================
			col = 0;
			row = 3;	//表头
			// Row 3 holds the alarm total, so the grade table, which has no separator row, starts
			// at rows[0] + 1.
			rows[0] = row;	//表头
			//分配初始插入位置
			for(int i = 1; i < rows.length; i++) {
				// Example: with 3 grade entries and 2 state entries, rows[1] = 3 + 3 + 4 = 10, so
				// the grade table fills rows 4 to 9; rows[2] = 10 + 2 + 4 = 16. Keys 0 to 3 must
				// be in the map here, or size() on the missing list throws and the export fails.
				rows[i] = rows[i - 1] + map.get(i - 1).size() + step;
			}
			//有多少Table就写多少个
			for (Map.Entry<Integer, ArrayList<AlarmTypeInfo>> b : map.entrySet()) {
				// 统计类型
				int key = b.getKey();
				// This list is replaced by map.get(key) in whichever branch matches; entries whose
				// key matches no branch write nothing.
				ArrayList<AlarmTypeInfo> alarmInfos = new ArrayList<AlarmTypeInfo>();
				if(key == ALARM_GRADE) {//按告警级别
					col = 0;
					row = rows[0] + 1;//表格开始
					String head = "一、按告警级别统计:";//标题
					String name = "告警级别";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					// The grade picture frame covers columns 2 to 7 over a fixed eight rows from
					// the heading row, whatever the table's length; the image starts one column
					// and one row inside it and spans 5 columns by 7 rows.
					ws.mergeCells(col + 2, row, col + 7, row + 7);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 1, 5, 7, pictureName[ALARM_GRADE]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_STATE == key) { //按告警状态
					col = 0;
					// The block opens with a bordered blank row across all eight columns, then row
					// is advanced so the table heading lands just below it.
					row = rows[1];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;
					String head = "二、按告警状态统计:";//标题
					String name = "告警状态";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					// The state frame is fixed at six rows and its image at 5 by 5 cells.
					ws.mergeCells(col + 2, row, col + 7, row + 5);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 1, 5, 5, pictureName[ALARM_STATE]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_TIMING == key) { //按时间段统计
					col = 0;
					row = rows[2];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;//表头
					String head = "三、按告警时间段统计:";//标题
					String name = "时间段";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					// Here the frame grows with the table: it ends at row + size + 2, the table's
					// last data row, since setTable puts two heading rows and one field-name row
					// before the data.
					ws.mergeCells(col + 2, row, col + 7, row + alarmInfos.size() + 2);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 4, 5, alarmInfos.size() - 4, pictureName[ALARM_TIMING]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_DIRECTION == key) { //告警目录统计
					col = 0;
					row = rows[3];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;//表头
					
					String head = "四、按告警目录统计:";//标题
					String name = "告警目录";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					ws.mergeCells(col + 2, row, col + 7, row + alarmInfos.size() + 2);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 2, 5, alarmInfos.size(), pictureName[ALARM_DIRECTION]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_HF == key) { //高频告警统计
					col = 0;
					row = rows[4];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;//表头
					String head = "五、按高频告警统计:";//标题
					String name = "高频告警目录";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					ws.mergeCells(col + 2, row, col + 7, row + alarmInfos.size() + 2);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 2, 5, alarmInfos.size(), pictureName[ALARM_HF]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
					//空白单元格	表与表之间的白色空行
					row = row + alarmInfos.size() + 3;
					// rows[4] is the largest start row in this method, so this bordered blank row,
					// one below the last high-frequency data row, closes the report.
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
				}
			}
			
			// jxl column widths are given in characters: column 0 holds type names, column 1
			// counts, column 2 is a one-character gap before the picture, and columns 3 to 6 hold
			// the image.
			ws.setColumnView(0, 80);//标题1
			ws.setColumnView(1, 15);//标题2  数量
			ws.setColumnView(2, 1);//图片前的窄间隔列
			for(int i = 3; i < 7; i++) {
				ws.setColumnView(i, 15);//图片
			}
			
			// The sheet is built in memory and saved by write(); close() must follow to finish and
			// release the file.
			wwb.write();
			wwb.close();
		} catch(Exception e){
			// Any exception, including a missing map key or a short pictureName array, is
			// printed, the workbook is closed and its partial file removed, and the exception is
			// passed on to the caller.
			e.printStackTrace();
			if(wwb != null) {
				try { wwb.close(); } catch(Exception ce) { }
				new File(excel).delete();
			}
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Same header and block layout as exporterExcel, but with six start rows. The daily or monthly
	 * block of key 5 is placed after the time-period table and before the directory table, which
	 * shifts the directory and high-frequency blocks down and numbers their headings five and six.
	 */
	public void exporterExcel2(Map<Integer, ArrayList<AlarmTypeInfo>> map, String excel, String[] pictureName, int state, String timeType, String startTime, String endTime, int countNum, String userName, String roleName){
		WritableWorkbook wwb = null;
		try
		{
			//根据map中的数据来分配各表格在Excel报表中的起始行
			int[] rows;
			File tempDir 				= new File(excel);//Excel文件
			wwb 		= Workbook.createWorkbook(tempDir);//创建工作簿
			WritableSheet ws 			= null;//声明需要操作的表
			Label label 				= null;//表格
			WritableCellFormat format_title 	= new WritableCellFormat();//大标题格式
			WritableCellFormat format_fuTitle 	= new WritableCellFormat();//副标题格式
			WritableCellFormat format_picture 	= new WritableCellFormat();//图片格式
			
			//大标题字体样式
			WritableFont font_title 	= new WritableFont(WritableFont.TIMES, 16, WritableFont.BOLD);
			//声明形式
			format_title.setVerticalAlignment(VerticalAlignment.CENTRE);	//表格单元格上下居中
			format_title.setAlignment(Alignment.CENTRE);					//表格单元格左右居中
			format_title.setBackground(Colour.LIGHT_ORANGE);				//表格单元格颜色
			format_title.setBorder(Border.ALL, BorderLineStyle.THIN);		//边框细
			format_title.setFont(font_title);
			
			//副标题字体样式
			WritableFont font_fuTitle 	= new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
			//声明形式
			format_fuTitle.setVerticalAlignment(VerticalAlignment.CENTRE);
			format_fuTitle.setBorder(Border.ALL, BorderLineStyle.THIN);
			format_fuTitle.setFont(font_fuTitle);
			
			//图片位置　边框细
			format_picture.setBorder(Border.ALL, BorderLineStyle.THIN);
			
			int step = 4;//表与表之间的间隔行数
			int col = 0; //开始坐标
			int row = 0; //开始坐标
			String title = "";	//标题
	        if("year".equals(timeType)) {
	        	title = "本年度";
	        } else if("twohour".equals(timeType)) {
	        	title = "最后2小时";
	        } else if("sixhour".equals(timeType)) {
	        	title = "最后6小时";
	        } else if("day".equals(timeType)) {
	        	title = "最后24小时";
	        } else if("today".equals(timeType)) {
	        	title = "当天";
	        } else if("yesterday".equals(timeType)) {
	        	title = "前一天";
	        } else if("week".equals(timeType)) {
	        	title = "最后7天";
	        } else if("lastweek".equals(timeType)) {
	        	title = "前一周";
	        } else if("month".equals(timeType)) {
	        	title = "当月";
	        } else if("lastmonth".equals(timeType)) {
	        	title = "前一月";
	        }
	        
			//按告警类型赋以不同的标题
	        //实时告警统计
			if(state == 1){
				label = new Label(col, row, title + "实时告警统计", format_title);
				ws = wwb.createSheet("实时告警统计", 0);//写入到0页
			} else if(state == 2) {
				label = new Label(col, row, title + "历史告警统计", format_title);
				ws = wwb.createSheet("历史告警统计", 0);//写入到0页
			} else {
				label = new Label(col, row, title + "全部告警统计", format_title);
				ws = wwb.createSheet("全部告警统计", 0);//写入到0页
			}
			ws.mergeCells(col, row, col + 7, row);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			
			//时间
			label = new Label(col, row + 1, "统计时间:(" + startTime + "~" + endTime + ")", format_fuTitle);
			ws.mergeCells(col, row + 1, col + 7, row + 1);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			//角色
			label = new Label(col, row + 2, "角色:" + roleName + ", 账号:" + userName, format_fuTitle);
			ws.mergeCells(col, row + 2, col + 7, row + 2);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			//告警总计
			label = new Label(col, row + 3, "告警总计:" + countNum, format_fuTitle);
			ws.mergeCells(col, row + 3, col + 7, row + 3);//合并8个单元格
			ws.addCell(label);//添加到EXCEL中
			
			// Indexed by map key, not by position on the sheet: rows[5] lies between rows[2] and
			// rows[3].
			rows = new int[6];
			
			//=========================== 开始写 ===========================
			col = 0;
			row = 3;	//表头
			rows[0] = row;	//表头
			// Each offset is the previous block's start plus its entry count plus four, so keys 0,
			// 1, 2, 5 and 3 must all be present; key 4 is read only in the loop. Example: sizes 3,
			// 2 and 24 for keys 0 to 2 give rows[1] = 10, rows[2] = 16 and rows[5] = 16 + 24 + 4 =
			// 44.
			rows[1] = rows[0] + map.get(0).size() + step;
			rows[2] = rows[1] + map.get(1).size() + step;
			//每日告警统计
			rows[5] = rows[2] + map.get(2).size() + step;
			rows[3] = rows[5] + map.get(5).size() + step;
			rows[4] = rows[3] + map.get(3).size() + step;
			//有多少Table就写多少个
			for (Map.Entry<Integer, ArrayList<AlarmTypeInfo>> b : map.entrySet()) {
				// 统计类型
				int key = b.getKey();
				ArrayList<AlarmTypeInfo> alarmInfos = new ArrayList<AlarmTypeInfo>();
				if(key == ALARM_GRADE) {//按告警级别
					col = 0;
					row = rows[0] + 1;//表格开始
					String head = "一、按告警级别统计:";//标题
					String name = "告警级别";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					ws.mergeCells(col + 2, row, col + 7, row + 7);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 1, 5, 7, pictureName[ALARM_GRADE]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_STATE == key) { //按告警状态
					col = 0;
					row = rows[1];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;
					String head = "二、按告警状态统计:";//标题
					String name = "告警状态";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					ws.mergeCells(col + 2, row, col + 7, row + 5);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 1, 5, 5, pictureName[ALARM_STATE]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_TIMING == key) { //按时间段统计
					col = 0;
					row = rows[2];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;//表头
					String head = "三、按告警时间段统计:";//标题
					String name = "时间段";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					// Unlike exporterExcel, the time-period frame and image have fixed sizes here:
					// the frame runs 27 rows from the heading and the image spans 20 rows starting
					// four rows down, whatever the entry count.
					ws.mergeCells(col + 2, row, col + 7, row + 26);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 4, 5, 20, pictureName[ALARM_TIMING]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_FRE == key) { //每日告警统计
					col = 0;
					// The daily or monthly block is placed fourth on the sheet, though its key is
					// the highest.
					row = rows[5];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;//表头
					String head = "四、每日告警统计:";//标题
					String name = "时间（日）";//标题一字段
					String data = "数量";//标题二字段
					// For yearly statistics the entries are months rather than days, so the
					// heading and first field name change; the count column stays the same.
					if("year".equals(timeType)) {
						head = "四、每月告警统计:";//标题
						name = "时间（月）";//标题一字段
					}
					
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					ws.mergeCells(col + 2, row, col + 7, row + alarmInfos.size() + 2);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 2, 5, alarmInfos.size(), pictureName[ALARM_FRE]);
					if("year".equals(timeType)) {
						image = setPicture(col + 3, row + 2, 5, alarmInfos.size(), pictureName[ALARM_FRE]);//图片位置且大小
					}
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_DIRECTION == key) { //告警目录统计
					col = 0;
					row = rows[3];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;//表头
					
					String head = "五、按告警目录统计:";//标题
					String name = "告警目录";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					ws.mergeCells(col + 2, row, col + 7, row + alarmInfos.size() + 2);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 2, 5, alarmInfos.size(), pictureName[ALARM_DIRECTION]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
				} else if(ALARM_HF == key) { //高频告警统计
					col = 0;
					row = rows[4];
					//空白单元格
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
					row++;//表头
					String head = "六、按高频告警统计:";//标题
					String name = "高频告警目录";//标题一字段
					String data = "数量";//标题二字段
					alarmInfos = map.get(key);
					//写表格
					setTable(ws, alarmInfos, col, row, head, name, data);
					//空白单元格
					label = new Label(col + 2, row,"", format_picture);
					ws.mergeCells(col + 2, row, col + 7, row + alarmInfos.size() + 2);//合并图片区域单元格
					ws.addCell(label);//添加到EXCEL中
					//生成图片
					WritableImage image = setPicture(col + 3, row + 2, 5, alarmInfos.size(), pictureName[ALARM_HF]);//图片位置且大小
					//图片添加到单元格
					ws.addImage(image);
					//空白单元格	表与表之间的白色空行
					row = row + alarmInfos.size() + 3;
					label = new Label(col, row,"", format_picture);
					ws.mergeCells(col, row, col + 7, row);//合并8个单元格
					ws.addCell(label);//添加到EXCEL中
				}
			}
			
			ws.setColumnView(0, 80);//标题1
			ws.setColumnView(1, 15);//标题2  数量
			ws.setColumnView(2, 1);//图片前的窄间隔列
			for(int i = 3; i < 7; i++) {
				ws.setColumnView(i, 15);//图片
			}
			wwb.write();
			wwb.close();
		} catch(Exception e){
			e.printStackTrace();
			// The file is removed only when the workbook was created; if createWorkbook itself
			// threw, wwb is still null and the exception is only rethrown.
			if(wwb != null) {
				try { wwb.close(); } catch(Exception ce) { }
				new File(excel).delete();
			}
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * 告警表格
	 * 
	 */
	public static void setTable(WritableSheet ws, ArrayList<AlarmTypeInfo> alarmInfos, int col, int row, String head, String name, String data){
		// Writes one table starting at row: a heading merged over two columns and two rows, the
		// two field labels on row + 2, then one row per entry with type name and count. The table
		// therefore spans size + 3 rows, which the row offsets in both export methods rely on.
		WritableCellFormat format_head 		= new WritableCellFormat();//大标题格式
		WritableCellFormat format_name 		= new WritableCellFormat();//字段名称格式
		WritableCellFormat format_data 		= new WritableCellFormat();//数据格式
		Label label 				= null;//表格
		
		// Exceptions here are printed and not rethrown, so a failure while writing one table
		// leaves it partial and the export continues; the caller's file cleanup does not run for
		// them.
		try {
			//设置行高
			ws.setRowView(row, 20 );
			// The heading's first row gets a small height and its second the same 400 as data
			// rows, so the merged heading takes its height mainly from the second row.
			ws.setRowView(row + 1, 400 );
			//合并大标题单元格（两列两行）
			ws.mergeCells(col, row, col + 1, row + 1);
			//大标题字体
			WritableFont font_head 	= new WritableFont(WritableFont.TIMES, 14, WritableFont.BOLD);
			//声明形式
			format_head.setVerticalAlignment(VerticalAlignment.CENTRE);	//表格单元格上下居中
			format_head.setAlignment(Alignment.CENTRE);					//表格单元格左右居中
			format_head.setBackground(Colour.LIGHT_ORANGE);				//表格单元格颜色
			format_head.setBorder(Border.ALL, BorderLineStyle.THIN);		//边框细
			format_head.setFont(font_head);
			
			//字段名称字体
			WritableFont font_name = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD);
			//声明单元格边框 形式
			format_name.setBorder(Border.ALL, BorderLineStyle.THIN);
			//单元格边框中的上下居中对齐
			format_name.setVerticalAlignment(VerticalAlignment.CENTRE);
			format_name.setAlignment(Alignment.CENTRE);
			format_name.setFont(font_name);
			
			//数据字体
			WritableFont font_data = new WritableFont(WritableFont.TIMES, 12, WritableFont.NO_BOLD);
			//声明单元格边框 形式
			format_data.setBorder(Border.ALL, BorderLineStyle.THIN);
			//单元格边框中的上下居中对齐
			format_data.setVerticalAlignment(VerticalAlignment.CENTRE);
			format_data.setAlignment(Alignment.CENTRE);
			format_data.setFont(font_data);
			
			//添加大标题
			label = new Label(col, row, head, format_head);
			ws.addCell(label);
			// Steps past the second heading row, which the merge already covers.
			row += 2;
			//字段名称
			label = new Label(col, row, name, format_name);
			ws.addCell(label);
			label = new Label(col + 1, row, data, format_name);
			ws.addCell(label);
			//写数据行
			for(int i = 1; i <= alarmInfos.size(); i++){
				// i starts at 1 so data rows begin directly under the field-name row; an empty
				// list writes only the heading and labels.
				AlarmTypeInfo alarmInfo = alarmInfos.get(i - 1);
				ws.setRowView(row + i, 400 );
				//类型名称
				label = new Label(col, row + i, alarmInfo.getTypeName(), format_data);
				ws.addCell(label);
				//数量
				jxl.write.Number num = new jxl.write.Number(col + 1, row + i, alarmInfo.getAlarmCount(), format_data);
				// The count goes in as a numeric cell rather than text, so spreadsheet formulas
				// can use it.
				ws.addCell(num);
			} 
		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Resolves the file name against the temp folder under the catalina.home system property,
	 * joined with the platform file separator. WritableImage takes the third and fourth arguments
	 * as width and height in columns and rows, not end coordinates. If catalina.home is unset,
	 * getProperty returns null and the concatenated path begins with the text null.
	 */
	public static WritableImage setPicture(int startX, int startY, int endX, int endY, String fileName){
		String FS 					= System.getProperty("file.separator");
		String TOMCAT_HOME 			= System.getProperty("catalina.home");
		String TEMP_PATH 			= TOMCAT_HOME + FS + "temp" + FS ;
		//图片文件
		File fileImage 				= new File(TEMP_PATH + fileName);
		//生成图片对象（位置且大小）
		return new WritableImage(startX, startY, endX, endY, fileImage);
	}
	
	
}
