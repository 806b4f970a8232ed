package com.ralsarex.toptea.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A browser-like HTTP client of the test harness: keeps its cookies (the session) and follows
 * redirects.
 */
public class Client {
	private final String base;
	private final Map<String, String> cookies = new HashMap<String, String>();
	private int status;
	private String url;
	private byte[] bytes;

	Client(String base) {
		this.base = base;
	}

	public String get(String path) {
		return send(base + path, "GET", null, null);
	}

	public String post(String path, String... nameValuePairs) {
		return send(base + path, "POST", "application/x-www-form-urlencoded; charset=UTF-8", form("UTF-8", nameValuePairs).getBytes());
	}

	/**
	 * Sends a form as a browser sends it from a page in the given charset (or a form's accept-charset):
	 * a GET form in the query, a POST form as a body that names no charset.
	 */
	public String submit(String method, String path, String charset, String... nameValuePairs) {
		String query = form(charset, nameValuePairs);
		if ("GET".equalsIgnoreCase(method)) {
			return send(base + path + (path.indexOf('?') < 0 ? "?" : "&") + query, "GET", null, null);
		}
		return send(base + path, "POST", "application/x-www-form-urlencoded", query.getBytes());
	}

	private static String form(String charset, String... nameValuePairs) {
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nameValuePairs.length; i += 2) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(nameValuePairs[i], charset)).append('=')
						.append(URLEncoder.encode(nameValuePairs[i + 1], charset));
			}
			return sb.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String postMultipart(String path, Map<String, Object> fields) {
		try {
			String boundary = "----toptea" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Iterator<Map.Entry<String, Object>> it = fields.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> e = it.next();
				body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
				if (e.getValue() instanceof File) {
					File f = (File) e.getValue();
					// the type a browser sends for the file's name
					String type = URLConnection.guessContentTypeFromName(f.getName());
					body.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + f.getName()
							+ "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
					body.write(Files.readAllBytes(f.toPath()));
				} else if (e.getValue() instanceof byte[]) {
					// a text field as a page in another charset sends it
					body.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
					body.write((byte[]) e.getValue());
				} else {
					body.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
					body.write(String.valueOf(e.getValue()).getBytes("UTF-8"));
				}
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return send(base + path, "POST", "multipart/form-data; charset=UTF-8; boundary=" + boundary, body.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value of a cookie the client keeps, such as the session's JSESSIONID. */
	public String cookie(String name) {
		return cookies.get(name);
	}

	public int status() {
		return status;
	}

	public String url() {
		return url;
	}

	/** The last answer as it came (an image, a file). */
	public byte[] bytes() {
		return bytes;
	}

	private String send(String address, String method, String contentType, byte[] body) {
		try {
			for (int hops = 0;; hops++) {
				HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
				con.setInstanceFollowRedirects(false);
				con.setRequestMethod(method);
				con.setReadTimeout(120000);
				if (!cookies.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, String> c = it.next();
						sb.append(sb.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
					}
					con.setRequestProperty("Cookie", sb.toString());
				}
				if (body != null) {
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", contentType);
					OutputStream out = con.getOutputStream();
					out.write(body);
					out.close();
				}
				status = con.getResponseCode();
				url = address;
				List<String> setCookies = con.getHeaderFields().get("Set-Cookie");
				if (setCookies != null) {
					for (String c : setCookies) {
						String pair = c.split(";", 2)[0];
						int eq = pair.indexOf('=');
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
				String text = read(con);
				if (status >= 300 && status < 400 && hops < 10) {
					address = new URL(new URL(address), con.getHeaderField("Location")).toString();
					method = "GET";
					body = null;
					continue;
				}
				return text;
			}
		} catch (IOException e) {
			throw new IllegalStateException(address, e);
		}
	}

	private String read(HttpURLConnection con) throws IOException {
		InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		bytes = buf.toByteArray();
		String type = con.getContentType();
		String charset = "UTF-8";
		if (type != null && type.toLowerCase().indexOf("charset=") != -1) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
		}
		return new String(buf.toByteArray(), charset);
	}
}
