/*
 * Declares the lookup and maintenance operations on category-keyed system codes: caption lookup,
 * an ancestry test, listing top-level or child codes as value/caption pairs, and replacing or
 * deleting a whole category.
 */
package com.ralsarex.toptea.code;

import com.ralsarex.toptea.code.impl.Code;

import java.util.Collection;

/**
 * <p>标题: 系统编码管理器</p>
 * <p>描述: 从数据库中统一读取系统的各类编码参数</p>
 */

public interface CodeManager {
	public String getCodeCaption(String category, String code);

	public boolean isBaseCode(String category, String code,String baseCode);

	public String[][] getCodeList(String category);

	public String[][] getCodeList(String category, String parentCode);

    /**
	 * 得到所有已经配置了的编码类型
	 */
	public Collection getCategorys();

	public void defineCategory(Code[] codes);

	public void undefineCategory(String category);
}
