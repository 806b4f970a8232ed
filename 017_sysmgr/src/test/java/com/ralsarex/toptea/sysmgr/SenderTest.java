package com.ralsarex.toptea.sysmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.pdu.SubmitSM;

import com.icegreen.greenmail.util.GreenMail;
import com.ralsarex.toptea.sysmgr.mail.EmailAttachment;
import com.ralsarex.toptea.sysmgr.mail.MailMessage;
import com.ralsarex.toptea.sysmgr.sms.AbstractSmsSender;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;
import com.ralsarex.toptea.test.WebApp;

import stubs.cmpp.CmppGateway;
import stubs.smpp.Smsc;

/**
 * Sending through the beans of the running program; each message is checked at the stand-in
 * server (or table, or file) that received it.
 */
public class SenderTest {
	private static ConcreteSender sender;

	@BeforeClass
	public static void start() {
		WebApp.start();
		sender = (ConcreteSender) WebApp.bean("concreteSender");
	}

	/** The CMPP submits the gateway received for one mobile. */
	public static List<CmppGateway.Submit> submitsTo(String mobile) {
		List<CmppGateway.Submit> found = new ArrayList<CmppGateway.Submit>();
		for (CmppGateway.Submit s : new ArrayList<CmppGateway.Submit>(((CmppGateway) WebApp.bean("cmppGateway")).getSubmits())) {
			if (s.destTerminalIds.contains(mobile)) {
				found.add(s);
			}
		}
		return found;
	}

	private static MimeMessage mailWithSubject(String subject) throws Exception {
		GreenMail greenMail = (GreenMail) WebApp.bean("greenMail");
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			if (subject.equals(m.getSubject())) {
				return m;
			}
		}
		throw new AssertionError("no mail " + subject);
	}

	private static void leaves(Part part, List<Part> found) throws Exception {
		if (part.getContent() instanceof Multipart) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				leaves(mp.getBodyPart(i), found);
			}
		} else {
			found.add(part);
		}
	}

	@Test
	public void mailWithChineseAttachmentArrivesIntact() throws Exception {
		MailMessage mail = sender.createMailMessage("ops@localhost", "<p>主机告警已清除</p>");
		mail.setSubject("[toptea]告警通知");
		byte[] file = "主机 host1：CPU 告警".getBytes("GBK");
		mail.attach(new EmailAttachment(new ByteArrayInputStream(file), "text/plain", "本周告警清单（主机）.txt", "清单", MailMessage.ATTACHMENT));
		sender.send(mail);

		List<Part> parts = new ArrayList<Part>();
		leaves(mailWithSubject("[toptea]告警通知"), parts);
		assertEquals(2, parts.size());
		assertEquals(Part.ATTACHMENT, parts.get(0).getDisposition());
		assertEquals("本周告警清单（主机）.txt", MimeUtility.decodeText(parts.get(0).getFileName()));
		assertArrayEquals(file, IOUtils.toByteArray(((BodyPart) parts.get(0)).getInputStream()));
		assertTrue(parts.get(1).isMimeType("text/html"));
		assertEquals("<p>主机告警已清除</p>", parts.get(1).getContent());
	}

	@Test
	public void smsOverCmppIsSplitAndLogged() throws Exception {
		String text = "主机host1的CPU使用率连续5分钟超过90%，内存使用率超过80%，请及时处理。主机host2的CPU使用率连续5分钟超过90%，内存使用率超过80%，请及时处理。";
		sender.send(sender.createSmsMessage("13800000001", text));

		List<CmppGateway.Submit> got = submitsTo("13800000001");
		assertEquals(2, got.size());
		assertEquals(text.substring(0, 70), got.get(0).content);
		assertEquals(text.substring(70), got.get(1).content);
		assertEquals(2, got.get(1).pkTotal);
		assertEquals(2, got.get(1).pkNumber);
		assertEquals("10658000", got.get(0).srcId);
		List<Map<String, Object>> log = WebApp.query("SELECT * FROM TL_TT_SMSLOG WHERE PHONENUMBERS = ?", "13800000001");
		assertEquals(1, log.size());
		assertEquals(text, log.get(0).get("CONTENT"));
		assertEquals("sysmgr", log.get(0).get("USERID"));
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, ((Number) log.get(0).get("MONTH")).intValue());
	}

	@Test
	public void smsOverSmpp() throws Exception {
		((AbstractSmsSender) WebApp.bean("smppSmsSender")).send(new SmsMessage(new String[] { "13800000002", "13800000003" }, "数据库连接池耗尽"));

		List<SubmitSM> got = ((Smsc) WebApp.bean("smsc")).getSubmits();
		assertEquals(2, got.size());
		assertEquals("13800000002", got.get(0).getDestAddr().getAddress());
		assertEquals("13800000003", got.get(1).getDestAddr().getAddress());
		assertEquals("10658000", got.get(0).getSourceAddr().getAddress());
		assertEquals(8, got.get(0).getDataCoding());
		assertEquals("数据库连接池耗尽", got.get(0).getShortMessage("UTF-16BE"));
	}

	@Test
	public void smsThroughTheShellCommand() throws Exception {
		File log = new File("target/test-home/smshell.log");
		log.delete();
		((AbstractSmsSender) WebApp.bean("shellSmsSender")).send(new SmsMessage(new String[] { "13800000004", "13800000005" }, "磁盘 /data 已满"));

		for (int i = 0; i < 100 && !(log.exists() && FileUtils.readFileToString(log, "UTF-8").contains("13800000005")); i++) {
			Thread.sleep(100);
		}
		assertEquals("13800000004 磁盘 /data 已满\n13800000005 磁盘 /data 已满\n", FileUtils.readFileToString(log, "UTF-8"));
	}

	@Test
	public void smsThroughTheDatabaseProcedureWithItsGrade() throws Exception {
		((AbstractSmsSender) WebApp.bean("smsToDBSender")).send(new SmsMessage[] {
				new SmsMessage(new String[] { "13800000006" }, "主要告警：\n链路中断"),
				new SmsMessage(new String[] { "13800000007" }, "链路恢复") });

		List<Map<String, Object>> rows = WebApp.query("SELECT * FROM smsdb.sms_outbox WHERE mobile IN ('13800000006', '13800000007') ORDER BY mobile");
		assertEquals(2, rows.size());
		assertEquals("主要告警：\n链路中断", rows.get(0).get("CONTENT"));
		assertEquals(77, ((Number) rows.get(0).get("SERVICE_CODE")).intValue());
		assertEquals(2, ((Number) rows.get(0).get("GRADE")).intValue());
		assertEquals(0, ((Number) rows.get(1).get("GRADE")).intValue());
	}

	@Test
	public void aBatchGoesToEachSenderThatCanHandleIt() throws Exception {
		MailMessage mail = sender.createMailMessage(new String[] { "a@localhost", "b@localhost" }, "<b>批量</b>");
		mail.setSubject("批量通知");
		sender.send(new Message[] { sender.createSmsMessage(new String[] { "13800000008", "13800000009" }, "批量短信"), mail });

		assertEquals("批量短信", submitsTo("13800000008").get(0).content);
		assertEquals("批量短信", submitsTo("13800000009").get(0).content);
		assertEquals(2, mailWithSubject("批量通知").getAllRecipients().length);
	}
}
