/*
 * Contract for reading and changing per-user permission records; the write methods take the acting
 * user's id and return an int status.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

import java.util.List;

public interface RespUserManager {
	public List<RespUserInfo> getAll() throws Exception;
	public RespUserInfo getByUserId(String userId) throws Exception;
	public int addInfo(RespUserInfo info, String userId) throws Exception;
	public int updateInfo(RespUserInfo info, String userId)  throws Exception;
	public int deleteInfo(String id, String userId)  throws Exception;
}
