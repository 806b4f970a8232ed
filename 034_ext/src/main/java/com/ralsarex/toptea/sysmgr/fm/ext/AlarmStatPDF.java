/*
 * Builds an A4 alarm statistics PDF at the given path from a map whose keys are the section
 * constants and whose values are lists of AlarmTypeInfo name and count pairs. exporterPDF and
 * exporterPDF2 follow the same path. Each opens a PdfWriter on a FileOutputStream and writes a
 * centered title chosen from timeType and state, then header lines for the time range, role,
 * account and total. Each then walks the map and builds one table plus one chart image per known
 * key. Charts come from setPicture, which reads them from Tomcat's temp directory, and pictureName
 * is indexed by section key (0 grade, 1 state, 2 timing, 3 catalog, 4 high-frequency, 5 trend).
 * Sections are written only after the loop, in a fixed order, so the layout does not depend on map
 * iteration order; exporterPDF2 adds a daily or monthly trend section built from key 5.
 */
package com.ralsarex.toptea.sysmgr.fm.ext;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * 告警统计导出PDF
 * 
 */
public class AlarmStatPDF {
    /**
     * 告警等级
     */
    public static final int ALARM_GRADE = 0;

    /**
     * 告警确认状态
     */
    public static final int ALARM_STATE = 1;

    /**
     * 告警时间段
     */
    public static final int ALARM_TIMING = 2;

    /**
     * 告警目录统计
     */
    public static final int ALARM_DIRECTION = 3;
    
    /**
     * 高频告警统计
     */
    public static final int ALARM_HF = 4;
    
    /**
     * 告警趋势统计，按每天、每月统计
     */
    public static final int ALARM_FRE = 5;

	/**
	 * 生成告警统计pdf文档
	 * @param map 告警数据Map<Integer,ArrayList<AlarmTypeInfo>>
	 * @param fileName 生成pdf文件的绝对路径
	 */
	public void exporterPDF ( Map<Integer, ArrayList<AlarmTypeInfo>> map
							, String fileName
							, String[] pictureName
							, int state
							, String timeType
							, String startTime
							, String endTime
							, int countNum
							, String userName
							, String roleName) {
		// 创建document结构
		Document doc = new Document ( PageSize.A4 );

		// Declared outside the try so the finally block can close the stream on both success and
		// failure; it is still null if the FileOutputStream constructor itself throws.
		FileOutputStream out = null;
		try {
			// 创建PDFWriter
            out = new FileOutputStream ( fileName );
            // Registering the writer with doc must happen before doc.open(), otherwise nothing
            // added to doc reaches the output stream.
            PdfWriter.getInstance ( doc, out );

			// 打开doc
			doc.open ();

			// A built-in CJK font paired with the horizontal UCS-2 GB encoding, not embedded
			// (false); every Font below is derived from it so the Chinese titles and cell text can
			// be rendered.
			BaseFont bfChinese = BaseFont.createFont ( "STSong-Light", "UniGB-UCS2-H",false );
			// 12pt is used for section titles and table cells, 9pt for the small header lines
			// under the main title.
			Font FontChinese = new Font ( bfChinese, 12, Font.NORMAL );
			Font Font_head = new Font ( bfChinese, 9, Font.NORMAL );
			// One image and one table per section; each is filled inside the map loop only when
			// its key appears, and all of them are written to doc after the loop.
			Image grade_png = null ;
			Image state_png = null ;
			Image timing_png = null ;
			Image dir_png = null ;
			Image hf_png = null ;
			Table grade_tab = null ;
			Table state_tab = null ;
			Table timing_tab = null ;
			Table dir_tab = null ;
			Table hf_tab = null ;
			// Prefix naming the reporting period; "x".equals(timeType) is null-safe, and a null or
			// unrecognised timeType leaves the prefix empty, giving for example just "实时告警统计".
			String title = "" ;
			if ( "year".equals ( timeType )){
				title = "本年度" ;
			}else if ( "twohour".equals ( timeType )){
				title = "最后2小时" ;
			}else if ( "sixhour".equals ( timeType )){
				title = "最后6小时" ;
			}else if ( "day".equals ( timeType )){
				title = "最后24小时" ;
			}else if ( "today".equals ( timeType )){
				title = "当天" ;
			}else if ( "yesterday".equals ( timeType )){
				title = "前一天" ;
			}else if ( "week".equals ( timeType )){
				title = "最后7天" ;
			}else if ( "lastweek".equals ( timeType )){
				title = "前一周" ;
			}else if ( "month".equals ( timeType )){
				title = "当月" ;
			}else if ( "lastmonth".equals ( timeType )){
				title = "前一月" ;
			}
			// state 1 selects the real-time wording, 2 the history wording, and any other value
			// the "all alarms" wording; the period prefix is prepended in each case.
			Paragraph para = null ;
			if ( state == 1 ){
	            para = new Paragraph ( title + "实时告警统计", FontChinese );
	            para.setAlignment ( Paragraph.ALIGN_CENTER );
	            doc.add ( para );
			}else if ( state == 2 ){
				para = new Paragraph ( title + "历史告警统计", FontChinese );
	            para.setAlignment ( Paragraph.ALIGN_CENTER );
	            doc.add ( para );
			}else {
				para = new Paragraph ( title + "全部告警统计", FontChinese );
	            para.setAlignment ( Paragraph.ALIGN_CENTER );
	            doc.add ( para );
			}
			// Start and end times are printed as given, with no formatting or validation.
			doc.add ( new Paragraph ( "统计时间:(" + startTime + "~" + endTime + ")", Font_head ));
			doc.add ( new Paragraph ( "角色:"+roleName+",帐号:" + userName, Font_head ));
			doc.add ( new Paragraph ( "告警合计:" + countNum, Font_head ));
			// Number of high-frequency entries, set only when key 4 is present; it later picks the
			// chart height and whether a page break comes before that chart, and stays 0 without
			// key 4.
			int hfSize=0;
			// The entry is used only for its key; the list is fetched again with map.get(key), and
			// unboxing to int would throw on a null key.
			for(Map.Entry<Integer,ArrayList<AlarmTypeInfo>> entry:map.entrySet()){
			    int key = entry.getKey();
			    // This empty list is replaced in every handled branch; a key outside 0 to 4
			    // matches no branch and builds nothing.
			    ArrayList<AlarmTypeInfo>  alarmInfos = new ArrayList<AlarmTypeInfo>();
			    if ( key == ALARM_GRADE ){
			        alarmInfos = map.get(key);
			        // One column per alarm level, row 0 holds names and row 1 holds counts; for
			        // example 4 levels give a 4 by 2 table filled with 8 cells.
			        int col = alarmInfos.size();//级别个数
			        int row = 2;
			    	// Table(columns, rows): cells added with addCell fill left to right and wrap
			    	// to the next row after col cells.
			    	grade_tab = new Table (col,row );
			        //创建表格
			    	grade_tab.setWidth ( 80 );
			    	grade_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//抓取列个数，加载数据
			    	for(int i=0;i<row;i++){
			    		for(int j=0;j<col;j++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(j);
			    			if(i%2==0){
				    			cellPara = new Paragraph ( alarmInfo.getTypeName()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			grade_tab.addCell(cell);
			    			}
			    			else {
				    			cellPara = new Paragraph ( alarmInfo.getAlarmCount()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			grade_tab.addCell(cell);
			    			}
			    		}
			    	}
			    	//加载图片
			        grade_png = setPicture (150, 130, pictureName[0]);
			    } else if ( 1 == key ){
			        alarmInfos = map.get(key);
			        int col = alarmInfos.size();//状态个数
			        int row = 2;
			    	state_tab = new Table (col ,row );
			    	state_tab.setWidth ( 80 );
			    	state_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//抓取列个数，加载数据
			    	for(int i=0;i<row;i++){
			    		for(int j=0;j<col;j++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(j);
			    			if(i%2==0){
				    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			state_tab.addCell(cell);
			    			}
			    			else {
				    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			state_tab.addCell(cell);
			    			}
			    		}
			    	}
			    	//加载图片，比例为3：2
			    	state_png = setPicture (150, 100, pictureName[1]);
			    } else if ( 2 == key ){
			        alarmInfos = map.get(key);
			    	//将时间段分成4组，每组占名称、数量两行
			    	int row = 8;
			    	// Columns per group is size divided by 4, rounded down; it is rounded up only
			    	// when there are more than 24 entries. For example 24 entries give 6, 26 give
			    	// 7 and 10 give 2, and the table then covers the first col*4 indexes.
			    	int col = alarmInfos.size()/(row/2);
			    	if(alarmInfos.size()%(row/2)!=0 && alarmInfos.size()>24) {
			    		col++;
			    	}
			    	timing_tab = new Table (col,row);
			        //创建表格
			    	timing_tab.setWidth ( 80 );
			    	timing_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//加载数据
			    	for(int i=0;i<row;i++){
			    		// The index window for row pair i/2 starts at col*(i/2); length simplifies
			    		// to col*(i/2+1). For example with col 6, rows 4 and 5 both cover indexes
			    		// 12 to 17.
			    		int j = (col*(i/2));
			    		int length = (col*2+col*((i/2)-1));
			    		for(;j<length;j++){
			    				String alarmInfo = "";
			    				// Indexes past the end of the list become blank cells, which fills
			    				// the last group when col was rounded up, for example indexes 26
			    				// and 27 when there are 26 entries and col is 7.
			    				if(j<alarmInfos.size()) {
			    					alarmInfo = alarmInfos.get(j).getTypeName();
			    				}
				    			if(i%2==0){
					    			cellPara = new Paragraph (alarmInfo+"",cellFont);
					    			cell = new Cell ( cellPara );
					    			cell.setUseAscender(true);
					    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
					    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
					    			timing_tab.addCell(cell);
				    			}else {
				    				// The name from the branch above is discarded on count rows,
				    				// so a count row for a missing index also stays blank.
				    				alarmInfo = "";
				    				if(j<alarmInfos.size()) {
				    					alarmInfo = alarmInfos.get(j).getAlarmCount()+"";
				    				}
					    			cellPara = new Paragraph (alarmInfo+"",cellFont);
					    			cell = new Cell ( cellPara );
					    			cell.setUseAscender(true);
					    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
					    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
					    			timing_tab.addCell(cell);
				    			}
			    		}
			    	}
			    	//加载图片
			    	timing_png = setPicture (420, 150, pictureName[2]);
			    } else if ( 3 == key ){
			        alarmInfos = map.get(key);
			        // The catalog table is transposed relative to grade and state: one row per
			        // catalog entry, and each iteration adds the name cell then the count cell to
			        // fill that row.
			        int col = 2;//说明+数量
			        int row = alarmInfos.size();//目录个数
			        dir_tab = new Table(col,row);
			        dir_tab.setWidth ( 80 );
			    	dir_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//循环抓取告警目录统计数据
			    	for(int i=0;i<row;i++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(i);
			    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			dir_tab.addCell(cell);
			    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			dir_tab.addCell(cell);
			    	}
			    	//加载图片
			        dir_png = setPicture (420, 150, pictureName[3]);
			    } else if ( 4 == key ){
			        alarmInfos = map.get(key);
			        // Captured here for the chart height and page-break tests after the loop.
			        hfSize = alarmInfos.size();
			        int col = 2;//说明+数量
			        // One table row per high-frequency entry, filled the same way as the catalog
			        // table.
			        int row = alarmInfos.size();//高频告警条目个数
			        hf_tab = new Table(col,row);
			        hf_tab.setWidth ( 80 );
			    	hf_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//循环抓取高频告警统计数据
			    	for(int i=0;i<row;i++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(i);
			    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			hf_tab.addCell(cell);
			    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			hf_tab.addCell(cell);
			    	}
			    	//按条目个数加载不同高度的图片
			    	if (hfSize<=2){
			    		hf_png = setPicture (420, 100, pictureName[4]);
			    	} else if (hfSize<=5){
			    		hf_png = setPicture (420, 150, pictureName[4]);
			    	} else if (hfSize<=10){
			    		hf_png = setPicture (420, 250, pictureName[4]);
			    	} else if (hfSize<=15){
			    		hf_png = setPicture (420, 350, pictureName[4]);
			    	} else if (hfSize<=20){
			    		hf_png = setPicture (420, 400, pictureName[4]);
			    	}else {
			    		hf_png = setPicture (420, 450, pictureName[4]);
			    	}
			    }
			
			}
			
            // Sections are written in fixed order one to five, each as a centered heading, its
            // table, then its chart.
            para = new Paragraph ( "一、按告警级别统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(grade_tab);
            doc.add(grade_png);
            para = new Paragraph ( "二、按告警处理状态统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(state_tab);
            doc.add(state_png);
            para = new Paragraph ( "三、按告警时间段统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(timing_tab);
            doc.add(timing_png);
            // The catalog and high-frequency sections start on a fresh page after the first three
            // sections.
            doc.newPage();
            para = new Paragraph ( "四、按告警目录统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(dir_tab);
            doc.add(dir_png);
            para = new Paragraph ( "五、按高频告警统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(hf_tab);
            // && binds tighter than ||, so the break happens when hfSize is 20 or more, or between
            // 3 and 8; for example 5 breaks, 9 does not, 2 does not.
            if(hfSize>=20 || hfSize<=8 && hfSize>=3) {
            	doc.newPage();
            }
            doc.add(hf_png);
            
            // 关闭document
            doc.close ();
        }catch (Exception e){
            // Failures are printed and rethrown; doc.close() is skipped, but the file stream is closed.
            e.printStackTrace ();
            // Wrapping in RuntimeException lets callers see the failure without a checked
            // exception in the signature.
            throw new RuntimeException ( e );
		}finally {
			// Runs after both success and failure, after doc.close() has already flushed on the
			// success path.
			BeanUtil.closeResource ( out );
		}
	}

	/**
	 * 生成告警统计pdf文档(包含趋势)
	 * @param map 告警数据Map<Integer,ArrayList<AlarmTypeInfo>>
	 * @param fileName 生成pdf文件的绝对路径
	 */
	public void exporterPDF2 ( Map<Integer, ArrayList<AlarmTypeInfo>> map
							, String fileName
							, String[] pictureName
							, int state
							, String timeType
							, String startTime
							, String endTime
							, int countNum
							, String userName
							, String roleName) {
		// 创建document结构
		Document doc = new Document ( PageSize.A4 );

		// Same stream handling as exporterPDF: the finally block closes it, and it stays null if
		// the constructor throws.
		FileOutputStream out = null;
		try {
			// 创建PDFWriter
            out = new FileOutputStream ( fileName );
            PdfWriter.getInstance ( doc, out );

			// 打开doc
			doc.open ();

			// The same CJK base font and sizes as exporterPDF.
			BaseFont bfChinese = BaseFont.createFont ( "STSong-Light", "UniGB-UCS2-H",false );
			Font FontChinese = new Font ( bfChinese, 12, Font.NORMAL );
			Font Font_head = new Font ( bfChinese, 9, Font.NORMAL );
			Image grade_png = null ;
			Image state_png = null ;
			Image timing_png = null ;
			// Extra image and table for the trend section, built from key 5 and pictureName[5].
			Image fre_png = null ;
			Image dir_png = null ;
			Image hf_png = null ;
			Table grade_tab = null ;
			Table state_tab = null ;
			Table timing_tab = null ;
			Table fre_tab = null ;
			Table dir_tab = null ;
			Table hf_tab = null ;
			String title = "" ;
			// The period prefix mapping is identical to exporterPDF; "year" also switches the
			// trend heading to monthly below.
			if ( "year".equals ( timeType )){
				title = "本年度" ;
			}else if ( "twohour".equals ( timeType )){
				title = "最后2小时" ;
			}else if ( "sixhour".equals ( timeType )){
				title = "最后6小时" ;
			}else if ( "day".equals ( timeType )){
				title = "最后24小时" ;
			}else if ( "today".equals ( timeType )){
				title = "当天" ;
			}else if ( "yesterday".equals ( timeType )){
				title = "前一天" ;
			}else if ( "week".equals ( timeType )){
				title = "最后7天" ;
			}else if ( "lastweek".equals ( timeType )){
				title = "前一周" ;
			}else if ( "month".equals ( timeType )){
				title = "当月" ;
			}else if ( "lastmonth".equals ( timeType )){
				title = "前一月" ;
			}
			Paragraph para = null ;
			// Title wording by state is the same as in exporterPDF: 1 real-time, 2 history,
			// otherwise all.
			if ( state == 1 ){
	            para = new Paragraph ( title + "实时告警统计", FontChinese );
	            para.setAlignment ( Paragraph.ALIGN_CENTER );
	            doc.add ( para );
			}else if ( state == 2 ){
				para = new Paragraph ( title + "历史告警统计", FontChinese );
	            para.setAlignment ( Paragraph.ALIGN_CENTER );
	            doc.add ( para );
			}else {
				para = new Paragraph ( title + "全部告警统计", FontChinese );
	            para.setAlignment ( Paragraph.ALIGN_CENTER );
	            doc.add ( para );
			}
			doc.add ( new Paragraph ( "统计时间:(" + startTime + "~" + endTime + ")", Font_head ));
			doc.add ( new Paragraph ( "角色:"+roleName+",帐号:" + userName, Font_head ));
			doc.add ( new Paragraph ( "告警合计:" + countNum, Font_head ));
			//记录高频告警条目的个数
			int hfSize=0;
			// The same dispatch by key as exporterPDF with an extra branch for key 5; branch order
			// in the if chain has no effect on the output order.
			for(Map.Entry<Integer,ArrayList<AlarmTypeInfo>> entry:map.entrySet()){
			    int key = entry.getKey();
			    ArrayList<AlarmTypeInfo>  alarmInfos = new ArrayList<AlarmTypeInfo>();
			    if ( key == ALARM_GRADE ){
			        alarmInfos = map.get(key);
			        // Level names in row 0 and counts in row 1, exactly as in exporterPDF.
			        int col = alarmInfos.size();//级别个数
			        int row = 2;
			    	grade_tab = new Table (col,row );
			        //创建表格
			    	grade_tab.setWidth ( 80 );
			    	grade_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//抓取列个数，加载数据
			    	for(int i=0;i<row;i++){
			    		for(int j=0;j<col;j++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(j);
			    			if(i%2==0){
				    			cellPara = new Paragraph ( alarmInfo.getTypeName()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			grade_tab.addCell(cell);
			    			}
			    			else {
				    			cellPara = new Paragraph ( alarmInfo.getAlarmCount()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			grade_tab.addCell(cell);
			    			}
			    		}
			    	}
			    	//加载图片
			        grade_png = setPicture (150, 130, pictureName[0]);
			    } else if ( 1 == key ){
			        alarmInfos = map.get(key);
			        // Same two-row name and count layout as the grade table.
			        int col = alarmInfos.size();//状态个数
			        int row = 2;
			    	state_tab = new Table (col ,row );
			    	state_tab.setWidth ( 80 );
			    	state_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//抓取列个数，加载数据
			    	for(int i=0;i<row;i++){
			    		for(int j=0;j<col;j++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(j);
			    			if(i%2==0){
				    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			state_tab.addCell(cell);
			    			}
			    			else {
				    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
				    			cell = new Cell ( cellPara );
				    			cell.setUseAscender(true);
				    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
				    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
				    			state_tab.addCell(cell);
			    			}
			    		}
			    	}
			    	//加载图片，比例为3：2
			    	state_png = setPicture (150, 100, pictureName[1]);
			    } else if ( 2 == key ){
			        alarmInfos = map.get(key);
			    	//将时间段分成4组，每组占名称、数量两行
			    	int col = alarmInfos.size()/4;
			        int row = 8;
			    	timing_tab = new Table (col,row);
			        //创建表格
			    	timing_tab.setWidth ( 80 );
			    	timing_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//加载数据
			    	for(int i=0;i<row;i++){
			    		// For rows 0 and 1 the window is 0 to col-1; from row 2 on it is col*(i/2)
			    		// to col*(i/2+1)-1, which is the same formula, so rows 2 and 3 with col 6
			    		// cover indexes 6 to 11.
			    		int j = 0;
			    		int length = col;
			    		if(i>1){
				    		j = (col*(i/2));
				    		length = (col*2+col*((i/2)-1));
			    		}
			    		for(;j<length;j++){
				    			// No padding is needed here since every index in a window is
				    			// inside the list.
				    			AlarmTypeInfo alarmInfo = alarmInfos.get(j);
				    			if(i%2==0){
					    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
					    			cell = new Cell ( cellPara );
					    			cell.setUseAscender(true);
					    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
					    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
					    			timing_tab.addCell(cell);
				    			}else {
					    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
					    			cell = new Cell ( cellPara );
					    			cell.setUseAscender(true);
					    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
					    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
					    			timing_tab.addCell(cell);
				    			}
			    		}
			    	}
			    	//加载图片
			    	timing_png = setPicture (420, 150, pictureName[2]);
			    } else if ( 5 == key ){
			        alarmInfos = map.get(key);
			        // Trend table: one row per day or month, name cell then count cell.
			        int col = 2;
			        int row = alarmInfos.size();
			        fre_tab = new Table(col,row);
			        fre_tab.setWidth ( 80 );
			    	fre_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//循环抓取告警趋势统计数据
			    	for(int i=0;i<row;i++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(i);
			    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			fre_tab.addCell(cell);
			    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			fre_tab.addCell(cell);
			    	}
			    	//加载图片
			        fre_png = setPicture (420, 150, pictureName[5]);
			    } else if ( 3 == key ){
			        alarmInfos = map.get(key);
			        int col = 2;//说明+数量
			        int row = alarmInfos.size();//目录个数
			        dir_tab = new Table(col,row);
			        dir_tab.setWidth ( 80 );
			    	dir_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//循环抓取告警目录统计数据
			    	for(int i=0;i<row;i++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(i);
			    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			dir_tab.addCell(cell);
			    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			dir_tab.addCell(cell);
			    	}
			    	//加载图片
			        dir_png = setPicture (420, 150, pictureName[3]);
			    } else if ( 4 == key ){
			        alarmInfos = map.get(key);
			        // Set only when key 4 is present; it drives the chart height and the
			        // page-break test after the loop.
			        hfSize = alarmInfos.size();
			        int col = 2;//说明+数量
			        int row = alarmInfos.size();//高频告警条目个数
			        hf_tab = new Table(col,row);
			        hf_tab.setWidth ( 80 );
			    	hf_tab.setPadding ( 2 );
			    	//设置字体
			    	Font cellFont =  new Font ( bfChinese, 12, Font.NORMAL );
			    	Paragraph cellPara;
			    	Cell cell = null;
			    	alarmInfos = map.get(key);
			    	//循环抓取高频告警统计数据
			    	for(int i=0;i<row;i++){
			    			AlarmTypeInfo alarmInfo = alarmInfos.get(i);
			    			cellPara = new Paragraph (alarmInfo.getTypeName()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			hf_tab.addCell(cell);
			    			cellPara = new Paragraph (alarmInfo.getAlarmCount()+"",cellFont);
			    			cell = new Cell ( cellPara );
			    			cell.setUseAscender(true);
			    			cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
			    			cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			    			hf_tab.addCell(cell);
			    	}
			    	//按条目个数加载不同高度的图片
			    	if (hfSize<=2){
			    		hf_png = setPicture (420, 100, pictureName[4]);
			    	} else if (hfSize<=5){
			    		hf_png = setPicture (420, 150, pictureName[4]);
			    	} else if (hfSize<=10){
			    		hf_png = setPicture (420, 250, pictureName[4]);
			    	} else if (hfSize<=15){
			    		hf_png = setPicture (420, 350, pictureName[4]);
			    	} else if (hfSize<=20){
			    		hf_png = setPicture (420, 400, pictureName[4]);
			    	}else {
			    		hf_png = setPicture (420, 450, pictureName[4]);
			    	}
			    }
			
			}
			
            // Six sections in fixed order; the trend section is inserted as section four, shifting
            // catalog and high-frequency to five and six.
            para = new Paragraph ( "一、按告警级别统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(grade_tab);
            doc.add(grade_png);
            para = new Paragraph ( "二、按告警处理状态统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(state_tab);
            doc.add(state_png);
            para = new Paragraph ( "三、按告警时间段统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(timing_tab);
            doc.add(timing_png);
            // The trend section starts on a new page.
            doc.newPage();
            // The heading defaults to the per-day wording and is replaced with the per-month
            // wording only when timeType is "year".
            para = new Paragraph ( "四、每天告警统计", FontChinese );
            if ( "year".equals ( timeType )){
            	 para = new Paragraph ( "四、每月告警统计", FontChinese );
            }
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(fre_tab);
            doc.add(fre_png);
            para = new Paragraph ( "五、按告警目录统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(dir_tab);
            doc.add(dir_png);
            // The high-frequency section gets its own page, unlike exporterPDF where it follows
            // the catalog section.
            doc.newPage();
            para = new Paragraph ( "六、按高频告警统计", FontChinese );
            para.setAlignment ( Paragraph.ALIGN_CENTER );
            doc.add ( para );
            doc.add(hf_tab);
            // A single threshold replaces the two-range test of exporterPDF: 15 or more entries
            // push the chart to the next page, for example 15 breaks and 14 does not.
            if(hfSize>=15) {
            	doc.newPage();
            }
            doc.add(hf_png);
            
            // 关闭document
            doc.close ();
        }catch (Exception e){
            // Failures are printed and rethrown; doc.close() is skipped, but the file stream is closed.
            e.printStackTrace ();
            // Same wrapping as exporterPDF, so callers of either method handle one unchecked
            // exception type.
            throw new RuntimeException ( e );
		}finally {
			BeanUtil.closeResource ( out );
		}
	}

	/**
	 为图片设置大小和位置
	 @param high
	 @param width
	 @param pictureName 服务器中生成的告警统计图片名
	 @return
	 */
	public static Image setPicture (int high,int width,String pictureName){
		//Tomcat临时目录
		String FS = System.getProperty( "file.separator" );
		// catalina.home is the Tomcat home directory system property; the charts are read from its
		// temp subdirectory.
		String TOMCAT_HOME = System.getProperty ( "catalina.home" );
		// The directory is built with the platform file separator, and pictureName is appended as
		// given.
		String TEMP_PATH = TOMCAT_HOME + FS + "temp" + FS;
		Image gif = null;
		try{
			// Image.getInstance loads the file by path and detects its image format from the
			// content.
			gif = Image.getInstance (TEMP_PATH+pictureName);
            gif.setAlignment ( Image.MIDDLE );
            // iText's scaleAbsolute takes width then height, so the parameter named high becomes
            // the width and width becomes the height; for example setPicture(420, 150, ...) gives
            // a 420 by 150 image.
            gif.scaleAbsolute ( high, width );
		}catch  (Exception e){
			// Any load failure is printed and swallowed, so the method returns null and the caller
			// receives a null Image for that section.
			e.printStackTrace ();
		}
		return gif;
	}

}
