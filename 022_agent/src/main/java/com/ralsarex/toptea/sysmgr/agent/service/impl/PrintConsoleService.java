/*
 * Once given a context and started, copies the context's id and name into its state with the start
 * time, then runs a background thread that prints a timestamped line every five seconds until stop
 * clears the thread field. setContext must come before start.
 */
package com.ralsarex.toptea.sysmgr.agent.service.impl;

import com.ralsarex.toptea.sysmgr.agent.ExecutionContext;
import com.ralsarex.toptea.sysmgr.agent.service.Service;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;

import java.util.Date;

public class PrintConsoleService implements Service, Runnable {
	
	ExecutionContext ctx;
	private ServiceState state = new ServiceState();
	
	/**
	 * Volatile so the null written by stop is seen by the loop in run.
	 */
	volatile Thread thread = new Thread( this );

	@Override
	public void start() {
		state.setId( ctx.getId() );
		state.setName( ctx.getName() );
		state.setScheduleExpr( "!" );
		state.setStartTime( new Date( System.currentTimeMillis() ) );
		state.setStatus( 2 );
		
		state.setTimestamp( state.getStartTime() );
		
		thread.start();
	}

	@Override
	public void run() {		
		// After stop, any sleep under way still finishes, so the loop can take up to five seconds
		// to end.
		while( thread != null ){
			try {
				System.out.print( new Date().toString() + " hello." );
				Thread.sleep( 5000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setContext( ExecutionContext context ) {
		this.ctx = context;
	}

	@Override
	public ExecutionContext getContext() {
		return ctx;
	}

	@Override
	public void stop() {
		thread = null;
	}

	@Override
	public ServiceState getState() {
		return state;
	}

}
