package ru.lanvivan.reader.data;

import org.json.JSONObject;

/**
 * Contract for types that can convert themselves to and from org.json objects.
 */
public interface JSONAble {
    public JSONObject toJSON();

    public JSONObject toJSON(JSONObject jsonObject);

    public JSONAble fromJSON(JSONObject jsonObject);
}
