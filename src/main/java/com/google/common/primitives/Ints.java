package com.google.common.primitives;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The app's own parse helpers; the name is a shrinker's, which merged them into a library class.
 */
public final class Ints {
    private Ints() {
    }

    public static Document parseHtml(String html) {
        return Jsoup.parse(html);
    }

    public static JSONObject parseJson(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONArray parseJsonArray(String json) throws JSONException {
        return new JSONArray(json);
    }
}
