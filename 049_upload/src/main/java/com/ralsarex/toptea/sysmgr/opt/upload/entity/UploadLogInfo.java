/*
 * Record of one upload file as it passes through three stages: creation, upload and receipt. Each
 * stage has its own time and Integer status, and creation and receipt also carry a message. All
 * three statuses use the shared constants below, and each has a Desc method that maps it to a
 * Chinese label for display. The plan time, check time, file and receipt sizes, and repeat
 * sequence are plain fields with no logic attached.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class UploadLogInfo {
	private String fileName;
	private String fileType;
	private Timestamp planTime;
	private Timestamp createTime;
	private String createMsg;
	/**
	 * Statuses start at 0 (STATUS_INIT) rather than null, so a new record reads as not yet
	 * created, uploaded or receipted. A setter can still store null, and the matching Desc method
	 * turns null into an empty string.
	 */
	private Integer createStatus = new Integer(0);
	private Timestamp checkTime;
	private Timestamp uploadTime;
	private Integer uploadStatus = new Integer(0);
	private Timestamp receiptTime;
	private String receiptMsg;
	private Integer receiptStatus = new Integer(0);
	private String repeatSeq;
	private BigDecimal fileSize;
	private BigDecimal receiptSize;

	/**
	 * Codes shared by all three stages. Only the creation stage has a label for STATUS_ERR; the
	 * upload and receipt Desc methods return an empty string for 8.
	 */
	public static final int STATUS_INIT = 0;
	public static final int STATUS_FAIL = 5;
	public static final int STATUS_ERR = 8;
	public static final int STATUS_END = 9;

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

	/**
	 * 0 maps to not generated, 5 to generation failed, 9 to generated, and 8 to generated with
	 * errors. Null and any other code give an empty string.
	 */
	public String getCreateStatusDesc() {
		if (createStatus == null) {
			return "";
		}
		switch (createStatus.intValue()) {
		case STATUS_INIT:
			return "未生成";
		case STATUS_FAIL:
			return "生成失败";
		case STATUS_END:
			return "生成成功";
		case STATUS_ERR:
			return "生成有错误";
		default:
			return "";
		}
	}

	public Integer getReceiptStatus() {
		return receiptStatus;
	}

	public void setReceiptStatus(Integer receiptStatus) {
		this.receiptStatus = receiptStatus;
	}

	/**
	 * 0 maps to no receipt, 5 to an error receipt and 9 to a correct receipt. The codes 8, any
	 * unlisted code and null all give an empty string.
	 */
	public String getReceiptStatusDesc() {
		if (receiptStatus == null) {
			return "";
		}
		switch (receiptStatus.intValue()) {
		case STATUS_INIT:
			return "无回执";
		case STATUS_FAIL:
			return "错误回执";
		case STATUS_END:
			return "正确回执";
		default:
			return "";
		}
	}

	public Integer getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(Integer uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	/**
	 * 0 maps to not uploaded, 5 to upload failed and 9 to uploaded. Any other code, or null, gives
	 * an empty string.
	 */
	public String getUploadStatusDesc() {
		if (uploadStatus == null) {
			return "";
		}
		switch (uploadStatus.intValue()) {
		case STATUS_INIT:
			return "未上传";
		case STATUS_FAIL:
			return "上传失败";
		case STATUS_END:
			return "上传成功";
		default:
			return "";
		}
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
