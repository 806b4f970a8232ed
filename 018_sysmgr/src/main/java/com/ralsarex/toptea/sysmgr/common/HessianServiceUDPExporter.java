/*
 * Exposes a Spring bean to Hessian calls carried in single UDP datagrams. After a
 * ContextRefreshedEvent sets started, the thread started by init binds the port and receives
 * datagrams. It copies each payload and hands it to the ThreadPool as a Processor, which decodes
 * and runs one call. Whatever the skeleton writes goes to a stream that discards it, so no reply
 * reaches the client. The stopped flag, set by destroy or a ContextClosedEvent, ends the loop
 * within about a second.
 */
package com.ralsarex.toptea.sysmgr.common;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.server.HessianSkeleton;
import com.caucho.services.server.ServiceContext;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.remoting.support.RemoteExporter;

public class HessianServiceUDPExporter extends RemoteExporter implements
		InitializingBean, Runnable, ApplicationListener {

	/**
	 * Static logger for this class, hiding the one inherited from RemoteExporter.
	 */
	static Log logger = LogFactory.getLog(HessianServiceUDPExporter.class);

	private int port;
	
	//在HeassianInput的head中客户端传输ip地址和header名称
	public static final String ID_FROM = "__from";
	
	private HessianSkeleton skeleton;
	
	private volatile boolean started = false;
	private volatile boolean stopped = false;
	
	private ThreadPool threadPool;
	
	public void afterPropertiesSet() throws Exception {
		// Uses the two-argument skeleton constructor when the Hessian library has it, after
		// checking service and interface; otherwise wraps the proxy from getProxyForService.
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

	public void init() {
		new Thread(this).start();
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	DatagramSocket createDatagramSocket() throws IOException {
		DatagramSocket serverSocket = new DatagramSocket(port);
		try {
			serverSocket.setReuseAddress(true);
			// The 1000 ms receive timeout lets run recheck stopped each second.
			serverSocket.setSoTimeout(1000);
		} catch (IOException e) {
			BeanUtil.closeResource(serverSocket);
			throw e;
		}

		return serverSocket;
	}
	
	public void run() {
		DatagramSocket serverSocket = null;
		// One 4096-byte buffer serves every receive; a longer datagram is cut to 4096 bytes.
		byte[] buf = new byte[4096];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		while (!started) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		try {
			serverSocket = createDatagramSocket();
			while(!stopped) {
				try {
					serverSocket.receive(dp);
					String clientIp = dp.getAddress().toString();
					if (logger.isDebugEnabled()) {
						logger.debug("accept socket "+clientIp);
					}
					
					// Copies exactly the received bytes, since buf is overwritten by the next
					// receive while the Processor may still be running.
					byte[] bytes = new byte[dp.getLength()];
					System.arraycopy(dp.getData(), dp.getOffset() , bytes, 0, dp.getLength());
					threadPool.addThread(new Processor(clientIp, bytes));
				} catch (SocketTimeoutException ste) {
				} catch (IOException e) {
					// Any other I/O error closes and reopens the socket unless stopped; a failed
					// reopen ends the loop through the outer handler.
					BeanUtil.closeResource(serverSocket);
					serverSocket = null;
					if (!stopped) {
						logger.info("Reset datagram server.");
						serverSocket = createDatagramSocket();
					}
				} catch (Throwable ex) {
					logger.error("Unknow error.", ex);
					break;
				}
			}
		} catch (IOException e) {
			logger.error("Create datagramSocket error", e);
		} finally {
			BeanUtil.closeResource(serverSocket);
		}
	}
	
	private class Processor implements Runnable {
		byte[] bytes;
		String clientIp;
		
		/**
		 * Discards every byte written, so the HessianOutput reply goes nowhere.
		 */
		final OutputStream bout = new OutputStream(){
			public void write(int b) throws IOException {
			}
		};
		
		Processor(String clientIp, byte[] bytes) {
			this.clientIp = clientIp;
			this.bytes = bytes;
		}
		
		public void run() {
			HessianInput in ;
			HessianOutput out ;
			in = new HessianInput(new ByteArrayInputStream(bytes));
			out = new HessianOutput(bout);
			
			try {
				// Each call gets a fresh service context with no ID_FROM header, always ended in
				// finally.
				ServiceContext.begin(null, null, null);
				skeleton.invoke(in, out);
			} catch(HessianProtocolException ex) {
				logger.error("Protocol error "+clientIp, ex);
			} catch(Throwable e) {
				logger.error("Process error "+clientIp, e);
			} finally {
				ServiceContext.end();
			}
		}
		
	}

	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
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
