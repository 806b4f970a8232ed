package com.ralsarex.toptea.sysmgr.cm;

/**
 * 配置管理插件，用于在删除配置前对删除操作的进行验证。
 * 
 * @see ConfigManager#removeMo(String, char)
 * 
 */
public interface ConfigManagerPlugin {
	/**
	 * 检查结果：正常。
	 */
	int CHECK_RESULT_OK = -1;

	/**
	 * 检查结果：不正常，0。
	 */
	int CHECK_RESULT_ERR_0 = 0;

	/**
	 * 检查结果：不正常，1。
	 */
	int CHECK_RESULT_ERR_1 = 1;

	/**
	 * 检查结果：不正常，2。
	 */
	int CHECK_RESULT_ERR_2 = 2;

	/**
	 * 强制删除配置数据标志。
	 */
	char FORCE_DELETE_MO = 'f';

	/**
	 * 验证是否允许删除配置。
	 * 
	 * @param mo
	 *            需要删除的配置。
	 * @return 验证结果，可取的值为 {@link #CHECK_RESULT_OK}（允许删除）
	 *         、{@link #CHECK_RESULT_ERR_0}、{@link #CHECK_RESULT_ERR_1}
	 *         、{@link #CHECK_RESULT_ERR_2}（不允许删除）。
	 */
	int allowRemoveMo(MoInfo mo);
}
