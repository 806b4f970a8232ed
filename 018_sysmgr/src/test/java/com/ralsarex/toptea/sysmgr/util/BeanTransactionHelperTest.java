package com.ralsarex.toptea.sysmgr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.ralsarex.toptea.test.WebApp;

public class BeanTransactionHelperTest {

	public interface Pair {
		int getA();

		int getB();

		void setA(int a);

		void setB(int b);
	}

	public static class PairImpl implements Pair, Cloneable {
		int a, b;

		public int getA() {
			return a;
		}

		public int getB() {
			return b;
		}

		public void setA(int a) {
			this.a = a;
		}

		public void setB(int b) {
			this.b = b;
		}

		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/** two transactions change the same wrapper and both try to commit: no committed change is lost */
	@Test
	public void concurrentTransactionsLoseNoCommittedChange() throws Exception {
		final TransactionTemplate tx = new TransactionTemplate((PlatformTransactionManager) WebApp.bean("transactionManager"));
		final Pair pair = (Pair) BeanTransactionHelper.createWrapper(Pair.class, new PairImpl(), new String[] { "set*" });
		final CountDownLatch changed = new CountDownLatch(1);
		final CountDownLatch otherDone = new CountDownLatch(1);
		Thread first = new Thread() {
			public void run() {
				tx.execute(new TransactionCallback() {
					public Object doInTransaction(TransactionStatus status) {
						pair.setA(1);
						changed.countDown();
						try {
							otherDone.await();
						} catch (InterruptedException e) {
							throw new IllegalStateException(e);
						}
						return null;
					}
				});
			}
		};
		first.start();
		changed.await();
		boolean refused = false;
		try {
			tx.execute(new TransactionCallback() {
				public Object doInTransaction(TransactionStatus status) {
					pair.setB(2);
					return null;
				}
			});
		} catch (RuntimeException e) {
			refused = true;
		}
		otherDone.countDown();
		first.join();
		assertEquals(1, pair.getA());
		assertTrue(refused || pair.getB() == 2);
	}
}
