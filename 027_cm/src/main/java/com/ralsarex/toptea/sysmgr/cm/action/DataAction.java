/*
 * Struts dispatch actions that export configuration objects as XML and import them back in two
 * steps. Export resolves MO ids and type names through the injected ConfigManager and renders them
 * with the injected XmlFormat. The chosen ids and types are kept in the session so exportXml can
 * rebuild the same selection. Import first parses XML with XmlParse and stages the sorted results
 * in the session under "inputXmlMap". A later request, inputData or updateConnections, reads that
 * map and applies it through ConfigManager.
 */
package com.ralsarex.toptea.sysmgr.cm.action;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;
import com.ralsarex.toptea.sysmgr.cm.xml.XmlFormat;
import com.ralsarex.toptea.sysmgr.cm.xml.XmlParse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class DataAction extends DispatchAction{

	private static final Category logger = Category.getInstance(DataAction.class);
	
	/**
	 * Both are set through the setters below and are used without null checks, so they must be set
	 * before any dispatch method runs.
	 */
	private ConfigManager cm;
	private XmlFormat xf;
	
	public void setCm(ConfigManager cm){
		this.cm = cm;
	}
	
	public void setXf(XmlFormat xf){
		this.xf = xf;
	}

	
	public ActionForward showXml(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response){	     

		String[] moIds = request.getParameterValues("moId");
		String[] types = request.getParameterValues("type");
		// Only the text "true", in any case, turns sub on; a missing parameter means false.
		boolean sub = "true".equalsIgnoreCase(request.getParameter("sub"));
		
		List l = new ArrayList();
		if( moIds!=null ){
			for(int i=0; i<moIds.length; i++){
				MoInfo mo = cm.findMoById(moIds[i]);
				if( mo!=null ){
					l.add(mo);
				}
			}
			// ownerId is exposed to the page only when exactly one MO id was requested.
			if( moIds.length == 1 ){
				request.setAttribute("ownerId", moIds[0]);
			}
		}
		if( types!=null ){
			for(int i=0; i<types.length; i++){
				try{
					// Each type name is re-decoded from ISO-8859-1 bytes as GB2312 before lookup;
					// if the encoding is unsupported the original string is kept and the error
					// only logged.
					types[i] = new String(types[i].getBytes("8859_1"), "GB2312");
				}
				catch(UnsupportedEncodingException ex){
					logger.error("", ex);
				}
				MetadataInfo meta = cm.findMetadataByType(types[i]);
				if( meta!=null ){
					l.add(meta);
				}
			}
		}
		// Ids and types that match nothing are skipped, so the array may be empty; MOs come before
		// types in the order handed to xf.
		Object[] obj = new Object[l.size()];
		l.toArray(obj);
		String str = xf.toString(obj, sub);
		request.setAttribute("xmlString", str);
		// The already decoded types are stored, which is why exportXml looks them up without
		// decoding again.
		request.getSession().setAttribute("moId", moIds);
		request.getSession().setAttribute("type", types);
		request.setAttribute("sub", request.getParameter("sub") );
		return mapping.findForward("showXml");
	}


	public ActionForward exportXml(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response){
	     

		// Selection comes from the session set by showXml; without a prior showXml both arrays are
		// null and an empty array is passed to xf.
		String[] moIds = (String[])request.getSession().getAttribute("moId");
		String[] types = (String[])request.getSession().getAttribute("type");
		boolean sub = "true".equalsIgnoreCase(request.getParameter("sub"));
		
		List l = new ArrayList();
		if( moIds!=null ){
			for(int i=0; i<moIds.length; i++){
				MoInfo mo = cm.findMoById(moIds[i]);
				if( mo!=null ){
					l.add(mo);
				}
			}
			if( moIds.length == 1 ){
				request.setAttribute("ownerId", moIds[0]);
			}
		}
		if( types!=null ){
			for(int i=0; i<types.length; i++){
				MetadataInfo meta = cm.findMetadataByType(types[i]);
				if( meta!=null ){
					l.add(meta);
				}
			}
		}
		Object[] obj = new Object[l.size()];
		l.toArray(obj);
		String str = xf.toString(obj, sub);
		request.setAttribute("xmlString", str);
		return mapping.findForward("exportXml");
	}	


	public ActionForward showConnections(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response){
	     

		String moId = request.getParameter("moId");
		boolean sub = "true".equalsIgnoreCase(request.getParameter("sub"));
		
		String str = xf.getConnection(moId, sub);
		request.setAttribute("xmlString", str);
		return mapping.findForward("showConnection");
	}


	public ActionForward inputConnections(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response){
	    
		String xml = request.getParameter("xml");
		try{
			// Any exception while parsing leads to the failure page, with the exception and the
			// submitted XML in the request.
			XmlParse xp = new XmlParse(xml);
			ConnectionInfo[] conns = xp.getConnection(cm);
			
			String errorMsg = xp.getErrorMessage();

			Map map = new HashMap();
			map.put("connections", conns);
			map.put("errorMsg", errorMsg);

			// Staged for the confirming updateConnections request, which reads this map without
			// removing it.
			request.getSession().setAttribute("inputXmlMap", map);

			return mapping.findForward("updateConnections");
		}
		catch(Exception ex){
			logger.error("", ex);
			request.setAttribute("exception", ex);
			request.setAttribute("xml", xml);
			return mapping.findForward("failure");
		}
	}	


	public ActionForward updateConnections(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response){
	    
		Map map = (Map)request.getSession().getAttribute("inputXmlMap");
		// Without a prior inputConnections or inputXml in this session there is no map and the
		// failure page is shown.
		if( map==null ){
			return mapping.findForward("failure");
		}
		ConnectionInfo[] conns = (ConnectionInfo[])map.get("connections");
		
		cm.updateConnections(conns);

		return mapping.findForward("inputFinish");
	}

	public ActionForward inputXml(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response){
	    
		String xml = request.getParameter("xml");
		String ownerId = request.getParameter("ownerId");
		try{
			// When no xml parameter is sent, the XML is taken from the multipart upload body
			// instead.
			if (xml == null)
			{
				xml = xmlFileUpload(request);
			}
			XmlParse xp = new XmlParse(xml);
			// A non-empty ownerId selects the owner-specific parse; null or empty uses the plain
			// one.
			if( ownerId!=null && ownerId.length()!=0 ){
				xp.parse(cm, ownerId);
			}
			else{
				xp.parse(cm);
			}
			MetadataInfo[] updateMeta = xp.getUpdateMetadataes();
			MetadataInfo[] createMeta = xp.getCreateMetadataes();
			MetadataInfo[] unchangeMeta = xp.getUnchangeMetadatas();
			
			MoInfo[] updateMo = xp.getUpdateMoes();
			MoInfo[] createMo = xp.getCreateMoes();
			MoInfo[] removeMo = xp.getRemoveMoes();
			MoInfo[] unchangeMo = xp.getUnchangeMoes();
			
			String errorMsg = xp.getErrorMessage();

			// Results are only staged here; nothing is written until inputData runs in the same
			// session.
			Map map = new HashMap();
			map.put("updateMeta", updateMeta);
			map.put("createMeta", createMeta);
			map.put("unchangeMeta", unchangeMeta);
			
			map.put("updateMo", updateMo);
			map.put("createMo", createMo);
			map.put("removeMo", removeMo);
			map.put("unchangeMo", unchangeMo);
			map.put("errorMsg", errorMsg);

			request.getSession().setAttribute("inputXmlMap", map);

			return mapping.findForward("inputData");
		}
		catch(Exception ex){
			logger.error("", ex);
			request.setAttribute("exception", ex);
			request.setAttribute("xml", xml);
			return mapping.findForward("failure");
		}
	}

	public ActionForward inputData(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response){
	    
		Map map = (Map)request.getSession().getAttribute("inputXmlMap");
		if( map==null ){
			return mapping.findForward("failure");
		}
		MetadataInfo[] updateMeta = (MetadataInfo[])map.get("updateMeta");
		MetadataInfo[] createMeta = (MetadataInfo[])map.get("createMeta");
		
		MoInfo[] updateMo = (MoInfo[])map.get("updateMo");
		MoInfo[] createMo = (MoInfo[])map.get("createMo");
		MoInfo[] removeMo = (MoInfo[])map.get("removeMo");
		
		// The map is removed before applying, so a repeated submit finds nothing and goes to
		// failure.
		request.getSession().removeAttribute("inputXmlMap");

		// Maps caption to failure message; two failures with the same caption keep only the last
		// message.
		Map m = new HashMap();

		// Metadata updates and creates run before any MO change, then MO removes, updates and
		// creates in that order; a failing item is recorded and the loop goes on with the next.
		if( updateMeta!=null ){
			for(int i=0; i<updateMeta.length; i++){
				try{
					cm.updateMetadata(updateMeta[i]);
				}
				catch(UpdateException ex){
					logger.error("", ex);
					m.put(updateMeta[i].getCaption(), ex.getMessage());
				}
			}
		}

		if( createMeta!=null ){
			for(int i=0; i<createMeta.length; i++){
				try{
					cm.createMetadata(createMeta[i]);
				}
				catch(UpdateException ex){
					logger.error("", ex);
					m.put( createMeta[i].getCaption(), ex.getMessage());
				}
			}
		}

		if( removeMo!=null ){
			for(int i=0; i<removeMo.length; i++){
				// Removals go by dot id and are not wrapped in the UpdateException handler.
				cm.removeMo(removeMo[i].getDotId());
			}
		}

		if( updateMo!=null ){
			for(int i=0; i<updateMo.length; i++){
				try{
					cm.updateMo(updateMo[i]);
				}
				catch(UpdateException ex){
					logger.error("", ex);
					m.put(updateMo[i].getCaption(), ex.getMessage());
				}
			}
		}

		if( createMo!=null ){
			for(int i=0; i<createMo.length; i++){
				try{
					cm.createMo(createMo[i]);
				}
				catch(UpdateException ex){
					logger.error("", ex);
					m.put(createMo[i].getCaption(), ex.getMessage());
				}
			}
		}


		request.setAttribute("failMap", m);

		return mapping.findForward("inputFinish");
	}
	/**
	 * 从文件上传中得到内容
	 */
	private String xmlFileUpload(HttpServletRequest request)
	{
		// Read first because the part boundary used to cut out the file content is taken from it.
		String contentType = request.getContentType();
		InputStream inputStream = null;
		StringBuffer dataStr = null;
		String resultStr = "";
		try
		{
			// The whole body is read line by line and rejoined with CRLF, so every line ends in
			// "\r\n".
			dataStr = new StringBuffer();
			inputStream = request.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String fstr = bufferedReader.readLine();
			while (fstr != null)
			{
				dataStr.append(fstr);
				dataStr.append("\r\n");
				fstr = bufferedReader.readLine();
			}
			bufferedReader.close();
			inputStreamReader.close();
			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
		if (dataStr.length() > 0)
		{
			String split = "boundary=";
			// For a content type ending in "boundary=XYZ" the delimiter is "--XYZ".
			String splitStr = "--" + contentType.substring(contentType.indexOf(split) + split.length());
			// Element 1 is the text after the first part's Content-Disposition header, so only the
			// first form part is used.
			String[] formFileds = dataStr.toString().split("Content-Disposition: form-data; ");
			// Skipping three newlines passes the rest of the disposition line, the part's
			// Content-Type line and the blank line. For 'name="f";
			// filename="a.xml"\r\nContent-Type: text/xml\r\n\r\n<a/>\r\n--XYZ--' the substring
			// starts at "\n<a/>", the cut at "--XYZ" leaves "\n<a/>\r\n", and trim returns "<a/>".
			int[] index = new int[]
			{ -1, 0, 0, 0 };
			index[1] = formFileds[1].indexOf("\n", index[0]);
			index[2] = formFileds[1].indexOf("\n", index[1] + 1);
			index[3] = formFileds[1].indexOf("\n", index[2] + 1);
			resultStr = formFileds[1].substring(index[3]);
			int endIndex = resultStr.indexOf(splitStr);
			resultStr = resultStr.substring(0, endIndex);
		}
		// With an empty body nothing is cut and the result is empty.
		return resultStr.trim();
	}
}
