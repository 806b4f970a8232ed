/*
 * Records the life of one upload file: its name, type and planned time, then separate create,
 * upload and receipt stages, each with its own time and status code. It also holds a check time, a
 * repeat sequence, and the file and receipt sizes. All three stages share the STATUS_ constants,
 * and the three Desc methods turn each status into a display label. Every status starts at 0, and
 * nothing here checks that the stages move forward in order.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * 上传日志  <br>
 */
public class UploadLogInfoV28 {
	private String fileName;
	private String fileType;
				
	private Timestamp planTime;
			  
	//生成情况
	private Timestamp createTime;  
	private String createMsg;
	/**
	 * The same codes serve all three status fields, but only the create stage has a label for
	 * STATUS_ERR. The receipt and upload descriptions give nothing for 8.
	 */
	public static final int STATUS_INIT = 0;
	public static final int STATUS_FAIL = 5;// 失败
	public static final int STATUS_ERR = 8; // 错误
	public static final int STATUS_END = 9; // 完成
		
	/**
	 * Starts at STATUS_INIT so that a new record reads 未生成 rather than an empty label.
	 */
	private Integer createStatus = new Integer(STATUS_INIT);//  0 未生成 ； 5(STATUS_FAIL)生成失败,8 生成有错误； 9 文件生成成功
	private Timestamp checkTime;
			
	//上传及回执
	private Timestamp uploadTime;
	private Integer uploadStatus = new Integer(0);//  0 未上传 ; 5上传失败, 9 上传成功
			
	private Timestamp receiptTime;
	private String receiptMsg;
	private Integer receiptStatus = new Integer(0);//0 无回执 ; 5 错误回执, 9 正确回执
		
	private String repeatSeq;
		  
	//统计
	private BigDecimal fileSize;	//文件大小
	private BigDecimal receiptSize;//回执文件大小
	
	/**
	 * 获得  生成状态描述
	 */
	public String getCreateStatusDesc(){
		String msg = "";
		// Null is checked first because the switch unboxes the Integer and would throw
		// NullPointerException on null.
		if(createStatus == null){
			return "";
		}
		// Values other than 0, 5, 8 and 9 match no case, so msg keeps its empty starting value.
		// For example, a status of 3 returns an empty string.
		switch(createStatus){
			case STATUS_FAIL:
				msg = "生成失败";
				break;
			case STATUS_ERR:
				msg = "生成有错误";
				break;
			case STATUS_END:
				msg = "生成成功";
				break;
			case STATUS_INIT:
				msg = "未生成";
				break;
		}
		
		return msg;
	}
	
	/**
	 * 获得   回执情况描述
	 */
	public String getReceiptStatusDesc(){
		String msg = "";
		if(receiptStatus == null){
			return "";
		}
		// Only 0, 5 and 9 have labels here. A receipt status of 8, or any other code, matches no
		// case, and the method returns an empty string.
		switch(receiptStatus){
			case STATUS_FAIL:
				msg = "错误回执";
				break;
			case STATUS_END:
				msg = "正确回执";
				break;
			case STATUS_INIT:
				msg = "无回执";
				break;
		}
		
		return msg;
	}
	
	/**
	 * Follows the same scheme as the receipt description: null, or any code other than 0, 5 and 9,
	 * gives an empty string. A new record reads 未上传 because uploadStatus starts at 0.
	 */
	public String getUploadStatusDesc(){
		String msg = "";
		if(uploadStatus == null){
			return "";
		}
		switch(uploadStatus){
			case STATUS_FAIL:
				msg = "上传失败";
				break;
			case STATUS_END:
				msg = "上传成功";
				break;
			case STATUS_INIT:
				msg = "未上传";
				break;
		}
		
		return msg;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Timestamp getCheckTime() {
		return checkTime;
	}
	public void setCheckTime(Timestamp checkTime) {
		this.checkTime = checkTime;
	}
	
	public String getCreateMsg() {
		return createMsg;
	}
	public void setCreateMsg(String createMsg) {
		this.createMsg = createMsg;
	}
	public Timestamp getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public Timestamp getPlanTime() {
		return planTime;
	}
	public void setPlanTime(Timestamp planTime) {
		this.planTime = planTime;
	}
	public String getReceiptMsg() {
		return receiptMsg;
	}
	public void setReceiptMsg(String receiptMsg) {
		this.receiptMsg = receiptMsg;
	}
	public Timestamp getReceiptTime() {
		return receiptTime;
	}
	public void setReceiptTime(Timestamp receiptTime) {
		this.receiptTime = receiptTime;
	}
	public Timestamp getUploadTime() {
		return uploadTime;
	}
	public void setUploadTime(Timestamp uploadTime) {
		this.uploadTime = uploadTime;
	}
	public Integer getCreateStatus() {
		return createStatus;
	}
	public void setCreateStatus(Integer createStatus) {
		this.createStatus = createStatus;
	}
	public Integer getReceiptStatus() {
		return receiptStatus;
	}
	public void setReceiptStatus(Integer receiptStatus) {
		this.receiptStatus = receiptStatus;
	}
	
	public Integer getUploadStatus() {
		return uploadStatus;
	}
	public void setUploadStatus(Integer uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
	public String getRepeatSeq() {
		return repeatSeq;
	}
	public void setRepeatSeq(String repeatSeq) {
		this.repeatSeq = repeatSeq;
	}
	public BigDecimal getFileSize() {
		return fileSize;
	}
	public void setFileSize(BigDecimal fileSize) {
		this.fileSize = fileSize;
	}
	public BigDecimal getReceiptSize() {
		return receiptSize;
	}
	public void setReceiptSize(BigDecimal receiptSize) {
		this.receiptSize = receiptSize;
	}
}
