/*
 * Fills a TritonAdvert from SAX parse events of an ad XML response. An Ad element gives the id,
 * and each Companion element adds a new companion whose type, resource text, tracking URLs and
 * click-through URL come from the elements inside it. Element text is collected between start and
 * end tags in a shared buffer.
 */
package com.renvolia.framework.model.okhttp3;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TritonContentHandler extends DefaultHandler {

    private static final String TAG = TritonContentHandler.class.getSimpleName();

    /**
     * Text of the element being read; characters may arrive in several chunks, so they are
     * appended here and read only at the end tag.
     */
    private StringBuffer buffer = new StringBuffer();
    private TritonAdvert advert;
    /**
     * Companion currently open, or null outside any Companion element.
     */
    private TritonCompanion companion;

    public TritonContentHandler(TritonAdvert advert) {
        this.advert = advert;
    }

    @Override
    public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Cleared at every start tag, so at an end tag the buffer holds only text that came after
        // the most recent start tag; for leaf elements that is their full content.
        buffer.setLength(0);

        if (localName.equals("Ad")) {
            advert.setId(atts.getValue("id"));
        } else if (localName.equals("Companion")) {
            // Width and height are passed as the raw attribute strings, null if absent.
            companion = new TritonCompanion(atts.getValue("width"), atts.getValue("height"));
            advert.addCompanionAd(companion);
        } else if (companion != null) {
            if (localName.equals("StaticResource")) {
                // The type comes from the start tag; the resource text itself is stored at the end
                // tag.
                companion.setType(TritonCompanion.Type.STATIC_RESOURCE);
            } else if (localName.equals("HTMLResource")) {
                companion.setType(TritonCompanion.Type.HTML_RESOURCE);
            } else if (localName.equals("IFrameResource")) {
                companion.setType(TritonCompanion.Type.IFRAME_RESOURCE);
            }
        }

    }

    @Override
    public void endElement (String uri, String localName, String qName) throws SAXException {

        if (localName.equals("StaticResource") && companion != null) {
            // Trimming drops the whitespace and line breaks around the URL or markup.
            companion.setData(buffer.toString().trim());
        } else if (localName.equals("HTMLResource") && companion != null) {
            companion.setData(buffer.toString().trim());
        } else if (localName.equals("IFrameResource") && companion != null) {
            companion.setData(buffer.toString().trim());
        } else if (localName.equals("Tracking") && companion != null) {
            // Each Tracking element adds one URL to the current companion, the one still open.
            companion.addTrackingEvent(buffer.toString().trim());
        } else if (localName.equals("CompanionClickThrough") && companion != null) {
            companion.setClickThroughUrl(buffer.toString().trim());
        } else if (localName.equals("Companion")) {
            // Closing the companion stops later resource or tracking elements from being attached
            // to it.
            companion = null;
        }

    }

    @Override
    public void characters (char ch[], int start, int length) {
        this.buffer.append(ch, start, length);
    }


}
