package com.ralsarex.toptea.sysmgr.opt.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ApacheMonTest {

	private static final String HTML = "<html><body>\n<h1>Apache Server Status for localhost</h1>\n"
			+ "<dl><dt>Server Version: Apache/2.4.57 (Unix)</dt>\n<dt>Server MPM: event</dt>\n"
			+ "<dt>Server Built: 2023-04-13T13:51:57</dt></dl>\n</body></html>\n";

	private static final String AUTO = "localhost\nTotal Accesses: 12\nTotal kBytes: 4\n"
			+ "BusyWorkers: 1\nIdleWorkers: 74\nCurrentTime: Monday, 04-Mar-2024 10:00:00 UTC\nScoreboard: _W__\n";

	private static String run(String url) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			ApacheMon.main(new String[] { url });
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	private static String runAgainst(final String html) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/server-status", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = ("auto".equals(ex.getRequestURI().getQuery()) ? AUTO : html).getBytes();
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		try {
			return run("http://localhost:" + server.getAddress().getPort() + "/server-status");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void printsConfigurationAndPerformance() throws Exception {
		String output = runAgainst(HTML);
		assertTrue(output, output.contains("<attribute name=\"serverName\" value=\"localhost\"/>"));
		assertTrue(output, output.contains("<attribute name=\"serverVersion\" value=\"Apache/2.4.57\"/>"));
		assertTrue(output, output.contains("<attribute name=\"osType\" value=\"Unix\"/>"));
		assertTrue(output, output.contains("<attribute name=\"builtTime\" value=\"2023-04-13T13:51:57\"/>"));

		Matcher m = Pattern.compile("column_count=\"(\\d+)\" key_column=\"-1\">(.*)</performance>").matcher(output);
		assertTrue(output, m.find());
		String[] parts = m.group(2).split("@");
		int count = Integer.parseInt(m.group(1));
		Map<String, String> perf = new HashMap<String, String>();
		for (int i = 0; i < count; i++) {
			perf.put(parts[i], parts[count + i]);
		}
		assertEquals(4, count);
		assertEquals("12", perf.get("TotalAccesses"));
		assertEquals("74", perf.get("IdleWorkers"));
	}

	@Test
	public void printsTheVersionAndPerformanceWhenTheServerHidesItsOs() throws Exception {
		String output = runAgainst(HTML.replace("Apache/2.4.57 (Unix)", "Apache/2.4.57"));
		assertTrue(output, output.contains("<attribute name=\"serverVersion\" value=\"Apache/2.4.57\"/>"));
		assertTrue(output, output.contains("<attribute name=\"osType\" value=\"\"/>"));
		assertTrue(output, output.contains("<attribute name=\"builtTime\" value=\"2023-04-13T13:51:57\"/>"));
		assertTrue(output, output.contains("</performance>"));
	}

	@Test
	public void reportsAnAlarmWhenTheStatusPageCannotBeRead() {
		assertTrue(run("http://localhost:1/server-status").contains("code=\"FM-APACHE_MON\""));
	}
}
