/*
 * Keeps an index of saved VML drawings in ../vml/saveVML.xml, found through the class loader, and
 * stores each drawing's markup in its own ../vml/<id>.vml file. The constructor loads the index
 * into an EditXML. save, getObjectById and getObjectByFile read or change that in-memory copy, and
 * save writes the drawing file and then rewrites the whole index. Each index entry is an a element
 * under the root with id, allobjectid, name and date attributes.
 */
package com.ralsarex.toptea.sysmgr.topo;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class SaveVml {
    /**
     * Classpath-relative location of the index; url holds its resolved URL, which save reuses to
     * write the index back.
     */
    private String xmlpath = "../vml/saveVML.xml";
    private EditXML ex = null;
    /**
     * Set only when the constructor loaded the index without error; save returns "n" otherwise.
     */
    private boolean createpass = false;
    private URL url = null;

    public SaveVml() {
        try {
            ex = new EditXML();
            url = this.getClass().getClassLoader().getResource(xmlpath);
            String content = ex.getStringByXMLFile(new File(url.toURI()).getPath());
            ex.setXMLString(content);
            createpass = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String save(String content, String name, String allobjectid,
        String id) {
        if (!(createpass)) {
            return "n";
        }

        String result = "n";

        try {
            // Looks up this id's entry among the a children of the root.
            Element be = ex.getElement(new StringBuffer().append("a[@id=\"")
                               .append(id).append("\"]").toString());

            if (be == null) {
                Element e = ex.getRootElement();
                Date d = new Date();
                // New entry: attributes are escaped for their quoted form, and date is the current
                // time in epoch milliseconds, which getDateByLong turns back into text.
                String str = new StringBuffer()
                             .append(
                        "<?xml version=\"1.0\" encoding=\"GB2312\"?><a id=\"")
                             .append(EditXML.escapeXml(id)).append("\" allobjectid=\"")
                             .append(EditXML.escapeXml(allobjectid)).append("\" name=\"").append(EditXML.escapeXml(name))
                             .append("\" date=\"").append(d.getTime()).append("\" />")
                             .toString();
                ex.addXMLToDocument(e, str);
                ex.saveNewXML(getVMLFilePath(id), content);
            } else {
                // Existing entry: name and allobjectid are overwritten, while id and date stay as
                // they were.
                be.setAttribute("name", name);
                be.setAttribute("allobjectid", allobjectid);
                ex.saveNewXML(getVMLFilePath(id), content);
            }

            // The index is rewritten after every save, new or updated; a failure here or above
            // gives "n", though the drawing file may already have been written.
            ex.saveNewXML(new File(url.toURI()).getPath(), ex.getNewXmlContent());
            result = "y";
        } catch (Exception ex) {
            result = "n";
            ex.printStackTrace();
        }

        return result;
    }

    private static boolean isFileName(String name) {
        return (name != null) && (name.indexOf('/') < 0) && (name.indexOf('\\') < 0);
    }

    /**
     * Returns "" for an id that is not a plain file name, or when the file cannot be created; if
     * the resource is absent, the path is built from the classpath root and an empty file is
     * created so later writes have a target.
     */
    public String getVMLFilePath(String id) {
        String path = "";
        if (!isFileName(id)) {
            return path;
        }
        URL url1 = this.getClass().getClassLoader().getResource(new StringBuffer()
                                                                    .append(
                    "../vml/").append(id).append(".vml").toString());

        if (url1 == null) {
            URL pathurl = this.getClass().getClassLoader().getResource("");
            File f = new File(new StringBuffer().append(URI.create(pathurl.toString()).getPath())
                                  .append("../vml/").append(id).append(".vml").toString());

            try {
                if (!(f.exists())) {
                    f.createNewFile();
                }

                path = f.getPath();
            } catch (Exception ex) {
            }
        } else {
            path = new File(URI.create(url1.toString())).getPath();
        }

        return path;
    }

    /**
     * Returns "" when the id is not a plain file name or no such file exists; otherwise returns
     * the file text with its line breaks removed.
     */
    public String getVMLHTMLById(String vmlid) {
        String str = "";
        if (!isFileName(vmlid)) {
            return str;
        }
        URL url1 = this.getClass().getClassLoader().getResource(new StringBuffer()
                                                                    .append(
                    "../vml/").append(vmlid).append(".vml").toString());

        if (url1 != null) {
            str = ex.getStringByXMLFile(new File(URI.create(url1.toString())).getPath());
        }

        return str;
    }

    /**
     * Never returns null: with no matching entry, the ObjectVML comes back with its fields as
     * constructed.
     */
    public ObjectVML getObjectById(String id) {
        ObjectVML ovml = new ObjectVML();

        Element element = ex.getElement(new StringBuffer().append("a[@id=\"")
                                            .append(id).append("\"]").toString());

        if (element != null) {
            ovml.setAllObjectId(element.getAttributeValue("allobjectid"));
            ovml.setId(element.getAttributeValue("id"));
            ovml.setName(element.getAttributeValue("name"));
        }

        return ovml;
    }

    public ObjectVML[] getObjectByFile() {
        ObjectVML[] ovml = null;

        // The path starts from the document itself, so the index root must be named vml; an XPath
        // failure gives an empty list and therefore an empty array.
        List nodelist = ex.getXMLNodeList("vml/a");

        if (nodelist != null) {
            ovml = new ObjectVML[nodelist.size()];

            for (int i = 0; i < nodelist.size(); i++) {
                Element e = (Element) nodelist.get(i);
                ObjectVML o = new ObjectVML();
                o.setName(e.getAttributeValue("name"));
                o.setAllObjectId(e.getAttributeValue("allobjectid"));
                o.setDate(e.getAttributeValue("date"));
                o.setId(e.getAttributeValue("id"));
                ovml[i] = o;
            }
        }

        return ovml;
    }

    /**
     * Current time in epoch milliseconds as text, usable as a fresh id.
     */
    public String getIdByDate() {
        return Long.toString((new Date()).getTime());
    }

    /**
     * Formats as year-month-day hour:minute:second in the default time zone without zero padding;
     * Calendar.MONTH counts from 0, hence the +1, so a January value at 9:05:07 gives month "1"
     * and time "9:5:7". Text that is not a number returns "0".
     */
    public String getDateByLong(String strtime) {
        String str = "0";
        try{
        long longtime = Long.parseLong(strtime);
        Date d = new Date(longtime);
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        str = new StringBuffer().append(Integer.toString(c.get(Calendar.YEAR)))
                  .append("-").append(Integer.toString(c.get(Calendar.MONTH) +
                1))
                  .append("-")
                  .append(Integer.toString(c.get(Calendar.DAY_OF_MONTH)))
                  .append(" ")
                  .append(Integer.toString(c.get(Calendar.HOUR_OF_DAY)))
                  .append(":").append(Integer.toString(c.get(Calendar.MINUTE)))
                  .append(":")
                  .append(Integer.toString(c.get(Calendar.SECOND))).toString();
        }catch(Exception e){}

        return str;
    }

    public String getName(String id) {
        String name = "";
        ObjectVML ovml = getObjectById(id);

        if (ovml != null) {
            name = ovml.getName();
        }

        return name;
    }
}
