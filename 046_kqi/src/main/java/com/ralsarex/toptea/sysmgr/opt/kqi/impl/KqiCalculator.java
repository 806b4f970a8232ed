/*
 * Computes a KQI value from a definition whose expression joins sub-expressions of the form
 * '&Type[filter].func(...)', with '$' naming performances and '#' naming attributes. CalculateKqi
 * parses the expression into AnalyzeSubExp objects. For each one it queries performance rows into
 * per-object PerfResult lists, which unitePerf merges when several columns share a time span, and
 * it reads attribute values through ConfigManager. calculateResult substitutes those values into
 * the formula text and evaluates it with SimpleCalculator; the definition's second expression then
 * runs as a Rhino JavaScript function over the number. Results become Performance snapshots
 * written through PerformanceManager, or lines in a caller-supplied list in test mode; a leading
 * '@' computes one result per KQI object instead of one shared value.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.impl;

import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiDefine;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiManager;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.CalculateException;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.DaoException;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.ExpressionException;
import com.ralsarex.toptea.sysmgr.opt.kqi.util.SimpleCalculator;
import com.ralsarex.toptea.sysmgr.opt.kqi.util.Tools;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;

/**
 * Collaborators arrive through the setters; CalculateKqi dereferences cm, km, pm and dataSource
 * directly, so all four must be set before it runs.
 */
public class KqiCalculator {

	ConfigManager cm;
	PerformanceManager pm;
	KqiManager km;
	DataSource dataSource;
	/**
	 * Holds the space-free expression of the calculation in progress. CalculateKqi overwrites it
	 * on each call and drops its leading '@' in per-object mode, and AnalyzeSubExp quotes it in
	 * error messages, so concurrent calls on one instance share this value.
	 */
	String expression;

	private Category logger = Category.getInstance(KqiCalculator.class);

	public void setConfigManager(ConfigManager cm) {
		this.cm = cm;
	}

	public void setKqiManager(KqiManager km) {
		this.km = km;
	}

	public void setPerformanceManager(PerformanceManager pm) {
		this.pm = pm;
	}

	public void setSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Runs one calculation per window, pairing begin[i] with end[i], so end must be at least as
	 * long as begin. The definition's time moves to end[i] before the window is computed, so it
	 * advances even when that window fails. An ExpressionException raises an alarm and is logged,
	 * the other two exceptions are only logged, and the loop always goes on to the next window.
	 */
	public void CalculateKqi(KqiDefine kd, long[] begin, long[] end) {
		for (int i = 0; i < begin.length; i++) {
			try {
				km.updateKqiDefineTime(kd,end[i]);
				CalculateKqi(kd, begin[i], end[i],false,null);
			} catch (ExpressionException e) {
				km.createAlarm(e.getMessage());
				logger.error(e.getMessage());
			} catch (DaoException e) {
				logger.error(e.getMessage());
			} catch (CloneNotSupportedException e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Returns the Rhino Context already bound to the calling thread, or enters a new one when the
	 * thread has none.
	 */
	private static Context getContext() {
        Context ctx = Context.getCurrentContext();
        if (ctx ==null) {
            ctx = Context.enter();
        }
        return ctx;
    }


	/**
	 * Parses the definition, loads the data and produces the KQI. When isTest is true nothing is
	 * written and messages go into testResult, which must then be non-null; otherwise testResult
	 * is never touched. Parse and query problems, an empty data window and a failing result script
	 * throw ExpressionException, while a CalculateException from the arithmetic becomes an alarm
	 * or a test message.
	 */
	public void CalculateKqi(KqiDefine kd, long begin, long end,boolean isTest,List testResult) throws ExpressionException {
		/** 记录执行开始的时间戳 */
		Timestamp beginTime = new Timestamp(begin);
		/** 记录执行结束的时间戳 */
		Timestamp endTime = new Timestamp(end);
		logger.info("开始时间:"+beginTime+"-----结束时间:"+endTime);
		// Every index found below, and the text rebuilt by AnalyzeSubExp.getFullExp, refers to
		// this space-free form.
		expression = kd.getExpression().trim();
		expression = expression.replaceAll(" ", "");
		String type = kd.getType();
		/** 指标定义中选择的类型下的对象 */
		MoInfo[] mos = cm.findMoByTypeExt(type);
		/* 如果定义了指标不适用的对象(备注,格式:对象名0,对象名1,...)，将这些对象从mos中去除 */
		String remarkStr = kd.getRemark();
		// The remark lists captions to exclude, separated by commas, and entries are compared
		// exactly with no trimming. So 'a, b' excludes the captions 'a' and ' b' but not 'b'.
		if(remarkStr==null){
			remarkStr="";
		}
		String[] remarkString = remarkStr.split(",");
		List filtermos=new ArrayList();
		for (int i = 0; i < mos.length; i++) {
			boolean excluded = false;
			for (int j = 0; j < remarkString.length; j++) {
				if ((mos[i].getCaption()).equals(remarkString[j])){
					excluded = true;
					break;
				}
			}
			if (!excluded) {
				filtermos.add(mos[i]);
			}
		}
		mos = (MoInfo[]) filtermos.toArray(new MoInfo[filtermos.size()]);

		// Reached when the type has no objects or when the remark excludes all of them.
		if (mos == null || mos.length < 1) {
			throw new ExpressionException("kqi:'" + kd.getName() + "'的定义中，类型："
					+ type + "不存在或者该类型无对象，无法计算!");
		}
		boolean moFlag = false;
		// A leading '@' selects per-object mode, where each KQI object gets its own result.
		if ((expression.startsWith("@"))) {
			moFlag = true;
		}
		// 解析出表达式中的子表达式(包含子表达式中的类型、类型过滤、计算公式和性能、属性集合)
		int pos = expression.indexOf("&");
		if (pos < 0) {
			throw new ExpressionException("测试结果:表达式" + expression
					+ " 类型定义不标准，无法计算!");
		}
		List subExps = new ArrayList();
		// typetag is where the search for the next '.' resumes; pos stays on the current '&' until
		// a usable dot is found.
		int typetag = pos;
		while (pos >= 0) {
			int filterbegin = expression.indexOf("[",typetag);
			int filterend = expression.indexOf("]",typetag);
			int p = expression.indexOf(".",typetag);
			typetag = p + 1;
			// A dot inside the filter brackets, such as the one in '&Link[(#(bw)>1.5)].sum($x)',
			// is skipped by searching again after it. The dot following ']' then fails this test
			// and is taken.
			if(filterbegin != -1 && filterend != -1 && p > filterbegin && p < filterend){
				continue;
			}
			// 提取子表达式
			if (p < 0) {

				throw new ExpressionException("测试结果:表达式" + expression
						+ " 定义不标准，无法计算!");
			}
			AnalyzeSubExp asx = new AnalyzeSubExp();
			// str is the text between '&' and the dot, for example 'Link[(#(bw)>1.5)]'. It is
			// split below into a type name and a bracketed filter.
			String str = expression.substring(pos + 1, p);
			String typeName = str;
			String filter = null;
			int p1 = str.indexOf("[");
			if (p1 > 0) {// 过滤子表达式
				int p2 = str.indexOf("]", p1);
				if (p2 < 0) {
					throw new ExpressionException("测试结果:表达式" + expression
							+ " 定义不标准，无法计算!");
				}
				typeName = str.substring(0, p1).trim();
				// The filter keeps its brackets here; getFilter strips them, and getFullExp puts
				// them back when it rebuilds the original text.
				filter = str.substring(p1).trim();
			}
			// setType must run first because setPerfNames and setAttrNames resolve names through
			// the metadata it loads; a null return means the type is unknown.
			if (asx.setType(typeName) == null) {// 设置子表达式的类型
				throw new ExpressionException("测试结果:类型" + typeName
						+ "不存在，无法计算!");
			}
			asx.setFilter(filter);
			// 设置子表达式的计算公式
			String perfExp = getPerfExpFromExpression(expression, p + 1);
			if (Tools.isNull(perfExp)) {
				throw new ExpressionException("测试结果:类型" + typeName
						+ "的性能计算定义不正确，无法计算!");
			}
			asx.setPerfExp(perfExp);

			// The '$' names become performance columns to query and the '#' names become
			// attributes to read; either may be null when the formula uses none.
			asx.setPerfNames(getNameFromExp(perfExp, "$"));

			asx.setAttrNames(getNameFromExp(perfExp, "#"));
			subExps.add(asx);

			// The next sub-expression starts at the first '&' after the current dot; the loop ends
			// when none remains.
			pos = expression.indexOf("&", p);
		}
		// Both arrays are indexed like subExps, and calculateResult relies on that pairing.
		Map[] perfResult = new Map[subExps.size()];
		Map[] attrResult = new Map[subExps.size()];
		for (int i = 0; i < subExps.size(); i++) {
			AnalyzeSubExp asx = (AnalyzeSubExp) subExps.get(i);
			MetadataInfo meta = asx.getMeta();
			// Attribute values are read from every object of this type whatever the filter says;
			// the filter only narrows the SQL.
			MoInfo[] moarr = cm.findMoByTypeExt(meta.getType());
			if (moarr == null || moarr.length < 1) {
				throw new ExpressionException("测试结果:类型"
						+ meta.getType() + "没有定义对象，无法计算!");
			}
			
			Map newfilter=new HashMap();
			newfilter=moFilter(asx.getFilter());
			String ss ="";
			if(newfilter.size()!=0){
				// The map holds comparisons and connectors alternately under the keys '0', '1',
				// and so on. Attribute comparisons become EXISTS subqueries on tf_tt_attribute,
				// and connectors are appended as written. For example,
				// '(#(vendor)='abc')and(#(area)='x')' yields ' exists (select 1 from
				// tf_tt_attribute a where name = 'vendor' and  value ='abc' and mo_id=m.id ) and
				// exists (...)'.
				for(int p=0;p<newfilter.size();p++){
					String e=(String)newfilter.get(String.valueOf(p));		
					if(e.indexOf("name")!=-1||e.indexOf("mo_id")!=-1){
					ss = ss+ " exists (select 1 from tf_tt_attribute a where"+e+" and mo_id=m.id )";
					}else{
						ss = ss+e;
					}
				}	
				// The combined conditions limit the object ids of this type that the performance
				// query may read.
				ss = "select id from tf_tt_mo m  where type='"
					+ meta.getType() + "' and " + ss;
			}else{
				ss = "select id from tf_tt_mo m where type = '" + meta.getType()+"'";
			}

			if (moarr == null || moarr.length < 1) {
				// 类型下没有对象
				break;
			}
			AttributeMetadata[] attrMetas = asx.getAttrMetas();
			PerformanceMetadata[] perfMetas = asx.getPerfMetas();
			// The query runs only when the formula names performances; otherwise perfResult[i]
			// stays null.
			if (perfMetas != null && perfMetas.length > 0) {

				Connection conn = null;
				PreparedStatement ps = null;
				ResultSet rs = null;
				// Columns 1 to 3 are mo_id, time and endtime, and performance j is read from
				// column j+4, in perfMetas order.
				StringBuffer sql = new StringBuffer("select mo_id,time,endtime");
				for (int j = 0; j < perfMetas.length; j++) {
					sql.append("," + perfMetas[j].getFieldName());
				}
				// The hourly, daily and monthly tables are bounded only by the start time. Any
				// other source uses the raw tables, where rows must also end by endTime, and a
				// metadata maxStoreTime of 1 selects tf_tt_perf_day.
				String timeset=" and time>=? ";
				boolean isDate=false;
				/* 确定表名 */
				if (kd.getDataFrom().equalsIgnoreCase("TF_TT_HOURLY_PERFORMANCE")) {
					sql.append(" from TF_TT_HOURLY_PERFORMANCE");
				} else if (kd.getDataFrom().equalsIgnoreCase(
						"TF_TT_DAILY_PERFORMANCE")) {
					isDate=true;
					sql.append(" from TF_TT_DAILY_PERFORMANCE");
				} else if (kd.getDataFrom().equalsIgnoreCase(
						"TF_TT_MONTHLY_PERFORMANCE")) {
					isDate=true;
					sql.append(" from TF_TT_MONTHLY_PERFORMANCE");
				} else {
					timeset=" and time>=? and endtime<=? ";
					if(meta.getMaxStoreTime()==1){
						sql.append(" from tf_tt_perf_day");
					}else{
					sql.append(" from tf_tt_performance");
					}
				}

				sql.append(" where mo_id in ");

				sql.append("(" + ss + ")");

				// The query leaves out rows that lack any requested performance.
				for (int j = 0; j < perfMetas.length; j++) {
					sql.append(" and " + perfMetas[j].getFieldName()
							+ " is not null");
				}

				sql.append(timeset);
				
				Calendar begincal = Calendar.getInstance();
				begincal.setTime(new Date(begin));
				Calendar endcal = Calendar.getInstance();
				endcal.setTime(new Date(end));

				// Descending order puts the newest rows first and keeps one object's rows with
				// equal time and endtime next to each other, which unitePerf depends on.
				sql.append("  order by time desc,endtime desc,mo_id desc");
				logger.error(sql.toString());
				try {
					conn = dataSource.getConnection();
					ps = conn.prepareStatement(sql.toString());
					// Daily and monthly rows are matched from the start of the day. Formatting
					// with a literal 00:00:00 time and parsing back turns, say, 14:35 into 00:00
					// of the same day. beginTime is reassigned, which also lengthens the window
					// used for the output end times; on a parse failure the original value is
					// kept.
					if(isDate&&timeset.equals(" and time>=? ")){
						SimpleDateFormat sdf=new SimpleDateFormat ("yyyy-MM-dd 00:00:00");
						try {
							beginTime=new Timestamp (sdf.parse(sdf.format(new Date(beginTime.getTime()))).getTime());
						} catch (ParseException e) {
							logger.error(e.getMessage());
						}
					}
					ps.setTimestamp(1, beginTime);
					// The second parameter exists only in the raw-table condition.
					if(!timeset.equals(" and time>=? ")){
					ps.setTimestamp(2, endTime);
					}
					rs = ps.executeQuery();
					// 构建结果对象
					int ii=0;
					// Keyed by each row's mo_id in order of first appearance; each value is that
					// object's list of PerfResult rows, newest first.
					Map temp = new LinkedHashMap();
					while (rs.next()) {
						ii++;
						PerfResult pr = new PerfResult();
						pr.setMoId(rs.getString(1));
						pr.setTime(rs.getTimestamp(2));
						pr.setEndTime(rs.getTimestamp(3));
						String[] perfsValue = new String[perfMetas.length];
						for (int j = 0; j < perfsValue.length; j++) {
							perfsValue[j] = rs.getString(j + 4);
						}
						// Skips a row whose performance values are all null.
						if(arrayIsNull(perfsValue)){
							continue;
						}
						pr.setValue(perfsValue);
						if (temp.containsKey(pr.getMoId())) {
							List list = (List) temp.get(pr.getMoId());
							list.add(pr);
						} else {
							List list = new ArrayList();
							list.add(pr);
							temp.put(pr.getMoId(), list);
						}
					}
					// ii counts every fetched row, including skipped ones, so this fires only when
					// the window returned nothing. The exception aborts the whole calculation.
					if(ii==0){
						throw new ExpressionException("测试结果:参与计算的记录数为0");
					}
					perfResult[i] = temp;
					// Merging matters only with several columns, where rows of one time span are
					// folded into one.
					if(perfMetas.length>1){
						unitePerf(perfResult[i]);
					}
				} catch (SQLException e) {
					throw new ExpressionException(e);
				} finally {
				    BeanUtil.closeResource(rs, ps, conn);
				}
			}
			// attrMetas is set only when the formula names attributes. The map is keyed by dot id,
			// with values in attrNames order, and calculateResult looks it up with the performance
			// map's mo_id keys, so the two ids must match.
			if (attrMetas != null) {
				// 设置属性集合
				Map map = new HashMap();
				for (int j = 0; j < moarr.length; j++) {
					String[] singleMoAttValue = new String[attrMetas.length];
					for (int m = 0; m < attrMetas.length; m++) {
						singleMoAttValue[m] = moarr[j]
								.getAttribute(attrMetas[m].getName());
					}
					map.put(moarr[j].getDotId(), singleMoAttValue);
				}
				attrResult[i] = map;
			}
		}
		/*
		 * 对perfResult和attrResult进行分析
		 */
		List pfs = new ArrayList();
		// 不分对象处理
		if (!moFlag) {
			System.out.println("----------不分对象处理KQI------------");
			if (mos != null && mos.length > 0) {
				if(perfResult==null||perfResult.length<1){
					return;
				}
				try {
					// A single value is computed from the data of all objects in every
					// sub-expression.
					double result = calculateResult(kd, expression, subExps,
							perfResult, attrResult);
					// expression2 becomes the body of handle(result), and the script's value is
					// whatever handle returns. For example, 'return result*100;' with a result of
					// 0.25 gives 'function  handle(result){return result*100;} handle(0.25);',
					// which yields 25. Any script error ends the calculation with an
					// ExpressionException, which the CalculateException handler below does not
					// catch.
					String js = "function  handle(result){";
					js += kd.getExpression2().trim();
					js += "}";
					js += " handle(" + result + ");";
					Object objResult = null;
					Context ctx = null;
					try {
					       ctx = getContext();
					       ImporterTopLevel itl = new ImporterTopLevel(ctx);
					       objResult = ctx.evaluateString(itl, js, "", 1, null);
					} catch (Exception e) {
					      throw new ExpressionException("结果条件中的代码出现异常!");
					}
					// 对每个KQI对应的对象生成性能
					for (int i = 0; i < mos.length; i++) {

						if (!isTest) {
							Performance pf = new Performance();
							pf.setMoId(mos[i].getDotId());
							pf.setNames(new String[] { kd.getPerformance() });
							String[][] valueArray = new String[1][1];
							valueArray[0][0] = objResult.toString();
							pf.setValues(valueArray);
							System.out.println(pf.getTable().toString());
							// The snapshot starts at the current time and ends one window length
							// later; a one-hour window gives now plus 3600000 ms.
							pf.setBeginTime(System.currentTimeMillis());
							pf.setEndTime(System.currentTimeMillis()
									+ endTime.getTime() - beginTime.getTime());
							pfs.add(pf);
						} else {
							testResult.add(new String("KQI计算测试结果为："
									+ "<font color=red>" + result
									+ "</font>"));
						}
					}
				} catch (CalculateException e) {
					if (isTest) {
						testResult.add("KQI计算出错：请查看是否出现分母为0的情况,运算符号和小数点是否正确！");
					} else {
						km.createAlarm(e.getMessage());
						logger.error(e.getMessage());
					}
				}
			}
		} else {
			/*
			 * 分对象考虑,先将每个kqi分解成n的对象所对应的kqi
			 */
			System.out.println("----------分对象处理KQI------------");
			// Dropping the '@' lets calculateResult find each sub-expression's full text, which
			// begins with '&'.
			expression = expression.substring(1, expression.length());
			if (mos != null && mos.length > 0) {
				for (int i = 0; i < mos.length; i++) {
					Map[] moPerfResult = new Map[subExps.size()];
					Map[] moAttrResult = new Map[subExps.size()];
					String id = mos[i].getDotId();
					// For each sub-expression, only the data of this object is kept. When the
					// sub-expression's type differs, the data kept is that of the objects of that
					// type which findMoByOwnerMo returns for this object.
					for (int j = 0; j < subExps.size(); j++) {
						Map pf = new LinkedHashMap();
						Map ar = new LinkedHashMap();
						if (perfResult[j].containsKey(id)) {
							pf.put(id, perfResult[j].get(id));
							moPerfResult[j] = pf;
							// Without an attribute map a null entry is stored; if the map lacks
							// this id, moAttrResult[j] stays null.
							if (attrResult[j] == null) {
								ar.put(id, null);
								moAttrResult[j] = ar;
							} else if (attrResult[j].containsKey(id)) {
								ar.put(id, attrResult[j].get(id));
								moAttrResult[j] = ar;
							}
						} else {
							// 子表达式的类型与KQI类型不一致
							AnalyzeSubExp ase = (AnalyzeSubExp) subExps.get(j);
							MetadataInfo meta = ase.getMeta();
							MoInfo[] temp = cm.findMoByOwnerMo(id, meta
									.getType());
							if (temp != null && temp.length > 0) {
								Iterator it = perfResult[j].keySet().iterator();
								while (it.hasNext()) {
									String moid = (String) it.next();
									for (int m = 0; m < temp.length; m++) {
										if (temp[m].getDotId().equals(moid)) {
											pf.put(moid, perfResult[j]
													.get(moid));
											if (attrResult != null
													&& attrResult[j] != null) {
												ar.put(moid,
														attrResult[j].get(moid));
											}
										}
									}
								}
								moPerfResult[j] = pf;
								moAttrResult[j] = ar;
							}
						}
					}
					// Objects that lack data for any sub-expression are skipped. A map that is
					// present but empty still passes this check and makes calculateResult throw a
					// CalculateException, which becomes an alarm or a test message.
					if(arrayIsNull(moPerfResult)||Arrays.asList(moPerfResult).contains(null)){
						continue;
					}
					try {
						double result = calculateResult(kd, expression, subExps,
								moPerfResult, moAttrResult);
						String js = "function  handle(result){";
						js += kd.getExpression2().trim();
						js += "}";
						js += " handle(" + result + ");";
						Object objResult = null;
						Context ctx = null;
						try {
						       ctx = getContext();
						       ImporterTopLevel itl = new ImporterTopLevel(ctx);
						       objResult = ctx.evaluateString(itl, js, "", 1, null);
						} catch (Exception e) {
						      throw new ExpressionException("'结果条件'中的代码出现异常!");
						}
						if (!isTest) {
							Performance pf = new Performance();
							pf.setMoId(id);
							pf.setNames(new String[] { kd.getPerformance() });
							String[][] valueArray = new String[1][1];
							valueArray[0][0] = objResult.toString();
							pf.setValues(valueArray);
							System.out.println(pf.getTable().toString());
							pf.setBeginTime(System.currentTimeMillis());
							pf.setEndTime(System.currentTimeMillis()
									+ endTime.getTime() - beginTime.getTime());
							pfs.add(pf);
						} else {
							// Per-object test lines show the script's output.
							testResult
									.add(new String("对象'"
											+ mos[i].getCaption()
											+ "'的kqi计算测试结果为："
											+ "<font color=red>" + objResult + "</font>"));
						}
					} catch (CalculateException e) {
						if (isTest) {
							testResult.add("kqi计算出错：请查看是否出现分母为0的情况,运算符号和小数点是否正确！");
						} else {
							km.createAlarm("KQI计算时出现分母为0的情况或者运算符号和小数点不正确！");
							logger.error(e.getMessage());
						}
					}
				}
			}
		}
		try {
			// All snapshots are sent in one updateSnap call after every object has been processed;
			// a failure here is printed and logged but not rethrown.
			if (!isTest && pfs != null && pfs.size() > 0) {
				pm.updateSnap((Performance[]) pfs.toArray(new Performance[pfs
						.size()]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	} 
	/**
	 * Works on each object's row list in place, newest first. Consecutive rows with equal time and
	 * endtime form a group. Null or empty slots in the first row's values are filled from the
	 * first later row of the group that has a value, and the other rows are removed. For example,
	 * with rows A(t1), B(t1), C(t2), A takes any missing values from B, B is removed, and the list
	 * becomes A, C.
	 */
	private void unitePerf(Map perfMap){
		Iterator it=perfMap.keySet().iterator();
		while(it.hasNext()){
			String id=(String)it.next();
			List perfList=(List)perfMap.get(id);
			int start=0;
			if(perfList!=null&&perfList.size()>1){
				PerfResult firstpf=(PerfResult)perfList.get(0);
				List temp=new ArrayList();
				temp.add(firstpf);
				// i runs one past the end so that the last group is closed with pf set to null.
				for(int i=1;i<=perfList.size();i++){
					PerfResult pf=i<perfList.size()?(PerfResult)perfList.get(i):null;
					if(pf!=null&&pf.getTime().getTime()==firstpf.getTime().getTime()&&pf.getEndTime().getTime()==firstpf.getEndTime().getTime()){
						temp.add(pf);
					}else{
						firstpf=pf;
						// 对记录进行合并
						if(temp.size()>1){
							PerfResult p=(PerfResult)temp.get(0);
							String[] value=p.getValue();
							for(int j=0;j<value.length;j++){
								if(value[j]==null||value[j].length()<1){
									for(int m=1;m<temp.size();m++){
										String[] str=((PerfResult)temp.get(m)).getValue();
										if(str[j]!=null&&str[j].length()>0){
											value[j]=str[j];
											break;
										}
									}
								}
							}
							// The group members sit directly after the head at index start, so
							// removing at start+1 repeatedly deletes exactly them.
							for(int n=1;n<temp.size();n++){
								perfList.remove(start+1);
							}
						}
						// start moves to the row that ended the group, which now sits right after
						// the head; setting i to start lets the loop increment continue from the
						// element after it.
						start++;
						i=start;
						temp.clear();
						temp.add(firstpf);
					}
				}
			}
		}
	}
    /**
     * True for null, for an empty array, and for an array whose every element is null.
     */
    private boolean arrayIsNull(Object[] obj){
    	if(obj==null||obj.length<1){
    		return true;
    	}
    	for(int i=0;i<obj.length;i++){
    		if(obj[i] != null){
    			return false;
    		}
    	}
    	return true;
    }
	/**
	 * 计算结果
	 * 
	 * @param kd
	 *            指标定义
	 * @param exp
	 *            表达式
	 * @param subExps
	 *            子表达式集合
	 * @param perfResult
	 *            性能结果
	 * @param attrResult
	 *            属性结果
	 * @return
	 * @throws CalculateException
	 */
	private double calculateResult(KqiDefine kd, String exp, List subExps,
			Map[] perfResult, Map[] attrResult) throws CalculateException {
		// With full_data set, any missing value fails the calculation; otherwise the value counts
		// as 0.
		boolean full_data = kd.isFull_Data();
		// Replaces each sub-expression's full text in exp with per-object calls, then evaluates
		// the result. For example, '&Link.sum($ping_time)/2', with one object holding rows 3 and 5
		// and another holding 4, becomes 'sum( 3,5 ),sum( 4 )/2'.
		String resultexp = new String(exp);
		for (int i = 0; i < subExps.size(); i++) {
			AnalyzeSubExp ase = (AnalyzeSubExp) subExps.get(i);
			String minExp = ase.getMinExp();
			String[] perfNames = ase.getPerfNames();
			String[] attrNames = ase.getAttrNames();
			StringBuffer simpleExp = new StringBuffer("");
			Iterator it = perfResult[i].keySet().iterator();
			// 针对每个KQI对应的每个对象的计算
			while (it.hasNext()) {
				// 用来保存每个对象计算的简单结果(含简单表达式)
				StringBuffer simpleMoValue = new StringBuffer("");
				String moid = (String) it.next();
				List value = (List) perfResult[i].get(moid);
				for (int j = 0; j < perfNames.length; j++) {
					for (int m = 0; m < value.size(); m++) {
						PerfResult pr = (PerfResult) value.get(m);
						String p = pr.getValue()[j];
						if (Tools.isNull(p)) {
							if (full_data) {
								throw new CalculateException("kqi:'"
										+ kd.getName() + "'，性能" + perfNames[j]
										+ "的采集数据不全，告警!");
							} else {
								p = "0";
							}
						}
						// The first performance name expands minExp once per row, and the copies
						// are joined by commas. Later names are substituted into that accumulated
						// text through Tools.replaceStr, using each row's raw value.
						if (j == 0) {
							String str = Tools.replaceStr(minExp, "$"
									+ perfNames[j], p);
							if (m < value.size() - 1) {
								simpleMoValue.append(str + ",");
							} else {
								simpleMoValue.append(str);
							}
						} else {
							String str = Tools.replaceStr(simpleMoValue
									.toString(), "$" + perfNames[j], pr
									.getValue()[j]);
							simpleMoValue.delete(0, simpleMoValue.length());
							simpleMoValue.append(str);
						}
					}
				}
				// Each attribute token is replaced everywhere in the object's text by that
				// object's single value; missing values follow the same full_data rule.
				if (attrNames != null && attrNames.length > 0) {
					String[] SimpleMoAttr = (String[]) attrResult[i].get(moid);
					for (int n = 0; n < attrNames.length; n++) {
						String a = SimpleMoAttr[n];
						if (Tools.isNull(a)) {
							if (full_data) {
								throw new CalculateException("kqi:'"
										+ kd.getName() + "'，属性"
										+ attrNames[n] + "的数据不全，告警!");
							} else {
								a = "0";
							}
						}
						String temp = Tools.replaceAllStr(simpleMoValue
								.toString(), "#" + attrNames[n], a);
						simpleMoValue.delete(0, simpleMoValue.length());
						simpleMoValue.append(temp);
					}
				}
				// Wraps the object's list in the sub-expression's function name, for example 'sum(
				// 3,5 )'.
				simpleMoValue.insert(0, ase.getCalculate() + "( ");
				simpleMoValue.append(" )");
				simpleExp.append(simpleMoValue + ",");
			}
			// An empty performance map means no object supplied values. Otherwise the trailing
			// comma is dropped, and the joined calls replace every occurrence of the
			// sub-expression's full text.
			if (simpleExp.toString().length() < 1) {
				throw new CalculateException("kqi:'" + kd.getName()
						+ "',获取的所有性能值为空,无法计算出结果");
			} else {

				// 将表达式中的子表达式替换
				resultexp = Tools.replaceAllStr(resultexp, ase.getFullExp(),
						simpleExp.toString().substring(0,
								simpleExp.length() - 1));
			}
		}
		SimpleCalculator sc = new SimpleCalculator();
		double result = 0;
		try {
			// Errors from the evaluator are rethrown with the KQI name added.
			result = sc.calculate(resultexp);
		} catch (CalculateException e) {
			throw new CalculateException("kqi:'" + kd.getName() + "'计算出错，",
					e);
		}
		return result;
	}

	/**
	 * 将对象过滤的表达式转化为相应的sql语句中的where语句
	 * @param filterExp 对象过滤的表达式
	 * @return 对应的过滤条件Map
	 */
	private Map moFilter(String filterExp) throws ExpressionException {
		final String START = "#(";
		final String END = ")";
		Map filterMap = new HashMap();
		if (filterExp == null || filterExp.length() <= 0) {
			return filterMap;
		}
		List atts = new ArrayList();
		String exp = filterExp.replaceAll(" ", "");
		int begin = exp.indexOf(START);
		// Collects each '#(name)' token; a token ends at the first ')' after its start.
		while (begin > -1) {// 获取所有的属性
			int end = exp.indexOf(END, begin);
			if (end < 0) {
				throw new ExpressionException("对象过滤表达式" + filterExp
						+ "定义不标准，无法计算!");
			}
			String att = exp.substring(begin, end + 1);
			atts.add(att);
			begin = exp.indexOf(START, end);
		}
		if (atts.size() < 1) {
			throw new ExpressionException("对象过滤表达式" + filterExp
					+ "没定义属性，无法计算!");
		}
		String moexp = exp;
		int i = 0;
		// Each token becomes a name/value condition whose comparison is the text between the token
		// and the next ')', copied into SQL unchanged. For '(#(vendor)='abc')and(#(area)='x')' the
		// entries are ' name = 'vendor' and  value ='abc'', ' and' and ' name = 'area' and  value
		// ='x''.
		for (int j = 0; j < atts.size(); j++) {// 对每个属性进行转化，转化为('name=' 'value' )的格式
			StringBuffer sbf = new StringBuffer();
			String att = (String) atts.get(j);
			sbf.append(" name = '"
					+ att.substring(START.length(), att.length() - END.length())
					+ "' and ");
			sbf.append(" value "
					+ moexp.substring(moexp.indexOf(att) + att.length(), moexp
							.indexOf(END, moexp.indexOf(att) + att.length())));

			filterMap.put(String.valueOf(i++), sbf.toString());
			if (j == atts.size() - 1) {
				break;
			}
			// The connector is the text between that ')' and the next '(', so each comparison must
			// sit in its own parentheses; no connector follows the last token.
			String tmpString = " "
					+ moexp.substring(
							moexp.indexOf(END, moexp.indexOf(att)
									+ att.length()) + 1, moexp.indexOf("(",
									moexp.indexOf(END, moexp.indexOf(att)
											+ att.length())));
			filterMap.put(String.valueOf(i++), tmpString);
		}
		return filterMap;
	}

	/**
	 * 对象过滤
	 * 
	 * @param mos
	 *            对象数组
	 * @param filterExp
	 *            过滤条件
	 * @return
	 * @throws ExpressionException
	 */
	@SuppressWarnings("unused")
	private MoInfo[] moFilter(MoInfo[] mos, String filterExp)
			throws ExpressionException {
		final String START = "#(";
		final String END = ")";
		List filterMos = new ArrayList();
		if (filterExp == null || filterExp.length() <= 0) {
			return mos;
		}
		List atts = new ArrayList();
		String exp = filterExp.replaceAll(" ", "");
		int begin = exp.indexOf(START);
		while (begin > -1) {
			int end = exp.indexOf(END, begin);
			if (end < 0) {
				throw new ExpressionException("对象过滤表达式" + filterExp
						+ "定义不标准，无法计算!");
			}
			String att = exp.substring(begin, end + 1);
			atts.add(att);
			begin = exp.indexOf(START, end);
		}
		if (atts.size() < 1) {
			throw new ExpressionException("对象过滤表达式" + filterExp
					+ "没定义属性，无法计算!");
		}
		for (int i = 0; i < mos.length; i++) {
			String moexp = exp;
			MoInfo mo = mos[i];
			for (int j = 0; j < atts.size(); j++) {
				String att = (String) atts.get(j);
				String result = mo.getAttribute(att.substring(START.length(),
						att.length() - END.length()));
				moexp = Tools.replaceAllStr(moexp, att, "'" + result + "'");
			}
			try {
				Tools tools = new Tools();
				if (tools.calculateSimpleExp(moexp)) {
					filterMos.add(mo);
				}
			} catch (CalculateException e) {
				logger.error("对象" + mo.getCaption() + "在对象过滤表达式"
						+ filterExp + "判断出错！", e);
			}
		}
		return (MoInfo[]) filterMos.toArray(new MoInfo[filterMos.size()]);
	}

	/**
	 * 获取性能名或者属性名
	 * 
	 * @param exp
	 *            表达式
	 * @param key
	 *            关键字,"$"或者"#"
	 * @return 属性或者性能名称集合
	 */
	private String[] getNameFromExp(String exp, String key) {
		// A name starts after the key and ends at the next ')', '+', '-', '*' or '/'.
		int pos = exp.indexOf(key);
		if (pos < 0) {
			return null;
		}
		List list = new ArrayList();
		// A key at index 0 ends the loop before it starts, so such an expression yields null.
		while (pos > 0) {
			int end = 0;
			for (int i = pos + 1; i < exp.length(); i++) {
				char temp = exp.charAt(i);
				switch (temp) {
				case ')':
				case '+':
				case '-':
				case '*':
				case '/':
					end = i;
					break;
				}
				if (end > pos + 1) {
					break;
				}
			}
			// Commas do not end a name, so in 'avg($in,$out)' the first name comes out as
			// 'in,$out'. setPerfNames cuts it back to 'in', and the second '$' then yields 'out'.
			list.add(exp.substring(pos + 1, end));
			pos = exp.indexOf(key, pos + 1);
		}
		if (list != null && list.size() > 0) {
			return (String[]) list.toArray(new String[list.size()]);
		}
		return null;
	}

	/**
	 * 获取表达式中的子表达式计算式
	 * 
	 * @param exp
	 *            表达式exp1 & exp2 & exp3 & exp4 & exp5
	 * @param pos
	 *            exp的开始位置
	 * @return
	 */
	private String getPerfExpFromExpression(String exp, int pos) {
		// Scans from pos and stops either at the ')' that brings the depth back to zero or at a
		// '+', '-', '*' or '/' outside parentheses. For example, in '&Link.sum($ping_time)*100',
		// starting at 's', the result is 'sum($ping_time)'. When it stops at a top-level operator,
		// the returned text ends with that operator.
		int count = 0;
		int end = 0;
		for (int i = pos; i < exp.length(); i++) {
			char temp = exp.charAt(i);
			switch (temp) {
			case '(':
				count++;
				break;
			case ')':
				count--;
				if (count == 0) {
					end = i;
				}
				break;
			case '+':
			case '-':
			case '*':
			case '/':
				if (count > 0) {
					break;
				}
				end = i;
				break;
			}
			if (end > 0) {
				break;
			}
		}
		// end stays 0 when no stop is found and equals pos when the first character is a stop;
		// both cases give null.
		if (end <= pos) {
			return null;
		}
		return exp.substring(pos, end + 1);
	}

	/**
	 * Parsed form of one '&Type[filter].func(...)' sub-expression. As an inner class it resolves
	 * metadata through the outer cm and quotes the outer expression in its errors.
	 */
	class AnalyzeSubExp {
		String fullExp;

		String type;

		MetadataInfo meta;

		String perfExp; // sum($ping_time)

		String minExp;

		String[] perfNames;

		PerformanceMetadata[] perfMetas;

		String[] attrNames;

		AttributeMetadata[] attrMetas;

		String calculate;

		String filter;

		/**
		 * Rebuilds the sub-expression as it appears in the space-free expression so that
		 * calculateResult can replace it; filter holds either the brackets or an empty string.
		 */
		public String getFullExp() {
			return "&" + type + filter + "." + perfExp;
		}

		public String getFilter() {
			// Strips the brackets; anything shorter than three characters, including '[]', means
			// there is no filter.
			if (filter == null || filter.length() < 3) {
				return null;
			}
			return filter.substring(1, filter.length() - 1);
		}

		public void setFilter(String filter) {
			// Stored as an empty string rather than null so that getFullExp does not insert the
			// text 'null'.
			this.filter = filter == null ? "" : filter;
		}

		public String getCalculate() {
			return calculate;
		}

		public MetadataInfo setType(String type) {
			this.type = type;
			meta = cm.findMetadataByType(type);
			return meta;
		}

		public MetadataInfo getMeta() {
			return meta;
		}

		public void setPerfExp(String exp) {
			perfExp = exp;
			// Splits 'sum($ping_time)' into calculate 'sum' and minExp '$ping_time', dropping the
			// last character as the closing parenthesis; without a '(' both stay unset.
			int pos = perfExp.indexOf("(");
			if (pos >= 0) {
				calculate = perfExp.substring(0, pos);
				minExp = perfExp.substring(pos + 1, perfExp.length() - 1);
			}
		}

		public String getMinExp() {
			return minExp;
		}

		public String getPerfExp() {
			return perfExp;
		}

		public void setPerfNames(String[] perfNames)
				throws ExpressionException {
			// The array is stored and then edited in place below, so the caller's array also holds
			// the trimmed names.
			this.perfNames = perfNames;
			if (perfNames == null || perfNames.length < 1) {
				return;
			}
			perfMetas = new PerformanceMetadata[perfNames.length];

			if (perfNames != null && perfNames.length > 0) {
				for (int i = 0; i < perfNames.length; i++) {
					// 名称中含有后续性能时，截取到运算符之前
					if(perfNames[i].indexOf('$')!=-1){
						int end=perfNames[i].indexOf("$")-1;
						perfNames[i]=perfNames[i].substring(0,end);
					}
					// Every name must be a performance of this type; otherwise the whole
					// calculation stops with an ExpressionException.
					perfMetas[i] = meta.getPerformance(perfNames[i]);
					if (perfMetas[i] == null) {
						throw new ExpressionException("表达式："
								+ expression + " 中，类型" + type + "无性能名"
								+ perfNames[i] + "，无法计算!");
					}
				}
			}
		}

		public String[] getPerfNames() {
			return perfNames;
		}

		public PerformanceMetadata[] getPerfMetas() {
			return perfMetas;
		}

		public void setAttrNames(String[] attrNames)
				throws ExpressionException {
			this.attrNames = attrNames;
			if (attrNames == null || attrNames.length < 1) {
				return;
			}
			attrMetas = new AttributeMetadata[attrNames.length];

			if (attrNames != null && attrNames.length > 0) {
				for (int i = 0; i < attrNames.length; i++) {
					// Every attribute name must exist in the type's metadata; otherwise the whole
					// calculation stops with an ExpressionException.
					attrMetas[i] = meta.getAttribute(attrNames[i]);
					if (attrMetas[i] == null) {
						throw new ExpressionException("表达式："
								+ expression + " 中，类型" + type + "无属性"
								+ attrNames[i] + "，无法计算!");
					}
				}
			}
		}

		public String[] getAttrNames() {
			return attrNames;
		}

		public AttributeMetadata[] getAttrMetas() {
			return attrMetas;
		}
	}

	/**
	 * 该类记录了时间段内的性能值
	 */
	class PerfResult {
		/**
		 * 该对象的dot_id
		 */
		String moId;

		/**
		 * 性能值对应的开始时间
		 */
		Timestamp time;

		/**
		 * 性能值对应的结束时间
		 */
		Timestamp endTime;

		// 对象中的各个性能值
		String[] value;

		public void setMoId(String moId) {
			this.moId = moId;
		}

		public String getMoId() {
			return moId;
		}

		public void setTime(Timestamp time) {
			this.time = time;
		}

		public Timestamp getTime() {
			return time;
		}

		public void setEndTime(Timestamp endTime) {
			this.endTime = endTime;
		}

		public Timestamp getEndTime() {
			return endTime;
		}

		/**
		 * The values line up with perfMetas and come from query column j+4; unitePerf fills blanks
		 * in the head row's array in place.
		 */
		public void setValue(String[] value) {
			this.value = value;
		}

		public String[] getValue() {
			return value;
		}
	}

}
