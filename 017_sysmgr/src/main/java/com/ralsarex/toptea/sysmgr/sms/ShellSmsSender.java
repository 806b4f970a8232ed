/*
 * Sends SMS by running an external command built from the smshell.command template on one daemon
 * worker thread. init validates the template, splits it on whitespace into argument tokens and
 * starts the worker; send turns each message into argument arrays and queues them; run takes them
 * in order, executes each and logs a non-zero exit. The tasks list is the only state shared
 * between callers and the worker, and it is guarded by its own monitor. init must run before send.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

public class ShellSmsSender extends AbstractSmsSender implements Runnable {
	private static final String PROTOCOL = "SMSHELL";
	private String cmdTemplate[];
	/**
	 * True when the template has no plain {mobile}, so it must hold {mobile[c]} and one command
	 * serves all recipients.
	 */
	private boolean group;// 是否群发
	private LinkedList tasks = new LinkedList();
	private Thread thread;

	public void init() {
		String command = properties.getProperty("smshell.command");
		// The template must contain {message} and either {mobile} or {mobile[c]} for one character
		// c, otherwise BaseException is thrown; a missing smshell.command throws
		// NullPointerException here.
		if (!(command.matches(".*\\{mobile\\}.*") || command.matches(".*\\{mobile\\[.]\\}.*"))
				|| !(command.matches(".*\\{message\\}.*"))) {
			throw new BaseException("无效的短信命令行配置:" + command);
		}
		group = command.indexOf("{mobile}") == -1;
		// Splitting precedes substitution, so a message or number containing spaces still fills
		// only its own token's argument.
		cmdTemplate = command.trim().split("\\s+");
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	private String[][] parse(SmsMessage msg) {
		String to[] = msg.getTo();
		String command[] = new String[cmdTemplate.length];
		for (int i = 0; i < cmdTemplate.length; i++) {
			// {message} is substituted first, so message text containing {mobile} is also replaced
			// by the number in per-recipient mode.
			command[i] = StringUtil.replace(cmdTemplate[i], "{message}", msg.getText());
		}
		if (!group) {
			// Per-recipient mode builds one argument array per number; for example, send {mobile}
			// {message} with two numbers yields two commands.
			String commands[][] = new String[to.length][cmdTemplate.length];
			for (int i = 0; i < to.length; i++) {
				for (int j = 0; j < cmdTemplate.length; j++) {
					commands[i][j] = StringUtil.replace(command[j], "{mobile}", to[i]);
				}
			}
			return commands;
		}
		else {
			for (int i = 0; i < command.length; i++) {
				if (command[i].matches(".*\\{mobile\\[.]\\}.*")) {
					// The character right after {mobile[ is the separator, so for example
					// {mobile[,]} with numbers a and b becomes a,b.
					char divider = command[i].charAt(command[i].indexOf("{mobile[") + "{mobile[".length());
					StringBuffer mobiles = new StringBuffer(12 * to.length);
					for (int j = 0; j < to.length; j++) {
						if (j != 0) {
							mobiles.append(divider);
						}
						mobiles.append(to[j]);
					}
					command[i] = command[i].replaceAll("\\{mobile\\[.]\\}", mobiles.toString());
				}
			}
			return new String[][] { command };
		}
	}

	public synchronized void send(SmsMessage[] msges) throws SendException {
		synchronized (tasks) {
			// The size is checked before adding, so a batch is accepted while 1024 or fewer tasks
			// wait and can push the queue past 1024; an overflow rejects the whole batch, and the
			// single notify wakes the worker.
			if (tasks.size() > 1024) {
				throw new SendException("短信发送队列溢出");
			}
			else {
				for (int i = 0; i < msges.length; i++) {
					String commands[][] = parse(msges[i]);
					for (int j = 0; j < commands.length; j++) {
						tasks.add(commands[j]);
					}
				}
				tasks.notify();
			}
		}
	}

	public static void main(String[] args) {

	}

	/**
	 * Reads and discards one child stream on its own daemon thread so the child is not blocked on
	 * a full pipe, then closes it; read errors are ignored.
	 */
	private static void drain(final InputStream in) {
		Thread t = new Thread() {
			public void run() {
				byte buf[] = new byte[1024];
				try {
					while (in.read(buf) != -1) {
					}
				}
				catch (IOException e) {
				}
				finally {
					try {
						in.close();
					}
					catch (IOException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public String getProtocol() {
		return PROTOCOL;
	}

	public void run() {
		while (true) {
			String command[] = null;
			synchronized (tasks) {
				// Waiting loops until a task is present, so an interrupt or spurious wakeup just
				// resumes waiting.
				while (tasks.size() == 0) {
					try {
						tasks.wait();
					}
					catch (InterruptedException e) {

					}
				}
				command = (String[]) tasks.removeFirst();
			}
			try {
				if (logger.isDebugEnabled()) {
					StringBuffer cmd = new StringBuffer("exec ");
					for (int i = 0; i < command.length; i++) {
						cmd.append(" ").append(command[i]);
					}
					logger.debug(cmd.toString());
				}
				// The argument array is executed directly; both output streams are drained and
				// stdin is closed before waitFor, so commands run strictly one at a time.
				Process process = Runtime.getRuntime().exec(command);
				drain(process.getInputStream());
				drain(process.getErrorStream());
				process.getOutputStream().close();
				int exit = process.waitFor();
				if (exit != 0) {
					logger.error("发送短信失败: exit " + exit);
				}
			}
			catch (IOException e) {
				logger.error("执行发送短信失败:" + Arrays.asList(command), e);
			}
			catch (InterruptedException e) {
				continue;
			}
		}
	}
}
