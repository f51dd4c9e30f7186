/*
 * A plain callback pair with no return values, so how the reload and the navigation are carried
 * out is left to the implementer.
 */
package com.qq.reader.view.web;

/** Host of a web page view: asked to reload, or told the URL the page wants to go to. */
public interface WebViewListener {
    void reload();

    void setDestUrl(String url);
}
