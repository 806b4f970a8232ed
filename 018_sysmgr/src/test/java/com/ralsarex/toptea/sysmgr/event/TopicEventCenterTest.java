package com.ralsarex.toptea.sysmgr.event;

import static org.junit.Assert.assertEquals;

import java.util.EventObject;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;
import com.ralsarex.toptea.test.WebApp;

public class TopicEventCenterTest {

	@Test
	public void publishedEventReachesTheTopicListener() throws Exception {
		TopicEventCenter center = (TopicEventCenter) WebApp.bean("topicEventCenter");
		final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(4);
		center.addListener("webroot.test", new AbstractListener() {
			public void onEvent(EventObject e) {
				got.add(e.getSource());
			}

			public boolean accepts(EventObject e) {
				return true;
			}
		});
		center.publishEvent("webroot.test.other", new EventObject("elsewhere"));
		center.publishEvent("webroot.test", new EventObject("hello"));
		assertEquals("hello", got.poll(5, TimeUnit.SECONDS));
		assertEquals(null, got.poll(200, TimeUnit.MILLISECONDS));
	}
}
