/*
 * Runs Lucene search, indexing and deletion over one index directory. setIndexPath must be called
 * before any other method. Each operation opens its own searcher, writer or reader on that path,
 * uses it once and closes it in finally, so no handle stays open between calls. The fields only
 * hold the handle used most recently. Searches parse the keyword with the shared StandardAnalyzer
 * and return Object[]{Document, Float score} pairs in hit order. Parse and I/O failures are
 * rethrown as LuceneException.
 */
package com.ralsarex.toptea.worktogether.lucene.impl;

import com.ralsarex.toptea.worktogether.lucene.LuceneException;
import com.ralsarex.toptea.worktogether.lucene.SearchCenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * <p>
 * 负责lucene的搜索和索引操作，所有的关键字搜索都是使用<code>StandardAnalyzer</code>进行分析。
 * </p>
 */
public class SearchCenterImpl implements SearchCenter {

	private Log logger = LogFactory.getLog(getClass());
	/**
	 * 存放索引的目录的绝对路径
	 */
	private String indexPath;
	/**
	 * 索引创建者
	 */
	private IndexWriter writer;
	/**
	 * 索引读取者
	 */
	private IndexReader reader;
	/**
	 * 索引搜索者
	 */
	private IndexSearcher searcher;
	/**
	 * 创建索引和搜索所使用的Analyzer
	 */
	private Analyzer analyzer = new StandardAnalyzer();
	
	/**
	 * 初始化writer
	 */
	private void getWriter(){
		File file = new File(indexPath);

		// The check runs before mkdirs. A directory that exists but holds no index still leads to
		// create mode.
		boolean toRebuild = !IndexReader.indexExists(indexPath);
		// A missing directory or one holding no index yet means the writer is opened in create mode.
		// An existing index is appended to.
		if (!file.exists()) {
			file.mkdirs();
			// 路径没有创建，说明索引库不存在，必须再创建一个空索引库
			toRebuild = true;
		}
		
		try {
			// Create mode builds an empty index and overwrites any index already in the directory.
			// It is set only when the directory holds no index yet.
			writer = new IndexWriter(indexPath, analyzer, toRebuild);
		}catch (IOException e) {
			logger.info("创建IndexWriter失败,存放索引的目录 ["
					+ indexPath + "]" + "不存在或没有读/写的权限",e);
			throw new LuceneException("创建IndexWriter失败,存放索引的目录 ["
					+ indexPath + "]" + "不存在或没有读/写的权限",e);
		}
		
	}
	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;

	}
	
	public List search(String fieldName, String keyWord) {
		// The argument order is swapped for the private overload, which takes the keyword first.
		return search(keyWord, fieldName,analyzer);
	}

	private List search(String keyWord, String fieldName,Analyzer analyzer) {
		
		Hits hits = null;
		
		try {
			// A new searcher on every call reads the index as it stands now, so documents added
			// since the last search are included.
			searcher = new IndexSearcher(indexPath);
		} catch (IOException e) {
			logger.info("创建IndexSearcher失败,索引目录[" + indexPath + "]", e);
			throw new LuceneException("创建IndexSearcher失败,索引目录["+ indexPath + "]",e);
		}
		
		List result = new ArrayList();
		try {
			// fieldName is the default field. Query syntax such as +, - and OR, as built by
			// QueryStringParser, is understood by this parser.
			Query query = QueryParser.parse(keyWord,fieldName, analyzer);
			hits = searcher.search(query);

			Object[] resultArray = null;
			for (int i = 0; i < hits.length(); i++) {
				resultArray = new Object[2];
				resultArray[0] = hits.doc(i);
				// The score is boxed because the result list holds only objects.
				resultArray[1] = new Float(hits.score(i));
				result.add(resultArray);
			}

		} catch (ParseException e) {
			throw new LuceneException("解析失败[关键字：" + keyWord + "|需要搜索的域:"+ fieldName + "]",e);
		} catch (IOException e) {			
			throw new LuceneException("无法对索引进行搜索",e);
		}finally{
			if(searcher != null){
				try {
					searcher.close();
				} catch (IOException e) {
					if(logger.isDebugEnabled()){
						logger.debug("IndexSearcher无法关闭",e);
					}
				}
			}
		}
		
		return result;
	}

	public List search(String[] fieldName, String keyWord) {
		List results  = new ArrayList();
		// Each field is searched on its own, and its list is stored at the same position as the
		// field in the array. A field with no hits adds an empty list.
		for(int i=0;i<fieldName.length;i++){
			String field = fieldName[i];
			List result = 	search(keyWord, field,analyzer);
			results.add(result);
		}
		return results;
	}

	public void addDocument(Document doc) {
		
		try {
			// The writer is opened for a single document and closed in finally, so the addition is
			// written to disk before the next search opens the index.
			getWriter();
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new LuceneException("创建索引失败",e);
		}finally{
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					if(logger.isDebugEnabled()){
						logger.info("IndexWriter没有关闭",e);
					}
				}
			}
		}
	}
	
	public void removeIndex(String fileName, String uniqueId) {
		// The term matches documents whose field named fileName holds exactly uniqueId. Every
		// matching document is deleted, not only the first.
		Term term = new Term(fileName, uniqueId);
		try {
			reader = IndexReader.open(indexPath);
		} catch (IOException e) {
			logger.info("创建IndexReader失败,索引目录[" + indexPath + "]",e);
			throw new LuceneException("创建IndexReader失败,索引目录["+ indexPath + "]");
		}
		
		try {
			reader.delete(term);
		} catch (IOException e) {
			throw new LuceneException("删除索引失败 [字段名:" + fileName + " |ID:"+ uniqueId + "]",e);
		}finally{
			if(reader != null){
				try {
					// Closing the reader is what writes the deletions to the index files.
					reader.close();
				} catch (IOException e) {
					if(logger.isDebugEnabled()){
						logger.debug("IndexReader没有关闭",e);
					}
				}
			}
		}
	}

}
