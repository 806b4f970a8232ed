/*
 * Serves one Spring-exported bean over raw TCP using the Hessian protocol. afterPropertiesSet
 * builds the HessianSkeleton, and init starts a listener thread. That thread idles until a
 * ContextRefreshedEvent sets started, and only then binds the port. Each accepted connection goes
 * to the configured ThreadPool as a Processor, which runs repeated Hessian calls on the same
 * socket until the client closes it. The stopped flag, set by destroy or a ContextClosedEvent,
 * ends the accept loop within about a second.
 */
package com.ralsarex.toptea.sysmgr.common;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.server.HessianSkeleton;
import com.caucho.services.server.ServiceContext;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.remoting.support.RemoteExporter;

//注册到sysmgr.bean.xml
//<bean id="xxxExporter" class="com.ralsarex.toptea.sysmgr.common.HessianServiceExporter">
//	<property name="service" ref="xxxService"/>
//	<property name="serviceInterface" value="com.xxx.IXxxService"/>
//	<property name="port" value="${hessian.xxx.port}"/>
//	<property name="threadPool" ref="threadPool"/>
//</bean>
public class HessianServiceExporter extends RemoteExporter implements
		InitializingBean, ApplicationListener, Runnable {

	//在HeassianInput的head中客户端传输ip地址和header名称
	public static final String ID_FROM = "__from";
	/**
	 * Built once in afterPropertiesSet and shared by every Processor; it decodes each call,
	 * invokes the service and writes the reply.
	 */
	private HessianSkeleton skeleton;
	private int port;

	private volatile boolean stopped = false;
	private volatile boolean started = false;

	private ThreadPool threadPool;
	
	public void afterPropertiesSet() throws Exception {
		// Uses the two-argument constructor that binds the service to its interface, after
		// checking both are set. If the Hessian library lacks it, getConstructor throws
		// NoSuchMethodException and the fallback wraps the proxy from getProxyForService, skipping
		// those checks.
		try {
			Constructor constructor = HessianSkeleton.class.getConstructor(
					new Class[] { Object.class, Class.class });
			this.checkService();
			this.checkServiceInterface();
			this.skeleton = (HessianSkeleton) constructor.newInstance(
					new Object[] { this.getService(),
							this.getServiceInterface() });
		} catch (NoSuchMethodException ex) {
			Constructor constructor = HessianSkeleton.class.getConstructor(
					new Class[] { Object.class });
			this.skeleton = (HessianSkeleton) constructor.newInstance(this
					.getProxyForService());
		}
	}

	public void destroy() {
		this.stopped = true;
	}
	
	public int getPort() {
		return this.port;
	}

	/**
	 * Must be called for the exporter to listen; the thread it starts still waits for the context
	 * refresh.
	 */
	public void init() {
		new Thread(this).start();
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public void setThreadPool(ThreadPool threadPool)
	{
		this.threadPool = threadPool;
	}

	private class Processor implements Runnable {
		private Socket socket;
		private InputStream is;
		private OutputStream os;
		/**
		 * Set by the wrapping stream below when a read returns -1, so the loop and the handlers
		 * can tell a closed connection from a bad request.
		 */
		private boolean isEOF = false;

		Processor(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			long btime = 0;
			if (logger.isDebugEnabled()) {
				btime = System.currentTimeMillis();
			}

			try {
				is = new BufferedInputStream(socket.getInputStream());
				os = new BufferedOutputStream(socket.getOutputStream());
				// Opens a per-thread Hessian service context holding the client's IP under
				// ID_FROM, readable by the service during the call; ended in finally.
				ServiceContext.begin(null, null, null);
				ServiceContext.getContext().addHeader(ID_FROM,
						socket.getInetAddress().getHostAddress());
				HessianInput in = new HessianInput(new FilterInputStream(is) {
					public int read() throws IOException {
						int i = this.in.read();
						if (i == -1)
							isEOF = true;
						return i;
					}

					public int read(byte[] buffer, int off, int len)
							throws IOException {
						int i = this.in.read(buffer, off, len);
						if (i == -1)
							isEOF = true;
						return i;
					}
				});

				HessianOutput out = new HessianOutput(os);
				// Handles calls one after another on the same connection, flushing each reply
				// before checking for end of stream. If the client's close surfaces as a
				// HessianProtocolException with isEOF set, it is logged only at debug level as a
				// normal end.
				for (; !isEOF; os.flush()) {
					skeleton.invoke(in, out);
				}
			} catch (SocketTimeoutException e) {
				logger.error("Process request error "+socket.getInetAddress(), e);
			} catch (HessianProtocolException ex) {
				if (!isEOF)
					logger.error("Protocol error "+socket.getInetAddress(), ex);
				else {
					logger.debug("Service end.");
				}
			} catch (IOException ex) {
				logger.error("Process request error "+socket.getInetAddress()+":"+ex.getMessage());
			} catch (Throwable ex) {
				logger.error("Process request error "+socket.getInetAddress(), ex);
			} finally {
				if (logger.isDebugEnabled()) {
					logger.debug("accept socket "+
							socket.getInetAddress() + ": invoke interface: "+
							getServiceInterface() + ", used:"+
							(System.currentTimeMillis() - btime));
				}

				BeanUtil.closeResource(is, os, socket);
				ServiceContext.end();
			}
		}
	}

	/**
	 * Renders the buffer as signed decimal bytes, each followed by a comma; bytes 72 and 0xFF give
	 * "72,-1,".
	 */
	static String dump(ByteArrayOutputStream buffer) {
		StringBuffer sb = new StringBuffer(128);
		byte[] buff = buffer.toByteArray();
		for (int i = 0; i < buff.length; i++) {
			sb.append(String.valueOf(buff[i])).append(',');
		}
		return sb.toString();
	}

	private ServerSocket createServerSocket() throws IOException {
		ServerSocket serverSocket = new ServerSocket();
		try {
			serverSocket.setReuseAddress(true);
			// Accept waits at most 1000 ms, so run can recheck stopped about once a second;
			// address reuse is set before bind so a restart can rebind the port.
			serverSocket.setSoTimeout(1000);
			serverSocket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			BeanUtil.closeResource(serverSocket);
			throw e;
		}

		return serverSocket;
	}
	
	public void run() {
		ServerSocket serverSocket = null;
		// Polls once a second until the context refresh; an interrupt is ignored and the wait goes
		// on.
		while (!started) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		try {
			serverSocket = createServerSocket();
			while (!stopped) {
				Socket socket = null;
				try {
					// A timeout here only means no client arrived within a second. Any other
					// IOException rebuilds the server socket unless stopped; if rebuilding fails,
					// the exception leaves the loop and the outer handler logs it.
					socket = serverSocket.accept();
					socket.setSoTimeout(5000);
					threadPool.addThread(new Processor(socket));
				} catch (SocketTimeoutException ste) {
				} catch (IOException e) {
					BeanUtil.closeResource(socket);
					BeanUtil.closeResource(serverSocket);
					serverSocket = null;
					if (!stopped) {
						logger.info("Reset socket server.");
						serverSocket = createServerSocket();
					}
				} catch (Throwable ex) {
					BeanUtil.closeResource(socket);
					logger.error("Unknow error.", ex);
					break;
				}
			}
		} catch (IOException e) {
			logger.error("Create serverSocket error", e);
		} finally {
			BeanUtil.closeResource(serverSocket);
		}
	}

	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof ContextClosedEvent) {
			this.stopped = true;
		}
		if (event instanceof ContextRefreshedEvent) {
			this.started = true;
		}
	}
}
