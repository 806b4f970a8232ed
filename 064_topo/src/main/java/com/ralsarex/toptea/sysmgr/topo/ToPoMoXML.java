/*
 * Saves, deletes and reads per-chart .xml and .vml files in a vml directory one level above the
 * classpath root. Each method rejects a file name containing a slash or backslash, builds the
 * path, and hands the reading and writing to EditXML in GB2312. Errors are logged and never
 * thrown, so a caller sees only a missing effect or an empty string.
 */
package com.ralsarex.toptea.sysmgr.topo;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 保存去除拓扑图的图片。
 * 
 */
public class ToPoMoXML{
	
	private EditXML ex = new EditXML();
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Throws IllegalArgumentException for null or any path separator; every caller catches and
	 * logs it like any other failure.
	 */
	private static String checkFileName(String fileName) {
		if (fileName == null || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0) {
			throw new IllegalArgumentException("invalid file name: " + fileName);
		}
		return fileName;
	}

	/** 相对于类路径根目录的位置，如 "../vml/..." */
	private URL getURL( String s ) throws Exception {
		// Resolves s against the classpath root URL, e.g. ../vml/7.xml against .../classes/ gives
		// .../vml/7.xml.
		return new URL( this.getClass().getClassLoader().getResource(""), s );
	}


	public void saveXMLFile( String fileName, String content ){
		try{
			URL url1 = this.getClass().getClassLoader().getResource("");
			File dir = new File( url1.toURI().getPath() + "../vml/" );
			if( !dir.exists() ){
				// mkdir creates only the last directory, so the classpath root's parent must
				// already exist.
				dir.mkdir();
			}
	
			File f = new File( url1.toURI().getPath() + "../vml/" + checkFileName( fileName ) + ".xml" );
			if( !f.exists() ){
				// The empty file is created first, and saveNewXML then replaces its content.
				f.createNewFile();
			}
	
			//保存XML文件
			ex.saveNewXML( f.getPath(),content );
		} catch (Exception e){
			logger.error("ToPoMoXML.saveXMLFile:"+e.getMessage());
		}			
	}
	
	
	public void saveVMLFile( String fileName, String content ){
		try{
			URL url1 = this.getClass().getClassLoader().getResource("");
			File dir = new File( url1.toURI().getPath() + "../vml/" );
			if( !dir.exists() ){
				dir.mkdir();
			}
	
			File f = new File( url1.toURI().getPath() + "../vml/" + checkFileName( fileName ) + ".vml" );
			if( !f.exists() ){
				f.createNewFile();
			}
	
			//保存VML文件
			ex.saveNewXML( f.getPath(), content );
		} catch (Exception e){
			logger.error("ToPoMoXML.saveXMLFile:"+e.getMessage());
		}			
	}

	
	
	public void removeVMLFile( String fileName ){
		String s = "../vml/" + fileName + ".vml";
		try{
			// The check runs before the path built above is used, so a rejected name reaches no
			// file.
			checkFileName( fileName );
			URL url1 = getURL( s );
			File f = new File( url1.toURI().getPath() );
				
			if( f.exists() ){
				f.delete();
			}
		} catch( Exception ex ){
			logger.error("ToPoMoXML.removeVMLFile:"+ex.getMessage());						
		}
	}
	
	
	public void removeXMLFile( String fileName ){
		String s = "../vml/" + fileName + ".xml";
		try{
			checkFileName( fileName );
			URL url1 = getURL( s );
			File f = new File( url1.toURI().getPath() );
				
			if( f.exists() ){
				f.delete();
			}
		} catch( Exception ex ){
			logger.error("ToPoMoXML.removeXMLFile:"+ex.getMessage());						
		}
	}
	
	
	public String getXMLById(String id){
		String xml = "";
		String s = "../vml/" + id + ".xml";
		try{
			checkFileName( id );
			URL url1 = getURL( s );
			// Read failures inside getStringByXMLFile are swallowed there and return an empty
			// string or null, so they produce no log entry here.
			xml = ex.getStringByXMLFile( url1.toURI().getPath() );
		} catch( Exception ex ){
			logger.error("ToPoMoXML.getXMLById:"+ex.getMessage());						
		}
		return xml;
	}
	
	
	
	
	public String getVMLById(String id){
		String vml = "";
		String s = "../vml/" + id + ".vml";
		try{
			checkFileName( id );
			URL url1 = getURL( s );
			vml = ex.getStringByXMLFile( url1.toURI().getPath() );
		} catch( Exception ex ){
			logger.error("ToPoMoXML.getVMLById:"+ex.getMessage());						
		}
		return vml;
	}
	
}
