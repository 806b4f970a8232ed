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
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
