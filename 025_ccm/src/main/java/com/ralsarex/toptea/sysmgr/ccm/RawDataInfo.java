package com.ralsarex.toptea.sysmgr.ccm;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存采集的原始数据
 */
public class RawDataInfo {
	/**
	 * 服务工单id
	 */
	private String serviceOrderId;

	/**
	 * 属性
	 */
	private List<String[]> attributes = new ArrayList<String[]>(8);
	/**
	 * 性能指标
	 */
	private List<String[]> performances = new ArrayList<String[]>(16);
	/**
	 * 事件
	 */
	private List<String[]> events = new ArrayList<String[]>(8);

	/**
	 * 通过服务工单id创建<code>RawDataInfo</code>实例
	 * 
	 * @param serviceOrderId
	 *            服务工单id
	 */
	public RawDataInfo(String serviceOrderId) {
		this.serviceOrderId = serviceOrderId;
	}

	/**
	 * 添加属性信息
	 * 
	 * @param metadata
	 *            元数据类型
	 * @param attributeName
	 *            属性名称
	 */
	public void addAttribute(String metadata, String attributeName) {
		// 循环屏蔽重复数据
		for (int i = 0; i < attributes.size(); i++) {
			String[] attribute = attributes.get(i);
			if (attribute[0].equals(metadata)
					&& attribute[1].equals(attributeName)) {
				return;
			}
		}
		attributes.add(new String[] { metadata, attributeName });
	}

	/**
	 * 添加性能指标
	 * 
	 * @param moId
	 *            管理对象 ID
	 * @param perfName
	 *            性能指标
	 */
	public void addPerformance(String moId, String perfName) {
		// 循环屏蔽重复数据
		for (int i = 0; i < performances.size(); i++) {
			String[] performance = performances.get(i);
			// Pairs are unique per MO ID, so two MOs of the same type still add separate entries.
			if (performance[0].equals(moId) && performance[1].equals(perfName)) {
				return;
			}
		}
		performances.add(new String[] { moId, perfName });
	}

	/**
	 * 批量添加性能指标
	 * 
	 * @param moId
	 *            管理对象 ID
	 * @param perfNames
	 *            性能指标数组
	 */
	public void addPerformances(String moId, String[] perfNames) {
		for (int i = 0; i < perfNames.length; i++) {
			addPerformance(moId, perfNames[i]);
		}
	}

	/**
	 * 添加事件
	 * 
	 * @param moId
	 *            管理对象 ID
	 * @param source
	 *            事件源
	 * @param code
	 *            代码
	 */
	public void addEvent(String moId, String source, String code) {
		// Events are not deduplicated; only a null or empty MO ID is rejected.
		String[] eventFields = { moId, source, code };
		if (moId == null || moId.length() == 0) {
			return;
		}
		events.add(eventFields);
	}

	/**
	 * 获得服务工单 ID
	 * 
	 * @return 返回服务工单ID
	 */
	public String getServiceOrderId() {
		return serviceOrderId;
	}

	/**
	 * 获得属性
	 * 
	 * @return 返回属性列表
	 */
	public List<String[]> getAttributes() {
		// Returns the live list; changes by the caller change this object.
		return attributes;
	}

	/**
	 * 获得性能指标
	 * 
	 * @return 返回性能指标列表
	 */
	public List<String[]> getPerformances() {
		return performances;
	}

	/**
	 * 获得事件
	 * 
	 * @return 返回事件列表
	 */
	public List<String[]> getEvents() {
		return events;
	}
}
