/*
 * Extracts plain text from a PDF stream with PDFBox. It parses the stream, decrypts the document
 * when it is marked as encrypted, then writes the text into a StringWriter through
 * PDFTextStripper. The document and the caller's input stream are both closed in finally, whether
 * or not extraction succeeds. I/O, cryptography and password failures each become a ParseException
 * with their own message. main prints the text of a local file.
 */
package com.ralsarex.toptea.worktogether.parser.impl;

import com.ralsarex.toptea.worktogether.parser.ParseException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.pdfbox.encryption.DecryptDocument;
import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

/**
 * <p>
 * 使用PdfBox组件，<code>http://www.pdfbox.org/</code>可以从*.pdf文档中获取文本字符串
 * <code>http://www.pdfbox.org/</code>
 * </p>
 */
public class PdfParser extends AbstractParser {

	public String parse(InputStream in) {
		PDDocument pdfDocument = null;
		try {
			
			PDFParser parser = new PDFParser(in);
			parser.parse();

			pdfDocument = parser.getPDDocument();

			// document is encrypted.
			if (pdfDocument.isEncrypted()) {
				// try and decrypt the document with the default password
				DecryptDocument decryptor = new DecryptDocument(pdfDocument);

				// Decryption must finish before the stripper reads the document. A rejected
				// password surfaces as the InvalidPasswordException handled below.
				decryptor.decryptDocument("");
			}

			StringWriter writer = new StringWriter();
			PDFTextStripper stripper = new PDFTextStripper();
			// The text of the pages is written in page order into the in-memory writer.
			stripper.writeText(pdfDocument, writer);

			String text = writer.toString();
			writer.close();

			return text;
		} catch (IOException e) {
			throw new ParseException("从流中读入数据错误",e);
		} catch (CryptographyException e) {
			throw new ParseException("无法解密该流中的数据，算法错误",e);

		}catch (InvalidPasswordException e) {
			throw new ParseException("该文档已经被加密,默认密码无法通过",e);
		}finally{
			if (pdfDocument != null) {
				try {
					pdfDocument.close();
				} catch (IOException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("pdfDocument未关闭"+ e.getMessage());
					}
				}
			}
			
			// The caller's stream is closed here as well, so it cannot be read again after parse
			// returns.
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("输入流未关闭" + e.getMessage());
					}
				}
			}
		}
	}
	
	public static void main(String[] args) throws FileNotFoundException {
	    PdfParser parser = new PdfParser();
	    InputStream in  = new FileInputStream("C:\\Documents and Settings\\sampleuser\\桌面\\MythManMonth.pdf");
	    System.out.println(parser.parse(in));
	}

}
