package com.dh.platform.js;

/**
 * What a web page's script may ask of the screen that shows it; no page asks anything yet.
 */
public interface JsInteraction {
}
