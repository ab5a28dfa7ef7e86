/*
 * Holds one row of the stream table, a url and a params text tied to a radio value, and adds two
 * helpers. One returns the url; the other parses params as a JSON object into an ordered list of
 * name/value string pairs.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Entity mapped to table "stream".
 */
public class GDAOStream {

    private Long id;
    private Long radio;
    private String url;
    private String params;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public GDAOStream() {
    }

    public GDAOStream(Long id, Long radio, String url, String params) {
        this.id = id;
        this.radio = radio;
        this.url = url;
        this.params = params;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * The stream URL to play. The catalog this build ships and its server keep stream URLs as
     * plain text, so the stored value is returned as it is.
     */
    public String deObfuscate() {
        return url;
    }

    /**
     * The query parameters kept for this stream (a JSON object in "params"), in their stored order.
     */
    public List<Map.Entry<String, String>> getOrderedParamsJson() {
        // A new list is returned on every call, and it is empty when params is null or an empty
        // string.
        List<Map.Entry<String, String>> result = new ArrayList<>();
        if (params == null || params.isEmpty()) {
            return result;
        }
        // Gson's JsonObject keeps members in the order they appear in the text, so {"a":"1","b":2}
        // gives (a,"1") then (b,"2"). Text that is not a JSON object makes getAsJsonObject throw,
        // and a nested object value makes getAsString throw.
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(params).getAsJsonObject().entrySet()) {
            result.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().getAsString()));
        }
        return result;
    }
    // KEEP METHODS END
}
