package com.ralsarex.toptea.context;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.toptea.auc.action.UserAction;
import com.ralsarex.toptea.test.WebApp;

public class ContextTest {

	@Test
	public void lookupGoesOnPastTheRootContextAndGivesNullForUnknownNames() {
		WebApp.start();
		// "/auc/user" is a bean of the Struts action context, registered after the root context
		assertTrue(Context.getContext().getAttribute("/auc/user") instanceof UserAction);
		assertNull(Context.getContext().getAttribute("noSuchBean"));
	}
}
