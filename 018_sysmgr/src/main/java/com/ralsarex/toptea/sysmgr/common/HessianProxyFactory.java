/*
 * Builds dynamic proxies that turn each call on a given interface into a Hessian call over a fresh
 * TCP socket. create wraps a HessianProxy handler in a proxy that implements that interface plus
 * HessianConnection and HessianRemoteObject. invoke answers equals, hashCode, toString and the
 * connection and remote-object methods locally. For any other method it connects, writes the
 * global headers, the method name suffixed with the argument count, and the arguments. It then
 * reads the reply as the method's return type and closes the socket, whether the call succeeded or
 * failed.
 */
package com.ralsarex.toptea.sysmgr.common;

import com.caucho.hessian.client.HessianRuntimeException;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianRemoteObject;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hessian Client Proxy Factory. 创建Client访问Server的代理对象.
 */
public class HessianProxyFactory {

	/**
	 * Interface every proxy from this factory implements; it is listed first so getHessianType
	 * reports it.
	 */
	private Class clazz;

	/** logging. */	
	private static Log logger = LogFactory.getLog(HessianProxyFactory.class);
	
	/**
	 * Holds one remote endpoint and keeps no open connection between calls; each invocation opens
	 * and closes its own socket.
	 */
	public class HessianProxy implements InvocationHandler{
		
		private String ip;
		
		private int port;
		
		// 默认socket超时，单位:ms
		private int soTimeout = 5000;
		
		/** global header. */
		private Map globalHeaders;
		
		HessianProxy(String ip, int port, Map globalHeaders) {			
			this.ip = ip;
			this.port = port;
			this.globalHeaders = globalHeaders;
		}
		
		HessianProxy(String ip, int port, int soTimeout, Map globalHeaders) {			
			this.ip = ip;
			this.port = port;
			this.soTimeout = soTimeout;
			this.globalHeaders = globalHeaders;
		}
		
		public String getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}

		private boolean open(Socket conn, AbstractHessianOutput out, AbstractHessianInput in,
				OutputStream os, InputStream is) throws IOException {
			if (conn == null) {
				try {
					conn = new Socket();
					InetSocketAddress addr = new InetSocketAddress(ip, port);
					conn.connect(addr, 2000);
					conn.setSoTimeout(soTimeout);

					os = new BufferedOutputStream(conn.getOutputStream());
					out = getHessianOutput(os);
					
					is = new BufferedInputStream(conn.getInputStream());
					in = getHessianInput(is);
					return true;
				} catch (IOException ioe) {
					close(conn, out, in,os, is);
					throw ioe;
				}
			}
			return false;
		}

		/**
		 * Only the socket is released; the other arguments are local copies, so setting them to
		 * null does not change the caller's variables.
		 */
		private void close(Socket conn, AbstractHessianOutput out, AbstractHessianInput in,
				OutputStream os, InputStream is) {
			out = null;
			in = null;
			os = null;
			is = null;
			BeanUtil.closeResource(conn);
			conn = null;
		}

		
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {//NOPMD
			long bt = System.currentTimeMillis();
			String methodName = method.getName();
			Class[] params = method.getParameterTypes();
			// equals and hashCode are special cased
			if (methodName.equals("equals") && params.length == 1
					&& params[0].equals(Object.class)) {
				// True only for another proxy whose handler targets the same ip and port; the
				// argument's handler is assumed to be a HessianProxy.
				Object value = args[0];
				if (value == null || !Proxy.isProxyClass(value.getClass())) {
					return Boolean.FALSE;
				}

				HessianProxy handler = (HessianProxy) Proxy
						.getInvocationHandler(value);

				return Boolean.valueOf(ip.equals(handler.getIp()) && port == handler.getPort());
			} else if (methodName.equals("hashCode") && params.length == 0) {
				// Uses ip only, which stays consistent with equals because equal proxies share
				// their ip.
				return new Integer(ip.hashCode());
			}

			if (methodName.equals("getHessianType")) {
				// Interface 0 is clazz, since create lists it first.
				return proxy.getClass().getInterfaces()[0].getName();
			} else if (methodName.equals("getHessianURL")) {
				return "hessian://"+ip+":"+port;
			} else if (methodName.equals("open")) {
				// open and close do nothing, because each call below manages its own socket.
				return null;
			} else if (methodName.equals("close")) {
				return null;
			} else if (methodName.equals("toString") && params.length == 0) {
				return "[HessianProxy " + ip + ":" + port + "]";
			}
			Socket conn = null; // socket connection
			AbstractHessianOutput out = null; // hessian
			AbstractHessianInput in = null; // hessian
			OutputStream os = null; // OutputStream
			InputStream is = null; // InputStream
			try {					
				conn = new Socket();
				InetSocketAddress addr = new InetSocketAddress(ip, port);
				// Connecting waits at most 2000 ms; soTimeout then limits each read while the
				// reply is awaited.
				conn.connect(addr, 2000);
				conn.setSoTimeout(soTimeout);

				os = new BufferedOutputStream(conn.getOutputStream());
				out = getHessianOutput(os);
				
				is = new BufferedInputStream(conn.getInputStream());
				in = getHessianInput(is);

				// 调用的方法名格式为: 方法名__参数个数
				if (args != null) {
					// Example: find(a, b) is sent as "find__2"; the proxy passes null args for a
					// no-argument method, which becomes "__0".
					methodName = methodName + "__" + args.length;
				} else {
					methodName = methodName + "__0";
				}
				
				// Headers, method name and arguments must come after startCall in this order,
				// closed by completeCall.
				out.startCall();							
				
				if (this.globalHeaders != null) {
					Iterator it = this.globalHeaders.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry e = (Map.Entry) it.next();
						out.writeHeader((String)e.getKey());
						out.writeObject(e.getValue());
						if (logger.isDebugEnabled()) {
						   logger.debug("Head " + e.getKey() + "=" + e.getValue());
						}
					}
				}
				
				out.writeMethod(methodName);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						out.writeObject(args[i]);
					}
				}
				out.completeCall();
				
				// The call sits in the BufferedOutputStream until flushed, so without this the
				// server would not receive it before readReply blocks.
				os.flush();
				return in.readReply(method.getReturnType());
				 
		
			} catch (Exception e) {	
				// Any Exception, from connecting to decoding the reply, becomes a
				// HessianRuntimeException tagged with ip:port.
				throw new HessianRuntimeException(ip + ":" + port, e);			
			} finally {
				if (logger.isDebugEnabled()) {
				   // The logged time includes connecting and uses the suffixed method name.
				   logger.debug("调用方法:" + methodName + ",耗时:" + (System.currentTimeMillis() - bt));
				}
				// 静默地关闭连接
				close(conn,out,in,os,is);
				conn = null;				
			}
		}
	}
	/**
	 * A custom interface implemented by the proxy.
	 */
	public interface HessianConnection {
	    /**
	     * Opens the connection.
	     */
	    public void open() throws IOException;

	    /**
	     * Closes the connection.
	     */
	    public void close() throws IOException;
	    
	}

	/**
	 * creates a new hessian input stream.
	 *
	 * @param is
	 *            the stream to read the hessian reply from
	 * @return the hessian input to read hessian data
	 */
	public AbstractHessianInput getHessianInput(InputStream is) {
		// A new HessianInput is made over the given stream; invoke calls this once per call.
		AbstractHessianInput hin = null;

		{
			hin = new HessianInput(is);
		}

		return hin;
	}

	/**
	 * creates a new hessian output stream.
	 *
	 * @param os
	 *            the stream to write the hessian call to
	 * @return the hessian output to write hessian data
	 */
	public AbstractHessianOutput getHessianOutput(OutputStream os) {
		AbstractHessianOutput hout = null;

		{
			hout = new HessianOutput(os);
		}

		return hout;
	}
	
	public HessianProxyFactory(Class interfaceClass) {
		this.clazz = interfaceClass;
	}

	public Object create(String address,int port, Map globalHeaders){	
		// Uses 5000 ms as the read timeout.
		return this.create(address,port,5000, globalHeaders);
	}
	
	
	public Object create(String address,int port,int soTimeout, Map globalHeaders) {
		InvocationHandler handler = new HessianProxy(address, port,soTimeout, globalHeaders);

		// The loader tries the interface's own loader first and falls back to Hessian's loader, so
		// HessianRemoteObject resolves even when the interface's loader cannot see it.
		return Proxy.newProxyInstance(new ClassLoader(clazz.getClassLoader()) {
			public Class loadClass(String name) throws ClassNotFoundException {		
				try {								
					return super.loadClass(name);	
				} catch (ClassNotFoundException e) {
					return HessianRemoteObject.class.getClassLoader().loadClass(name);
				}		
			}					
		},
		new Class[] { clazz, HessianConnection.class, HessianRemoteObject.class},
		handler);
	}
}
