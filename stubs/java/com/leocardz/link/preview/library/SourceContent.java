/*
 * A plain holder filled in during a crawl: every string starts empty, the image list starts empty,
 * and success stays false until it is set.
 */
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for leocardz's link-preview SourceContent: what was read from one link's page.
 */
public class SourceContent {
    private boolean success = false;
    private String htmlCode = "";
    private String title = "";
    private String description = "";
    private String url = "";
    private String finalUrl = "";
    private String cannonicalUrl = "";
    private List<String> images = new ArrayList<String>();
    private HashMap<String, String> metaTags = new HashMap<String, String>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getHtmlCode() {
        return htmlCode;
    }

    public void setHtmlCode(String htmlCode) {
        this.htmlCode = htmlCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setMetaTags(HashMap<String, String> metaTags) {
        this.metaTags = metaTags;
    }
}
