package com.ralsarex.toptea.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.UserInfo;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.context.impl.MapContext;
import com.ralsarex.toptea.test.WebApp;

public class UserMessageTest {

	private UserMessage notices;

	private MapContext context = new MapContext();

	@Before
	public void signIn() {
		WebApp.start();
		notices = (UserMessage) WebApp.bean("userMessage");
		UserInfo user = new UserInfo();
		user.setId("msguser1");
		context.setAttribute(Context.USER, user);
		ContextHelper.addContext(ContextHelper.TYPE_LOCAL, context);
	}

	@After
	public void signOut() {
		context.reset();
	}

	@Test
	public void addsReadsAndRemovesNotices() {
		Message all = new Message();
		Message mine = new Message();
		Message other = new Message();
		notices.addMessage(all);
		String id = notices.addMessage(new String[] { "msguser1" }, mine);
		notices.addMessage(new String[] { "msguser2" }, other);
		assertEquals(id, mine.getId());

		List read = Arrays.asList(notices.getMessage());
		assertTrue(read.indexOf(all) >= 0 && read.indexOf(all) < read.indexOf(mine));
		assertFalse(read.contains(other));

		notices.removeMessage(id);
		assertFalse(Arrays.asList(notices.getMessage()).contains(mine));
		notices.removeMessage(all.getId());
	}

	@Test
	public void noticesExpireAfterTheirLifeLength() throws Exception {
		Message m = new Message();
		notices.addMessage(new String[] { "msguser1" }, m, 1);
		assertTrue(Arrays.asList(notices.getMessage()).contains(m));
		long end = System.currentTimeMillis() + 45000;
		while (Arrays.asList(notices.getMessage()).contains(m) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		assertFalse(Arrays.asList(notices.getMessage()).contains(m));
	}
}
