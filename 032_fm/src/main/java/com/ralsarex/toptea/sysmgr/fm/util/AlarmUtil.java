package com.ralsarex.toptea.sysmgr.fm.util;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

/**
 * 告警管理的工具方法：字符串截断、ID 生成、配置树节点与路径的转换
 */
public class AlarmUtil {

	/** 配置树根节点 */
	private static final String ROOT_NODE = "-1";

	private static ConfigManager getConfigManager() {
		return (ConfigManager) Context.getContext().getAttribute("configManager");
	}

	/**
	 * 截取字符串的前 length 个字符，null 原样返回
	 */
	public static String trim(String value, int length) {
		if (value == null || value.length() <= length) {
			return value;
		}
		return value.substring(0, length);
	}

	/**
	 * 生成新的 ID
	 */
	public static String getUUID() {
		return StringUtil.createUUID();
	}

	/**
	 * 由对象ID取对象在配置树中的点分路径，对象不存在时返回 null
	 */
	public static String getDotPathFromMoId(String moId) {
		MoInfo mo = getConfigManager().findMoById(moId);
		return mo == null ? null : mo.getDotPath();
	}

	/**
	 * 由树节点ID取点分路径：根节点为 "-1"，对象节点为对象的路径，点分路径形式的ID原样返回；
	 * 无法识别时返回 null
	 */
	public static String getDotPathFromNodeId(String nodeId) {
		if (nodeId == null || nodeId.length() == 0) {
			return null;
		}
		if (ROOT_NODE.equals(nodeId)) {
			return ROOT_NODE;
		}
		String path = getDotPathFromMoId(nodeId);
		if (path != null) {
			return path;
		}
		try {
			return BeanUtil.getDotIdbyId(BeanUtil.getIdbyDotId(nodeId));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 树节点的名称路径；节点已不存在时返回以 color 标出的节点ID
	 */
	public static String getNamingPathFromNodeId(String nodeId, String color) {
		String path = null;
		try {
			path = getConfigManager().getNamingPathById(nodeId);
		} catch (Exception e) {
			path = null;
		}
		return path == null ? _mark(nodeId, color) : path;
	}

	/**
	 * 对象类型的名称；类型已不存在时返回以 color 标出的类型
	 */
	public static String getNamingPathFromType(String type, String color) {
		MetadataInfo metadata = getConfigManager().findMetadataByType(type);
		return metadata == null ? _mark(type, color) : metadata.getCaption();
	}

	private static String _mark(String text, String color) {
		return "<font color=\"" + color + "\">" + text + "</font>";
	}
}
