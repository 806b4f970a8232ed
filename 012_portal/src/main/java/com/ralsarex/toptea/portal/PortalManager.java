package com.ralsarex.toptea.portal;

import java.util.Map;

/**
 * 门户管理器接口。
 */
public interface PortalManager {

    /**
     * 取得所有可用门户组件。
     * 
     * @return 可用门户组件。
     */
    public Map getAllPortlets();
    
    /**
     * 取得用户门户配置，数据会按列与位置排列。
     * 每个位置返回有序的组件数组（根据用户定制的顺序）。
     * 
     * @return 用户门户配置数据。
     */
    public Portlet[][] getUserPortlets();
    
    /**
     * 设置用户门户配置。
     * 
     * @param id 门户组件标识。
     * @param column 放置到的位置索引。
     * @param index 放置到位置中的索引。
     */
    public void setPortlet(String id, int column, int index);
    
    /**
     * 开关门户组件。
     * 
     * @see #setPortlet
     * @param id 门户组件标识。
     * @param enabled 开关。
     */
    public void setEnabled(String id, boolean enabled);

    /**
     * 取得门户显示列宽度。
     * 
     * @return 门户显示列宽度。
     */
    public String[] getColumns();
    
    /**
     * 设置门户显示列宽度。
     * 
     * @param columns 门户显示列宽度。
     */
    public void setColumns(String[] columns);
}
