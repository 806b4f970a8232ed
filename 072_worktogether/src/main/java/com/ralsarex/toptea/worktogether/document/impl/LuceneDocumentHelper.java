/*
 * Turns documents and their attachments into Lucene index entries and runs keyword searches over
 * them through a SearchCenter. Each document yields one entry of type document, holding its title
 * and the plain text parsed from its HTML. Each attachment the parser accepts yields one entry of
 * type attachment, tied to its document by attachment.document.id. createNewEntry adds all
 * entries, updateEntry replaces the document entry and adds or removes only the attachment entries
 * whose ids changed, and removeEntry drops both kinds by document id. Searches run a Lucene query
 * over the contents field and wrap each hit as a DocumentSearchResult, which builds a summary
 * around the first keyword.
 */
package com.ralsarex.toptea.worktogether.document.impl;

import com.ralsarex.toptea.worktogether.document.Attachment;
import com.ralsarex.toptea.worktogether.document.Document;
import com.ralsarex.toptea.worktogether.document.LuceneConstants;
import com.ralsarex.toptea.worktogether.document.SearchResult;
import com.ralsarex.toptea.worktogether.lucene.LuceneException;
import com.ralsarex.toptea.worktogether.lucene.QueryStringParser;
import com.ralsarex.toptea.worktogether.lucene.SearchCenter;
import com.ralsarex.toptea.worktogether.parser.CompositeParser;
import com.ralsarex.toptea.worktogether.parser.ParseException;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Field;

public class LuceneDocumentHelper extends LuceneConstants {

	/**
	 * The double-quote character, used to strip the quotes from a phrase keyword.
	 */
	private static final String QUOT = String.valueOf((char) 34);
    private Log logger = LogFactory.getLog(getClass());
	/**
	 * The inner DocumentSearchResult also uses this parser, to parse attachment files again when
	 * it builds summaries.
	 */
	private CompositeParser parser;
	private SearchCenter searchCenter;

	public void setParser(CompositeParser parser) {
		this.parser = parser;
	}

	public void setSearchCenter(SearchCenter searchCenter) {
		this.searchCenter = searchCenter;
	}

	/**
	 * Builds the document's entry first, then one for each attachment. An attachment that yields
	 * null or throws is left out, and the failure is logged at info level, so one bad file does
	 * not stop the rest from being indexed.
	 */
	private List getLuceneDocuments(Document document) {

		List result = new ArrayList();
		org.apache.lucene.document.Document lucene = parseDocument(document);
		result.add(lucene);

		List attachments = document.getAttachments();

		Iterator it = attachments.iterator();
		while (it.hasNext()) {
			Attachment attachment = (Attachment) it.next();
			try {
			    lucene = parseAttachment(attachment, document);
			    if (lucene == null)
			        continue;
			    result.add(lucene);
			} catch (Exception e) {
				logger.info(new StringBuffer("无法产生该附件")
				                                        .append(attachment.getName())
				                                        .append("的索引！").toString());
			}
		}

		return result;
	}

	/**
	 * 从Document中分析出index域
	 *
	 * @param document
	 * @return Lucene Document
	 */
	private org.apache.lucene.document.Document parseDocument(Document document) {

		org.apache.lucene.document.Document lucene
		                    = new org.apache.lucene.document.Document();

		// The field kinds follow Lucene's rules: UnIndexed is stored but not searchable, Keyword
		// is searchable as one untokenized term, and Text is tokenized, searchable and stored.
		lucene.add(Field.UnIndexed("type", "document"));

		lucene.add(Field.Keyword("document.id", document.getId()));

		// contents starts with the title wrapped in 标题<...>, so titles can be searched. A title of
		// Plan gives 标题<Plan>, then a newline, then the plain text parsed from the HTML, and a
		// blank title is first replaced with 无标题.
		StringBuffer sb = new StringBuffer("标题<");
		String title = document.getTitle();
		if(title == null || title.trim().length() == 0) {
			title = "无标题";
		}
		sb.append(title).append(">").append("\n");


		if (document.getHypertext() != null) {
			try {
				// The HTML is encoded as UTF-8 and handed to the parser under the name .html. On
				// ParseException only the title line is indexed.
				String plainText = parser.parse(".html",new ByteArrayInputStream(document.getHypertext().getBytes(Charset.forName("UTF-8"))));
				sb.append(plainText);
			} catch (ParseException e) {
				logger.info(new StringBuffer("无法解析文档HTML内容[documentID = ").append(document.getId()).append("]").toString(), e);
			}
		}


		// Stored as Text, so DocumentSearchResult can read contents back for its summaries.
		lucene.add(Field.Text("contents", sb.toString()));

		lucene.add(Field.UnIndexed("document.title", title));

		return lucene;
	}

	/**
	 * 从Attachment中分析出附件的index域
	 *
	 * @param attachment
	 * @param doc 附件所属的文档
	 * @return Lucene Document
	 */
	private org.apache.lucene.document.Document parseAttachment(Attachment attachment, Document doc) {
		// Returns null when the parser does not accept the file name, when opening throws
		// IOException or gives null, or when parsing throws ParseException, because the entry is
		// built only after parsing succeeds.
		org.apache.lucene.document.Document lucene = null;
		try {
		    if (parser.accepts(attachment.getName())) {
		    	InputStream in = null;
			    try {
			        in = attachment.open();
			    } catch (IOException e) {
			        //如果找不到附件，不对此文档进行索引
			        return null;
			    }
			    if (in == null)
			        return null;
			    String content;
			    try {
			        content = parser.parse(attachment.getName(), in );
			    } finally {
			        // The stream is closed whether or not parsing succeeds.
			        BeanUtil.closeResource(in);
			    }
	        	lucene = new org.apache.lucene.document.Document();
	        	lucene.add(Field.UnIndexed("type", "attachment"));
	        	lucene.add(Field.Keyword("attachment.document.id", doc.getId()));
	        	lucene.add(Field.Keyword("attachment.id", attachment.getId()));
	        	// The path is stored so that search results can reopen the file; this cast
	        	// requires an AttachmentEntity.
	        	lucene.add(Field.UnIndexed("attachment.path", ((AttachmentEntity) attachment).getAttachmentPath()));
	        	lucene.add(Field.UnIndexed("attachment.name", attachment.getName()));
	        	// Attachment text is indexed but not stored, which is why
	        	// DocumentSearchResult.getSummary reads the file again.
	        	lucene.add(Field.UnStored("contents", content));
		    }
		} catch (ParseException e) {
			if(logger.isDebugEnabled()) {
			    logger.debug(new StringBuffer("无法解析附件[").append(attachment.getName()).append("]").toString(), e);
			}
			return lucene;
		}

		return lucene;
	}

	public void createNewEntry(Document document) {

		List luceneDocuments = getLuceneDocuments(document);

		for (int i = 0; i < luceneDocuments.size(); i++) {
			org.apache.lucene.document.Document luceneDocument
			    = (org.apache.lucene.document.Document) luceneDocuments.get(i);

			// Each entry is added on its own, so a LuceneException on one is logged only at debug
			// level and does not stop the others.
			try {
				searchCenter.addDocument(luceneDocument);
			} catch (LuceneException e) {
				if(logger.isDebugEnabled()) {
				    logger.debug(new StringBuffer("添加文档的索引未成功 [ documentID = ")
				                                        .append(document.getId())
				                                        .append("]").toString());
				}
			}
		}
	}

	public void updateEntry(Document document) {

		try {

			// matches only feeds the duplicate warning; removeIndex below drops every entry with
			// this document id, duplicates included.
			List matches = searchCenter.search("document.id", document.getId());
			if(matches.size() > 1) {
				logger.warn(new StringBuffer("索引中存在对Document的重复入口 [ documentId = ")
				                                    .append(document.getId())
				                                    .append("],将被删除").toString());
			}

			searchCenter.removeIndex("document.id", document.getId());

			List attachments = document.getAttachments();

			// Each match is an Object[] whose element 0 is the Lucene document, the same shape
			// that luceneSearch reads.
			matches = searchCenter.search("attachment.document.id", document.getId());

			List deletion = new ArrayList();
			List news = new ArrayList();
			// Indexed attachment ids missing from the current list are marked for removal, and
			// current attachments with no indexed entry are queued as new. For indexed [a,b] and
			// current [b,c], deletion is [a] and news holds c, while b keeps its old entry
			// unchanged.
			for (int i = 0; i < matches.size(); i++) {
				org.apache.lucene.document.Document match = (org.apache.lucene.document.Document) ((Object[]) matches.get(i))[0];
				String id = match.get("attachment.id");
			    boolean exists = false;
				for (int j = 0; j < attachments.size(); j++) {
					Attachment attachment = (Attachment) attachments.get(j);
					if (id.equals(attachment.getId())) {
						exists = true;
					}
				}
				if (!exists) {
					deletion.add(id);
				}

			}

			for (int i = 0; i < attachments.size(); i++) {
				Attachment attachment = (Attachment) attachments.get(i);

				boolean exists = false;
				for (int j = 0; j < matches.size(); j++) {
					String id =
						((org.apache.lucene.document.Document) ((Object[]) matches.get(j))[0]).get("attachment.id");
					if (id.equals(attachment.getId())) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					news.add(attachment);
				}

			}

			for (int i = 0; i < deletion.size(); i++) {
				String id = (String) deletion.get(i);
				searchCenter.removeIndex("attachment.id", id);
			}

			// The document entry is re-added from the document's current state, after the old
			// entry was removed above.
			searchCenter.addDocument(parseDocument(document));

			for (int i = 0; i < news.size(); i++) {
				Attachment newOne = (Attachment) news.get(i);
				org.apache.lucene.document.Document attachmentDocument = parseAttachment(newOne,document);
				//找不到附件时不建立索引
				if (attachmentDocument != null) {
					searchCenter.addDocument(attachmentDocument);
				}
			}

		} catch (LuceneException e) {
			// A LuceneException ends the update at whatever step raised it, and removals already
			// made stay in effect; the error is logged at info level only.
			logger.info(new StringBuffer("更新文档的索引失败 [documentID = ")
			                                     .append(document.getId())
			                                     .append("]").toString(),
					e);
		}
	}

	/**
	 * 从Lucene中删除文档及其附件的索引
	 *
	 * @param document
	 */
	public void removeEntry(Document document) {
	    String documentID = document.getId();
		try {
			// Removes the document entry, then every attachment entry linked by
			// attachment.document.id; if the first call fails, the second is skipped.
			searchCenter.removeIndex("document.id", documentID);
			searchCenter.removeIndex("attachment.document.id", documentID);
		} catch (LuceneException e) {
			logger.info(new StringBuffer("删除文档的索引失败 [documentID = ")
			                                    .append(document.getId())
			                                    .append("]").toString(),
					e);
		}
	}

	/**
	 * 按所提供的四部分搜索Lucene
	 *
	 * @param strAll
	 * @param strWhole
	 * @param strAny
	 * @param strNone
	 * @return 搜索到的结果列表
	 */
	public List search(String strAll, String strWhole, String strAny, String strNone) {
		String query = QueryStringParser.parse(strAll, strWhole, strAny, strNone);
		return luceneSearch(query);
	}


	/**
	 * 从杂乱的串当中搜索
	 *
	 * @param queryString
	 * @return
	 */
	public List search(String queryString) {
		String query = QueryStringParser.parse(queryString);
		return luceneSearch(query);
	}


	private List luceneSearch(String luceneQueryString) {

		// Only the first whitespace-separated token can become a keyword. A leading + is dropped
		// along with any surrounding quotes, so +"report" gives report. A first token of OR or one
		// starting with - gives no keyword, and so does an empty query.
		StringTokenizer tokenizer = new StringTokenizer(luceneQueryString);
		List strings = new ArrayList();
		if(tokenizer.hasMoreTokens()) {
			String current = tokenizer.nextToken();
			if(current.startsWith("+")) {
				String next = current.substring(1);
				//去掉短语两端的引号
				if(next.startsWith(QUOT)) {
					next = next.substring(1);
					if(next.endsWith(QUOT)) {
						next = next.substring(0, next.length() - 1);
					}
				}
				strings.add(next);
			} else if(current.equals("OR") || current.startsWith("-")) {

			} else {
				strings.add(current);
			}
		}

		String[] keywords = new String[strings.size()];
		strings.toArray(keywords);

		List results = new ArrayList();
		try {
			// The full query string, not just the keyword, is run against the contents field; each
			// hit pairs the Lucene document with a Float score.
			List result = searchCenter.search("contents", luceneQueryString);
			for(int i = 0; i < result.size(); i++) {
				Object[] resultArray = (Object[]) result.get(i);
				org.apache.lucene.document.Document document =
					(org.apache.lucene.document.Document) resultArray[0];
				float score = ((Float) resultArray[1]).floatValue();
				SearchResult searchResult = new DocumentSearchResult(document, score, keywords);
				results.add(searchResult);
			}

			return results;
		} catch (LuceneException e) {
			// A failed search is logged at debug level and yields an empty list.
			if(logger.isDebugEnabled()) {
			    logger.debug("搜索文档的索引失败", e);
			}
		}

		return results;

	}

  /**
   * An inner, non-static class, so summaries can use the outer helper's parser. keywords holds at
   * most one word, the one luceneSearch took from the query.
   */
  public class DocumentSearchResult implements SearchResult {

    private org.apache.lucene.document.Document document;
    private float score;
    private String[] keywords;
    private static final int SUMMARY_COVERAGE = 60;

    public DocumentSearchResult(org.apache.lucene.document.Document document,
                                float score,
                                String[] words) {

      this.document = document;
      this.keywords = words;
      this.score = score;
    }

    public boolean isAttachment(){
      // Every entry this helper builds stores type as either document or attachment.
      if(document.get("type").equals("attachment")){
        return true;
      }else{
        return false;
      }
    }

    public String getDocumentID() {
      if(isAttachment()){
          return document.get("attachment.document.id");
      }else{
          return document.get("document.id");
      }
    }

    public String getSummary() {
        //take SUMMARY_COVERAGE chars around the first matched keyword
        String contents = null;
        // Attachment text is not stored in the index, so it is parsed again from the stored path.
        // A missing file gives a null summary, while a ParseException from parse propagates out of
        // this method.
        if(isAttachment()){
                String path = document.get("attachment.path");
                InputStream in = null;
                try{
                    in = new FileInputStream(new File(path));
                }catch(FileNotFoundException e){
                    return null;
                }
                try {
                    contents = parser.parse(getAttachmentName(),in);
                } finally {
                    BeanUtil.closeResource(in);
                }
        }else{
                contents = document.get("contents");
        }
        return getSummary(contents, keywords);
    }

    private String getAttachmentPath(String attachmentID,String attachmentName){
                StringBuffer sb = new StringBuffer(DocumentManagerImpl.formalRepository);
                sb.append(File.separator).append(attachmentID).append(".").append(attachmentName);
                return sb.toString();
    }

    public String getAttachmentID() {
        return document.get("attachment.id");
    }

    public String getAttachmentName(){
        return document.get("attachment.name");
    }

    public String getDocumentTitle(){
        return document.get("document.title");
    }

    /**
     * Cuts up to 60 chars on each side of the first keyword; a keyword at index 100 in 130 chars
     * gives substring(40,130). If the keyword is absent, indexOf is -1 and the result is the first
     * 59 chars, as it is when keywords is empty.
     */
    private String getSummary(String contents, String[] keywords){
      // Only the first keyword is looked for, with a case-sensitive String.indexOf.
      int position = keywords.length == 0 ? -1 : contents.indexOf(keywords[0]);
      int start = position - SUMMARY_COVERAGE;
      int stop = position + SUMMARY_COVERAGE;
      if(start < 0){
	start = 0;
      }
      if(stop > contents.length()){
	stop = contents.length();
      }
      return contents.substring(start, stop);
    }

    public float getScore() {
      return score;
    }

    public String toString() {

      StringBuffer buffer = new StringBuffer();

      buffer.append("[DocumentSearchResult:");
      buffer.append(" document: ");
      buffer.append(document.toString());
      buffer.append(" score: ");
      buffer.append(score);
      buffer.append("]");

      return buffer.toString();
    }
  }
}
