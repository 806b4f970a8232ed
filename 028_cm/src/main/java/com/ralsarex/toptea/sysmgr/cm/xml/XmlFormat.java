/*
 * Turns MOs, their connections and type metadata into DOM documents under one sysmgr root, and
 * serializes them to indented GB2312 text. The public entry points build a document with format or
 * formatConnection and pass it to serialize. getElementByMo and getElementByType each build one
 * element and, when asked, recurse into children fetched from the ConfigManager given to setCm.
 * Nested elements are built with hasParent true, so owner and extend links appear only on
 * top-level elements, where nesting cannot express them.
 */
package com.ralsarex.toptea.sysmgr.cm.xml;

import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MethodMetadata;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.StatisticMetadata;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlFormat {
	private static final Category logger = Category.getInstance(XmlFormat.class);

	/**
	 * Source for child MOs, connection endpoints and subtypes. It is null until setCm, so
	 * formatConnection and any formatSub path fail with a NullPointerException before injection.
	 */
	private ConfigManager cm = null;

	/**
	 * Returns null when serialization fails.
	 */
	public String toString(Object[] objects, boolean formatSub) {
		Document doc = format(objects, formatSub);
		return serialize(doc);
	}

	private String serialize(Document doc) {
		try {
			StringWriter sw = new StringWriter();
			// The third argument turns on indenting; the encoding name is written into the XML
			// declaration.
			OutputFormat xmlFormat = new OutputFormat("xml", "GB2312", true);
			XMLSerializer xmlSerializer = new XMLSerializer(xmlFormat);
			xmlSerializer.setOutputCharStream(sw);
			xmlSerializer.serialize(doc);
			String xml = sw.toString();
			sw.close();
			return xml;
		}
		catch (IOException ex) {
			logger.error("", ex);
		}

		// Reached only after an IOException has been logged, so callers get null instead of text.
		return null;
	}

	public String getConnection(String moId, boolean getSub) {
		Document doc = formatConnection(moId, getSub);

		return serialize(doc);
	}

	public Document formatConnection(String moId, boolean getSub) {
		Document doc = new DocumentImpl();
		Element root = doc.createElement("sysmgr");
		doc.appendChild(root);

		// With no MO and no subtree requested there is nothing to collect, so an empty sysmgr root
		// is returned.
		if(moId == null && !getSub)
			return doc;

		// Kept in a HashSet, so connections equal under ConnectionInfo's equals are written once
		// even when several walked MOs hold them.
		Set connections = new HashSet();
		// A null id starts from the MOs the manager returns for a null owner, and walks each one
		// with the getSub flag.
		if(moId == null) {
			MoInfo[] mo = cm.findMoByOwnerMo(null);
			for(int i = 0; i < mo.length; i++)
				formatConnection(connections, mo[i], getSub);
		}
		else {
			MoInfo mo = cm.findMoById(moId);
			// An unknown id yields an empty root instead of an error.
			if(mo != null) formatConnection(connections, mo, getSub);
		}

		Iterator iter = connections.iterator();
		while(iter.hasNext()) {
			ConnectionInfo item = (ConnectionInfo) iter.next();
			MoInfo fromMo = cm.findMoById(item.getFromMoId());
			MoInfo toMo = cm.findMoById(item.getToMoId());
			// Skips connections whose endpoint no longer resolves, or whose two ends resolve to
			// the same MoInfo object.
			if(fromMo == null || toMo == null || fromMo == toMo)
				continue;

			Element e = doc.createElement("connection");
			// Each end is written by dn when that is non-empty and by id otherwise, so a reader
			// must accept either fromDn or fromId, and either toDn or toId.
			if(fromMo.getDn() != null && fromMo.getDn().length() > 0) {
				e.setAttribute("fromDn", fromMo.getDn());
			}
			else
				e.setAttribute("fromId", item.getFromMoId());

			if(toMo.getDn() != null && toMo.getDn().length() > 0) {
				e.setAttribute("toDn", toMo.getDn());
			}
			else
				e.setAttribute("toId", toMo.getId());

			// Direction and type codes are used as indexes into the string tables, so they must
			// lie inside those arrays or an ArrayIndexOutOfBoundsException escapes.
			e.setAttribute("direction", ConnectionInfo.STRING_DIRECTION[item.getDirection()]);
			e.setAttribute("type", ConnectionInfo.STRING_TYPE[item.getConnectionType()]);
			e.setAttribute("name", item.getName());
			root.appendChild(e);
		}
		return doc;
	}

	/**
	 * Adds the MO's connections except attribute-dependency ones to the shared set. If getSub is
	 * set, it then recurses depth-first through the owned MOs, so the set ends up holding the
	 * whole subtree's connections.
	 */
	private void formatConnection(Set connections, MoInfo mo, boolean getSub) {
		Iterator iter = mo.getConnections().iterator();
		while(iter.hasNext()) {
			ConnectionInfo item = (ConnectionInfo) iter.next();
			if(item.getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND)
				connections.add(item);
		}
		if(getSub) {
			MoInfo[] sub = cm.findMoByOwnerMo(mo.getId());
			for(int i = 0; i < sub.length; i++)
				formatConnection(connections, sub[i], getSub);
		}
	}

	/**
	 * Entries that are neither MoInfo nor MetadataInfo are skipped without notice; each accepted
	 * entry becomes a top-level child with hasParent false.
	 */
	public Document format(Object[] objects, boolean formatSub) {
		Document doc = new DocumentImpl();
		Element root = doc.createElement("sysmgr");
		doc.appendChild(root);

		for(int i = 0; i < objects.length; i++) {
			if(objects[i] instanceof MoInfo) {
				Element e = getElementByMo((MoInfo) objects[i], doc, false, formatSub);
				if(e != null) root.appendChild(e);
			}
			else if(objects[i] instanceof MetadataInfo) {
				Element e = getElementByType((MetadataInfo) objects[i], doc, false, formatSub);
				if(e != null) root.appendChild(e);
			}
		}
		return doc;
	}

	/**
	 * For example, formatting MO A with formatSub gives an mo element for A that carries ownerId
	 * when A has an owner. Inside it sits an mo element for each MO that A owns, and these have no
	 * ownerId, because the enclosing element already shows the owner.
	 */
	public Element getElementByMo(MoInfo mo, Document doc, boolean hasParent, boolean formatSub) {
		Element e = doc.createElement("mo");
		e.setAttribute("type", mo.getType().getType());
		if(!hasParent && mo.getOwner() != null) e.setAttribute("ownerId", mo.getOwner().getId());
		e.setAttribute("id", mo.getId());
		e.setAttribute("caption", mo.getCaption());
		e.setAttribute("description", mo.getDescription());
		e.setAttribute("state", mo.getState());
		e.setAttribute("dn", mo.getDn());
		e.setAttribute("storePeriod", "" + mo.getStorePeriod());
		e.setAttribute("maxStoreTime", "" + mo.getMaxStoreTime());

		MetadataInfo meta = mo.getType();
		// Writes only the attribute names the MO's type defines and skips the rest. Values must be
		// Strings for the cast, and password attributes get a fixed mask instead of their value.
		Iterator iter = mo.getAttributes().entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry item = (Map.Entry) iter.next();
			String name = (String) item.getKey();
			AttributeMetadata am = meta.getAttribute(name);
			if(am == null)
				continue;

			Element attr = doc.createElement("attribute");
			attr.setAttribute("name", name);
			if(am.isPasswd())
				attr.setAttribute("value", "******");
			else
				attr.setAttribute("value", (String) item.getValue());
			e.appendChild(attr);
		}
		if(formatSub) {
			MoInfo[] moes = cm.findMoByOwnerMo(mo.getId());
			for(int i = 0; i < moes.length; i++) {
				// Passes formatSub true, so once recursion starts the entire owned subtree is
				// written.
				Element sub = getElementByMo(moes[i], doc, true, true);
				if(sub != null) e.appendChild(sub);
			}
		}

		return e;
	}

	/**
	 * Writes the type's settings and then four member lists: attributes, performances, statistics
	 * and methods. In each list, entries flagged isExtend are skipped, so every meta element
	 * carries only the members not marked that way. The extend attribute appears only on top-level
	 * elements.
	 */
	public Element getElementByType(MetadataInfo type, Document doc, boolean hasParent,
		boolean formatSub) {
		Element e = doc.createElement("meta");
		e.setAttribute("type", type.getType());
		if(!hasParent && type.getExtend() != null)
			e.setAttribute("extend", type.getExtend().getType());

		e.setAttribute("caption", type.getCaption());
		e.setAttribute("description", type.getDescription());
		e.setAttribute("statistic", String.valueOf(type.getStatistic()));
		e.setAttribute("storePeriod", "" + type.getStorePeriod());
		e.setAttribute("maxStoreTime", "" + type.getMaxStoreTime());
		e.setAttribute("primaryKey", type.getPrimaryKey());
		e.setAttribute("snapStore", Boolean.toString(type.isSnapStore()));

		Iterator iter = type.getAttributes().iterator();
		while(iter.hasNext()) {
			AttributeMetadata item = (AttributeMetadata) iter.next();
			if(item.isExtend())
				continue;

			Element attr = doc.createElement("attribute_meta");
			attr.setAttribute("name", item.getName());
			attr.setAttribute("caption", item.getCaption());
			attr.setAttribute("class_info", item.getClassInfo());
			attr.setAttribute("hide", Boolean.toString(item.isHide()));
			attr.setAttribute("passwd", Boolean.toString(item.isPasswd()));
			attr.setAttribute("type", "" + item.getType());
			attr.setAttribute("default", item.getDefaultValue());
			attr.setAttribute("nullAble", Boolean.toString(item.isNullAble()));
			e.appendChild(attr);
		}

		iter = type.getPerformances().iterator();
		while(iter.hasNext()) {
			PerformanceMetadata item = (PerformanceMetadata) iter.next();
			if(item.isExtend())
				continue;

			Element perf = doc.createElement("performance_meta");
			perf.setAttribute("name", item.getName());
			perf.setAttribute("caption", item.getCaption());
			perf.setAttribute("unit", item.getUnit());
			perf.setAttribute("fieldName", item.getFieldName());
			perf.setAttribute("storeMode", "" + item.getStoreMode());
			perf.setAttribute("precision", "" + item.getPrecision());
			perf.setAttribute("storeType", "" + item.getStoreType());
			perf.setAttribute("store", Boolean.toString(item.isStore()));
			perf.setAttribute("statistic", Boolean.toString(item.isStatistic()));
			perf.setAttribute("gather", "" + item.getGatherMode());
			perf.setAttribute("decimalDigits", "" + item.getDecimalDigits());
			perf.setAttribute("lastZero", Boolean.toString(item.isLastZero()));
			perf.setAttribute("calculate", Boolean.toString(item.isCalculate()));
			e.appendChild(perf);
		}

		iter = type.getStatisticPerformances().iterator();
		while(iter.hasNext()) {
			StatisticMetadata item = (StatisticMetadata) iter.next();
			if(item.isExtend())
				continue;

			Element stat = doc.createElement("statistic_meta");
			stat.setAttribute("name", item.getName());
			stat.setAttribute("caption", item.getCaption());
			stat.setAttribute("description", item.getDescription());
			stat.setAttribute("perfName", item.getPerformanceName());
			stat.setAttribute("method", item.getMethod());
			stat.setAttribute("mode", String.valueOf(item.getMode()));
			// Statistic entries keep their source performance name in perfName, which links them
			// to a performance_meta of this or a related type.
			stat.setAttribute("fieldName", item.getFieldName());
			e.appendChild(stat);
		}

		iter = type.getMethods().iterator();
		while(iter.hasNext()) {
			MethodMetadata item = (MethodMetadata) iter.next();
			if(item.isExtend())
				continue;

			Element method = doc.createElement("method_meta");
			method.setAttribute("name", item.getName());
			method.setAttribute("caption", item.getCaption());
			method.setAttribute("script", item.getScript());
			method.setAttribute("parameters", item.getParametersStr());
			method.setAttribute("parallel", Boolean.toString(item.isParallel()));
			e.appendChild(method);
		}

		if(formatSub) {
			// Types that extend this one come from findMetadataByExtend and are nested with
			// hasParent true, which leaves out their extend attribute, because the enclosing meta
			// element already names the base type.
			MetadataInfo[] metaes = cm.findMetadataByExtend(type.getType());
			for(int i = 0; i < metaes.length; i++) {
				Element sub = getElementByType(metaes[i], doc, true, true);
				if(sub != null) e.appendChild(sub);
			}
		}
		return e;
	}

	/**
	 * @param cm
	 *            the cm to set
	 */
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}
}
