package com.ralsarex.toptea.acctmgr.ws;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.agent.AgentManagerTest;
import com.ralsarex.toptea.test.WebApp;

/**
 * The web service as a SOAP client calls it, in a session logged in through the sign-on form.
 */
public class ActionServiceTest {
	private static String base;
	private static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		base = WebApp.start();
		AgentManagerTest.registered();
		HttpURLConnection con = send("/j_security_check", "application/x-www-form-urlencoded", "j_username=admin&j_password=admin123");
		cookie = con.getHeaderField("Set-Cookie").split(";")[0];
	}

	private static HttpURLConnection send(String path, String type, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", type);
		con.setRequestProperty("SOAPAction", "\"\"");
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		OutputStream out = con.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		con.getResponseCode();
		return con;
	}

	private static String doAction(String actionId, String key, String value, String key2, String value2, int cycle) throws Exception {
		String item = "<item><key xsi:type=\"xsd:string\">%s</key><value xsi:type=\"xsd:string\">%s</value></item>";
		HttpURLConnection con = send("/services/ActionService", "text/xml; charset=UTF-8",
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:apachesoap=\"http://xml.apache.org/xml-soap\"><soapenv:Body>"
				+ "<doAction soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><actionId xsi:type=\"xsd:string\">" + actionId + "</actionId>"
				+ "<actionMap xsi:type=\"apachesoap:Map\">" + String.format(item, key, value) + String.format(item, key2, value2) + "</actionMap>"
				+ "<cycle xsi:type=\"xsd:int\">" + cycle + "</cycle></doAction></soapenv:Body></soapenv:Envelope>");
		return new Scanner(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void runsAnActionAndWaitsForItsData() throws Exception {
		String reply = doAction("remoteScript", "hostId", "stub-agent", "script", "echo hello-ws", 60);
		assertTrue(reply, reply.matches("(?s).*>6</.*>hello-ws\n</.*"));
	}

	@Test
	public void withCycleZeroOnlyTriggersTheAction() throws Exception {
		String reply = doAction("printConsole", "toPrint", "hello-ws", "unused", "", 0);
		assertTrue(reply, reply.matches("(?s).*>3</.*"));
	}
}
