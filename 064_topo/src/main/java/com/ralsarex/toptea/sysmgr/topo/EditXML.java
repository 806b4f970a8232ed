/*
 * Wraps one JDOM document built from an XML string and provides XPath lookup, element insert,
 * replace and remove, attribute updates and GB2312 file reading and writing over it. setXMLString
 * or the String constructor parses text into doc and root, and the lookup and edit methods then
 * read and change that tree in place. getNewXmlContent serializes the edited tree back to text,
 * and saveNewXML writes any string to a file. getStringByXMLFile reads a file into one string that
 * can be handed to setXMLString. Parse and XPath errors are printed and become null or empty
 * results instead of exceptions.
 */
package com.ralsarex.toptea.sysmgr.topo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.ralsarex.toptea.util.BeanUtil;

import org.jaxen.XPath;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class EditXML {
    /**
     * Root of doc; both stay null until a parse succeeds, and getNewXmlContent checks root for
     * that case.
     */
    private Element root = null;
    Document doc = null;

    /**
     * The argument is parsed as XML text, not opened as a path; on a parse error the stack trace
     * is printed and doc and root stay null.
     */
    public EditXML(String filepath) {
        SAXBuilder b = new SAXBuilder();
        try {
            doc = b.build(new StringReader(filepath));
            root = doc.getRootElement();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves doc and root null, so setXMLString must be called before any lookup or edit.
     */
    public EditXML() {
    }

    public Element getRootElement() {
        return root;
    }

    /**
     * Replaces the current tree with one parsed from the given XML text; if parsing fails the
     * exception is thrown before the assignment, so the previous doc and root are kept.
     */
    public void setXMLString(String filepath) {
        SAXBuilder b = new SAXBuilder();
        try {
            doc = b.build(new StringReader(filepath));
            root = doc.getRootElement();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses str as a fragment and appends its root element as the last child of beTo.
     */
    public void addXMLToDocument(Element beTo, String str) {
        beTo.addContent(getXMLToElement(str));
    }

    /** Escapes a value for XML text or a quoted attribute of a fragment given to getXMLToElement. */
    public static String escapeXml(String s) {
        if (s == null) {
            return s;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Detaching takes the parsed root out of its temporary document so it can be added under
     * another parent, since JDOM rejects an element that already has one; a parse error gives
     * null.
     */
    public Element getXMLToElement(String str) {
        SAXBuilder b = new SAXBuilder();
        Document doc = null;
        Element ele = null;
        try {
            ele = b.build(new StringReader(str))
                   .detachRootElement();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("......");
        }

        return ele;
    }

    public String getNewXmlContent() {
        String xml = "";
        if (root == null) {
            return "";
        }

        XMLOutputter outp = new XMLOutputter();
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            // Raw format adds no indentation or line breaks, and the declaration names gb2312
            // while the bytes are decoded with the same charset, so the returned text matches what
            // saveNewXML writes.
            outp.setFormat(Format.getRawFormat().setEncoding("gb2312"));
            outp.output(doc, output);
            xml = output.toString("gb2312");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return xml;
    }

    /**
     * Evaluates the XPath relative to root and returns the first match, or null if nothing matches
     * or the expression fails; a match that is not an element causes a ClassCastException, which
     * the same catch absorbs.
     */
    public Element getElement(String partval) {
        Element raelement = null;
        try {
            XPath xpath = new JDOMXPath(partval);
            raelement = (Element) xpath.selectSingleNode(root);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return raelement;
    }

    public Element getElement(String element, String attributeName,
            String attributeValue) {
        Element raelement = null;
        try {
            // Builds a predicate path: element "a", attribute "id", value "7" gives a[@id="7"];
            // the value goes between double quotes without escaping.
            XPath xpath = new JDOMXPath(new StringBuffer().append(element)
                       .append("[@").append(attributeName).append("=\"").append(attributeValue)
                       .append("\"]").toString());
            raelement = (Element) xpath.selectSingleNode(root);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return raelement;
    }

    /**
     * Replaces be with the element parsed from str; the new element is appended at the end of the
     * parent's content, not at be's old position. If str does not parse, be is left in place.
     */
    public void updateElement(Element be, String str) {
        Element ele = getXMLToElement(str);
        if (ele == null) {
            return;
        }
        Element pent = be.getParentElement();
        pent.removeContent(be);
        pent.addContent(ele);
    }

    /**
     * Evaluated against the whole document, so paths start from the root element's name; a failing
     * expression returns an empty list.
     */
    public List getXMLNodeList(String sql) {
        List selectNodes = new ArrayList();
        try {
            XPath selectSingleNode = new JDOMXPath(sql);
            selectNodes = selectSingleNode.selectNodes(doc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return selectNodes;
    }

    /**
     * The document root, whose parent is not an element, and detached elements are left alone.
     */
    public void removeNode(Element element) {
        Element rootElement = element.getParentElement();

        if (rootElement == null) {
            return;
        }

        rootElement.removeContent(element);
    }

    public void removeNode(String xpath, String property, String value) {
        List nodelist = this.getXMLNodeList(xpath);

        for (int i = 0; i < nodelist.size(); i++) {
            Element element = (Element) nodelist.get(i);

            // value must not be null; elements lacking the attribute return null here and so never
            // match.
            if (value.equals(element.getAttributeValue(property))) {
                Element rootElement = element.getParentElement();
                rootElement.removeContent(element);
            }
        }
    }

    /**
     * Applies the same attribute pairs to every element the XPath matches, under the array rules
     * of updateElement.
     */
    public void updateNode(String xpath, String[] property, String[] value) {
        List nodelist = this.getXMLNodeList(xpath);

        for (int i = 0; i < nodelist.size(); i++) {
            Element element = (Element) nodelist.get(i);
            this.updateElement(element, property, value);
        }
    }

    public void updateElement(Element element, String property, String value) {
        element.setAttribute(property, value);
    }

    /**
     * Sets property[i] to value[i] pairwise; null arrays or arrays of different lengths leave the
     * element unchanged.
     */
    public void updateElement(Element element, String[] property, String[] value) {
        if ((property == null) || (value == null)) {
            return;
        }

        if (property.length != value.length) {
            return;
        }

        for (int i = 0; i < property.length; i++) {
            element.setAttribute(property[i], value[i]);
        }
    }

    public void saveNewXML(String newfile, String xmlcontent)
        throws Exception {
        try {
            // Writes the text in GB2312, replacing any existing file, and println adds a trailing
            // line separator; errors are printed and rethrown.
            PrintWriter pwrt = new PrintWriter(new OutputStreamWriter(new FileOutputStream(newfile), "GB2312"));
            pwrt.println(xmlcontent);
            pwrt.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public void removeFile(String id) {
        // Ids containing a slash or backslash are ignored, so only a plain file name is resolved.
        if ((id == null) || (id.indexOf('/') >= 0) || (id.indexOf('\\') >= 0)) {
            return;
        }
        String s = new StringBuffer().append("../vml/").append(id).append(
                ".vml").toString();
        try {
            // Resolved by the class loader relative to the classpath root, e.g. id "42" gives
            // ../vml/42.vml; if no such resource exists the URL is null and the resulting
            // exception is printed.
            URL url1 = this.getClass().getClassLoader().getResource(s);
            File f = new File(url1.toURI().getPath());

            if (f.exists()) {
                f.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lines are joined with no separator, so line breaks are dropped; an empty file gives null
     * because the first readLine returns null, and a file that cannot be opened gives an empty
     * string because the exception is swallowed.
     */
    public String getStringByXMLFile(String str) {
        String s = "";
        String tmp = "";
        InputStreamReader fr = null;

        try {
            fr = new InputStreamReader(new FileInputStream(str), "GB2312");
            BufferedReader br = new BufferedReader(fr);
            s = br.readLine();

            while (tmp != null) {
                tmp = br.readLine();

                if (tmp != null)
                    s = new StringBuffer().append(s).append(tmp).toString();
            }

            br.close();
            fr.close();
        } catch (Exception ex) {
        } finally {
            // Closes the reader again on every path, including after the swallowed exception.
            BeanUtil.closeResource(fr);
        }

        return s;
    }
}
