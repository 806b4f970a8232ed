package com.ralsarex.toptea.sysmgr.topo;

import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;

import java.util.Vector;

/**
 * 拓扑图操作。
 *
 */
public interface ToPoManager {


    /**
     * 保存拓扑图属性。
     *
     * @param tp          ToPo
     * @return String     类型的返回值为：拓扑图 id，表示成功；"n" 表示失败。
     * @throws Exception
     */
    public String saveToPo(ToPo tp) throws Exception;


    /**
     * 保存拓扑图属性。
     *
     * @param ID         拓扑图ID。
     * @param PID        上级ID。
     * @param UserId     拓扑图的创建用户(userid)。
     * @param Lable      拓扑图的标签。
     * @param FileName   拓扑图的文件名称。
     * @param MoList     拓扑图所包含的mo.m_id，用","分隔。
     * @param MoId       查询出来的原始数据moid
     * @param MoXML      查询出来的原始数据moxml
     * @param OthVML     查询出来的原始数据vml
     * @param VML        修改后的矢量图
     * @param objectlist 多边型列表
     * @param type       背景类型
     * @param url        背景路径
     * @return String    类型的返回值为：拓扑图 id，表示成功；"n" 表示失败。
     * @throws Exception
     */
    public String saveToPo(String ID, String PID, String UserId, String Lable,
        String FileName, String MoList, String MoId, String MoXML,
        String OthVML, String VML, String objectlist, int type, String url)
        throws Exception;


    /**
     * 删除连接。
     *
     * @param id          连接线ID，注：为null时，MoId和LineMoId参数无效；MoId和LineMoId 均为null时，该
     *                    参数无效
     * @param MoId        连接节点Mo_id1，注：MoId为null，该参数无效
     * @param LineMoId    连接节点Mo_id2，注：LineMoId＝null，连接节点Mo_id1 与所有节点取消连接
     * @return String 成功否
     * @throws Exception
     */
    public String removeLink(String id, String MoId, String LineMoId)
        throws Exception;


    /**
     * 建立连接关系。
     *
     * @param id          连接tpid
     * @param LineMoId    连接节点Mo_id1
     * @param MoId        连接节点Mo_id2
     * @param UserId      连接节点的 Userid.
     * @return 类型的返回值为：新拓扑图的 id，表示成功；"n" 表示失败。
     */
    public String drawLink(String id, String LineMoId, String MoId,
        	String UserId)
        throws Exception;


    /**
     * 删除拓扑图的属性。
     *
     * @param UserId     该拓扑图的创建人的userid。
     * @param TPID       要删除的拓扑图的ID。
     * @return String 成功否
     */
    public String removeToPo(String UserId, String TPID)
        throws Exception;


    /**
     * 取得应用程序提供的背景图片列表。
     *
     * @return String ret[] 返回图片的名称数组
     */
    public String[] getBackGroundLib() throws Exception;


    /**
     * 根据拓扑图id，取得拓扑图的属性信息。
     *
     * @param userid      当前用户的 userid。如果该参数为null或空字符串，将取消“用户相关”的验证。
     * @param TPID        拓扑图的 id。
     * @return ToPo       对象ToPo
     * @throws Exception
     */
    public ToPo getToPoById(String userid, String TPID)
        throws Exception;


    /**
     * 计算拓扑图信息。
     *
     * @param to ToPo
     * @return ToPo        返回计算结果
     * @throws Exception
     */
    public ToPo computeToPo(ToPo to) throws Exception;


    /**
     * 设置用户的默认拓扑图。
     *
     * @param userid       用户id。
     * @param tpID         拓扑图ID。
     * @return String
     * @throws Exception
     */
    public String setDefaultToPo(String userid, String tpID)
        throws Exception;


    /**
     * 取得默認拓扑图的信息。
     *
     * @param uid          用户id
     * @return             对象ToPo
     * @throws Exception
     */
    public ToPo getDefaultByUserid(String uid)
        throws Exception;


    /**
     * 以 LoginUserId 的身份对搜索条件进行搜索。
     *
     * @param search Filter
     * @param LoginUserId：进行搜索、删除的用户 userid。
     * @return ToPo[] 结果数组
     * @throws Exception
     */
    public ToPo[] getListBySearch(Filter search, String LoginUserId)
        throws Exception;


    /**
     * 根据MoId，取得包含指定Mo的所有拓扑图信息。
     *
     * @param LoginUserId     要验证的用户名
     * @param MoId            包含指定Mo的moid，注：如果该参数为null，将返回整条记录
     * @return ToPo[] 对象ToPo
     * @throws Exception
     */
    public ToPo[] getToPoByMoId(String LoginUserId, String MoId)
        throws Exception;


    /**
     * 根据拓扑图ID，获拓扑图包含对象的所有连接线。
     *
     * @param TPID   String 拓扑图ID。
     * @return ConnectionInfo[] 对象ConnectionInfo[]
     */
    public ConnectionInfo[] getToPoAllLine(String TPID);


    /**
     * 根据拓扑图ID，MOID获拓扑图包含对象的所有连接线。
     *
     * @param TPID        String 拓扑图ID。
     * @param MoId        String 拓扑图中对象MOID
     * @return ConnectionInfo[] 对象ConnectionInfo[]
     */
    public ConnectionInfo[] getToPoOneMoLine(String TPID, String MoId);


    /**
     * 根据拓扑图ID，取该MO对应的连接线信息
     *
     * @param TPID 拓扑图ID
     * @param MoId 拓扑图中对象MOID
     * @return String 连接线信息
     */
    public String getToPoOneMoLineToString(String TPID, String MoId);


    /**
     * 根据拓扑图id，查询该拓扑图是否包含链接线
     *
     * @param TPID        拓扑图id
     * @return 是否包含链接线
     */
    public boolean isLinkByToPoId(String TPID);


    /**
     * 根据公式查询该公式是否被连接到拓扑图中
     *
     * @param MoId        Mo id
     * @return 如果已经被连接以含有的拓扑图名称拼接的字符串
     */
    public String getLinkByMoId(String MoId);


    /**
     * 根据公式查询该该mo连接的所有Mo
     *
     * @param MoId        Mo id
     * @return 如果已经被连接以含有的拓扑图名称拼接的字符串
     */
    public String getLinkByMoId2(String MoId);


    /**
     * 删除连接。
     *
     * @param id          连接线ID
     * @return String 成功否
     */
    public String removeLink(String id);


    /**
     * 根据Mo id，建立连接
     *
     * @param sourceMoId   源Mo id
     * @param destMoId     目标Mo id
     * @return             如果更新成功; 返回：y; 否则返回 n
     */
    public String createLink(String sourceMoId, String destMoId);


    /**
     * 更新TPO信息。
     *
     * @param TPID        拓扑图ID。
     * @param Lable       拓扑图的标签。
     * @param FileName    文件名称。
     * @param MoList      Mo列表。
     * @param url         背景图片的URL。
     * @param vml         矢量图。
     * @return String 成功否
     */
    public String modifyTopo(String TPID, String Lable, String FileName,
        String MoList, String url, String vml);

    /**
     * 更新TPO信息。
     *
     * @param TPID        拓扑图ID。
     * @param UserId      拓扑图所要修改的用户userid。
     * @return            受影响的行数
     */
    public int modifyTopoWorker(String TPID,String UserId);
    /**
     * 去除背景图。
     *
     * @param tpoid    拓扑图ID。
     * @return String  "y"
     */
    public String removeBackGround(String tpoid);


    /**
     * 取得细胞连接。
     *
     * @param id 拓扑图ID
     * @return Vector
     */
    public Vector getToPoLinkMo(String id);


    /**
     * 取得MO 性能值。
     * 故障图标注：
     * 0 ：正常-绿色，
     * 1 : 警告-黄色 ，
     * 2 : 重要-橙色，
     * 3：紧急-红色， 9:其它-灰色
     *
     * @param moId        Mo id
     * @return String[]
     */
    public String[] getMoPerformance(String moId);
}
