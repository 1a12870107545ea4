/*
 * Tests how DynamicHostManager picks a host from a group. Each host is handed out once in listed
 * order. After that the fastest host by recorded response time wins, and a host with a current
 * error is skipped. Stored state survives a new initHosts. Updating the group with a zero
 * exclusion time ends a recorded error.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class DynamicHostManagerTest {

	/** A config's &lt;hosts&gt; element, as ConfigFeed hands it over. */
	static Element hosts(int exclusionTime) throws Exception {
		String xml = "<hosts><hostGroup name=\"servicesHost\" defaultTimeout=\"7\" exclusionTimeAfterFailure=\""
				+ exclusionTime + "\"><host name=\"a.feeds.test\"/><host name=\"b.feeds.test\"/></hostGroup></hosts>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private String host(DynamicHostManager manager) {
		return manager.getHost("servicesHost").hostName;
	}

	@Test
	public void handsEachHostOutOnceThenPrefersTheFastestWithoutACurrentError() throws Exception {
		DynamicHostManager manager = DynamicHostManager.getInstance();
		manager.initHosts(RuntimeEnvironment.getApplication());
		manager.updateHosts(hosts(60000));
		// An unknown group name gives null.
		assertNull(manager.getHost("unknownHost"));

		DynamicHost first = manager.getHost("servicesHost");
		assertEquals("a.feeds.test", first.hostName);
		assertEquals(7, first.timeout);
		assertEquals("b.feeds.test", host(manager));
		assertEquals("a.feeds.test", host(manager)); // no response times yet: the first listed

		// Times are recorded against a URL whose host matches a listed host name; b at 100 beats a
		// at 300.
		manager.setResponseTime("servicesHost", "http://a.feeds.test/feed.xml", 300);
		manager.setResponseTime("servicesHost", "http://b.feeds.test/feed.xml", 100);
		assertEquals("b.feeds.test", host(manager));

		// While its error is current, b is passed over despite being faster.
		manager.setError("servicesHost", "http://b.feeds.test/feed.xml");
		assertEquals("a.feeds.test", host(manager));
		// a new start reloads the stored groups, selections and errors
		manager.initHosts(RuntimeEnvironment.getApplication());
		assertEquals("a.feeds.test", host(manager));

		// the same group again with no exclusion time: b's error has expired
		manager.updateHosts(hosts(0));
		assertEquals("b.feeds.test", host(manager));
	}
}
