package stubs.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for a remote Unix host that the installers log in to: a telnet server whose session
 * runs what it is sent in a shell (sh) in one scratch folder, an FTP server (Apache FtpServer) and
 * an SSH server with exec, shell and SFTP (Apache MINA SSHD), all on one address of this machine
 * (127.0.0.1 unless set) with one user whose home is that folder.
 */
public class StubHost implements Runnable
{
	private Log logger = LogFactory.getLog(StubHost.class);

	private File home;

	private String address = "127.0.0.1";

	private String user;

	private String password;

	private int telnetPort;

	private int ftpPort;

	private int sshPort;

	private ServerSocket telnet;

	private FtpServer ftp;

	private SshServer ssh;

	public void init() throws Exception
	{
		home.mkdirs();
		// the telnet session's who -m: its user, terminal, time and the address the caller came from
		FileUtils.writeStringToFile(profile(), "who() { if [ \"$1\" = -m ]; then echo \"$LOGNAME pts/0"
				+ " $(date '+%Y-%m-%d %H:%M') ($REMOTEHOST)\"; else command who \"$@\"; fi; }\n");
		telnet = new ServerSocket(telnetPort, 50, InetAddress.getByName(address));
		Thread t = new Thread(this, "StubHost-telnet");
		t.setDaemon(true);
		t.start();

		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(address);
		listener.setPort(ftpPort);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser ftpUser = new BaseUser();
		ftpUser.setName(user);
		ftpUser.setPassword(password);
		ftpUser.setHomeDirectory(home.getAbsolutePath());
		ftpUser.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		ftpFactory.getUserManager().save(ftpUser);
		ftp = ftpFactory.createServer();
		ftp.start();

		// the Bouncy Castle jar of the class path (for iText) is too old for SSHD
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		ssh = SshServer.setUpDefaultServer();
		ssh.setHost(address);
		ssh.setPort(sshPort);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		ssh.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		ssh.setCommandFactory(new CommandFactory()
		{
			public Command createCommand(ChannelSession channel, String command)
			{
				return new InvertedShellWrapper(new ProcessShell(Arrays.asList(new String[] { "sh", "-c",
						"cd '" + home.getAbsolutePath() + "' && " + command })));
			}
		});
		ssh.setShellFactory(channel -> new InvertedShellWrapper(new ProcessShell(Arrays.asList(new String[] { "sh", "-c",
				"cd '" + home.getAbsolutePath() + "' && exec sh -i 2>&1" }))));
		ssh.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(home.getAbsoluteFile().toPath()));
		ssh.start();
	}

	public void destroy() throws Exception
	{
		telnet.close();
		ftp.stop();
		ssh.stop();
	}

	public void run()
	{
		while (!telnet.isClosed())
		{
			try
			{
				final Socket socket = telnet.accept();
				new Thread("StubHost-telnet-session")
				{
					public void run()
					{
						session(socket);
					}
				}.start();
			}
			catch (IOException e)
			{
				logger.debug("telnet: " + e.getMessage());
			}
		}
	}

	/**
	 * The start-up file of the telnet sessions' shells, beside the home folder
	 */
	private File profile()
	{
		return new File(home.getParentFile(), home.getName() + ".profile");
	}

	/**
	 * login:, Password:, then each line goes to one interactive sh process, which prompts ($PS1, or
	 * $PS2 inside a command) and shows its errors as a terminal does.
	 */
	private void session(Socket socket)
	{
		Process sh = null;
		try
		{
			InputStream in = socket.getInputStream();
			final OutputStream out = socket.getOutputStream();
			out.write("login: ".getBytes());
			String u = readLine(in);
			out.write("Password: ".getBytes());
			String p = readLine(in);
			if (!user.equals(u) || !password.equals(p))
			{
				out.write("\r\nLogin incorrect\r\nlogin: ".getBytes());
				Thread.sleep(1000);
				return;
			}
			ProcessBuilder pb = new ProcessBuilder(new String[] { "sh", "-i" }).directory(home);
			pb.environment().put("PS1", "$ ");
			pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
			pb.environment().put("ENV", profile().getAbsolutePath());
			pb.environment().put("LOGNAME", user);
			pb.environment().put("REMOTEHOST", socket.getInetAddress().getHostAddress());
			pb.redirectErrorStream(true);
			sh = pb.start();
			final InputStream shOut = sh.getInputStream();
			new Thread("StubHost-telnet-output")
			{
				public void run()
				{
					try
					{
						IOUtils.copy(shOut, out);
					}
					catch (IOException e)
					{
						// the session ended
					}
				}
			}.start();
			out.write("\r\n".getBytes());
			OutputStream shIn = sh.getOutputStream();
			for (String line = readLine(in); line != null; line = readLine(in))
			{
				shIn.write((line + "\n").getBytes());
				shIn.flush();
			}
		}
		catch (Exception e)
		{
			logger.debug("telnet session: " + e.getMessage());
		}
		finally
		{
			if (sh != null)
				sh.destroyForcibly();
			com.ralsarex.toptea.util.BeanUtil.closeResource(socket);
		}
	}

	/**
	 * A line without CR, NUL and telnet commands (IAC x y); null at the end of input.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read())
		{
			if (b == -1)
				return null;
			if (b == 255)
			{
				in.read();
				in.read();
			}
			else if (b != '\r' && b != 0)
				line.write(b);
		}
		return line.toString();
	}

	public void setHome(String home)
	{
		this.home = new File(home);
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setTelnetPort(int telnetPort)
	{
		this.telnetPort = telnetPort;
	}

	public void setFtpPort(int ftpPort)
	{
		this.ftpPort = ftpPort;
	}

	public void setSshPort(int sshPort)
	{
		this.sshPort = sshPort;
	}
}
