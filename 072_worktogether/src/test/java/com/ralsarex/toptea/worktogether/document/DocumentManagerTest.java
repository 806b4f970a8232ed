package com.ralsarex.toptea.worktogether.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.ralsarex.toptea.test.WebApp;
import com.ralsarex.toptea.worktogether.document.impl.DocumentEntity;
import com.ralsarex.toptea.worktogether.lucene.SearchCenter;
import com.ralsarex.toptea.worktogether.lucene.impl.SearchCenterImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Field;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The jobs of the document manager through the beans of the running application. Each test makes
 * its own words, so hits left in the index folder by another run do not count.
 */
public class DocumentManagerTest {
	private static DocumentManager manager;
	private static SearchCenter searchCenter;

	@BeforeClass
	public static void start() {
		WebApp.start();
		manager = (DocumentManager) WebApp.bean("documentManager");
		searchCenter = (SearchCenter) WebApp.bean("searchCenter");
	}

	/** a document whose text holds word0, with notes.txt holding word1 and paper.pdf holding word2 and word3 */
	private static Document create(String[] w) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		com.lowagie.text.Document d = new com.lowagie.text.Document();
		PdfWriter.getInstance(d, pdf);
		d.open();
		d.add(new Paragraph(w[2] + " " + w[3]));
		d.close();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(body, true, "UTF-8");
		out.print("--B\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"C:\\x\\notes.txt\"\r\n\r\n" + w[1] + " apple\r\n");
		out.print("--B\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"paper.pdf\"\r\n\r\n");
		out.write(pdf.toByteArray());
		out.print("\r\n--B--\r\n");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
		request.setContentType("multipart/form-data; boundary=B");
		request.setContent(body.toByteArray());
		Map data = ((AttachmentUpload) WebApp.bean("attachmentUpload")).parseRequest(request);
		return manager.create(null, DocumentManager.USE_AS_DOCUMENT, null, "admin", null, "plan " + w[0],
				"<p>合作文档 <b>" + w[0] + "</b> pear</p>", null, (List) data.get(AttachmentUpload.ATTACHMENT_PARAM));
	}

	private static String[] words() {
		String[] w = new String[4];
		for (int i = 0; i < w.length; i++)
			w[i] = "w" + i + "x" + System.nanoTime();
		return w;
	}

	/** each hit as documentID/attachment name: summary| */
	private static String hits(List results) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < results.size(); i++) {
			SearchResult r = (SearchResult) results.get(i);
			sb.append(r.getDocumentID()).append('/').append(r.getAttachmentName()).append(": ").append(r.getSummary()).append('|');
		}
		return sb.toString();
	}

	private static boolean stored(Attachment attachment) throws Exception {
		InputStream in = attachment.open();
		if (in != null)
			in.close();
		return in != null;
	}

	@Test
	public void createStoresRowFilesAndIndex() throws Exception {
		String[] w = words();
		String id = create(w).getId();
		assertEquals("<p>合作文档 <b>" + w[0] + "</b> pear</p>",
				WebApp.query("select CAST(TEXT AS VARCHAR2(4000)) TEXT from TF_WT_DOCUMENT where DOCUMENT_ID = ?", id).get(0).get("TEXT"));
		List rows = WebApp.query("select ATTACHMENT_ID, NAME from TF_WT_ATTACHMENT where DOCUMENT_ID = ? order by NAME", id);
		assertEquals(2, rows.size());
		assertEquals("notes.txt", ((Map) rows.get(0)).get("NAME"));
		Document document = (Document) manager.findDocuments(filter(id, null, null)).get(0);
		for (int i = 0; i < 2; i++)
			assertTrue(stored((Attachment) document.getAttachments().get(i)));
		assertEquals(1, searchCenter.search("document.id", id).size());
		assertEquals(2, searchCenter.search("attachment.document.id", id).size());
	}

	@Test
	public void updateFollowsInIndex() throws Exception {
		String[] w = words();
		DocumentEntity old = (DocumentEntity) manager.findDocuments(filter(create(w).getId(), null, null)).get(0);
		DocumentEntity document = (DocumentEntity) old.clone();
		Attachment pdf = (Attachment) document.getAttachments().get(0);
		if (!pdf.getName().equals("paper.pdf"))
			pdf = (Attachment) document.getAttachments().get(1);
		document.removeAttachment(pdf);
		document.setHypertext("<p>changed kiwi" + w[0] + "</p>");
		manager.update(document);
		assertFalse(stored(pdf));
		assertEquals(1, WebApp.query("select 1 from TF_WT_ATTACHMENT where DOCUMENT_ID = ?", document.getId()).size());
		assertEquals(document.getId() + "/null: 标题<plan " + w[0] + ">\nchanged kiwi" + w[0] + "\n|",
				hits(manager.search("kiwi" + w[0])));
		assertEquals("", hits(manager.search(w[2])));
		assertEquals(document.getId() + "/notes.txt: " + w[1] + " apple\n|", hits(manager.search(w[1])));
		// a copy whose text is left as loaded keeps it
		document = (DocumentEntity) ((DocumentEntity) manager.findDocuments(filter(document.getId(), null, null)).get(0)).clone();
		document.setTitle("plan B");
		manager.update(document);
		Map row = WebApp.query("select TITLE, CAST(TEXT AS VARCHAR2(4000)) TEXT from TF_WT_DOCUMENT where DOCUMENT_ID = ?", document.getId()).get(0);
		assertEquals("plan B", row.get("TITLE"));
		assertEquals("<p>changed kiwi" + w[0] + "</p>", row.get("TEXT"));
	}

	@Test
	public void searchByQueryTextAndForm() throws Exception {
		String[] w = words();
		String id = create(w).getId();
		String text = id + "/null: 标题<plan " + w[0] + ">\n合作文档 \n" + w[0] + "\n pear\n|";
		String notes = id + "/notes.txt: " + w[1] + " apple\n|";
		// a query starting with "-" has no keyword for the summary
		assertEquals(text, hits(manager.search("-" + w[1] + " " + w[0])));
		assertEquals(text, hits(manager.search(w[0] + " 合作")));
		assertEquals(notes, hits(manager.search(w[1] + " OR nothing" + w[0])));
		String pdf = id + "/paper.pdf: " + w[2] + " " + w[3] + "\n|";
		assertEquals(pdf, hits(manager.search("\"" + w[2] + " " + w[3] + "\"")));
		assertEquals(pdf, hits(manager.search("\"" + w[2] + "\" \"" + w[3] + "\"")));
		assertEquals("", hits(manager.search("\"" + w[3] + " " + w[2] + "\"")));
		assertEquals(notes, hits(manager.search(w[1], w[1] + " apple", "pear " + w[1], w[0])));
	}

	@Test
	public void findByFilterAndRemove() throws Exception {
		String[] w = words();
		String id = create(w).getId();
		assertEquals(1, manager.findDocuments(filter(null, w[0], "pear")).size());
		assertEquals(0, manager.findDocuments(filter(null, w[0], "kiwi")).size());
		manager.remove(id);
		assertEquals(0, WebApp.query("select 1 from TF_WT_DOCUMENT where DOCUMENT_ID = ?", id).size());
		assertEquals("", hits(manager.search(w[1] + " OR " + w[0])));
		assertEquals("删除doc,标题为:plan " + w[0],
				WebApp.query("select DO_WHAT from TL_TT_LOG where LOG_TYPE = 'document' and OBJECT_ID = ?", id).get(0).get("DO_WHAT"));
	}

	@Test
	public void indexStartsInEmptyFolder() {
		File folder = new File("target/test-home/worktogether/index-" + System.nanoTime());
		folder.mkdirs();
		SearchCenterImpl center = new SearchCenterImpl();
		center.setIndexPath(folder.getPath());
		org.apache.lucene.document.Document entry = new org.apache.lucene.document.Document();
		entry.add(Field.Keyword("document.id", "d1"));
		center.addDocument(entry);
		assertEquals(1, center.search("document.id", "d1").size());
	}

	private static DocumentFilter filter(String id, String title, String text) {
		DocumentFilter filter = new DocumentFilter();
		filter.setId(id);
		filter.setTitle(title);
		filter.setText(text);
		filter.setUsage(DocumentManager.USE_AS_DOCUMENT);
		return filter;
	}
}
