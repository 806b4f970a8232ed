/*
 * Turns a free-form search string into Lucene query syntax. Quoted phrases are cut out first and
 * kept aside. The remaining words get a leading "+" so they are required, except words that start
 * with "-", the word OR, and any word just before or after an OR. Each quoted phrase is then added
 * at the end with "+" in front. The four-argument parse builds a raw string from the
 * advanced-search fields and sends it through the same single-string parse.
 */
package com.ralsarex.toptea.worktogether.lucene;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class QueryStringParser {
	
	private static final String BLANK = " ";
	public static final String AND = "+";
	public static final String NOT = "-";
	public static final String OR = "OR";
	public static final char QUOT = '\"';

	public static String parse(String fullString){
		List quotes = new ArrayList();
		
		int pos = fullString.indexOf (QUOT);
		StringBuffer sb ;
		if(pos !=-1){
			 sb = new StringBuffer ();
		}else{
			 sb = new StringBuffer(fullString); 
		}

		int nextQuot = -1;
		// Each pass copies the text before the next quote into sb and stores the quoted part. For
		// a "b c" d, sb becomes "a  d" and quotes holds "b c" with its quotes.
		while(pos != -1){
			sb.append (fullString.substring(nextQuot+1,pos));
			nextQuot = fullString.indexOf (QUOT,pos+1);
			if(nextQuot != -1){
				quotes.add(fullString.substring(pos,nextQuot+1));//在""之内的
			}else{
				// 引号不成对,剩余部分按普通文本处理
				sb.append(fullString.substring(pos));
				// With an unmatched quote, as in a "b, the text from the quote onward is kept as
				// plain text, giving +a +"b.
				break;
			}
			pos = fullString.indexOf (QUOT,nextQuot+1);
			if(pos == -1){
				sb.append(fullString.substring(nextQuot+1,fullString.length()));
			}
		}
				
		StringTokenizer st = new StringTokenizer(sb.toString());
				
		// 不在""之内的部分
		StringBuffer result = new StringBuffer();
		if(st.hasMoreTokens()){
			internalParse(result, null, st.nextToken(),st);
		}
		
		for(int i=0;i<quotes.size();i++){
			// ""内的关键词,都用+,
			result.append(BLANK).append(AND).append(quotes.get(i));
		}		
		
		// The trim removes the blank in front of the first term. Input that is empty or only
		// spaces gives "".
		return result.toString().trim();
	}
	
	private static void internalParse(	StringBuffer result, String last,String current,StringTokenizer st){
		
		String next = null;
		if(st.hasMoreTokens()){
			 next = st.nextToken();
		}

		// For x OR y -z the result is x OR y -z with no "+" added, while a b gives +a +b.
		if(current.startsWith(NOT) || current.equals(OR) || (OR.equals(next)) || OR.equals(last)){
			result.append(BLANK).append(current);
		}else{
			result.append(BLANK).append(AND).append(current);
		}
		if(next != null){
			internalParse(	result, current,next,st);
		}
		
	}
	/**
	 * 
	 * @param strAll	所有关键词都必须出现
	 * @param strWhole	完全匹配
	 * @param strAny	词语间使用“或”
	 * @param strNone	使用“非”
	 * @return 组合后的查询字符串
	 */
	public static String parse(String strAll,String strWhole,String strAny,String strNone){
		
		StringBuffer sb = new StringBuffer();
		if(strAll != null){
			sb.append(BLANK).append(strAll);
		}
		
		if(strWhole != null && strWhole.trim().length() != 0){
			// 整个字符串
			sb.append(BLANK).append(QUOT).append(strWhole).append(QUOT);
		}
		
		if(strAny != null){
			StringTokenizer st = new StringTokenizer(strAny);
			if(st.hasMoreTokens()){
				sb.append(BLANK).append(st.nextToken());
			}
			while(st.hasMoreTokens()){
				sb.append(BLANK).append(OR).append(BLANK).append(st.nextToken());		
			}		
		}
		
		if(strNone != null){
			StringTokenizer st = new StringTokenizer(strNone);			
			while(st.hasMoreTokens()){
				sb.append(BLANK).append(NOT).append(st.nextToken());		
			}		

		}
		System.out.println(sb.toString());
		// For all "a", any "b c" and none "d" the raw string is " a b OR c -d", and the result is
		// +a b OR c -d.
		return parse(sb.toString());
		
	}
	
	
	
}
