/*
 * Holds one parsed ad: its id and its companion ads in the order they were added. It chooses which
 * companion to show, preferring an HTML resource, then an iframe resource, then the first one
 * added.
 */
package com.renvolia.framework.model.okhttp3;

import java.util.ArrayList;

public class TritonAdvert {

    private static final String TAG = TritonAdvert.class.getSimpleName();

    private String id;
    private ArrayList<TritonCompanion> companionAds = new ArrayList<>();

    // Getters and Setters
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public ArrayList<TritonCompanion> getCompanionAds() {
        return companionAds;
    }
    public void addCompanionAd(TritonCompanion companionAd) {
        companionAds.add(companionAd);
    }
    public TritonCompanion getCompanionAd() {

        TritonCompanion selectedAd = null;

        // Each HTML companion replaces the choice, so the last HTML one wins; an iframe replaces
        // it only while no HTML one is chosen. For types [STATIC, IFRAME, HTML, IFRAME] the picks
        // go STATIC, IFRAME, HTML, HTML.
        for (TritonCompanion ad : companionAds) {
            if (selectedAd == null) {
                // first
                selectedAd = ad;
            } else if (ad.getType() == TritonCompanion.Type.HTML_RESOURCE) {
                // best
                selectedAd = ad;
            } else if (selectedAd.getType() != TritonCompanion.Type.HTML_RESOURCE && ad.getType() == TritonCompanion.Type.IFRAME_RESOURCE) {
                // alt
                selectedAd = ad;
            }
        }

        // Null only when there are no companions.
        return selectedAd;
    }
    public TritonCompanion getCompanionAd(int width, int height) {

        TritonCompanion selectedAd = null;

        // Same preference as getCompanionAd(), limited to companions whose width and height both
        // equal the given values; the size test runs before selectedAd is read, so a mismatched ad
        // never dereferences a null choice.
        for (TritonCompanion ad : companionAds) {
            if (selectedAd == null && ad.getWidth() == width && ad.getHeight() == height) {
                // first
                selectedAd = ad;
            } else if (ad.getWidth() == width && ad.getHeight() == height && ad.getType() == TritonCompanion.Type.HTML_RESOURCE) {
                // best
                selectedAd = ad;
            } else if (ad.getWidth() == width && ad.getHeight() == height && selectedAd.getType() != TritonCompanion.Type.HTML_RESOURCE && ad.getType() == TritonCompanion.Type.IFRAME_RESOURCE) {
                // alt
                selectedAd = ad;
            }
        }

        // Null when no companion has exactly this size.
        return selectedAd;
    }

    // Debug
    @Override
    public String toString() {
        return "TritonAdvert{" +
                "id='" + id + '\'' +
                ", companionAds=" + companionAds +
                '}';
    }

}
