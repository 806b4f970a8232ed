/*
 * Demo consumer: pops one SyncStack item every half second, waiting while it is empty, and stops
 * when interrupted during its sleep.
 */
package com.ralsarex.toptea.sysmgr.opt.collect;

class ReadThread implements Runnable {
	private SyncStack stack;

	public ReadThread(SyncStack stack) {
		this.stack = stack;
	}

	public void run() {
		while (true) {
			try {
				stack.pop();
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
