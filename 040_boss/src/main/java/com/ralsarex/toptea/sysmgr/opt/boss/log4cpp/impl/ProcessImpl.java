/*
 * Accumulates the record of one process run, from data intake through the output steps. begin
 * stamps the start and merges dimension fields into updateFields, and end derives the duration
 * from that start. Leaf input/output calls add a ProcessDetail at once with zero consume time.
 * beginInput/beginOutput open a ProcessFragment keyed by ne_id, and endInput/endOutput close it
 * into a timed detail. Input and output share one fragment map, so the same ne_id used for both
 * replaces the open fragment.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.impl;

import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessDetail;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessFragment;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessLink;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process 接口实现类
 * 每一个外部数据被完成接入, 变换处理(有多个子步骤)后写入目的表的过程定义为一个流程.
 */
public class ProcessImpl implements com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Process {

	private String id;
	private String dn;
	private Timestamp startTime;
	/**
	 * Set only by begin or setStartMilliSecs; the full constructor leaves it at 0, so end would
	 * measure from epoch zero.
	 */
	private long startMilliSecs; //开始时间的毫秒数
	private long duration;		//总的持续时间, 毫秒数.
	private long totalInput;		//总的输入数据条数
	private long totalOutput;	//总的输出数据条数

	private Map  updateFields = new HashMap(); //需要更新系统表Process记录的字段集合
	private Map fragments = new HashMap(); 	// 在 输入, 输出阶段的当前数据集. 数据元素是 ProcessFragment 实例.
	private List details = new ArrayList();  //详单集合, ProcessDetail实例
	private List links = new ArrayList();	 //各种关联集合, ProcessLink实例

	public ProcessImpl() {

	}

	/**
	 * Seeds totals and duration directly; begin is still needed before end so startMilliSecs is
	 * meaningful.
	 */
	public ProcessImpl(String id, String dn, Timestamp startTime, long duration, long totalInput, long totalOutput) {
		this.id = id;
		this.dn = dn;
		this.startTime = startTime;
		this.duration = duration;
		this.totalInput = totalInput;
		this.totalOutput = totalOutput;
	}

	/**
	 * @return Returns the start time in milliseconds.
	 */
	public long getStartMilliSecs() {
		return startMilliSecs;
	}
	public void setStartMilliSecs(long startMilliSecs){
		this.startMilliSecs = startMilliSecs;
	}

	public Timestamp getStartTime() {
		return startTime;
	}
	public void setStartTime(Timestamp startTime){
		this.startTime = startTime;
	}

	public void setDetails(List details) {
		this.details = details;
	}

	public void setLinks(List links) {
		this.links = links;
	}

	public long getTotalInput() {
		return totalInput;
	}
	public void setTotalInput(int input){
		totalInput = input;
	}

	public long getTotalOutput() {
		return totalOutput;
	}
	public void setTotalOutput(int output){
		totalOutput = output;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}
	public void setId(String id){
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDn(){
		return dn;
	}

	public Map getFields() {
		return updateFields;
	}
	public void setFields(Map map){
		updateFields = map;
	}

	public List getDetails() {
		return details;
	}

	//开始时间
	public void begin(long milliSeconds, Map dimFields) {
		// Keeps both a Timestamp and the raw milliseconds; end subtracts from the raw value.
		startTime = new Timestamp(milliSeconds);
		startMilliSecs = milliSeconds;
		// Dimension fields accumulate; a key passed again in end overwrites the value given here.
		updateFields.putAll(dimFields);
	}

	//"叶子"输入 步骤.
	public void input(long milliSeconds, String ne_id, long recordCount, Map dimFields) {
		// Non-positive counts are still recorded in the detail but do not change totalInput.
		increaseInput(recordCount);

		Timestamp dataTime = new Timestamp(milliSeconds);
		// Position code "I" marks an input row; leaf steps have no duration, hence the 0.
		ProcessDetail pd = new ProcessDetail(id, dataTime, 0, ne_id, recordCount, "I", dimFields);
		details.add(pd);
	}

	//开始 复杂输入
	public void beginInput(long milliSeconds, String ne_id, Map dimFields) {
		ProcessFragment pf = new ProcessFragment(0, ne_id, milliSeconds, dimFields);
		// A second beginInput with the same ne_id replaces the earlier unfinished fragment.
		fragments.put(ne_id, pf);
	}

	//结束 复杂输入
	public void endInput(long milliSeconds, String ne_id, long recordCount, Map dimFields) {
		increaseInput(recordCount);
		endStep("I", milliSeconds, ne_id, recordCount, dimFields);
	}

	private void increaseInput(long recordCount){
		if(recordCount > 0){
			totalInput += recordCount;
		}
	}

	//结束输入或输出
	private void endStep(String pos, long milliSeconds, String ne_id, long recordCount, Map dimFields) {
		// Requires a prior beginInput or beginOutput for this ne_id; the fragment is not removed,
		// so a repeated end reuses the same start.
		ProcessFragment pf = (ProcessFragment) fragments.get(ne_id);
  		long startTime = pf.getTime();
  		Timestamp dataTime = new Timestamp(startTime);
  		// End-time fields are merged over the begin-time fields in the map returned by getFields,
  		// so later values win per key.
  		pf.getFields().putAll(dimFields);

  		// Example: fragment started at 2000, step ends at 2600, so consumeTime is 600 and the
  		// detail is dated 2000.
  		long consumeTime = milliSeconds - pf.getTime();
  		ProcessDetail pd = new ProcessDetail(id, dataTime, consumeTime, ne_id, recordCount, pos, pf.getFields());
  		details.add(pd);
	}

	//"叶子"输出 步骤.
	public void output(long milliSeconds, String ne_id, long recordCount, Map dimFields) {
  		increaseOutPut(recordCount);
  		Timestamp dataTime = new Timestamp(milliSeconds);
  		ProcessDetail pd = new ProcessDetail(id, dataTime, 0, ne_id, recordCount, "O", dimFields);
  		details.add(pd);
  	}

	/**
	 * Mirrors increaseInput: zero or negative counts leave totalOutput unchanged.
	 */
	private void increaseOutPut(long recordCount){
		if(recordCount > 0){
			totalOutput += recordCount;
		}
	}


	//复杂输出 开始.
	public void beginOutput(long milliSeconds, String ne_id, Map dimFields) {
		// Type 1 distinguishes an output fragment from input type 0; the end step writes position
		// "O".
		ProcessFragment pf = new ProcessFragment(1, ne_id, milliSeconds, dimFields);
		fragments.put(ne_id, pf);
	}


	//复杂输出结束.
	public void endOutput(long milliSeconds, String ne_id, long recordCount, Map dimFields) {
  		increaseOutPut(recordCount);
  		endStep("O", milliSeconds, ne_id, recordCount, dimFields);
	}

	public void end(long milliSeconds, Map dimFields) {
		// Example: begin(1000) then end(4500) gives a duration of 3500.
		duration = milliSeconds - startMilliSecs;
		updateFields.putAll(dimFields);
	}

	public long getDuration(){
		return duration;
	}

	public List getLinks() {
		return links;
	}

	public void linkOut(String labelName, String foreignKey) {
		ProcessLink pl = new ProcessLink(labelName, foreignKey);
		links.add(pl);
	}

	public boolean isNull() {
		// A process with no recorded detail, or with no dn, counts as empty.
		if(details.size() == 0 || dn == null){
			return true;
		}else{
			return false;
		}
	}
}
