package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.ExecuteException;
import com.ralsarex.toptea.sysmgr.actionmgmt.HostNotFoundException;

public interface ICommandService {
    /**
     *
     * @param xml task的xml串，数据内部格式对称
     * @return		返回任务的流水号
     * @throws HostNotFoundException
     * @throws ExecuteException
     */
    public String executeAction(String xml) throws HostNotFoundException,ExecuteException;

    /**
     * @param actionId 动作模板id
     * @param xml task的xml串，数据内部格式对称
     * @return		返回任务的流水号
     * @throws HostNotFoundException
     * @throws ExecuteException
     */
    public String executeExistAction(String actionId,String xml) throws HostNotFoundException,ExecuteException;

    /**
     * 中止正在执行的动作
     * @param serialNo	命令执行的流水号
     */
    public void cancelAction(String serialNo) throws ExecuteException;

    /**
     * 得到当前指定流水号的动作执行结果
     * @param serialNo
     * @return 指定动作的当前执行结果
     */
    public String getActionResult(String serialNo);

    /**
     * 得到动作当前执行状态
     * @param serialNo 动作指定的流水号
     * @return 动作当前的执行状态
     */
    public int getActionStatus(String serialNo);

    /**
     * 更新资源(升级后重启)
     * @param clientId 客户端Id
     * @param updateContent 升级内容（文件列表）
     * @throws HostNotFoundException 目标主机不存在
     * @throws ExecuteException 通信错误
     */
    public void updateResources(String clientId, String updateContent) throws HostNotFoundException, ExecuteException;

    /**
     * 上传文件
     * @param bytes 文件内容
     * @param filePath 文件存储路径（相对路径）
     */
    public void uploadResource(byte[] bytes, String filePath);

    /**
     * 查询指定资源的最后修改时间
     * @param clientId 客户端Id
     * @param fileName 文件全名称(工程相对路径)
     * @return 资源最后的修改时间
     * @throws HostNotFoundException 目标主机不存在
     * @throws ExecuteException 通信错误
     */
    public long getResourceTimestamp(String clientId, String fileName) throws HostNotFoundException, ExecuteException;

    /**
     * 列出本地（Agent、Server）资源列表
     * @return 本地资源列表
     */
    public String[] listResource();

    /**
     * 判断资源是否存在
     * @param filePath 文件全路径
     */
    public boolean isResourceExist(String filePath);
    
    public boolean isClientRunning(String resourceId); //只需探测Agent或Gateway其中一个有返回即可
    public boolean isAgentRunning(String resourceId);
    public boolean isGatewayRunning(String resourceId);
}
