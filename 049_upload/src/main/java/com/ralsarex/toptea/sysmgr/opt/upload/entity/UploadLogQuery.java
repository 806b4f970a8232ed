/*
 * Filter values for listing upload log records, layered over the paging state inherited from
 * PageResult. A file name and a file type sit beside four begin/end timestamp pairs, one pair for
 * each time kept on UploadLogInfo: plan, check, upload and receipt.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.entity;

import java.sql.Timestamp;

public class UploadLogQuery extends PageResult {

	/**
	 * Every field starts as null, and no setter checks, trims or normalises its value.
	 */
	private String fileName;
	private String fileType;
	/**
	 * Each Begin/End pair bounds one timestamp. The setters do not compare the two, so a Begin
	 * later than its End is stored as given.
	 */
	private Timestamp planTimeBegin;
	private Timestamp planTimeEnd;
	private Timestamp checkTimeBegin;
	private Timestamp checkTimeEnd;
	private Timestamp uploadTimeBegin;
	private Timestamp uploadTimeEnd;
	/**
	 * Named after the upload receipt, this pair lines up with receiptTime on UploadLogInfo, not
	 * with uploadTime.
	 */
	private Timestamp uploadReceiptBegin;
	private Timestamp uploadReceiptEnd;

	public Timestamp getCheckTimeBegin() {
		return checkTimeBegin;
	}

	public void setCheckTimeBegin(Timestamp checkTimeBegin) {
		this.checkTimeBegin = checkTimeBegin;
	}

	public Timestamp getCheckTimeEnd() {
		return checkTimeEnd;
	}

	public void setCheckTimeEnd(Timestamp checkTimeEnd) {
		this.checkTimeEnd = checkTimeEnd;
	}

	public Timestamp getPlanTimeBegin() {
		return planTimeBegin;
	}

	public void setPlanTimeBegin(Timestamp planTimeBegin) {
		this.planTimeBegin = planTimeBegin;
	}

	public Timestamp getPlanTimeEnd() {
		return planTimeEnd;
	}

	public void setPlanTimeEnd(Timestamp planTimeEnd) {
		this.planTimeEnd = planTimeEnd;
	}

	public Timestamp getUploadReceiptBegin() {
		return uploadReceiptBegin;
	}

	public void setUploadReceiptBegin(Timestamp uploadReceiptBegin) {
		this.uploadReceiptBegin = uploadReceiptBegin;
	}

	public Timestamp getUploadReceiptEnd() {
		return uploadReceiptEnd;
	}

	public void setUploadReceiptEnd(Timestamp uploadReceiptEnd) {
		this.uploadReceiptEnd = uploadReceiptEnd;
	}

	public Timestamp getUploadTimeBegin() {
		return uploadTimeBegin;
	}

	public void setUploadTimeBegin(Timestamp uploadTimeBegin) {
		this.uploadTimeBegin = uploadTimeBegin;
	}

	public Timestamp getUploadTimeEnd() {
		return uploadTimeEnd;
	}

	public void setUploadTimeEnd(Timestamp uploadTimeEnd) {
		this.uploadTimeEnd = uploadTimeEnd;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
