/*
 * Parses the VAST test resource with TritonContentHandler through a namespace-aware SAX parser. It
 * checks the advert's id and its four companions in document order, with their sizes, types, data,
 * click-throughs and tracking URLs. It also checks how getCompanionAd picks a companion by size.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class TritonContentHandlerTest {

	@Test
	public void vastCompanionsAreParsedAndPickedBySize() throws Exception {
		TritonAdvert advert = new TritonAdvert();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(getClass().getResourceAsStream("triton_vast.xml"), new TritonContentHandler(advert));

		assertEquals("tad-42", advert.getId());
		List<TritonCompanion> ads = advert.getCompanionAds();
		assertEquals(4, ads.size());
		TritonCompanion image = ads.get(0), html = ads.get(1), banner = ads.get(2), iframe = ads.get(3);
		assertEquals(300, image.getWidth());
		assertEquals(250, image.getHeight());
		assertEquals(TritonCompanion.Type.STATIC_RESOURCE, image.getType());
		assertEquals("https://ads.example/300.png", image.getData());
		assertEquals("https://sponsor.example/static", image.getClickThroughUrl());
		assertEquals(Arrays.asList("https://track.example/300/static"), image.getTrackingEvents());
		assertEquals(TritonCompanion.Type.HTML_RESOURCE, html.getType());
		assertEquals("<a href=\"https://sponsor.example/\">Sponsor</a>", html.getData());
		assertEquals(Arrays.asList("https://track.example/300/html", "https://track.example/300/html2"), html.getTrackingEvents());
		// The HTML companion has no click-through, so the value stays null.
		assertNull(html.getClickThroughUrl());
		assertEquals(TritonCompanion.Type.STATIC_RESOURCE, banner.getType());
		assertEquals(728, iframe.getWidth());
		assertEquals(TritonCompanion.Type.IFRAME_RESOURCE, iframe.getType());
		assertEquals("https://ads.example/728.html", iframe.getData());

		// Two companions are 300x250 with the image first, yet the HTML one is returned, so an
		// HTML resource is chosen over a static one of the same size.
		assertSame(html, advert.getCompanionAd(300, 250));
		assertSame(iframe, advert.getCompanionAd(728, 90));
		// No companion of that size gives null.
		assertNull(advert.getCompanionAd(320, 50));
		// Without a size, the HTML companion is chosen as well.
		assertSame(html, advert.getCompanionAd());
	}
}
