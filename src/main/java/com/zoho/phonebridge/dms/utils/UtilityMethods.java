package com.zoho.phonebridge.dms.utils;

import org.json.JSONObject;

public class UtilityMethods
{
    /**
     * False for null and for an empty String; true for anything else.
     */
    public static boolean checkNotNull(Object value)
    {
        if (value instanceof String)
        {
            return !((String) value).isEmpty();
        }
        return value != null;
    }

    /**
     * True when the text parses as a JSON object.
     */
    public static boolean isJSONValid(String text)
    {
        try
        {
            new JSONObject(text);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
