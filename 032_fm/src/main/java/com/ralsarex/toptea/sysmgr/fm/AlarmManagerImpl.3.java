package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.fm.privilege.AlarmPrivilegeManager;
import com.ralsarex.toptea.sysmgr.fm.privilege.PathPrivilege;
import com.ralsarex.toptea.sysmgr.fm.privilege.PathPrivilegeGroup;
import com.ralsarex.toptea.sysmgr.fm.privilege.PathPrivilegeUnit;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements
		AlarmManager, Listener {
	private AlarmPrivilegeManager alarmPrivilegeManager;
	private Log logger;

	/**
	 * PreparedStatement的参数填充动作
	 * 保持填入的次序和append的次序一致
	 */
	interface InsertStatementAction {
		void insert(PreparedStatement statement, int at) throws SQLException;
	}
	
	/**
	 * 根据传入的告警过滤对象生成查询语句，以PreparedStatement返回。
	 * 
	 * @param connection
	 *            Jdbc connection
	 * @param alarmFilter
	 *            根据AlarmFilterInfo对象生成SQL的查询条件
	 * @param paramOffset
	 *            参数开始的序号
	 * @param selectPart
	 *            SQL语句中WHERE前面的部分
	 * @param fromPart
	 *            SQL语句中WHERE条件之后的部分，可以为空字符串
	 * @param resultSetType
	 *            参见 Connection.prepareStatement 中的 resultSetType 字段。
	 *            可以为 -1，表示使用默认值。 如果不为 -1，则必须与resultSetConcurrency值一起设定
	 * @param resultSetConcurrency
	 *            参见 Connection.prepareStatement 中的 resultSetConcurrency
	 *            字段。可以为 -1，表示使用默认值。 如果不为 -1，则必须与resultSetType的值一起设定
	 * @param pagination
	 *            是否为分页查询
	 * @return 已填好参数的PreparedStatement
	 * @throws Exception
	 *            告警级别关系运算符非法或创建语句失败时
	 */
	public PreparedStatement buildFilterStatement(
			Connection connection,
			final AlarmFilterInfo alarmFilter,
			int paramOffset,
			String selectPart,
			String fromPart,
			int resultSetType,
			int resultSetConcurrency,
			boolean pagination
			)
			throws Exception {

		StringBuffer whereSql = new StringBuffer();
		PreparedStatement preparedStatement = null;

		// 所有的赋值操作的集合，以实现参数顺序的统一
		List<InsertStatementAction> insertActions	= new ArrayList<InsertStatementAction>(2);

		// 开始时间
		if(alarmFilter.getStartTime() != 0) {
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getStartTime()));
				}
			});
		}

		// 结束时间
		if(alarmFilter.getEndTime() != 0) {
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME <=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getEndTime()));
				}
			});
		}

		// 首次产生的开始时间
		if(alarmFilter.getFirstOccurTimeBegin() > 0) {
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getFirstOccurTimeBegin()));
				}
			});
		}
		
		// 首次产生的结束时间
		if(alarmFilter.getFirstOccurTimeEnd() > 0) {
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getFirstOccurTimeEnd()));
				}
			});
		}
		
		// 最后产生的开始时间
		if(alarmFilter.getLastOccurTimeBegin() > 0) {
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getLastOccurTimeBegin()));
				}
			});
		}

		// 最后产生的结束时间
		if(alarmFilter.getLastOccurTimeEnd() > 0) {
			appendAnd(whereSql, " ALARM_LASTOCCURTIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getLastOccurTimeEnd()));
				}
			});
		}

		// 告警id
		if(alarmFilter.getAlarmIds() != null && alarmFilter.getAlarmIds().length != 0) {
			final String[] alarmIds = alarmFilter.getAlarmIds();

			appendAnd(whereSql, "(");
			for (int i = 0; i < alarmIds.length; i++) {
				final String alarmId = alarmIds[i];
				if (0 != i) {
					whereSql.append(" or ");
				}
				whereSql.append(" ALARM_ID =? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, alarmId);
					}
				});
			}
			whereSql.append(")");
		}
		
		// 告警设备id
		if(alarmFilter.getMoIds() != null && alarmFilter.getMoIds().length != 0) {
			final String[] moIds = alarmFilter.getMoIds();
			
			appendAnd(whereSql, "(");
			for (int i = 0; i < moIds.length; i++) {
				final String moId = moIds[i];
				if (0 != i) {
					whereSql.append(" or ");
				}
				whereSql.append(" MO_ID =? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, moId);
					}
				});
			}
			whereSql.append(")");
		}

		// 工单ID集合
		if ( alarmFilter.getCaseIds() != null && alarmFilter.getCaseIds().length != 0) {
			String[] caseIds = alarmFilter.getCaseIds();
			
			appendAnd(whereSql, "(");
			for ( int i = 0; i < caseIds.length; i ++ ) {
				if ( 0 != i ) whereSql.append(" or ");
				
				final String caseId = caseIds[i];
				whereSql.append("case_id=?");
				
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, caseId);
					}
				});
			}
			whereSql.append(")");
		}
		
		// 告警codes
		String alarmCodeStr = alarmFilter.getCode();
		
		if (alarmCodeStr != null && alarmCodeStr.length() > 0) {
			String[] alarmCodes = alarmCodeStr.split(";");
			
			appendAnd(whereSql, "(");
			for ( int i = 0; i < alarmCodes.length; i ++ ) {
				if ( 0 != i ) whereSql.append(" or ");
				
				final String alarmCode = alarmCodes[i];
				whereSql.append(" ALARM_CODE = ? ");
				
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, alarmCode);
					}
				});
			}
			whereSql.append(")");
		}

		if(alarmFilter.getOwnerId() != null && alarmFilter.getOwnerId().length() > 0){
			appendAnd(whereSql, " owner_id =? ");
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)
						throws SQLException {
					statement.setString(at, alarmFilter.getOwnerId());
				}
			});
		}

		// 告警source
		String alarmSourceStr = alarmFilter.getSource();
		if (alarmSourceStr != null && alarmSourceStr.length() > 0) {
			String[] alarmSources = alarmSourceStr.split(";");
			appendAnd(whereSql, "(");
			for(int i=0;i<alarmSources.length;i++){
				if (0 != i) {
					whereSql.append(" or ");
				}
				final String alarmSource = alarmSources[i];
				whereSql.append(" source = ? ");
				
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, alarmSource);
					}
				});
			}
			whereSql.append(")");
		}
		
		// 告警状态
		if(alarmFilter.getState() != null && alarmFilter.getState() != -1){
			// 状态在此处是个整数， 并不是 String
			appendAnd(whereSql, " ALARM_STATE = ? ");
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setInt(at, alarmFilter.getState());
				}
			});
		}

		// 告警标题
		if(alarmFilter.getAlarmContent() != null && alarmFilter.getAlarmContent().length() > 0){
			appendAnd(whereSql, " ALARM_CONTENT LIKE '%'||?||'%' ");
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setString(at, alarmFilter.getAlarmContent());
				}
			});
		}
		
		// 告警级别运算关系
		String gradeOper = alarmFilter.getGradeOper();
		
		if(StringUtils.isEmpty(gradeOper)){
			alarmFilter.setGradeOper(">=");
			gradeOper = ">=";
		}else{
			if(!gradeOper.equals(">")
					&& !gradeOper.equals(">=")
					&& !gradeOper.equals("<")
					&& !gradeOper.equals("<=")
					&& !gradeOper.equals("=")
					&& !gradeOper.equals("!=")
					&& !gradeOper.equals("<>")){
				throw new Exception("告警级别关系运算符非法：" + gradeOper);
			}
		}
		
		// 告警级别
		if( alarmFilter.getGrade() != null ) {	
			if(alarmFilter.isOriginalGrade()){ //是否按原始级别过滤
				appendAnd(whereSql, " ALARM_ORIGINALGRADE " + gradeOper + " ? ");
			}else{//按当前级别过滤
				appendAnd(whereSql, " ALARM_CURRENTGRADE " + gradeOper + " ? ");
			}
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getGrade());
				}
			});
		}
		
		// 通过告警级别过滤
		if( alarmFilter.getGrades()!=null ) {	
			final int[] grades = alarmFilter.getGrades();

			appendAnd(whereSql, "(");
			for(int i=0;i<grades.length;i++){
				final int grade = grades[i];
				if (0 != i) {
					whereSql.append(" OR ");
				}
				
				if(alarmFilter.isOriginalGrade()){
					//原始级别
					whereSql.append(" ALARM_ORIGINALGRADE = ? ");
				}else{//当前级别
					whereSql.append(" ALARM_CURRENTGRADE = ? ");
				}
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setInt(at, grade);
					}
				});
			}
			whereSql.append(")");
		}
		
		// MAIN标志
		if( alarmFilter.getMainType() != null && alarmFilter.getMainType() != 64) {
			final int main = alarmFilter.getMainType().intValue();
			appendAnd(whereSql, " MAIN = ? ");
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, main);
				}
			});
		}

		// ALARM_DISCHARGEUSER
		if (alarmFilter.getDischargeUser() != null
				&& alarmFilter.getDischargeUser().length() > 0) {
			appendAnd(whereSql, " ALARM_DISCHARGEUSER = ?");

			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getDischargeUser());
				}
			});
		}
		
		// SID
		if (alarmFilter.getSid() != null
				&& alarmFilter.getSid().length() > 0) {
			appendAnd(whereSql, " SID = ? ");

			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getSid());
				}
			});
		}
		
		// 接收时间
		if(alarmFilter.getReceiveTimeBegin() != 0) {
			appendAnd(whereSql, " ALARM_RECEIVETIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getReceiveTimeBegin()));
				}
			});
		}

		// 接收时间
		if(alarmFilter.getReceiveTimeEnd() != 0) {
			appendAnd(whereSql, " ALARM_RECEIVETIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getReceiveTimeEnd()));
				}
			});
		}
		

		//////// 以下参数只在alarm_info表有效
		if (alarmFilter.getType() == 0) {
			// 工单单号
			if (alarmFilter.getWorkId() != null
					&& alarmFilter.getWorkId().length() > 0) {
				appendAnd(whereSql, " work_id =? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setString(at, alarmFilter.getWorkId());
					}
				});
			}
            
			// 转发告警是否有效
		     if ( alarmFilter.isIncludeFwdAlarm() == 2  ) {
		     	appendAnd(whereSql, " work_id is not null");
		     } else if ( alarmFilter.isIncludeFwdAlarm() == 1  ) {
		     	appendAnd(whereSql, " work_id is null");
		     }
			
			// 确认状态
			if (alarmFilter.getAckStatus() >= 0
					&& alarmFilter.getAckStatus() < AlarmInfo.ACK_STATUS_NAMES.length) {
				appendAnd(whereSql, " ACK_STATUS = ? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, alarmFilter.getAckStatus());
					}
				});
			}

			if (alarmFilter.getAckPerson() != null
					&& alarmFilter.getAckPerson().length() > 0) {
				appendAnd(whereSql, " ACK_PERSON = ? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmFilter.getAckPerson());
					}
				});
			}

			if (alarmFilter.getAckTimeBegin() != 0) {
				appendAnd(whereSql, " ACK_TIME >=? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setTimestamp(at, new Timestamp(alarmFilter.getAckTimeBegin()));
					}
				});
			}
			
			if (alarmFilter.getAckTimeEnd() != 0) {
				appendAnd(whereSql, " ACK_TIME <? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setTimestamp(at, new Timestamp(alarmFilter.getAckTimeEnd()));
					}
				});
			}
			
			// 排除附属告警
			if (alarmFilter.isIncludeAttach() == false) {
				appendAnd(whereSql, " (CATEGORY != ? or CATEGORY is null)");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setInt(at, 2);
					}
				});
			}
			
			// 分类 注意：只有在alarmFilter.getType() == 0的时候才是应该有效的参数
			if (alarmFilter.getCategory() != -1) {
				appendAnd(whereSql, " CATEGORY = ? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setInt(at, alarmFilter.getCategory());
					}
				});
			}
				
			// 分类数组 注意：只有在alarmFilter.getType() == 0的时候才是应该有效的参数
			int[] categories = alarmFilter.getCategories();
			if (categories != null && categories.length > 0) {
				appendAnd(whereSql, " CATEGORY in (");
				for (int i = 0; i < categories.length; i++) {
					if (i > 0) {
						whereSql.append(",");
					}
					whereSql.append("?");
					final int category = categories[i];
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at)
								throws SQLException {
							statement.setInt(at, category);
						}
					});
				}
				whereSql.append(") ");
			}

			// 状态筛选
			if (alarmFilter.getWorkStatus() != null
					&& alarmFilter.getWorkStatus().length > 0) {
				appendAnd(whereSql, " WORK_STATUS ");
				if (alarmFilter.isWorkStatusIn()) {
					whereSql.append(" in (");
				} else {
					whereSql.append(" not in (");
				}
				for (int i = 0; i < alarmFilter.getWorkStatus().length; i++) {
					if (i > 0) {
						whereSql.append(",");
					}
					whereSql.append("?");
					final String workStatus = alarmFilter.getWorkStatus()[i];
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at)
								throws SQLException {
							statement.setString(at, workStatus);
						}
					});
				}
				whereSql.append(") ");
			}
		}

		//////// 以下参数只在AlarmIgnore表有效
		if ( alarmFilter.getType() == 1 && alarmFilter.getIgnoreRule() != null && alarmFilter.getIgnoreRule().length() > 0) {
			appendAnd(whereSql, " IGNORE_TYPE = ? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getIgnoreType());
				}
			});
			
			appendAnd(whereSql, " IGNORE_RULE = ? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getIgnoreRule());
				}
			});
		}

		//////  以下参数为通用
		// 自定义的sql与参数
		String customSql = alarmFilter.getCustomSql();
		if( customSql!=null && customSql.length()>0 ) {
			appendAnd(whereSql, " ( ");
			whereSql.append(customSql).append(" )");
			
			final List<Object> customValues = alarmFilter.getCustomValues();
			if( customValues!=null && customValues.size()>0 ) {
				for(int i=0;i<customValues.size();i++){
					final Object value = customValues.get(i);
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at)	throws SQLException {
							statement.setObject(at, value);
						}
					});
				}				
			}
		}
		
		// 过滤过去一段时间
		if (alarmFilter.getOccurTimeLastN() > 0) {
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getOccurTimeInterval()));
				}
			});
		}
		
		// 过滤首次产生一段时间
		if(alarmFilter.getFirstOccurTimeLastN() > 0){
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getFirstOccurTimeInterval()));
				}
			});
		}
		
		// 过滤最后产生一段时间
		if(alarmFilter.getLastOccurTimeLastN() > 0){
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getLastOccurTimeInterval()));
				}
			});
		}
		
		// 过滤清除时间一段时间
		if(alarmFilter.getDischargeTimeLastN() > 0){
			appendAnd(whereSql, " ALARM_DISCHARGETIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getDischargeTimeInterval()));
				}
			});
		}
				
		// 清除时间
		if(alarmFilter.getDischargeTimeBegin() > 0) {
			appendAnd(whereSql, " ALARM_DISCHARGETIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getDischargeTimeBegin()));
				}
			});
		}
				
		// 清除时间
		if(alarmFilter.getDischargeTimeEnd() > 0) {
			appendAnd(whereSql, " ALARM_DISCHARGETIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getDischargeTimeEnd()));
				}
			});
		}
		
		// 判断是否按 设备类型 过滤
		final String[] moTypes = alarmFilter.getMoTypes();
		if (moTypes != null && moTypes.length > 0) {
			appendAnd(whereSql, " FN_CHECK_MO_TYPE_PATH(PATH, ?) = 1");

			final String moTypeStr = _join(moTypes, ";");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, moTypeStr);
				}
			});
		}
		
		// 根据权限处理
		String userId = alarmFilter.getUserId();
		if (null != userId && userId.length() > 0 && !"root".equals(userId)) {
			PathPrivilege pathPrivilege = alarmPrivilegeManager
					.getPrivilegeByUserId(userId, alarmFilter.getPaths(),
							alarmFilter.getExcludePaths());
			if (null != pathPrivilege && !pathPrivilege.isExcludeAll()) {
				if (!pathPrivilege.isIncludeAll()) {
					List<PathPrivilegeGroup> groupList = pathPrivilege
							.getGroupList();
					PathPrivilegeGroup group = null;
					PathPrivilegeUnit includeUnit = null;
					List<PathPrivilegeUnit> excludeUnitList = null;
					appendAnd(whereSql, "(");
					for (int i = 0; i < groupList.size(); i++) {
						if (i > 0) {
							whereSql.append(" or ");
						}
						group = groupList.get(i);
						includeUnit = group.getIncludeUnit();
						excludeUnitList = group.getExcludeUnitList();
						if (excludeUnitList.size() > 0) {
							whereSql.append("(");
						}
						if (!includeUnit.isIncludeAll()) {
							whereSql.append("( PATH = ? or  PATH LIKE ? )");
							final String includePath = _formatPath(includeUnit
									.getPath());
							insertActions
									.add(new InsertStatementAction() {
										public void insert(
												PreparedStatement statement,
												int at) throws SQLException {
											statement
													.setString(at, includePath);
										}
									});
							insertActions
									.add(new InsertStatementAction() {
										public void insert(
												PreparedStatement statement,
												int at) throws SQLException {
											statement.setString(at,
													includePath + ".%");
										}
									});
						}
						if (excludeUnitList.size() > 0) {
							for (int j = 0; j < excludeUnitList.size(); j++) {
								if (j > 0 || !includeUnit.isIncludeAll()) {
									whereSql.append(" and ");
								}
								whereSql.append("PATH != ? and PATH not LIKE ? ");
								final String excludePath = _formatPath(excludeUnitList
										.get(j).getPath());
								insertActions
										.add(new InsertStatementAction() {
											public void insert(
													PreparedStatement statement,
													int at) throws SQLException {
												statement.setString(at,
														excludePath);
											}
										});
								insertActions
										.add(new InsertStatementAction() {
											public void insert(
													PreparedStatement statement,
													int at) throws SQLException {
												statement.setString(at,
														excludePath + ".%");
											}
										});
							}
						}
						if (excludeUnitList.size() > 0) {
							whereSql.append(")");
						}
					}
					whereSql.append(")");
				}
			} else {
				appendAnd(whereSql, " 1=0");
			}
		} else {
			// 告警location
			if (alarmFilter.getPaths() != null
					&& alarmFilter.getPaths().length != 0) {
				final String[] paths = alarmFilter.getPaths();
				appendAnd(whereSql, "(");
				for (int i = 0; i < paths.length; i++) {
					if (0 != i) {
						whereSql.append(" or ");
					}
					final String path = paths[i];
					whereSql.append(" PATH = ? or ");
					whereSql.append(" PATH LIKE ? ");
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path);
						}
					});
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path + ".%");
						}
					});
				}
				whereSql.append(")");
			}

			// 需要排除的路径
			final String[] excludePaths = alarmFilter.getExcludePaths();
			if (excludePaths != null && excludePaths.length > 0) {
				appendAnd(whereSql, "(");
				for (int i = 0; i < excludePaths.length; i++) {
					if (0 != i) {
						whereSql.append(" and ");
					}
					final String path = excludePaths[i];
					whereSql.append(" PATH != ? and ");
					whereSql.append(" PATH not LIKE ? ");
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path);
						}
					});
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path + ".%");
						}
					});
				}
				whereSql.append(")");
			}
		}

		// 构造完整的sql
		String sql = selectPart
				+ (whereSql.length() == 0 ? "": (" WHERE " + whereSql)) + fromPart;

		// 支持分页的sql语句
		if (pagination == true) {
			Integer length = alarmFilter.getLength();
			final int mylength = length == null ? 100 : length.intValue();
			int myposition = 0;
			if (alarmFilter.getPosition() != null) {
				myposition = alarmFilter.getPosition();
			}
			if( mylength>0 && mylength<Integer.MAX_VALUE ) {
				final int end = myposition + 1 + mylength;
				final int start = myposition + 1;
				sql = "SELECT * FROM (SELECT ROWNUM NO,T.* FROM (" + sql
						+ ") T WHERE ROWNUM<?) WHERE NO>=?";
				
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setInt(at, end);
					}
				});
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setInt(at, start);
					}
				});
			}
		}
		logger.debug("[sql]: " + sql);

		// 创建PreparedStatement
		if (resultSetType != -1 && resultSetConcurrency != -1) {
			preparedStatement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
		} else {
			preparedStatement = connection.prepareStatement(sql);
		}

		// 填参数
		for ( int i = 0; i < insertActions.size(); i ++ ) {
			((InsertStatementAction)insertActions.get(i)).insert(preparedStatement, paramOffset + i);
		}
		
		return preparedStatement;
	}

}
