/*
 * Runs a monthly assessment workflow over database tables: versioned assessment definitions, their
 * scoring entries and participants, per-cycle scores, a per-cycle status row and an operation log.
 * A cycle is the previous calendar month (getCycle). startIBAT opens a cycle at status 0 and then
 * moves it to 1. adjustIBAT moves 1 to 19, and endIBAT moves 19 to 69, each writing a log row.
 * findIBAGather rolls the recorded scores up a dotted serial-number tree into a display grid with
 * a header row, one row per entry and a total row. The DataSource, SMS sender and user manager are
 * injected through setters, and the acting user is read from Context.
 */
package com.ralsarex.toptea.swp.iba;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.DaoException;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class IBAssessManager
	{
		/**
		 * Status values stored in TF_TT_IBA_STATUS.IBA_STATUS: 0 is written by startIBAT and then
		 * moved to 1, 19 is set by adjustIBAT and 69 by endIBAT. The other values are only
		 * reported: 70 when no status row exists, 99 for a disabled table with no row, and 3 by
		 * getIBAssessStateByUser for a running cycle the current user has confirmed.
		 */
		public static final int IBA_STATUS_STARTING=0;
		public static final int IBA_STATUS_RUNING=1;
		public static final int IBA_STATUS_MARKOVER=3;
		public static final int IBA_STATUS_ADJUST=19;
		public static final int IBA_STATUS_END=69;
		public static final int IBA_STATUS_WAITING=70;
		public static final int IBA_STATUS_STOP=99;
		/**
		 * Header rows used by the two gather layouts. They differ only in column 3, which holds a
		 * signed maximum score in the "jcs" layout and a percentage weight in the "ycs" layout.
		 */
		private final String[] IBA_JCS_TABLE_HEAD={"序号","考核项目","考核标准","最大分值","当前分值","打分详细"};
		private final String[] IBA_YCS_TABLE_HEAD={"序号","考核项目","考核标准","分值占比","当前分值","打分详细"};
		private DataSource source;
		private ConcreteSender sender;
		private UserManager um;
		private Category logger;
		/**
		 * Role codes written to TF_TT_IBA_LOG.USER_TYPE and turned into name suffixes by
		 * getHistory. 0 is written when no user is present in the context.
		 */
		public static final int TYPE_USER=3;
		public static final int TYPE_MANAGER=2;
		public static final int TYPE_IB=4;
		public static final int TYPE_SYSTEM=0;

		public IBAssessManager()
			{
				logger=Category.getInstance(IBAssessManager.class);
			}

		/**
		 * Only rows with last=1 are returned, because updateIBAssess keeps earlier versions of a
		 * definition with LAST=0.
		 */
		public IBAssessTable[] findAllIBATable()
			{
				String sql="select "
					+"id,name,ib_name,tid,enable,pj_name,last,ib_userid,IB_TYPE "
					+"from tf_tt_iba_table where last=1 order by name";
				return getIbatBySql(sql);
			}

		/**
		 * 根据类型获取考核表
		 * 
		 * @param type
		 *          考核类型
		 */
		public IBAssessTable[] findAllIBATableByType(String type)
			{
				// Same column list as the other finders, because getIbatByRs reads every one of
				// these nine columns by name.
				String sql="select "
					+"id,name,ib_name,tid,enable,pj_name,last,ib_userid,IB_TYPE "
					+"from tf_tt_iba_table where last=1 and ib_type=? order by name";
				return getIbatBySql(sql,type);
			}

		public IBAssessTable[] findAllEnableIBATable()
			{
				String sql="select "
					+"id,name,ib_name,tid,enable,pj_name,last,ib_userid,IB_TYPE "
					+"from tf_tt_iba_table where last=1 and enable=1 order by name";
				return getIbatBySql(sql);
			}

		/**
		 * Returns an empty array when no user is in the context, and every latest table when the
		 * user id is "root". Any other user sees tables where they are the IB user or are listed
		 * in tf_tt_iba_user; the user id is bound twice, once for each condition.
		 */
		public IBAssessTable[] findMyIBATable()
			{
				User user=(User)Context.getContext().getAttribute(Context.USER);
				if(user==null)
					{
						return new IBAssessTable[0];
					}
				if("root".equals(user.getId()))
					{
						return findAllIBATable();
					}
				String sql="select "
					+"id,name,ib_name,tid,enable,pj_name,last,ib_userId,IB_TYPE from tf_tt_iba_table t "
					+"where last=1 and (ib_userid=? "
					+"or exists (select 1 from tf_tt_iba_user where t.id = iba_id and userid=?)) order by name";
				return getIbatBySql(sql,user.getId(),user.getId());
			}

		/**
		 * Unlike findMyIBATable, being the table's IB user is not enough here; only membership in
		 * tf_tt_iba_user with a matching type selects a table.
		 */
		public IBAssessTable[] findMyIBATableByType(String type)
			{
				User user=(User)Context.getContext().getAttribute(Context.USER);
				if(user==null)
					{
						return new IBAssessTable[0];
					}
				if("root".equals(user.getId()))
					{
						return findAllIBATableByType(type);
					}
				String sql="select "
					+"id,name,ib_name,tid,enable,pj_name,last,ib_userId,IB_TYPE from tf_tt_iba_table t "
					+"where last=1 and exists (select 1 from tf_tt_iba_user where t.id = iba_id and userid=? "
					+"and ib_type=?) order by name";
				return getIbatBySql(sql,user.getId(),type);
			}
		
		/**
		 * Builds one state per cycle, in the same order as the cycle array. The state is the
		 * stored status, or WAITING when no row exists. A RUNING state becomes MARKOVER when the
		 * current user has a log row for that table and cycle whose OPERATE text starts with the
		 * confirmation prefix. Example: for cycles {a, b}, where a is running and confirmed and b
		 * has no row, the result is {3, 70}.
		 */
		public int[] getIBAssessStateByUser(String id, String[] cycle)
			{
				User user=(User)Context.getContext().getAttribute(Context.USER);
				String userId=null;
				if (user!=null)
					{
						userId=user.getId();
					}
				Connection con=null;
				PreparedStatement ps=null;
				PreparedStatement ps1=null;
				String sql="select * from tf_tt_iba_log t where iba_id=? and user_id=? and cycle=? and operate like '确认打分结束%'";
				int[] state=new int[cycle.length];
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select IBA_STATUS from tf_tt_iba_status where IBA_ID=? and IBA_CYCLE=?");
						ps1=con.prepareStatement(sql);
						// Both parameters are reset on every pass, so one prepared statement
						// serves all cycles.
						for(int i=0;i<cycle.length;i++)
							{
								ps.setString(2,cycle[i]);
								ps.setString(1,id);
								ResultSet rs=ps.executeQuery();
								if(rs.next())
									{
										state[i]=rs.getInt(1);
									}
								else
									{
										state[i]=IBA_STATUS_WAITING;
									}
								// With no user in the context the confirmation check is skipped,
								// so running cycles stay at 1.
								if(state[i]==IBA_STATUS_RUNING&&userId!=null)
									{
										ps1.setString(1,id);
										ps1.setString(2,userId);
										ps1.setString(3,cycle[i]);
										rs=ps1.executeQuery();
										if(rs.next())
											{
												state[i]=IBA_STATUS_MARKOVER;
											}
									}
							}
						return state;
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						throw new BaseException(ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,ps1,con);
					}
			}
		
		/**
		 * Same lookup as getIBAssessStateByUser without the per-user confirmation check.
		 */
		public int[] getIBAssessState(String id,String[] cycle)
			{
				Connection con=null;
				PreparedStatement ps=null;
				int[] state=new int[cycle.length];
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select IBA_STATUS from tf_tt_iba_status where IBA_ID=? and IBA_CYCLE=?");
						for(int i=0;i<cycle.length;i++)
							{
								ps.setString(2,cycle[i]);
								ps.setString(1,id);
								ResultSet rs=ps.executeQuery();
								if(rs.next())
									{
										state[i]=rs.getInt(1);
									}
								else
									{
										state[i]=IBA_STATUS_WAITING;
									}
							}
						return state;
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						throw new BaseException(ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Every table is checked against the current cycle from getCycle. A disabled table with an
		 * existing status row reports its stored status; STOP is reported only when there is no
		 * row and the table is disabled.
		 */
		public int[] getIBAssessState(IBAssessTable[] ibats)
			{
				String cycle=getCycle();
				Connection con=null;
				PreparedStatement ps=null;
				int[] states=new int[ibats.length];
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select IBA_STATUS from tf_tt_iba_status where IBA_ID=? and IBA_CYCLE=?");
						// The cycle is bound once before the loop because a PreparedStatement
						// keeps parameter values between executions; only the table id changes per
						// pass.
						ps.setString(2,cycle);
						ResultSet rs=null;
						for(int i=0;i<ibats.length;i++)
							{
								ps.setString(1,ibats[i].getId());
								rs=ps.executeQuery();
								if(rs.next())
									{
										states[i]=rs.getInt(1);
									}
								else if(!ibats[i].isEnable())
									{
										states[i]=IBA_STATUS_STOP;
									}
								else
									{
										states[i]=IBA_STATUS_WAITING;
									}
							}
						return states;
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						throw new BaseException(ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * A null cycle means the previous month. The definition version (tid) is taken from the
		 * cycle's status row, so the rows follow the entries that were active when the cycle
		 * started even if the definition was edited later. The result is empty when the cycle was
		 * never started. Type "ycs" selects the weighted layout; "jcs" and every other type use
		 * the signed-score layout.
		 */
		public String[][] findIBAGather(String id,String cycle)
			{
				cycle=(cycle==null)?getCycle():cycle;
				String tid=findIBATid(id,cycle);
				if(tid==null)
					{
						return new String[0][];
					}
				IBAssessTable ibat=findIBATInfoByTid(tid);
				IBAssessEntry[] ibaes=findIBAEntry(tid);
				// Scores are looked up by assessment id, which matches the TID column that
				// updateIBAssessValue fills with ibaId.
				IBAssessValue[] ibavs=findIBAValue(id,cycle);
				if(logger.isDebugEnabled())
					{
						logger.debug(new StringBuffer("get ibavs.length=").append(ibavs.length).toString());
						for(int i=0;i<ibavs.length;i++)
							{
								logger.debug(new StringBuffer("ibavs[").append(i).append("]=").append(ibavs[i])
										.toString());
							}
					}
				if("jcs".equals(ibat.getIbType()))
					{
						return findIBAGatherByIB(ibaes,ibavs);
					}
				else if("ycs".equals(ibat.getIbType()))
					{
						return findIBAGatherByMf(ibaes,ibavs);
					}
				return findIBAGatherByIB(ibaes,ibavs);
			}

		/**
		 * Weighted layout. Column 3 shows each entry's maxValue as a percentage, and the total
		 * comes from the five-argument getValue, which multiplies child scores by their weight.
		 * After roll-up, weighted entries marked non-add, and the total, are shown as 100 plus
		 * their score. Example: entry "1" has weight 0.6 and score -10, entry "2" has weight 0.4
		 * and score -5. The sum is -6 + -2 = -8, the total shows 92, and entry 1 shows 90.
		 */
		private String[][] findIBAGatherByMf(IBAssessEntry[] ibaes,IBAssessValue[] ibavs)
			{
				String[][] gather=new String[ibaes.length+2][6];
				float[] values=new float[ibaes.length];
				gather[0]=IBA_YCS_TABLE_HEAD;
				for(int i=0;i<ibaes.length;i++)
					{
						gather[i+1][0]=ibaes[i].getSn();
						gather[i+1][1]=ibaes[i].getCaption();
						gather[i+1][2]=ibaes[i].getDescription();
						gather[i+1][3]=formatRate(ibaes[i].getMaxValue());
						values[i]=getValue(ibaes[i].getId(),ibavs,gather[i+1]);
					}
				gather[ibaes.length+1][0]="合计";
				gather[ibaes.length+1][4]=getValue("",ibaes,values,gather,0);
				DecimalFormat df=new DecimalFormat("##0.#");
				for(int i=0;i<ibaes.length;i++)
					{
						// An empty rate (weight that formats to zero) leaves the entry's column 4
						// in signed form.
						if(gather[i+1][3].length()>0)
							{
								if(ibaes[i].isAdd())
									{
										gather[i+1][4]=df.format(Float.parseFloat(gather[i+1][4]));
									}
								else
									{
										gather[i+1][4]=df.format(Float.parseFloat(gather[i+1][4])+100);
									}
							}
					}
				// The total is always a parsable number or "0" from getValue, and the catch leaves
				// it unchanged if parsing fails.
				try
					{
						gather[ibaes.length+1][4]=df.format(Float.parseFloat(gather[ibaes.length+1][4])+100);
					}
				catch(NumberFormatException e)
					{
					}
				return gather;
			}

		/**
		 * Formats a weight as a positive percentage with at most one decimal, returning an empty
		 * string when it rounds to zero. Examples: 0.25 gives "25%", -0.125 gives "12.5%", and
		 * 0.0004 gives "".
		 */
		public static String formatRate(float f)
			{
				DecimalFormat df=new DecimalFormat("##0.#");
				String s=df.format(Math.abs(f*100));
				if(("0".equals(s))||("-0".equals(s)))
					{
						return "";
					}
				return new StringBuffer(String.valueOf(s)).append("%").toString();
			}

		/**
		 * Signed-score layout. Column 3 shows +max for add entries and -max for deduct entries.
		 * The total is the top-level sum clamped to [-100, 0], plus 100. Example: deduct entry "1"
		 * (max 10) with scores -4 and -8 is clamped from -12 to -10. Add entry "2" (max 5) scores
		 * +3. The sum is -7, so the total shows 93.
		 */
		private String[][] findIBAGatherByIB(IBAssessEntry[] ibaes,IBAssessValue[] ibavs)
			{
				String[][] gather=new String[ibaes.length+2][6];
				float[] values=new float[ibaes.length];
				gather[0]=IBA_JCS_TABLE_HEAD;
				for(int i=0;i<ibaes.length;i++)
					{
						gather[i+1][0]=ibaes[i].getSn();
						gather[i+1][1]=ibaes[i].getCaption();
						gather[i+1][2]=ibaes[i].getDescription();
						if(ibaes[i].isAdd())
							{
								gather[i+1][3]=formatMaxValue(ibaes[i].getMaxValue());
							}
						else
							{
								gather[i+1][3]=formatMaxValue(-ibaes[i].getMaxValue());
							}
						values[i]=getValue(ibaes[i].getId(),ibavs,gather[i+1]);
					}
				gather[ibaes.length+1][0]="合计";
				gather[ibaes.length+1][4]=getValue("",ibaes,values,gather,
						-100,0,0);
				DecimalFormat df=new DecimalFormat("##0.#");
				try
					{
						gather[ibaes.length+1][4]=df.format(Float
								.parseFloat(gather[ibaes.length+1][4])+100);
					}
				catch(NumberFormatException e)
					{
					}
				return gather;
			}

		/**
		 * Computes the score of node sn (the empty string means the root) by summing its direct
		 * children's scores, each multiplied by the child's maxValue when that is nonzero. A node
		 * with no direct children takes value, the entry's own score. The result is clamped to
		 * [-100, 100] and returned via formatMaxValue, with "0" in place of "".
		 */
		private String getValue(String sn,IBAssessEntry[] ibaes,float[] values,
				String[][] gather,float value)
			{
				float v=0f;
				boolean leaf=true;
				for(int i=0;i<ibaes.length;i++)
					{
						// A direct child must start with sn plus a dot and have a remainder that
						// parses as an integer. So "1.2" is a child of "1", "1.2.1" is not (it is
						// reached through "1.2"), and "10" is not a child of "1". At the root only
						// entries whose whole sn is an integer count.
						if(sn.length()==0
								|| ibaes[i].getSn().startsWith(
										new StringBuffer(String.valueOf(sn)).append(".").toString()))
							{
								String s=(sn.length()==0)?ibaes[i].getSn()
										: ibaes[i].getSn().substring(
												sn.length()+1);
								try
									{
										Integer.parseInt(s);
									}
								catch(NumberFormatException e)
									{
										continue;
									}
								if(logger.isDebugEnabled())
									{
										logger.debug(new StringBuffer("gather[").append(i+1).append("][4]=")
												.append(gather[i+1][4]).toString());
									}
								// Column 4 acts as a memo: an entry already computed while
								// handling an earlier node is not computed again.
								if(gather[i+1][4]==null)
									{
										gather[i+1][4]=getValue(gather[i+1][0],ibaes,values,
												gather,values[i]);
										if(logger.isDebugEnabled())
											{
												logger.debug(new StringBuffer("gather[").append(i+1).append("][4]=")
														.append(gather[i+1][4]).toString());
											}
									}
								try
									{
										float f=Float.parseFloat(gather[i+1][4]);
										// A zero weight adds the child's score unscaled rather
										// than dropping it.
										if(ibaes[i].getMaxValue()!=0)
											{
												f=f*ibaes[i].getMaxValue();
											}
										v+=f;
										leaf=false;
									}
								catch(NumberFormatException ex)
									{
										logger.error("",ex);
									}
							}
					}
				// No child parsed, so this node is a leaf and its own recorded score sum is used.
				if(leaf)
					{
						v=value;
					}
				v=(v>100)?100f:(v<-100f)?-100f:v;
				String s=formatMaxValue(v);
				if(logger.isDebugEnabled())
					{
						logger.debug(new StringBuffer("s=").append(s).toString());
					}
				return (s.length()==0)?"0":s;
			}

		/**
		 * Same child traversal as the weighted variant, but scores are summed unscaled. Each child
		 * is clamped to a range chosen from its own maxValue and isAdd, and this node's sum is
		 * clamped to [min, max].
		 */
		private String getValue(String sn,IBAssessEntry[] ibaes,float[] values,
				String[][] gather,float min,float max,float value)
			{
				float v=0f;
				boolean leaf=true;
				for(int i=0;i<ibaes.length;i++)
					{
						if(sn.length()==0
								|| ibaes[i].getSn().startsWith(
										new StringBuffer(String.valueOf(sn)).append(".").toString()))
							{
								String s=(sn.length()==0)?ibaes[i].getSn()
										: ibaes[i].getSn().substring(
												sn.length()+1);
								try
									{
										Integer.parseInt(s);
									}
								catch(NumberFormatException e)
									{
										continue;
									}
								if(logger.isDebugEnabled())
									{
										logger.debug(new StringBuffer("gather[").append(i+1).append("][4]=")
												.append(gather[i+1][4]).toString());
									}
								if(gather[i+1][4]==null)
									{
										// A maxValue below 0.05 counts as no limit and gets the
										// full [-100, 100] range. A deduct entry is held to [-max,
										// 0], and an add entry to [0, max].
										if(ibaes[i].getMaxValue()<0.05)
											{
												gather[i+1][4]=getValue(gather[i+1][0],ibaes,values,
														gather,-100,100,values[i]);
											}
										else if(!ibaes[i].isAdd())
											{
												gather[i+1][4]=getValue(gather[i+1][0],ibaes,values,
														gather,-ibaes[i].getMaxValue(),0,values[i]);
											}
										else
											{
												gather[i+1][4]=getValue(gather[i+1][0],ibaes,values,
														gather,0,ibaes[i].getMaxValue(),values[i]);
											}
										if(logger.isDebugEnabled())
											{
												logger.debug(new StringBuffer("gather[").append(i+1).append("][4]=")
														.append(gather[i+1][4]).toString());
											}
									}
								try
									{
										float f=Float.parseFloat(gather[i+1][4]);
										v+=f;
										leaf=false;
									}
								catch(NumberFormatException ex)
									{
										logger.error("",ex);
									}
							}
					}
				if(leaf)
					{
						v=value;
					}
				if(logger.isDebugEnabled())
					{
						logger
								.debug(new StringBuffer("isleaf=").append(leaf).append(",value=").append(v)
										.append(",max=").append(max).append(",min=").append(min).toString());
					}
				// The upper bound is applied first and the lower bound second, so when min is
				// greater than max the result is min.
				v=Math.min(max,v);
				if(logger.isDebugEnabled())
					{
						logger.debug(new StringBuffer("v=").append(v).toString());
					}
				v=Math.max(min,v);
				if(logger.isDebugEnabled())
					{
						logger.debug(new StringBuffer("v=").append(v).toString());
					}
				String s=formatMaxValue(v);
				if(logger.isDebugEnabled())
					{
						logger.debug(new StringBuffer("s=").append(s).toString());
					}
				return (s.length()==0)?"0":s;
			}

		/**
		 * Sums every score recorded for entry eid by any user, and writes a text detail into row
		 * column 5. The detail has one line per score: the score's info, the signed score in
		 * brackets (or the fixed no-change text for zero), and then the scorer's name in
		 * parentheses, or the raw user id when the user manager does not know them. Example: +2
		 * and -1 give 1.
		 */
		private float getValue(String eid,IBAssessValue[] ibavs,String[] gather)
			{
				StringBuffer sb=new StringBuffer();
				float v=0f;
				for(int i=0;i<ibavs.length;i++)
					{
						if(eid.equals(ibavs[i].getEid()))
							{
								v+=ibavs[i].getValue();
								if(sb.length()>0)
									{
										sb.append("\n");
									}
								sb.append(ibavs[i].getInfo());
								// A score that rounds to zero formats to "" and takes the
								// no-change branch.
								String value=formatMaxValue(ibavs[i].getValue());
								if(value.length()>0)
									{
										sb.append("[").append(value).append("分](");
									}
								else
									{
										sb.append("[不加减分](");
									}
								User user=um.getUser(ibavs[i].getUserId());
								if(user!=null)
									{
										sb.append(user.getName()).append(")");
									}
								else
									{
										sb.append(ibavs[i].getUserId()).append(")");
									}
							}
					}
				gather[5]=sb.toString();
				return v;
			}

		/**
		 * Replaces the acting user's scores (or "system" with no user) for this assessment and
		 * cycle by deleting and then inserting in one transaction. On SQLException it logs, rolls
		 * back and returns normally, so callers get no signal of failure.
		 */
		public void updateIBAssessValue(String ibaId,String cycle,
				IBAssessValue[] ibavs)
			{
				User user=(User)Context.getContext().getAttribute(Context.USER);
				String userId=null;
				userId=(user==null)?"system":user.getId();
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con.prepareStatement("delete TF_TT_IBA_VALUE where TID=? and ASSESS_CYCLE=? and USERID=?");
						ps.setString(1,ibaId);
						ps.setString(2,cycle);
						ps.setString(3,userId);
						ps.executeUpdate();
						// Closed here because ps is reassigned; the finally block closes only the
						// last statement.
						ps.close();
						ps=con
								.prepareStatement("insert into TF_TT_IBA_VALUE(ID,EID,USERID,VALUE,DESCRIPTION,ASSESS_CYCLE,ASSESS_TIME,TID) values(?,?,?,?,?,?,?,?)");
						for(int i=0;i<ibavs.length;i++)
							{
								// Every score row gets a fresh uuid and its own insert-time
								// timestamp.
								ps.setString(1,StringUtil.uuid());
								ps.setString(2,ibavs[i].getEid());
								ps.setString(3,userId);
								ps.setFloat(4,ibavs[i].getValue());
								ps.setString(5,ibavs[i].getInfo());
								ps.setString(6,cycle);
								ps.setTimestamp(7,new java.sql.Timestamp(System.currentTimeMillis()));
								ps.setString(8,ibaId);
								ps.addBatch();
							}
						ps.executeBatch();
						con.commit();
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						try
							{
								con.rollback();
							}
						catch(SQLException e)
							{
							}
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Formats a score with at most one decimal and an explicit sign, returning "" for anything
		 * that rounds to zero. Examples: 3 gives "+3", -2.5 gives "-2.5", and -0.04 formats as
		 * "-0" and so gives "".
		 */
		public static String formatMaxValue(float f)
			{
				DecimalFormat df=new DecimalFormat("##0.#");
				String s=df.format(f);
				if(("0".equals(s))||("-0".equals(s)))
					{
						return "";
					}
				if(s.startsWith("-"))
					{
						return s;
					}
				return new StringBuffer("+").append(s).toString();
			}
		
		/**
		 * Lists participants with their manager flag. On SQLException it logs and returns an empty
		 * array.
		 */
		public IBAssessUser[] findIBAssessUserById(String id)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con.prepareStatement("select userId,MANAGER from TF_TT_IBA_USER where IBA_ID=?");
						ps.setString(1,id);
						ResultSet rs=ps.executeQuery();
						java.util.List l=new ArrayList();
						while(rs.next())
							{
								IBAssessUser ibau=new IBAssessUser();
								ibau.setUserId(rs.getString(1));
								ibau.setManager(rs.getBoolean(2));
								l.add(ibau);
							}
						IBAssessUser[] ibaus=new IBAssessUser[l.size()];
						l.toArray(ibaus);
						return ibaus;
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
				return new IBAssessUser[0];
			}

		/**
		 * Finds the definition version used by the given cycle by joining on the status row's tid,
		 * then fills in its entries and users. If several rows match, the first by UPDATE_TIME
		 * descending is used. It returns null when nothing matches or on any exception.
		 */
		public IBAssessTable findIBATInfoById(String id,String cycle)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select t.id,t.name,t.ib_name,t.tid,t.enable,t.pj_name,t.last,t.ib_userid,IB_TYPE from tf_tt_iba_table t,TF_TT_IBA_STATUS s where t.id=? and t.tid=s.IBA_TID and s.IBA_CYCLE=? order by UPDATE_TIME desc");
						ps.setString(1,id);
						ps.setString(2,cycle);
						ResultSet rs=ps.executeQuery();
						IBAssessTable[] ibats=getIbatByRs(rs);
						if(ibats.length<=0)
							{
								return null;
							}
						return getIBATInfo(con,ibats[0]);
					}
				catch(Exception e)
					{
						logger.error("加载数据失败",e);
						return null;
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}
		
		/**
		 * Matches every stored version of the id, not only the latest, and takes the first by
		 * UPDATE_TIME descending.
		 */
		public IBAssessTable findIBATInfoById(String id)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select id,name,ib_name,tid,enable,pj_name,last,ib_userid,IB_TYPE from tf_tt_iba_table where id=? order by UPDATE_TIME desc");
						ps.setString(1,id);
						ResultSet rs=ps.executeQuery();
						IBAssessTable[] ibats=getIbatByRs(rs);
						if(ibats.length<=0)
							{
								return null;
							}
						return getIBATInfo(con,ibats[0]);
					}
				catch(Exception e)
					{
						logger.error("加载数据失败",e);
						return null;
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Entries are loaded by version tid through findIBAEntry on its own connection. Users are
		 * keyed by assessment id, so every version shares one participant list. Only this method's
		 * statement is closed here; the caller owns con.
		 */
		private IBAssessTable getIBATInfo(Connection con,IBAssessTable ibat)
			throws SQLException
			{
				IBAssessEntry[] ibaes=findIBAEntry(ibat.getTid());
				ibat.setIbaes(ibaes);
				PreparedStatement ps=null;
				try
					{
						ps=con.prepareStatement("select userId,MANAGER from TF_TT_IBA_USER where IBA_ID=?");
						ps.setString(1,ibat.getId());
						ResultSet rs=ps.executeQuery();
						java.util.List l=new ArrayList();
						while(rs.next())
							{
								IBAssessUser ibau=new IBAssessUser();
								ibau.setUserId(rs.getString(1));
								ibau.setManager(rs.getBoolean(2));
								l.add(ibau);
							}
						IBAssessUser[] ibaus=new IBAssessUser[l.size()];
						l.toArray(ibaus);
						ibat.setUsers(ibaus);
						return ibat;
					}
				catch(SQLException ex)
					{
						throw ex;
					}
				finally
					{
						BeanUtil.closeResource(ps);
					}
			}
		
		/**
		 * Each save gives a new tid (see updateIBAssess), so a tid identifies a single version.
		 */
		public IBAssessTable findIBATInfoByTid(String tid)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select id,name,ib_name,tid,enable,pj_name,last,ib_userid,IB_TYPE from tf_tt_iba_table where tid=?");
						ps.setString(1,tid);
						ResultSet rs=ps.executeQuery();
						IBAssessTable[] ibats=getIbatByRs(rs);
						if(ibats.length<=0)
							{
								return null;
							}
						return getIBATInfo(con,ibats[0]);
					}
				catch(Exception e)
					{
						logger.error("加载数据失败",e);
						return null;
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Saves a definition as a new version in one transaction. A missing id is filled with a
		 * uuid, and a new tid is always generated and stored on the passed object before any SQL
		 * runs. On SQLException it rolls back and throws DaoException.
		 */
		public void updateIBAssess(IBAssessTable ibat)
			{
				if(ibat.getId()==null||ibat.getId().length()==0)
					{
						ibat.setId(StringUtil.uuid());
					}
				ibat.setTid(StringUtil.uuid());
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();

						// Removes rows of this id whose tid no status row references, i.e.
						// versions never used by a cycle. Versions used by a cycle stay, because
						// findIBAGather reads them by tid.
						ps=con
								.prepareStatement("delete tf_tt_iba_table t where id=? and not exists (select 1 from tf_tt_iba_status s where s.iba_tid=t.tid)");
						ps.setString(1,ibat.getId());
						ps.executeUpdate();
						ps.close();

						ps=con
								.prepareStatement("delete tf_tt_iba_entry t where id=? and not exists (select 1 from tf_tt_iba_status s where s.iba_tid=t.tid)");
						ps.setString(1,ibat.getId());
						ps.executeUpdate();
						ps.close();

						// Must run before the insert below, otherwise the new row would also be
						// set to LAST=0 and the latest-only finders would lose it.
						ps=con
								.prepareStatement("update TF_TT_IBA_TABLE set LAST=0 where id=? and LAST=1");
						ps.setString(1,ibat.getId());
						ps.executeUpdate();
						ps.close();
						ps=con
								.prepareStatement("insert into TF_TT_IBA_TABLE(ID,NAME,IB_NAME,TID,ENABLE,LAST,PJ_NAME,ib_userid,IB_TYPE) values(?,?,?,?,?,?,?,?,?)");
						ps.setString(1,ibat.getId());
						ps.setString(2,ibat.getName());
						ps.setString(3,ibat.getIBName());
						ps.setString(4,ibat.getTid());
						ps.setBoolean(5,ibat.isEnable());
						ps.setBoolean(6,true);
						ps.setString(7,ibat.getProjectName());
						ps.setString(8, ibat.getIbUserId());
						ps.setString(9, ibat.getIbType());
						ps.executeUpdate();
						ps.close();
						IBAssessEntry[] ibaes=ibat.getIbaes();
						// With no entries the new version has none, because entries are inserted
						// only under the new tid.
						if(ibaes!=null)
							{
								ps=con
										.prepareStatement("insert into TF_TT_IBA_ENTRY(ID,SN,CAPTION,DESCRIPTION,MAX_VALUE,ISADD,TID) values(?,?,?,?,?,?,?)");
								for(int i=0;i<ibaes.length;i++)
									{
										ps.setString(1,StringUtil.uuid());
										ps.setString(2,ibaes[i].getSn());
										ps.setString(3,ibaes[i].getCaption());
										ps.setString(4,ibaes[i].getDescription());
										ps.setFloat(5,ibaes[i].getMaxValue());
										ps.setBoolean(6,ibaes[i].isAdd());
										ps.setString(7,ibat.getTid());
										ps.addBatch();
									}
								ps.executeBatch();
								ps.close();
							}
						// The participant list is replaced as a whole; an empty or null users
						// array leaves none.
						ps=con.prepareStatement("delete TF_TT_IBA_USER where IBA_ID=?");
						ps.setString(1,ibat.getId());
						ps.executeUpdate();
						ps.close();
						if(ibat.getUsers()!=null&&ibat.getUsers().length>0)
							{
								ps=con.prepareStatement("insert into TF_TT_IBA_USER(IBA_ID,USERID,MANAGER) values(?,?,?)");
								for(int i=0;i<ibat.getUsers().length;i++)
									{
										ps.setString(1,ibat.getId());
										ps.setString(2,ibat.getUsers()[i].getUserId());
										ps.setBoolean(3,ibat.getUsers()[i].isManager());
										ps.addBatch();
									}
								ps.executeBatch();
								ps.close();
							}
						con.commit();
					}
				catch(SQLException ex)
					{
						try
							{
								con.rollback();
							}
						catch(SQLException e)
							{
							}
						logger.error("",ex);
						throw new DaoException(ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Returns every user's scores for the assessment and cycle. Unlike most finders here, a
		 * SQLException is rethrown as BaseException.
		 */
		public IBAssessValue[] findIBAValue(String id,String cycle)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con.prepareStatement("select * from tf_tt_iba_value where tid=? and assess_cycle=?");
						ps.setString(1,id);
						ps.setString(2,cycle);
						ResultSet rs=ps.executeQuery();
						java.util.List l=new ArrayList();
						IBAssessValue ibav=null;
						while(rs.next())
							{
								ibav=new IBAssessValue();
								ibav.setId(rs.getString("ID"));
								ibav.setAssessCycle(rs.getString("ASSESS_CYCLE"));
								ibav.setAssessTime(rs.getTimestamp("ASSESS_TIME").getTime());
								ibav.setEid(rs.getString("EID"));
								ibav.setInfo(rs.getString("DESCRIPTION"));
								ibav.setTid(rs.getString("TID"));
								ibav.setUserId(rs.getString("USERID"));
								ibav.setValue(rs.getFloat("value"));
								l.add(ibav);
							}
						IBAssessValue[] ibavs=new IBAssessValue[l.size()];
						l.toArray(ibavs);
						return ibavs;
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						throw new BaseException(ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Returns the tid recorded in the cycle's status row, or null when there is no row or a
		 * SQLException occurs.
		 */
		private String findIBATid(String id,String cycle)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select iba_tid from tf_tt_iba_status where iba_id=? and iba_cycle=?");
						ps.setString(1,id);
						ps.setString(2,cycle);
						ResultSet rs=ps.executeQuery();
						if(!rs.next())
							{
								return null;
							}
						return rs.getString(1);
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						return null;
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Rows come back ordered by the database's ordering of sn, and the gather grid uses this
		 * order. On SQLException it logs and returns an empty array.
		 */
		public IBAssessEntry[] findIBAEntry(String tid)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con.prepareStatement("select * from tf_tt_iba_entry where tid=? order by sn");
						ps.setString(1,tid);
						ResultSet rs=ps.executeQuery();
						java.util.List l=new ArrayList();
						IBAssessEntry ibae=null;
						while(rs.next())
							{
								ibae=new IBAssessEntry(rs.getString("ID"),rs.getString("TID"),rs
										.getString("SN"),rs.getString("CAPTION"),rs
										.getString("DESCRIPTION"),rs.getFloat("MAX_VALUE"),rs
										.getBoolean("ISADD"));
								l.add(ibae);
							}
						IBAssessEntry[] ibaes=new IBAssessEntry[l.size()];
						l.toArray(ibaes);
						return ibaes;
					}
				catch(SQLException ex)
					{
						logger.error("加载考核项失败",ex);
						return new IBAssessEntry[0];
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Binds params to the placeholders positionally. Any exception is logged and gives an
		 * empty array.
		 */
		private IBAssessTable[] getIbatBySql(String sql,String... params)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con.prepareStatement(sql);
						// bind the placeholders in order
						for(int i=0;i<params.length;i++)
							{
								ps.setString(i+1,params[i]);
							}
						ResultSet rs=ps.executeQuery();
						return getIbatByRs(rs);
					}
				catch(Exception e)
					{
						logger.error("加载数据失败",e);
						return new IBAssessTable[0];
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Reads the current and all remaining rows. The caller's select must include all nine
		 * mapped columns, and the caller closes the statement and connection.
		 */
		private IBAssessTable[] getIbatByRs(ResultSet rs)
			throws SQLException
			{
				java.util.List l=new ArrayList();
				IBAssessTable ibat=null;
				while(rs.next())
					{
						ibat=new IBAssessTable();
						ibat.setEnable(rs.getBoolean("ENABLE"));
						ibat.setIBName(rs.getString("IB_NAME"));
						ibat.setId(rs.getString("ID"));
						ibat.setLast(rs.getBoolean("LAST"));
						ibat.setName(rs.getString("NAME"));
						ibat.setTid(rs.getString("TID"));
						ibat.setProjectName(rs.getString("PJ_NAME"));
						ibat.setIbUserId(rs.getString("IB_USERID"));
						ibat.setIbType(rs.getString("IB_TYPE"));
						l.add(ibat);
					}
				IBAssessTable[] ibats=new IBAssessTable[l.size()];
				l.toArray(ibats);
				return ibats;
			}

		/**
		 * Starts every eligible table for the current cycle, the same as startIBAT with no id.
		 */
		public void run()
			{
				startIBAT(null);
			}

		/**
		 * Appends a log row with free text mind. getIBAssessStateByUser and getNotMarkUsers treat
		 * a row as a scoring confirmation only when its text starts with the confirmation prefix,
		 * so mind decides whether this call counts as one. Failures are logged and rolled back,
		 * not thrown.
		 */
		public void updateAffirm(String id,String cycle,String mind,int userType)
			{
				Connection con=null;
				PreparedStatement ps=null;
				User user=null;
				try
					{
						user=(User)Context.getContext().getAttribute(Context.USER);
					}
				catch(Exception e)
					{
					}
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("insert into TF_TT_IBA_LOG(IBA_ID,USER_ID,OPERATE,CYCLE,USER_TYPE) values(?,?,?,?,?)");
						ps.setString(1,id);
						ps.setString(2,user.getId());
						ps.setString(3,mind);
						ps.setString(4,cycle);
						ps.setInt(5,userType);
						ps.executeUpdate();
						con.commit();
					}
				catch(Exception e)
					{
						logger.error("处理考核确认信息出错",e);
						try
							{
								con.rollback();
							}
						catch(SQLException e1)
							{
							}
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Opens the current cycle for enabled latest tables that have no status row for it, either
		 * all of them or only id. For each it inserts status 0 with its tid and a start log row,
		 * then texts non-manager participants of tables at status 0, and finally moves every
		 * status-0 row to 1. Everything commits together, or rolls back on SQLException.
		 */
		public void startIBAT(String id)
			{
				String cycle=getCycle();
				Connection con=null;
				PreparedStatement ps1=null;
				PreparedStatement ps2=null;
				PreparedStatement ps3=null;
				User user=null;
				try
					{
						user=(User)Context.getContext().getAttribute(Context.USER);
					}
				catch(Exception e)
					{
					}
				try
					{
						con=source.getConnection();
						// A null or empty id selects every eligible table; otherwise only that
						// one, and only if it is still eligible.
						if(id==null||id.length()==0)
							{
								ps1=con
										.prepareStatement("select id,tid,name from tf_tt_iba_table t where enable=1 and last=1 and not exists (select 1 from tf_tt_iba_status where iba_id=t.id and iba_cycle=?)");
								ps1.setString(1,cycle);
							}
						else
							{
								ps1=con
										.prepareStatement("select id,tid,name from tf_tt_iba_table t where id=? and enable=1 and last=1 and not exists (select 1 from tf_tt_iba_status where iba_id=t.id and iba_cycle=?)");
								ps1.setString(1,id);
								ps1.setString(2,cycle);
							}
						ResultSet rs=ps1.executeQuery();
						ps2=con
								.prepareStatement("insert into tf_tt_iba_status(iba_id,iba_cycle,iba_status,iba_tid) values(?,?,0,?)");
						ps3=con
								.prepareStatement("insert into tf_tt_iba_log(IBA_ID,USER_ID,OPERATE,CYCLE,USER_TYPE) values(?,?,?,?,?)");
						String operate="月度考核开始";
						while(rs.next())
							{
								id=rs.getString(1);
								String tid=rs.getString(2);
								if(logger.isDebugEnabled())
									{
										logger.debug(new StringBuffer(String.valueOf(cycle)).append(",")
												.append(operate).append(",").append(rs.getString(3))
												.toString());
									}
								ps2.setString(1,id);
								ps2.setString(2,cycle);
								ps2.setString(3,tid);
								ps2.addBatch();
								ps3.setString(1,id);
								ps3.setString(2,(user==null)?"system":user.getId());
								ps3.setString(3,operate);
								ps3.setString(4,cycle);
								// The log user is "system" with type 0 when no user is in the
								// context, otherwise the user's id with the manager type.
								ps3.setInt(5,(user==null)?TYPE_SYSTEM:TYPE_MANAGER);
								ps3.addBatch();
							}
						ps2.executeBatch();
						ps2.close();
						ps3.executeBatch();
						// Runs before the status-0 rows are moved to 1, so it sees the rows just
						// inserted in this transaction.
						ps2=con
								.prepareStatement("select a.userId,b.pj_name from tf_tt_iba_user a,tf_tt_iba_table b,tf_tt_iba_status c where a.iba_id=b.id and c.iba_id=b.id and c.iba_status=0 and a.MANAGER!=1 and b.last=1");
						rs=ps2.executeQuery();
						java.util.List msgList=new ArrayList();
						String info=getMsgInfo();
						while(rs.next())
							{
								String userId=rs.getString(1);
								String pj_name=rs.getString(2);
								Message msg=getMessage(info,userId,pj_name);
								if(msg!=null)
									{
										msgList.add(msg);
									}
							}
						Message[] msgs=new Message[msgList.size()];
						msgList.toArray(msgs);

						// Send failures are logged only and do not stop the status change or the
						// commit.
						try
							{
								sender.send(msgs);
							}
						catch(Exception ex)
							{
								logger.error("发送短信失败",ex);
							}
						ps2.close();

						// Not limited by id or cycle: every status-0 row in the table becomes 1.
						ps2=con
								.prepareStatement("update tf_tt_iba_status set iba_status = 1 where iba_status = 0");
						ps2.executeUpdate();

						con.commit();
					}
				catch(SQLException ex)
					{
						logger.error("处理考核出错",ex);
						try
							{
								con.rollback();
							}
						catch(SQLException e)
							{
							}
					}
				finally
					{
						BeanUtil.closeResource(new Object[]
							{ ps1,ps2,ps3,con });
					}
			}

		/**
		 * Ends scoring for a running cycle by moving status 1 to 19 and logging it. The
		 * conditional update makes repeated calls, or calls in any other state, commit nothing and
		 * return. The change is committed before the total is computed, so a later failure does
		 * not undo it. The IB user then gets a text with the total, or 0 if it cannot be parsed.
		 */
		public void adjustIBAT(String id,String cycle)
			{
				if(id==null||id.length()==0)
					{
						return;
					}
				if(cycle==null||cycle.length()==0)
					{
						return;
					}
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("update TF_TT_IBA_STATUS set IBA_STATUS=? where IBA_ID=? and IBA_CYCLE=? and IBA_STATUS=?");
						ps.setInt(1,IBA_STATUS_ADJUST);
						ps.setString(2,id);
						ps.setString(3,cycle);
						ps.setInt(4,IBA_STATUS_RUNING);
						int u=ps.executeUpdate();
						ps.close();
						if(u!=0)
							{
								User user=(User)Context.getContext().getAttribute(Context.USER);
								String userId=(user==null)?"system":user.getId();
								ps=con
										.prepareStatement("insert into TF_TT_IBA_LOG(IBA_ID,USER_ID,OPERATE,cycle,USER_TYPE) values(?,?,?,?,?)");
								ps.setString(1,id);
								ps.setString(2,userId);
								ps.setString(3,"月度考核打分结束");
								ps.setString(4,cycle);
								ps.setInt(5,TYPE_MANAGER);
								ps.executeUpdate();
								con.commit();
							}
						else
							{
								con.commit();
								return;
							}
						String[][] gather=findIBAGather(id,cycle);
						float value=0f;
						try
							{
								if(gather==null||gather.length==0)
									{
										logger.error("无法得到考核信息!");
										return;
									}
								value=Float.parseFloat(gather[gather.length-1][4]);
							}
						catch(NumberFormatException e)
							{
							}
						// Closes the log insert statement before ps is reused for the lookup.
						ps.close();
						ps = con
								.prepareStatement("select ib_userid,PJ_NAME from tf_tt_iba_table where id=?");
						ps.setString(1,id);
						ResultSet rs=ps.executeQuery();
						if(rs.next())
							{
								String ibUserId=rs.getString(1);
								String pjName=rs.getString(2);
								// With no IB user set, no message is sent.
								if(ibUserId==null||ibUserId.length()==0)
									{
										return;
									}
								String info=new StringBuffer(String.valueOf(cycle))
										.append("[#]考核项目打分结束,得分为").append(value)
										.append(",请登录[运营管理系统]对考核情况进行确认.感谢您对合作厂商考核工作的支持!")
										.toString();
								Message msg=getMessage(info,ibUserId,pjName);
								try
									{
										sender.send(msg);
									}
								catch(Exception ex)
									{
										logger.error("发送短信失败",ex);
									}
							}
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						try
							{
								con.rollback();
							}
						catch(SQLException e)
							{
							}
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Confirms a cycle by moving status 19 to 69. It returns the total from findIBAGather
		 * whether or not the status changed, so a repeated call returns the same score without a
		 * second log row. It returns null for missing arguments, an empty grid (after rolling back
		 * the update) or a SQLException.
		 */
		public String endIBAT(String id,String cycle)
			{
				if(id==null||id.length()==0)
					{
						return null;
					}
				if(cycle==null||cycle.length()==0)
					{
						return null;
					}
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("update TF_TT_IBA_STATUS set IBA_STATUS=? where IBA_ID=? and IBA_CYCLE=? and IBA_STATUS=?");
						ps.setInt(1,IBA_STATUS_END);
						ps.setString(2,id);
						ps.setString(3,cycle);
						ps.setInt(4,IBA_STATUS_ADJUST);
						int u=ps.executeUpdate();
						ps.close();
						String[][] gather=findIBAGather(id,cycle);
						float value=0f;
						try
							{
								if(gather==null||gather.length==0)
									{
										con.rollback();
										return null;
									}
								// An unparsable total leaves value at 0 for the log row, while the
								// text total is still returned.
								value=Float.parseFloat(gather[gather.length-1][4]);
							}
						catch(NumberFormatException e)
							{
							}
						if(u==0)
							{
								con.commit();
								return gather[gather.length-1][4];
							}
						User user=(User)Context.getContext().getAttribute(Context.USER);
						String userId=(user==null)?"system":user.getId();
						// The log row also stores the numeric total in VALUE, and shares the
						// commit with the status change.
						ps=con
								.prepareStatement("insert into TF_TT_IBA_LOG(IBA_ID,USER_ID,OPERATE,VALUE,CYCLE,USER_TYPE) values(?,?,?,?,?,?)");
						ps.setString(1,id);
						ps.setString(2,userId);
						ps.setString(3,"月度考核结束");
						ps.setFloat(4,value);
						ps.setString(5,cycle);
						ps.setInt(6,TYPE_MANAGER);
						ps.executeUpdate();
						con.commit();
						return gather[gather.length-1][4];
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						try
							{
								con.rollback();
							}
						catch(SQLException e)
							{
							}
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
				return null;
			}

		/**
		 * Returns the total cell text, or null when the cycle has no grid or the total does not
		 * parse; the parse only validates it.
		 */
		public String getValue(String id,String cycle)
			{
				String[][] gather=findIBAGather(id,cycle);
				float value=0f;
				try
					{
						if(gather==null||gather.length==0)
							{
								return null;
							}
						value=Float.parseFloat(gather[gather.length-1][4]);
					}
				catch(NumberFormatException e)
					{
						return null;
					}
				return gather[gather.length-1][4];
			}

		/**
		 * Builds an SMS for user's mobile, or returns null when the user is unknown or has no
		 * mobile.
		 */
		private Message getMessage(String info,String user,String name)
			{
				User u=um.getUser(user);
				if(u==null)
					{
						return null;
					}
				String mobile=u.getMobile();
				if(mobile==null||mobile.length()==0)
					{
						return null;
					}
				// '#' in the text is replaced literally by the project name, or by nothing when
				// the table has no project name.
				return sender.createSmsMessage(mobile,info.replace("#",(name==null)?"":name));
			}

		/**
		 * Prefixes the current year and month, not the previous month used as the cycle. The "#"
		 * marker is filled per recipient by getMessage.
		 */
		private String getMsgInfo()
			{
				DateFormat df=new SimpleDateFormat("yyyy年MM月");
				String msg=df.format(new Date());
				msg=new StringBuffer(String.valueOf(msg))
						.append("合作厂商考核开始,请于5日下班前登录[运营管理系统]对[#]考核项目进行考核打分.感谢您对合作厂商考核工作的支持!")
						.toString();
				return msg;
			}

		/**
		 * Returns the previous calendar month as yyyyMM. In January the add also moves the year
		 * back, giving the prior year with month 12.
		 */
		public static String getCycle()
			{
				DateFormat df=new SimpleDateFormat("yyyyMM");
				GregorianCalendar gc=new GregorianCalendar();
				gc.add(Calendar.MONTH,-1);
				return df.format(gc.getTime());
			}

		/**
		 * Must be set before any database method is called; every query gets its connection here.
		 */
		public void setSource(DataSource source)
			{
				this.source=source;
			}

		public void setSender(ConcreteSender sender)
			{
				this.sender=sender;
			}

		public void setUm(UserManager um)
			{
				this.um=um;
			}

		/**
		 * Returns the highest cycle string, which for yyyyMM values is the latest month, or null
		 * when none exists or on error.
		 */
		public String getLastCycle(String id)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select iba_cycle from tf_tt_iba_status where iba_id=? order by iba_cycle desc");
						ps.setString(1,id);
						ResultSet rs=ps.executeQuery();
						if(!rs.next())
							{
								return null;
							}
						return rs.getString(1);
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
						return null;
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
			}

		/**
		 * Returns at most the 12 newest cycles, newest first; on SQLException an empty array.
		 */
		public String[] getCycles(String id)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select iba_cycle from tf_tt_iba_status where iba_id=? order by iba_cycle desc");
						ps.setString(1,id);
						ResultSet rs=ps.executeQuery();
						java.util.List l=new ArrayList();
						while((rs.next())&&(l.size()<12))
							{
								l.add(rs.getString(1));
							}
						String[] cycles=new String[l.size()];
						l.toArray(cycles);
						return cycles;
					}
				catch(SQLException ex)
					{
						logger.error("",ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
				return new String[0];
			}

		/**
		 * Builds one row per log entry in time order: formatted time, user name (or the raw id
		 * when the lookup throws) plus a role suffix, and the operation text. Type 0 and unknown
		 * types get no suffix. On any exception the result is an empty array.
		 */
		public String[][] getHistory(String id,String cycle)
			{
				Connection con=null;
				PreparedStatement ps=null;
				try
					{
						con=source.getConnection();
						ps=con
								.prepareStatement("select TIME,USER_ID,OPERATE,USER_TYPE from TF_TT_IBA_LOG where IBA_ID=? and CYCLE=? order by TIME");
						ps.setString(1,id);
						ps.setString(2,cycle);
						ResultSet rs=ps.executeQuery();
						java.util.List l=new ArrayList();
						DateFormat df=StringUtil.getDateFormatter();
						while(rs.next())
							{
								String[] historyLine=new String[3];
								historyLine[0]=df.format(rs.getTimestamp(1));
								String userId=rs.getString(2);
								try
									{
										User user=um.getUser(userId);
										historyLine[1]=user.getName();
									}
								catch(Exception ex)
									{
										historyLine[1]=userId;
									}
								int userType=rs.getInt(4);
								switch(userType)
									{
									case TYPE_USER:
										{
											String s=historyLine[1];
											historyLine[1]=new StringBuffer(String.valueOf(s))
													.append("(考核人)").toString();
											break;
										}
									case TYPE_MANAGER:
										{
											String s=historyLine[1];
											historyLine[1]=new StringBuffer(String.valueOf(s))
													.append("(管理员)").toString();
											break;
										}
									case TYPE_IB:
										{
											String s=historyLine[1];
											historyLine[1]=new StringBuffer(String.valueOf(s))
													.append("(集成商)").toString();
										}
									}
								historyLine[2]=rs.getString(3);
								l.add(historyLine);
							}
						String[][] history=new String[l.size()][3];
						l.toArray(history);
						return history;
					}
				catch(Exception ex)
					{
						logger.error(ex.getMessage(),ex);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
				return new String[0][];
			}

		/**
		 * Lists names of non-manager participants with no confirmation log row for the cycle. Ids
		 * the user manager does not know are dropped, so the result can be shorter than the query
		 * result.
		 */
		public String[] getNotMarkUsers(String id,String cycle)
			{
				Connection con=null;
				PreparedStatement ps=null;
				String sql="select u.userid from tf_tt_iba_user u where u.iba_id=? "
						+ "and u.manager!=1 and not exists"
						+"(select 1 from tf_tt_iba_log l where l.iba_id=u.iba_id and l.user_id=u.userid and l.cycle=? and l.operate like '确认打分结束%')";
				try
					{
						con=source.getConnection();
						ps=con.prepareStatement(sql);
						ps.setString(1,id);
						ps.setString(2,cycle);
						ResultSet rs=ps.executeQuery();
						java.util.List l=new ArrayList();
						System.out.println(sql);
						while(rs.next())
							{
								String userId=rs.getString(1);
								System.out.println(new StringBuffer("--------").append(userId).toString());
								User user=um.getUser(userId);
								if(user!=null)
									{
										l.add(user.getName());
									}
							}
						String[] usernames=new String[l.size()];
						l.toArray(usernames);
						return usernames;
					}
				catch(Exception e)
					{
						logger.error("",e);
					}
				finally
					{
						BeanUtil.closeResource(ps,con);
					}
				return new String[0];
			}
		
		
	}
