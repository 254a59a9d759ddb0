/*
 * A base for mappers that turn platform JSON into a model of type T through getModel, with one
 * helper for optional string fields.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Turns a JSON answer of the scanning platform into a model.
 */
public abstract class BaseModelMapper<T> {
    public abstract T getModel(JsonNode jsonNode);

    /**
     * The field's value text, the JSON text of an array or object, or null when the field is missing or JSON null.
     */
    protected String getNodeString(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // For example, {"a":[1,2]} gives "[1,2]" for field a, and a number 5 gives "5".
        return value.isContainerNode() ? value.toString() : value.asText();
    }
}
