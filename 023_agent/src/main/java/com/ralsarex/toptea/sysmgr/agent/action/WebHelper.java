/*
 * Static helpers for an agent's web pages and for local address checks. The text helpers print an
 * exception's stack trace into a buffer, then run it through the in-place substring replacer to
 * make HTML. One of them shows the result alone, and the other places it in an error panel with a
 * title and numbered causes. The network helpers gather and cache the IPv4 addresses of the local
 * interfaces, test whether an address belongs to this host, and turn a dotted IPv4 string into a
 * number.
 */
package com.ralsarex.toptea.sysmgr.agent.action;

import com.ralsarex.toptea.util.BeanUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class WebHelper {

	/**
	 * 替换读入的字符串中,为适合送往浏览器显示,锁定部分特殊字符
	 * 
	 * @param strSrc
	 *            String要被替换的目标字符串
	 * @param strOld
	 *            String要换掉字符串中的字串
	 * @param strNew
	 *            String新的子串
	 * @return String替换后的字符串
	 */
	public static String replace(StringBuffer strSrc, String strOld,
			String strNew) {
		// Each search resumes just past the inserted text, so the new text is never scanned again.
		// For example, replacing "&" in "a&b" yields "a&amp;b", and the next search starts at
		// index 6.
		int i = 0;
		if ((i = strSrc.indexOf(strOld, i)) != -1) {
			int iOldLen = strOld.length();
			int iNewLen = strNew.length();
			do {
				strSrc.replace(i, i + iOldLen, strNew);
			} while ((i = strSrc.indexOf(strOld, i + iNewLen)) != -1);
		}
		return strSrc.toString();
	}
	
	/**
	 * 将异常堆栈转换成HTML格式
	 * 
	 * @param e
	 *            异常
	 * @return HTML格式的异常堆栈
	 */
	public static String exception2Html(Exception e) {
		StringWriter writer = null;
		StringBuffer buffer = null;

		try {
			writer = new StringWriter(1024);
			e.printStackTrace(new PrintWriter(writer));
			buffer = writer.getBuffer();
		} finally {
			BeanUtil.closeResource(writer);
		}
		
		if(buffer != null) {
			// "&" is escaped first; done later, it would re-escape the "&" of every entity added
			// before it.
			replace(buffer, "&", "&amp;");
			replace(buffer, "<", "&lt;");
			replace(buffer, ">", "&gt;");
			// "\r\n" goes before "\n" so that a Windows line break becomes one <BR/> and not a
			// stray "\r" plus one.
			replace(buffer, "\r\n", "<BR/>");
			replace(buffer, "\n", "<BR/>");
			replace(buffer, " ", "&nbsp;");
			replace(buffer, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
			replace(buffer, "\'", "&acute;");
			// Double quotes become backslash-quote, not an entity.
			replace(buffer, "\"", "\\\"");
			
			return buffer.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * 当出错时,显示出错信息;
	 * 
	 * @param contextPath String 上下文相对路径信息
	 * @param e Exception 异常对象
	 * @param title String 标题信息
	 * @param causes String[] 错误原因
	 * @return String
	 */
	public static String printErrorMessage(String contextPath, Exception e, String title, String[] causes) {
		StringWriter writer = null;
		StringBuffer buffer = null;

		try {
			writer = new StringWriter(1024);
			e.printStackTrace(new PrintWriter(writer));
			buffer = writer.getBuffer();
		} finally {
			BeanUtil.closeResource(writer);
		}
		
		if(buffer != null) {
			// Unlike the pure-HTML form, only line breaks, spaces, tabs and double quotes are
			// rewritten here.
			replace(buffer, "\r\n", "<BR/>");
			replace(buffer, "\n", "<BR/>");
			replace(buffer, " ", "&nbsp;");
			replace(buffer, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
			replace(buffer, "\"", "\\\"");
		} else {
			buffer = new StringBuffer("");
		}

		// ----------------------------------------------------------------------------
		StringBuffer sbMessage = new StringBuffer();

		sbMessage.append("<table>\n");
		sbMessage.append("  <tr>\n");
		sbMessage.append("    <td><img src='").append(contextPath).append("/images/error.gif'/></td>\n");
		sbMessage.append("    <td>&nbsp;</td>\n");
		sbMessage.append("    <td><h2 style='color:#009999'>").append(title).append("</h2></td>\n");
		sbMessage.append("  </tr>\n");
		sbMessage.append("</table>\n");

		sbMessage.append("<hr style='width:70%;text-align:left'>");
		// 描叙原因
		sbMessage.append("最可能的原因是:<br>");
		sbMessage.append("<ul style='color:#444444'>");
		if (causes != null) {
			for (int i = 0; i < causes.length; i++) {
				// Causes are numbered from 1 in array order; a null array leaves the list empty.
				sbMessage.append("<li>&nbsp;&nbsp;&nbsp;&nbsp;").append(String.valueOf(i + 1)).append(".")
				.append(causes[i]).append("</li>\n");
			}
		}
		sbMessage.append("</ul><br>");

		// The link only reveals the hidden trace div below by setting its display to block; the
		// div id must match.
		sbMessage.append("<a href='javascript:void(0)' style='text-decoration:none' onclick='javascript:document.getElementById(\"divMoreInfo\").style.display=\"block\"'>");
		sbMessage.append("    <img src='").append(contextPath).append("/agentmgmt/images/down.png'/>更多信息");
		sbMessage.append("</a>");
		sbMessage.append("<div id='divMoreInfo' style='display:none;'><span style='white-space: nowrap'>")
				.append(buffer).append("</span></div>");
		
		return sbMessage.toString();
	}
	
	/**
	 * Shared cache of the local IPv4 address strings, filled once by getAllLocalAddress and handed
	 * out as the same set object each time.
	 */
	private static Set ipSet = new HashSet(8);
	/**
	 * 获取所有本机地址.
	 * 
	 * @return Set[String]
	 */
	public static synchronized Set getAllLocalAddress() {
		// Once the set holds anything, the interfaces are not scanned again, so interfaces added
		// later are not seen.
		if(ipSet != null && ipSet.size() > 0){
			return ipSet;
		}
		Enumeration addresses = null;

		try {
			addresses = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
			// On a listing failure the set stays empty, so the next call tries again.
			return ipSet;
		}
		// ipSet作为类变量,此处需要进行同步.
		synchronized (ipSet) {
			while (addresses.hasMoreElements()) {
				Enumeration address = ((NetworkInterface) addresses.nextElement()).getInetAddresses();
				while (address.hasMoreElements()) {
					InetAddress ip = (InetAddress) address.nextElement();
					if (ip instanceof Inet6Address) {
						// 跳过 IPv6 地址
						continue;
					}
					ipSet.add(ip.getHostAddress());
				}
			}
		}
		return ipSet;
	}
	
	/**
	 * 判断给定的地址是否是当前运行环境的ip地址.
	 * 
	 * @param mIp InetAddress
	 * @return boolean
	 * @throws UnknownHostException
	 */
	public static boolean isLocalAddress(InetAddress mIp)
	throws UnknownHostException {
		// Checks run from cheapest to widest: loopback, then any interface bound to the address,
		// then the addresses that the local host's own address resolves to.
		if (mIp.isLoopbackAddress()) {
			// mIp 是一个回环地址
			return true;
		}

		{
			try {
				if (NetworkInterface.getByInetAddress(mIp) != null) {
					return true;
				}
			} catch (SocketException e) {
				// An interface lookup failure is only printed, and the check falls through to name
				// resolution.
				e.printStackTrace();
			}
			// UnknownHostException from these lookups reaches the caller.
			InetAddress addresses[] = InetAddress.getAllByName(InetAddress
					.getLocalHost().getHostAddress());
			for (int i = 0; i < addresses.length; i++) {
				if (mIp.equals(addresses[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 将字符串型的IP转换为Long类型.
	 * 
	 * @param ipString 点分格式的IP字符串
	 * @return 转换后的Long值
	 */
	public static Long ipString2Long(String ipString){
		if(ipString == null){
			throw new NullPointerException();
		}
		// Dots are swapped for '#' because split takes a regex, where "." would match every
		// character.
		String[] ipKeySection = ipString.replace('.', '#').split("#");
		if(ipKeySection.length != 4){
			throw new IllegalArgumentException("不合法的Ip格式");
		}
		long[] kss = new long[4];
		kss[0] = Long.parseLong(ipKeySection[0]);
		kss[1] = Long.parseLong(ipKeySection[1]);
		kss[2] = Long.parseLong(ipKeySection[2]);
		kss[3] = Long.parseLong(ipKeySection[3]);
		long r = 0;
		for (int i = 0; i < 4; i++) {
			r += kss[i] << (24 - 8 * i);
		}
		return new Long(r);
	}
}
