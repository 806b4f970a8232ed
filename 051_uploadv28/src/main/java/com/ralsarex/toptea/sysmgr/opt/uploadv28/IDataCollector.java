package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 *
 * Description:  性能告警上传子系统的适配器接口
 */
public interface IDataCollector {

    /**
     * 针对业务内数据的自定义告警函数
     * @param module            模块号
     * @param seriousLevel      本地告警级别
     * @param problemNo         告警号
     * @param problemDesc       告警内容
     */
    void sendAlarm(String module, int seriousLevel, String problemNo, String problemDesc);

    /**
     * 提供获取设备性能数据的接口
     * @param deviceEntry    要取数的设备
     * @param startTime      性能取数开始的时间
     * @param endTime        性能取数截止的时间
     * @return              指定设备、指定时间段的性能数据的集合
     */
    List getPerfData(List deviceEntry,
    		Timestamp startTime, Timestamp endTime);

    /**
     * 提供获取设备告警数据的接口
     * @param con                       数据库连接
     * @param ne                        设备NE
     * @param startTime                 开始时间
     * @param flag                      是否为清除告警
     * @return
     */
    List getAlarmData(Connection con, Map ne, Timestamp startTime,
            boolean flag);

    /**
     * 把未清除的告警加入告警缓存表
     * @param con
     * @param startTime
     * @return
     */
    List getUnClearAlarmData(Connection con, Timestamp startTime);

    /**
     * 生成性能XML文件
     * @param  data          性能数据
     * @param  businessParam 业务参数
     * @param  srcPath       本地文件所在路径
     * @param  localFileName 本地文件名
     * @param  dateTime      日期时间
     * @param  fileType      文件类型
     * @param  isZIP         文件是否需要使用ZIP工具压缩:true：是，false：否
     */
    void createPmXmlFile(List data, List businessParam,String srcPath,String localFileName,String dateTime,String fileType,boolean isZIP);

    /**
     * 提供生成监控工单的命令
     * @return  监控工单命令
     */
    String getOvsdOrderCmd();

    /**
     * 提供生成监控回复的命令
     * @return  监控回复命令
     */
    String getOvsdRptCmd();

    /**
     * 提供文件需要上传到的目录
     * @return
     */
    String getFilePath();
}
