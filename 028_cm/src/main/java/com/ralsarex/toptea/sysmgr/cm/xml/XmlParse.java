/*
 * Turns an XML import document into configuration objects and sorts them against what a
 * ConfigManager already holds. The constructors only load or accept a DOM. parse then walks the
 * root's direct "meta" and "mo" children, recursively building MetadataInfo and MoInfo objects and
 * filing each one as created, updated, unchanged or, for managed objects, removed; the getters
 * expose these arrays. getConnection reads "connection" elements into ConnectionInfo values
 * instead. parse and getConnection both start a fresh error document, which collects copies of
 * elements that could not be imported and is returned by getError or serialized by
 * getErrorMessage.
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
import com.ralsarex.toptea.util.BeanUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParse {

	/**
	 * Source DOM; every reading method works from its document element.
	 */
	private Document doc;

	/**
	 * Replaced by a new document on each parse or getConnection call, so it only describes the
	 * most recent call.
	 */
	private Document error;

	private static final Category logger = Category.getInstance(XmlParse.class);

	/**
	 * Set only by parse and then used by build, getType and getConnections; getConnection uses its
	 * own argument instead.
	 */
	private ConfigManager cm;

	/**
	 * This and the other result arrays stay null until parse finishes, and each parse call
	 * replaces all of them.
	 */
	private MetadataInfo[] updateMetadataes;

	private MetadataInfo[] createMetadataes;

	private MoInfo[] updateMoes;

	private MoInfo[] createMoes;

	private MoInfo[] removeMoes;

	private MetadataInfo[] unchangeMetadatas;

	private MoInfo[] unchangeMoes;

	public XmlParse(Document doc) {
		this.doc = doc;
	}

	// 从文件中生成文档。
	public XmlParse(File file) throws Exception {
		// The stream is opened here and closed in the finally block, even when parsing throws.
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			DOMParser p = newParser();
			p.parse(new InputSource(in));
			doc = p.getDocument();
		} finally {
			in.close();
		}
	}

	// 从输入流中生成文档。
	public XmlParse(InputStream in) throws Exception {
		// The caller keeps ownership of the stream; it is not closed here.
		DOMParser p = newParser();
		p.parse(new InputSource(in));
		doc = p.getDocument();
	}

	// 从String中生成文档。
	public XmlParse(String str) throws Exception {
		DOMParser p = newParser();
		p.parse(new InputSource(new StringReader(str)));
		doc = p.getDocument();
	}

	/**
	 * Shared by the parsing constructors: loading of external general entities, external parameter
	 * entities and external DTDs is switched off, so a document cannot make the parser read other
	 * files or URLs.
	 */
	private static DOMParser newParser() throws Exception {
		DOMParser p = new DOMParser();
		// 禁止加载外部实体和外部DTD
		p.setFeature("http://xml.org/sax/features/external-general-entities", false);
		p.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return p;
	}

	/**
	 * Imports the whole document with no existing object as context; top-level objects then
	 * resolve their owners from their own attributes.
	 */
	public void parse(ConfigManager cm) {
		parse(cm, (MoInfo) null);
	}

	/**
	 * If no object has this id, findMoById's result is passed on as is; a null result behaves like
	 * parse(cm).
	 */
	public void parse(ConfigManager cm, String moId) {
		parse(cm, cm.findMoById(moId));
	}

	/**
	 * Collects every "connection" element at any depth, resolves both endpoints to object ids and
	 * returns one ConnectionInfo per distinct connection, copying rejected elements into the error
	 * document.
	 */
	public ConnectionInfo[] getConnection(ConfigManager cm) {
		Element root = doc.getDocumentElement();
		error = new DocumentImpl();
		Element errorRoot = error.createElement("无法导入的数据");
		// getElementsByTagName searches all descendants in document order, not only the root's
		// direct children.
		NodeList nodes = root.getElementsByTagName("connection");
		List l = new ArrayList();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			String fromDn = node.getAttribute("fromDn");
			String fromId = null;
			// An endpoint's dn takes priority; when it is empty or matches no object, the id
			// attribute is used instead.
			if (fromDn != null && fromDn.length() > 0) {
				MoInfo mo = cm.findMoByDn(fromDn);
				if (mo != null) {
					fromId = mo.getId();
				}
			}
			if (fromId == null) {
				fromId = node.getAttribute("fromId");
			}
			// DOM getAttribute returns an empty string for a missing attribute, so this length
			// check is what rejects an endpoint that has neither a usable dn nor an id.
			if (fromId == null || fromId.length() == 0) {
				errorRoot.appendChild(error.importNode(node, true));
				continue;
			}
			String toDn = node.getAttribute("toDn");
			String toId = null;
			if (toDn != null && toDn.length() > 0) {
				MoInfo mo = cm.findMoByDn(toDn);
				if (mo != null) {
					toId = mo.getId();
				}
			}
			if (toId == null) {
				toId = node.getAttribute("toId");
			}
			if (toId == null || toId.length() == 0) {
				errorRoot.appendChild(error.importNode(node, true));
				continue;
			}
			byte direction = -1;
			String strDirection = node.getAttribute("direction");
			// The direction is the index of the first matching entry in STRING_DIRECTION; a value
			// with no match leaves -1 and sends the element to the error document.
			for (byte j = 0; j < ConnectionInfo.STRING_DIRECTION.length; j++) {
				if (ConnectionInfo.STRING_DIRECTION[j].equals(strDirection)) {
					direction = j;
					break;
				}
			}
			if (direction == -1) {
				logger.error("direction error:" + strDirection);
				errorRoot.appendChild(error.importNode(node, true));
				continue;
			}
			// A connection whose direction index is 3 is dropped without an error entry.
			if (direction == 3) {
				continue;
			}
			byte type = -1;
			String strType = node.getAttribute("type");
			// Only the first three STRING_TYPE entries are tried, so a type string found at a
			// later index is reported as a type error.
			for (byte j = 0; j < 3; j++) {
				if (ConnectionInfo.STRING_TYPE[j].equals(strType)) {
					type = j;
					break;
				}
			}
			if (type == -1) {
				logger.error("type error:" + strType);
				errorRoot.appendChild(error.importNode(node, true));
				continue;
			}

			String name = node.getAttribute("name");
			ConnectionInfo conn = new ConnectionInfo(fromId, toId, type,
					direction, name);
			// Earlier entries that are like() the new connection are removed before it is
			// appended, so the last occurrence wins and takes the end position; elements A, B, A2
			// with A2 like A give [B, A2].
			Iterator iter = l.iterator();
			while (iter.hasNext()) {
				ConnectionInfo item = (ConnectionInfo) iter.next();
				if (item.like(conn)) {
					iter.remove();
				}
			}
			l.add(conn);
		}
		ConnectionInfo[] conns = new ConnectionInfo[l.size()];
		l.toArray(conns);
		// The error root is attached only when something was rejected, so a fully imported
		// document leaves getError returning a document with no root element.
		if (errorRoot.hasChildNodes()) {
			error.appendChild(errorRoot);
		}
		return conns;
	}

	/**
	 * When mo is given, every top-level "mo" element is compared against that object and built
	 * under its owner; when it is null, each element finds its owner and its existing version
	 * itself.
	 */
	public void parse(ConfigManager cm, MoInfo mo) {
		this.cm = cm;
		error = new DocumentImpl();
		Element errorRoot = error.createElement("无法导入的数据");
		Element root = doc.getDocumentElement();
		NodeList children = root.getChildNodes();
		List updateMeta = new ArrayList();
		List createMeta = new ArrayList();
		List unchangeMeta = new ArrayList();
		List updateMo = new ArrayList();
		List createMo = new ArrayList();
		List removeMo = new ArrayList();
		List unchangeMo = new ArrayList();
		// Children are handled in document order, and only direct children of the root are read
		// here; nested elements are reached through the recursive build methods.
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				Element e = (Element) node;
				if ("meta".equals(e.getTagName())) {
					build(e, null, updateMeta, createMeta, unchangeMeta,
							errorRoot);
				}
				if ("mo".equals(e.getTagName())) {
					build(e, mo == null ? null : mo.getOwner(), mo, updateMo,
							createMo, removeMo, unchangeMo, errorRoot);
				}
			}
		}
		// The lists are copied into the result fields only after the loop, so getType sees
		// metadata from an earlier parse call during this loop, not metadata built in it.
		updateMetadataes = new MetadataInfo[updateMeta.size()];
		updateMeta.toArray(updateMetadataes);
		createMetadataes = new MetadataInfo[createMeta.size()];
		createMeta.toArray(createMetadataes);
		unchangeMetadatas = new MetadataInfo[unchangeMeta.size()];
		unchangeMeta.toArray(unchangeMetadatas);
		updateMoes = new MoInfo[updateMo.size()];
		updateMo.toArray(updateMoes);
		createMoes = new MoInfo[createMo.size()];
		createMo.toArray(createMoes);
		removeMoes = new MoInfo[removeMo.size()];
		removeMo.toArray(removeMoes);
		unchangeMoes = new MoInfo[unchangeMo.size()];
		unchangeMo.toArray(unchangeMoes);
		if (errorRoot.hasChildNodes()) {
			error.appendChild(errorRoot);
		}
	}

	/**
	 * Builds one managed object and its nested "mo" children, adds each to update, create or
	 * unchange, and adds existing children missing from the XML to remove; returns null after
	 * recording an error.
	 */
	private MoInfo build(Element mo, MoInfo owner, MoInfo oldMo, List update,
			List create, List remove, List unchange, Element e) {
		// An owner is looked up only when neither a parent nor an existing object was supplied:
		// ownerDn first, then ownerId; if both are empty the owner stays null.
		if (owner == null) {
			if (oldMo == null) {
				String ownerDn = mo.getAttribute("ownerDn");
				if (ownerDn != null && ownerDn.length() > 0) {
					owner = cm.findMoByDn(ownerDn);
					if (owner == null) {
						appendErrorInfo(mo, e, "无法根据Dn找到父节点");
						return null;
					}
				} else {
					String ownerId = mo.getAttribute("ownerId");
					if (ownerId != null && ownerId.length() > 0) {
						owner = cm.findMoById(ownerId);
						if (owner == null) {
							appendErrorInfo(mo, e, "无法根据Id找到父节点");
							return null;
						}
					}
				}
			}
		}

		String type = mo.getAttribute("type");
		if (type == null || type.length() == 0) {
			appendErrorInfo(mo, e, "没有指定对象所属元数据");
			return null;
		}
		MetadataInfo metadata = getType(type);
		if (metadata == null) {
			appendErrorInfo(mo, e, "无法根据type找到元数据");
			return null;
		}

		// This type check applies only to an object passed in by the caller; one found later by
		// its id attribute is not checked and keeps its stored type.
		if (oldMo != null) {
			if (!metadata.getType().equals(oldMo.getType().getType())) {
				appendErrorInfo(mo, e, "导入类型与原始类型不一致");
				return null;
			}
		}

		String dn = mo.getAttribute("dn");
		dn = dn == null ? "" : dn;
		String caption = mo.getAttribute("caption");
		caption = caption == null ? "" : caption;
		String description = mo.getAttribute("description");
		description = description == null ? "" : description;
		String state = mo.getAttribute("state");
		int maxStoreTime = 0;
		// Integer.parseInt throws on the empty string returned for a missing attribute, so absent
		// or non-numeric values leave 0.
		try {
			maxStoreTime = Integer.parseInt(mo.getAttribute("maxStoreTime"));
		} catch (NumberFormatException e1) {
		}
		int storePeriod = 0;
		try {
			storePeriod = Integer.parseInt(mo.getAttribute("storePeriod"));
		} catch (NumberFormatException e1) {
		}
		// Without a supplied object, the id attribute decides between updating an existing object
		// and creating a new one.
		if (oldMo == null) {
			String id = mo.getAttribute("id");
			oldMo = cm.findMoById(id);
		}
		// The existing object, if any, is passed so masked password values can be replaced with
		// the stored ones.
		Properties attrs = getAttribute(mo, metadata, oldMo);

		List l = new ArrayList();
		MoInfo m = null;
		if (oldMo != null) {
			// An existing object keeps its type, owner, id and path; only caption, dn, storage
			// settings, description, state and attributes come from the XML.
			m = new MoInfo(oldMo.getType(), oldMo.getOwner(), oldMo.getId(),
					oldMo.getPath(), caption, dn, storePeriod, maxStoreTime);
			m.setDescription(description);
			if (state != null && state.length() > 0) {
				m.setState(state);
			}
			m.setAttributes(attrs);
			m.setLockUser(oldMo.getLockUser());
			List conns = oldMo.getConnections();
			// The old object's connection list is locked while it is iterated; clones of every
			// connection except attribute-dependency ones are copied, so the new object shares
			// none with the old.
			synchronized (conns) {
				Iterator iter = conns.iterator();
				while (iter.hasNext()) {
					ConnectionInfo item = (ConnectionInfo) iter.next();
					if (item.getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND) {
						try {
							m.getConnections().add(item.clone());
						} catch (CloneNotSupportedException ex) {
							logger.error("", ex);
						}
					}
				}
			}
			// Placement uses MoInfo.equals, so whatever that method compares decides between
			// update and unchanged.
			if (!m.equals(oldMo)) {
				update.add(m);
			} else {
				unchange.add(m);
			}
			// The object's current children become removal candidates; each one matched by id to a
			// nested "mo" element below is taken off the list.
			MoInfo[] childMoes = cm.findMoByOwnerMo(m.getDotId());
			for (int i = 0; i < childMoes.length; i++) {
				l.add(childMoes[i]);
			}
		} else {

			// A new object gets its connections from its own "connection" child elements rather
			// than from any stored object.
			m = new MoInfo(metadata, caption, owner);
			m.setDn(dn);
			m.setStorePeriod(storePeriod);
			m.setMaxStoreTime(maxStoreTime);
			m.setDescription(description);
			if (state != null && state.length() > 0) {
				m.setState(state);
			}
			m.setAttributes(attrs);
			List conns = getConnections(mo, null);
			m.setConnections(conns);
			create.add(m);
		}
		// 子对象
		NodeList nl = mo.getChildNodes();
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node instanceof Element) {
					Element sub = (Element) node;
					if ("mo".equals(sub.getTagName())) {
						// Children are built with this object as owner and no existing object, so
						// each one looks up its existing version by its own id attribute.
						MoInfo subMo = build(sub, m, null, update, create,
								remove, unchange, e);
						if (subMo == null) {
							continue;
						}
						for (int j = 0; j < l.size(); j++) {
							if (((MoInfo) l.get(j)).getId()
									.equals(subMo.getId())) {
								l.remove(j);
								break;
							}
						}
					}
				}
			}
		}
		// Whatever is left is removed: with stored children 1, 2 and 3 and XML children with ids 1
		// and 3, only child 2 is added. A newly created object has no candidates.
		remove.addAll(l);
		return m;
	}

	/**
	 * Searches the updated, then the created metadata arrays of the last completed parse, and
	 * falls back to the ConfigManager.
	 */
	private MetadataInfo getType(String type) {
		if (updateMetadataes != null) {
			for (int i = 0; i < updateMetadataes.length; i++) {
				if (updateMetadataes[i].getType().equals(type)) {
					return updateMetadataes[i];
				}
			}
		}

		if (createMetadataes != null) {
			for (int i = 0; i < createMetadataes.length; i++) {
				if (createMetadataes[i].getType().equals(type)) {
					return createMetadataes[i];
				}
			}
		}
		return cm.findMetadataByType(type);
	}

	/**
	 * Turns "connection" child elements into ConnectionInfo objects with id at one end;
	 * fromMe="true" makes id the source, and any other value makes it the target.
	 */
	private List getConnections(Element e, String id) {
		NodeList nl = e.getChildNodes();
		List list = new ArrayList();
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				try {
					Node node = nl.item(i);
					if (node instanceof Element) {
						Element sub = (Element) node;
						if ("connection".equals(sub.getTagName())) {

							boolean fromMe = "true".equalsIgnoreCase(sub
									.getAttribute("fromMe"));
							String otherId = sub.getAttribute("otherId");
							String otherDn = sub.getAttribute("otherDn");
							// otherDn replaces otherId only when it resolves to an object;
							// otherwise otherId is used as given, even if empty.
							if (otherDn != null && otherDn.length() != 0) {
								MoInfo otherMo = cm.findMoByDn(otherDn);
								if (otherMo != null) {
									otherId = otherMo.getId();
								}
							}
							byte direction = -1;
							String strDirection = sub
									.getAttribute("direction");
							for (byte j = 0; j < ConnectionInfo.STRING_DIRECTION.length; j++) {
								if (ConnectionInfo.STRING_DIRECTION[j]
										.equals(strDirection)) {
									direction = j;
									break;
								}
							}
							// Invalid directions and types are only logged here; unlike
							// getConnection, nothing is written to the error document.
							if (direction == -1) {
								logger.error("direction error:" + strDirection);
								continue;
							}

							byte type = -1;
							String strType = sub.getAttribute("type");
							for (byte j = 0; j < ConnectionInfo.STRING_TYPE.length; j++) {
								if (ConnectionInfo.STRING_TYPE[j]
										.equals(strType)) {
									type = j;
									break;
								}
							}
							if (type == -1) {
								logger.error("type error:" + strType);
								continue;
							}

							String name = sub.getAttribute("name");
							ConnectionInfo conn = fromMe ? new ConnectionInfo(
									id, otherId, type, direction, name)
									: new ConnectionInfo(otherId, id, type,
											direction, name);
							list.add(conn);
						}
					}
				} catch (NumberFormatException e1) {
				}
			}
			return list;
		} else {
			return list;
		}

	}

	/**
	 * Builds the attribute Properties for an object from its "attribute" child elements, checking
	 * each name against the metadata's attribute definitions.
	 */
	private Properties getAttribute(Element e, MetadataInfo type, MoInfo mo) {
		NodeList nl = e.getChildNodes();
		Properties prop = new Properties();
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node instanceof Element) {
					Element sub = (Element) node;
					if ("attribute".equals(sub.getTagName())) {
						String name = sub.getAttribute("name");
						String value = sub.getAttribute("value");
						AttributeMetadata am = type.getAttribute(name);
						// "******" for a password attribute means keep the current value: the
						// stored value is copied from the existing object, and if there is none
						// the attribute is left out.
						if (am != null && am.isPasswd()
								&& "******".equals(value)) {
							value = null;
							if (mo != null) {
								value = mo.getAttributes()
										.getProperty(name);
							}
							if (value != null) {
								prop.setProperty(name, value);
							}
						} else {
							// Empty values are skipped, so an attribute given as "" is absent from
							// the result instead of set to an empty string.
							if (!"".equals(value)) {
								prop.setProperty(name, value);
							}
						}
					}
				}
			}
			return prop;
		} else {
			return prop;
		}
	}

	/**
	 * Builds one metadata type and its nested "meta" children, placing each one in create, update
	 * or unchange by comparison with the type stored under the same type name.
	 */
	private MetadataInfo build(Element metadata, MetadataInfo owner,
			List update, List create, List unchange, Element e) {
		String extend = metadata.getAttribute("extend");
		// Only a top-level metadata element reads "extend", and its parent must already exist in
		// the ConfigManager; a nested element's owner is always its enclosing metadata and its
		// "extend" is ignored.
		if (owner == null) {
			if (extend != null && extend.length() > 0) {
				owner = cm.findMetadataByType(extend);
				if (owner == null) {
					appendErrorInfo(metadata, e, "无法找到父类型");
					return null;
				}
			}
		}

		String type = metadata.getAttribute("type");
		if (type == null || type.length() == 0) {
			appendErrorInfo(metadata, e, "没有设置元数据类型");
			return null;
		}

		// Stored metadata is matched by type name only, and a match passes its id to the rebuilt
		// object.
		MetadataInfo oldMeta = cm.findMetadataByType(type);

		String caption = metadata.getAttribute("caption");
		caption = caption == null ? "" : caption;
		String description = metadata.getAttribute("description");
		description = description == null ? "" : description;
		int statistic = 0;
		try {
			statistic = Integer.parseInt(metadata.getAttribute("statistic"));
		} catch (NumberFormatException e1) {
		}
		int maxStoreTime = 0;
		try {
			maxStoreTime = Integer
					.parseInt(metadata.getAttribute("maxStoreTime"));
		} catch (NumberFormatException e1) {
		}
		int storePeriod = 0;
		try {
			storePeriod = Integer
					.parseInt(metadata.getAttribute("storePeriod"));
		} catch (NumberFormatException e1) {
		}
		String primaryKey = metadata.getAttribute("primaryKey");
		boolean snapStore = "true".equalsIgnoreCase(metadata
				.getAttribute("snapStore"));
		List attrs = getAttributeMetadata(metadata);
		List perfs = getPerformanceMetadata(metadata);
		List stats = getStatisticMetadata(metadata);
		List methods = getMethodMetadata(metadata);

		MetadataInfo meta = null;

		if (oldMeta == null) {
			// A new type gets id -1 here.
			meta = new MetadataInfo(type, caption, owner, (short) -1, false,
					storePeriod, maxStoreTime, primaryKey, snapStore);
			meta.setDescription(description);
			meta.setStatistic(statistic);
			meta.setStatisticPerformances(stats);
			meta.setAttributes(attrs);
			Iterator iter = perfs.iterator();
			while (iter.hasNext()) {
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				meta.addPerformanceMetadata(item);
			}
			meta.setMethods(methods);
			create.add(meta);
		} else {
			meta = new MetadataInfo(type, caption, owner, oldMeta.getId(),
					false, storePeriod, maxStoreTime, primaryKey, snapStore);
			meta.setDescription(description);
			meta.setStatistic(statistic);
			meta.setStatisticPerformances(stats);
			meta.setAttributes(attrs);
			Iterator iter = perfs.iterator();
			while (iter.hasNext()) {
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				meta.addPerformanceMetadata(item);
			}
			meta.setMethods(methods);
			// Placement uses MetadataInfo.equals, so whatever that method compares decides between
			// unchanged and update.
			if (meta.equals(oldMeta)) {
				unchange.add(meta);
			} else {
				update.add(meta);
			}
		}

		NodeList nl = metadata.getChildNodes();
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node instanceof Element) {
					Element sub = (Element) nl.item(i);
					if ("meta".equals(sub.getTagName())) {
						build(sub, meta, update, create, unchange, e);
					}
				}
			}

		}
		return meta;
	}

	/**
	 * Unlike the other readers, this one returns a new mutable list when the element has no
	 * children.
	 */
	private List getMethodMetadata(Element e) {
		NodeList methodList = e.getChildNodes();
		if (methodList != null && methodList.getLength() > 0) {
			List methods = new ArrayList();
			for (int i = 0; i < methodList.getLength(); i++) {
				Node node = methodList.item(i);
				if (node instanceof Element) {
					Element sub = (Element) node;
					if ("method_meta".equals(sub.getTagName())) {
						String name = sub.getAttribute("name");
						String caption = sub.getAttribute("caption");
						String script = sub.getAttribute("script");
						String parameters = sub.getAttribute("parameters");
						boolean parallel = "true".equalsIgnoreCase(sub
								.getAttribute("parallel"));
						MethodMetadata mm = new MethodMetadata(name, caption,
								script, parameters, parallel, false);
						methods.add(mm);
					}
				}
			}
			return methods;
		}
		return new ArrayList();
	}

	private List getStatisticMetadata(Element e) {
		NodeList statisticList = e.getChildNodes();
		if (statisticList != null && statisticList.getLength() > 0) {
			List perfs = new ArrayList();
			for (int i = 0; i < statisticList.getLength(); i++) {
				Node node = statisticList.item(i);
				if (node instanceof Element) {
					Element sub = (Element) node;
					if ("statistic_meta".equals(sub.getTagName())) {
						StatisticMetadata subInfo = new StatisticMetadata();
						subInfo.setCaption(sub.getAttribute("caption"));
						subInfo.setName(sub.getAttribute("name"));
						subInfo.setDescription(sub.getAttribute("description"));
						subInfo.setMethod(sub.getAttribute("method"));
						subInfo.setPerformanceName(sub.getAttribute("perfName"));
						int mode = 0;
						try {
							mode = Integer.parseInt(sub.getAttribute("mode"));
						} catch (NumberFormatException e1) {
						}
						subInfo.setMode(mode);
						subInfo.setFieldName(sub.getAttribute("fieldName"));
						perfs.add(subInfo);
					}
				}
			}
			return perfs;
		}
		// Collections.EMPTY_LIST is immutable and shared, so a receiver must not add to the list
		// it gets from an element with no children.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Groups rejected elements by reason: the first element named after the reason under dec is
	 * reused, or a new one is created, and a deep copy of src is imported into dec's document
	 * beneath it.
	 */
	private void appendErrorInfo(Element src, Element dec, String tag) {
		Element node = null;
		// This search covers all descendants of dec, including elements copied in from the import,
		// so an imported element with the same name as the reason would be chosen.
		NodeList nl = dec.getElementsByTagName(tag);
		if (nl == null || nl.getLength() == 0) {
			node = dec.getOwnerDocument().createElement(tag);
			dec.appendChild(node);
		} else {
			node = (Element) nl.item(0);
		}
		node.appendChild(dec.getOwnerDocument().importNode(src, true));
	}

	private List getPerformanceMetadata(Element e) {
		NodeList performanceList = e.getChildNodes();
		if (performanceList != null && performanceList.getLength() > 0) {
			List perfs = new ArrayList();
			for (int i = 0; i < performanceList.getLength(); i++) {
				Node node = performanceList.item(i);
				if (node instanceof Element) {
					Element sub = (Element) node;
					if ("performance_meta".equals(sub.getTagName())) {
						PerformanceMetadata subInfo = new PerformanceMetadata();
						subInfo.setCaption(sub.getAttribute("caption"));
						subInfo.setName(sub.getAttribute("name"));
						int precision = 0;
						try {
							precision = Integer.parseInt(sub
									.getAttribute("precision"));
						} catch (NumberFormatException e1) {
						}
						subInfo.setPrecision(precision);
						subInfo.setStore("true".equalsIgnoreCase(sub
								.getAttribute("store")));
						// Byte.parseByte accepts only -128 to 127, so values outside that range,
						// or missing, leave 0.
						byte storeMode = 0;
						try {
							storeMode = Byte.parseByte(sub
									.getAttribute("storeMode"));
						} catch (NumberFormatException e1) {
						}
						subInfo.setStoreMode(storeMode);
						byte storeType = 0;
						try {
							storeType = Byte.parseByte(sub
									.getAttribute("storeType"));
						} catch (NumberFormatException e1) {
						}
						subInfo.setStoreType(storeType);
						subInfo.setUnit(sub.getAttribute("unit"));
						subInfo.setFieldName(sub.getAttribute("fieldName"));
						subInfo.setStatistic("true".equalsIgnoreCase(sub
								.getAttribute("statistic")));
						// The gather mode and decimal digits are set only when they parse, so
						// otherwise PerformanceMetadata keeps its own default, not 0.
						try {
							subInfo.setGatherMode(Byte.parseByte(sub
									.getAttribute("gather")));
						} catch (NumberFormatException e1) {
						}
						try {
							subInfo.setDecimalDigits(Integer.parseInt(sub
									.getAttribute("decimalDigits")));
						} catch (NumberFormatException e1) {
						}
						subInfo.setLastZero("true".equalsIgnoreCase(sub
								.getAttribute("lastZero")));
						subInfo.setCalculate("true".equalsIgnoreCase(sub
								.getAttribute("calculate")));
						perfs.add(subInfo);
					}
				}
			}
			return perfs;
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Attribute types are parsed as bytes and default to 0; boolean flags are true only for a
	 * case-insensitive "true".
	 */
	private List getAttributeMetadata(Element e) {
		NodeList attributeList = e.getChildNodes();
		if (attributeList != null && attributeList.getLength() > 0) {
			List attrs = new ArrayList();
			for (int i = 0; i < attributeList.getLength(); i++) {
				Node node = attributeList.item(i);
				if (node instanceof Element) {
					Element sub = (Element) node;
					if ("attribute_meta".equals(sub.getTagName())) {
						AttributeMetadata subInfo = new AttributeMetadata();
						subInfo.setCaption(sub.getAttribute("caption"));
						subInfo.setClassInfo(sub.getAttribute("class_info"));
						subInfo.setName(sub.getAttribute("name"));
						subInfo.setHide("true".equalsIgnoreCase(sub
								.getAttribute("hide")));
						subInfo.setPasswd("true".equalsIgnoreCase(sub
								.getAttribute("passwd")));
						byte type = 0;
						try {
							type = Byte.parseByte(sub.getAttribute("type"));
						} catch (NumberFormatException e1) {
						}
						subInfo.setType(type);
						subInfo.setDefaultValue(sub.getAttribute("default"));
						subInfo.setNullAble("true".equalsIgnoreCase(sub
								.getAttribute("nullAble")));
						attrs.add(subInfo);
					}
				}
			}
			return attrs;
		}
		return Collections.EMPTY_LIST;
	}

	public MetadataInfo[] getUpdateMetadataes() {
		return updateMetadataes;
	}

	public MetadataInfo[] getCreateMetadataes() {
		return createMetadataes;
	}

	public MoInfo[] getUpdateMoes() {
		return updateMoes;
	}

	public MoInfo[] getCreateMoes() {
		return createMoes;
	}

	public Document getError() {
		return error;
	}

	public MoInfo[] getRemoveMoes() {
		return removeMoes;
	}

	public MetadataInfo[] getUnchangeMetadatas() {
		return unchangeMetadatas;
	}

	public MoInfo[] getUnchangeMoes() {
		return unchangeMoes;
	}

	/**
	 * Serializes the error document as indented XML declared as GB2312 and returns null if writing
	 * fails; the writer is closed in the finally block.
	 */
	public String getErrorMessage() {
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			OutputFormat xmlFormat = new OutputFormat("xml", "GB2312", true);
			XMLSerializer xmlSerializer = new XMLSerializer(xmlFormat);
			xmlSerializer.setOutputCharStream(sw);
			xmlSerializer.serialize(error);
			return sw.toString();
		} catch (IOException ex) {
			logger.error("", ex);
			return null;
		} finally {
			BeanUtil.closeResource(sw);
		}
	}
}
