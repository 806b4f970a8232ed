package stubs.cmpp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the operator's CMPP 2.0 SMS gateway (ISMG), which can't be had here. It listens on
 * host:port, checks the authenticator of a CMPP_CONNECT against the shared secret, answers
 * CONNECT, SUBMIT, ACTIVE_TEST and TERMINATE from the request it got, and keeps each SUBMIT it
 * accepted (the gateway would pass it on to the phone) for whoever checks what arrived.
 */
public class CmppGateway implements Runnable {
	private static final Log logger = LogFactory.getLog(CmppGateway.class);

	/** One accepted CMPP_SUBMIT. */
	public static class Submit {
		public int pkTotal;
		public int pkNumber;
		public int msgFormat;
		public String srcId;
		public String msgSrc;
		public List<String> destTerminalIds = new ArrayList<String>();
		public String content;
	}

	private String host;
	private int port;
	private String secret;
	private ServerSocket server;
	private int nextMsgId;
	private final List<Submit> submits = Collections.synchronizedList(new ArrayList<Submit>());

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The shared secret the SP logs in with. */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	public List<Submit> getSubmits() {
		return submits;
	}

	public void init() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread t = new Thread(this, "cmpp-gateway");
		t.setDaemon(true);
		t.start();
	}

	public void destroy() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread("cmpp-gateway-session") {
					public void run() {
						serve(socket);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				int size = in.readInt();
				int command = in.readInt();
				int sequence = in.readInt();
				byte[] body = new byte[size - 12];
				in.readFully(body);
				switch (command) {
				case 0x00000001: // CONNECT
					write(out, 0x80000001, sequence, connect(body));
					break;
				case 0x00000004: // SUBMIT
					submit(body);
					ByteArrayOutputStream resp = new ByteArrayOutputStream();
					new DataOutputStream(resp).writeLong(++nextMsgId);
					resp.write(0);
					write(out, 0x80000004, sequence, resp.toByteArray());
					break;
				case 0x00000008: // ACTIVE_TEST
					write(out, 0x80000008, sequence, new byte[1]);
					break;
				case 0x00000002: // TERMINATE
					write(out, 0x80000002, sequence, new byte[0]);
					return;
				default: // responses of the SP
				}
			}
		} catch (IOException e) {
			// the SP went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/** Status 0 when AuthenticatorSource = MD5(Source_Addr + 9 zero bytes + secret + timestamp), else 3. */
	private byte[] connect(byte[] body) throws IOException {
		String sourceAddr = new String(body, 0, 6, "ISO-8859-1").trim();
		byte[] authSource = new byte[16];
		System.arraycopy(body, 6, authSource, 0, 16);
		int timestamp = ((body[23] & 0xff) << 24) | ((body[24] & 0xff) << 16) | ((body[25] & 0xff) << 8) | (body[26] & 0xff);
		ByteArrayOutputStream auth = new ByteArrayOutputStream();
		auth.write(sourceAddr.getBytes("ISO-8859-1"));
		auth.write(new byte[9]);
		auth.write(secret.getBytes("ISO-8859-1"));
		auth.write(String.format("%010d", timestamp).getBytes("ISO-8859-1"));
		int status = MessageDigest.isEqual(md5(auth.toByteArray()), authSource) ? 0 : 3;
		logger.info("CMPP connect from " + sourceAddr + ": status " + status);
		ByteArrayOutputStream resp = new ByteArrayOutputStream();
		resp.write(status);
		auth.reset();
		auth.write(status);
		auth.write(authSource);
		auth.write(secret.getBytes("ISO-8859-1"));
		resp.write(md5(auth.toByteArray()));
		resp.write(0x20);
		return resp.toByteArray();
	}

	/** Reads the CMPP 2.0 SUBMIT body: the fixed fields, the destinations, then the content. */
	private void submit(byte[] body) throws IOException {
		Submit s = new Submit();
		s.pkTotal = body[8];
		s.pkNumber = body[9];
		s.msgFormat = body[46];
		s.msgSrc = text(body, 47, 6);
		s.srcId = text(body, 95, 21);
		int destCount = body[116] & 0xff;
		for (int i = 0; i < destCount; i++) {
			s.destTerminalIds.add(text(body, 117 + i * 21, 21));
		}
		int at = 117 + destCount * 21;
		int length = body[at] & 0xff;
		String charset = s.msgFormat == 8 ? "UTF-16BE" : s.msgFormat == 15 ? "GBK" : "ISO-8859-1";
		s.content = new String(body, at + 1, length, charset);
		logger.info("CMPP submit to " + s.destTerminalIds + ": " + s.content);
		submits.add(s);
	}

	private static String text(byte[] b, int offset, int length) throws IOException {
		return new String(b, offset, length, "ISO-8859-1").trim();
	}

	private static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(DataOutputStream out, int command, int sequence, byte[] body) throws IOException {
		out.writeInt(12 + body.length);
		out.writeInt(command);
		out.writeInt(sequence);
		out.write(body);
		out.flush();
	}
}
