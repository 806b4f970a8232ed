/*
 * Polls an Apache server-status page and prints its details to standard output as XML-like lines.
 * main passes one URL to printApacheCm, which reads the HTML page and prints server name, version,
 * OS and build time as attribute lines. It then passes the same URL to printApachePm, which reads
 * the machine-readable "?auto" form and prints one performance record. Any exception ends the run
 * with a single alarm line instead.
 */
package com.ralsarex.toptea.sysmgr.opt.apache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class ApacheMon {
    public static void printApachePm(String aimurl) throws Exception {
        // 加auto参数，为类似的字符串显示
        if (aimurl.lastIndexOf("auto") < 0) {
            // Any "auto" anywhere in the URL suppresses the suffix, so a URL already ending in
            // "?auto" is used as is.
            aimurl = aimurl + "?auto";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date now = new java.util.Date();
        URL url = new URL(aimurl);
        InputStream is = url.openStream();
        BufferedReader bi = new BufferedReader(new InputStreamReader(is));
        String str = "";

        HashMap apacheStatus = new HashMap();// 存放apache 的状态
        try {
        while ((str = bi.readLine()) != null) {
            String[] line = str.split(":");
            // Only lines that split into exactly two parts are kept, so a value containing its own
            // ':' is dropped; a repeated key keeps its last value.
            if ((line.length == 2) && !line[0].trim().equalsIgnoreCase("Scoreboard")) {
                // Spaces are removed from keys, so "Total Accesses" becomes "TotalAccesses".
                apacheStatus.put(line[0].trim().replaceAll(" ", ""),
                        line[1].trim());
            }
        }
        } finally {
            bi.close();
        }
        // An empty page prints nothing at all; no trailing newline is written.
        if(apacheStatus.size() > 0){
            // 输出<performance>
            System.out.print("<performance time=\"" + sdf.format(now) + "\" "
                    + "column_count=\"" + apacheStatus.size() + "\" "
                    + "key_column=\"-1\">");
            
            // Both loops use this one array, so names and values line up even though HashMap order
            // is unspecified; e.g. {TotalAccesses=10, BusyWorkers=2} prints
            // "TotalAccesses@BusyWorkers@10@2".
            Object[] keys = apacheStatus.keySet().toArray();
            for(int i=0;i<keys.length;i++){
                if(i>0)
                    System.out.print("@" + keys[i]);
                else{
                    System.out.print(keys[i]);
                }
            }
            
            for(int i=0;i<keys.length;i++){
                System.out.print("@" + apacheStatus.get(keys[i]));
            }
            System.out.print("</performance>");
            
        }
    }

    public static void printApacheCm(String aimurl) throws Exception {
        // 去除加auto参数
        if (aimurl.lastIndexOf("?auto") > 0) {
            // Strips only when "?auto" occurs after position 0, so the HTML version of the page is
            // fetched.
            aimurl = aimurl.substring(0, aimurl.lastIndexOf("?auto"));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date now = new java.util.Date();
        URL url = new URL(aimurl);
        InputStream is = url.openStream();
        BufferedReader bi = new BufferedReader(new InputStreamReader(is));
        String str = "";
        String returnstr = "";
        try {
        while ((str = bi.readLine()) != null) {
            // The marker must appear after the start of the line, which holds when it follows an
            // HTML tag.
            if (str.indexOf("Apache Server Status for") > 0) {
                str = cleanHtmlTag(str);
                // 24 is the length of "Apache Server Status for", so the text after it is taken as
                // the server name.
                String serverName = str.substring(
                        str.indexOf("Apache Server Status for") + 24).trim();
                System.out.println("<attribute name=\"serverName\" value=\""
                        + serverName + "\"/>");
            }
            if (str.indexOf("Server Version") > 0) {
                str = cleanHtmlTag(str);
                // Version is the text between the first ':' and the first '(', and osType is
                // inside the parentheses; without a '(' (the server hides its OS) the version runs
                // to the end of the line and osType is empty.
                String version = str.substring(str.indexOf(":") + 1,
                        str.indexOf("(") < 0 ? str.length() : str.indexOf("(")).trim();
                System.out.println("<attribute name=\"serverVersion\" value=\""
                        + version + "\"/>");
                String osType = str.indexOf("(") < 0 ? "" : str.substring(str.indexOf("(") + 1,
                        str.indexOf(")"));
                System.out
                        .println("<attribute name=\"osType\" value=\"" + osType
                                + "\"/>");
            }
            if (str.indexOf("Server Built") > 0) {
                str = cleanHtmlTag(str);
                // Everything after the first ':' is kept, including any later colons in the value.
                String builtTime = str.substring(str.indexOf(":") + 1).trim();
                System.out.println("<attribute name=\"builtTime\" value=\""
                        + builtTime + "\"/>");
            }
        }
        } finally {
            bi.close();
        }
    }

    /**
     * Removes only bare tags made of word characters, such as "<dt>" and "</dt>"; tags with
     * attributes or a slash like "<br />" stay in the text.
     */
    public static String cleanHtmlTag(String str) {
        str = str.replaceAll("<\\w+>", "");
        str = str.replaceAll("</\\w+>", "");
        return str;
    }

    public static void main(String args[]) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date now = new java.util.Date();
        // With no URL argument, an alarm line is printed instead of polling.
        if (args.length < 1) {
            System.out
                    .println("<alarm source=\"BOMC\" code=\"FM-APACHE_MON\"  grade=\"2\" time=\""
                            + sdf.format(now)
                            + "\">"
                            + "apache监控告警: server-status-url 未配置!"
                            + " </alarm>");
        } else {
        	try {
        		ApacheMon.printApacheCm(args[0]);
        		// Runs only if printApacheCm finished without throwing.
        		ApacheMon.printApachePm(args[0]);
            } catch (Exception e) {
            	// The alarm carries the exception message and the original argument URL, not the
            	// rewritten one.
            	System.out
                        .println("<alarm source=\"BOMC\" code=\"FM-APACHE_MON\"  grade=\"2\" time=\""
                                + sdf.format(now)
                                + "\">"
                                + "apache监控告警: "
                                + e.getMessage()
                                + " ->"
                                + args[0]
                                + " </alarm>");
            }
        }
    }
}
