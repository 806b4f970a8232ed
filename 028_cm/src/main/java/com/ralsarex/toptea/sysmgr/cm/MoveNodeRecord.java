package com.ralsarex.toptea.sysmgr.cm;

import java.sql.Timestamp;

/**
 * 配置树节点移动记录（TF_TT_MOVENODE_RECORD）
 */
public class MoveNodeRecord {

	private String id;

	private String nodeId;

	private int nodeType;

	private String nodePath;

	private String oldParentPath;

	private String newParentPath;

	/** 1 执行中，8 失败，9 完成 */
	private int status;

	private Timestamp createTime;

	private Timestamp startTime;

	private Timestamp endTime;

	private String remark;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodePath() {
		return nodePath;
	}

	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}

	public String getOldParentPath() {
		return oldParentPath;
	}

	public void setOldParentPath(String oldParentPath) {
		this.oldParentPath = oldParentPath;
	}

	public String getNewParentPath() {
		return newParentPath;
	}

	public void setNewParentPath(String newParentPath) {
		this.newParentPath = newParentPath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
