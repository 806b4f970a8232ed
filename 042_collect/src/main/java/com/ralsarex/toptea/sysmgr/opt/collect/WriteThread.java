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
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
