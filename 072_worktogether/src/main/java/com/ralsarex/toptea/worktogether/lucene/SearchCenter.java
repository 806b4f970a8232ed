package com.ralsarex.toptea.worktogether.lucene;

import java.util.List;

import org.apache.lucene.document.Document;

/**
 * 提供lucene搜索和索引的操作
 *
 */
public interface SearchCenter {
    /**
     * <p>
     * 在指定的索引中对指定的域进行搜索,所有的搜索结果都是基于score大小排序的，即，
     * 搜索结果越精确，返回的结果排在越前面。
     * </p>
     * 
     * 例如：
     * <pre><code>
     * SearchCenterImpl test = new SearchCenterImpl();
     * test.setIndexPath(args[0]);
     * String field = "contents";
     * String keyWord = "test";
     * List result = test.search(field,keyWord);
     * for(int i=0;i<result.size();i++){
     *     Object[] obj = (Object[])result.get(i);
     *     Document doc = (Document)obj[0];
     *     System.out.println("搜索结果　"+doc.get("label"));
     * }
     * </code></pre>
     * 
     * @param fieldName 需要搜索的域名
     * @param keyWord   关键字
     * @return  一个List，List的每一个元素都是一个Object[]，
     * 			其中Object[0]表示每一条搜索结果对应的Document，
     * 			Object[1]表示该搜索结果的score
     */
	public List search(String fieldName, String keyWord);
	/**
	 * 在指定的索引中对指定的多个域进行搜索
	 * @param fieldNames 需要搜索的域名
	 * @param keyWord	关键字
	 * @return  一个List，List的每一个元素都是对应域的搜索结果List，
     * 			其格式与search(String, String)的返回值相同
	 */
	public List search(String[] fieldNames, String keyWord);
	/**
	 * 创建索引
	 * @param doc 待加入索引的Document
	 */
	public void addDocument(Document doc);
	/**
	 * 从索引中删除指定的Document
	 * @param fileName 
	 * @param uniqueId
	 */
	public void removeIndex(String fileName, String uniqueId);
}
