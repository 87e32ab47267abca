/*
 * Checks that CommonUtil.setValue writes into the loaded properties file: loading the same file
 * again reads the value back, and a key that is absent gives the default passed to getValue.
 */
package com.zoho.phonebridge.dms.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class CommonUtilTest
{
    @Test
    public void valueIsKeptInThePropertiesFile() throws Exception
    {
        File conf = File.createTempFile("dms", ".properties");
        conf.deleteOnExit();
        CommonUtil.loadProperties(conf.getPath());
        CommonUtil.setValue("primaryDC", "dms.example:443");
        CommonUtil.loadProperties(conf.getPath());
        assertEquals("dms.example:443", CommonUtil.getValue("primaryDC", null));
        assertEquals("fallback", CommonUtil.getValue("secondaryDC", "fallback"));
    }
}
