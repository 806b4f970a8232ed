/*
 * Demo producer: pushes a new Object onto a shared SyncStack every second, waiting while it is
 * full, and stops when interrupted during its sleep.
 */
package com.ralsarex.toptea.sysmgr.opt.collect;

class WriteThread implements Runnable {
	private SyncStack stack;

	public WriteThread(SyncStack stack) {
		this.stack = stack;
	}

	public void run() {
		while (true) {
			try {
				stack.push(new Object());
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
