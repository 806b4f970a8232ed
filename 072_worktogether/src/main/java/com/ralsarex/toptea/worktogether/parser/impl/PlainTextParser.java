/*
 * Reads a text stream line by line and joins the lines with "\n". Line ends of "\r\n" or "\r"
 * become "\n", and a newline is added after the last line, so "a\r\nb" gives "a\nb\n".
 */
package com.ralsarex.toptea.worktogether.parser.impl;

import com.ralsarex.toptea.worktogether.parser.ParseException;
import com.ralsarex.toptea.worktogether.parser.Parser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 
 * <p>简单的纯文本文件(*.txt)提取，逐行读入</p>
 */
public class PlainTextParser extends AbstractParser{

	public String parse(InputStream in) {
        // No charset is given, so the platform's default encoding decodes the bytes.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));        
        StringBuffer content = new StringBuffer();
        String line = "";
        while(true){
        	try {
				line = br.readLine();
			} catch (IOException e) {
				throw new ParseException("解析文本文件失败",e);
			}                
                // readLine returns null at end of stream, so an empty stream gives "". Unlike
                // PdfParser, the stream is left open.
                if(line == null){
                    break;
                }
                content.append(line);
                content.append("\n");
        }
		
		return content.toString();
	}

	
	public static void main(String[] args) throws FileNotFoundException {
        Parser parser = new PlainTextParser();
        InputStream in  = new FileInputStream("C:\\Documents and Settings\\sampleuser\\桌面\\tt.txt");
        System.out.println(parser.parse(in));
    }

}
