/*
 * Keeps one process-wide Properties table read from a file and writes the whole table back to that
 * file whenever a value is set. loadProperties must run first, because it records the path and
 * creates the table that getValue and setValue both read. All state is static and shared by every
 * caller.
 */
package com.zoho.phonebridge.dms.utils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class CommonUtil
{
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
    private static Properties    properties = null;
    private static FileReader    fileRead   = null;
    private static FileWriter    fileWriter = null;
    private static String        filePath   = null;

    public static void loadProperties(String path)
    {
        try
        {
            filePath = path;
            // The table is created before the file is opened. A missing or unreadable file
            // therefore still leaves an empty, non-null table, and getValue then returns the
            // caller's default.
            properties = new Properties();
            fileRead = new FileReader(filePath);
            properties.load(fileRead);
        }
        catch (Exception e)
        {
            LOGGER.info("Exception While reading loading file" + e);
        }
        finally
        {
            // Closing in finally releases the reader whether or not load succeeded. A failed close
            // is only logged.
            if (UtilityMethods.checkNotNull(fileRead))
            {
                try
                {
                    fileRead.close();
                }
                catch (IOException e)
                {
                    LOGGER.warning("Exception While Closing File");
                }
            }
        }

    }

    /**
     * Returns null, not defaultVal, when the key or the table fails UtilityMethods.checkNotNull.
     * Otherwise a key absent from the table yields defaultVal.
     */
    public static String getValue(String key, String defaultVal)
    {
        String value = null;
        if (UtilityMethods.checkNotNull(key) && UtilityMethods.checkNotNull(properties))
        {
            value = properties.getProperty(key, defaultVal);
        }
        else
        {
            LOGGER.warning("Enter a valid key value");
        }

        return value;
    }

    public static void setValue(String key, String value)
    {
        try
        {
            if (UtilityMethods.checkNotNull(key) && UtilityMethods.checkNotNull(properties))
            {
                // A null value makes setProperty throw, and the outer catch logs it. Otherwise the
                // whole table, not just this key, replaces the contents of filePath.
                properties.setProperty(key, value);

                try
                {
                    fileWriter = new FileWriter(filePath);
                    // store writes "Completed" as a header comment, then a date comment, then
                    // every entry.
                    properties.store(fileWriter, "Completed");
                }
                catch (IOException e)
                {
                    LOGGER.warning("Exception while writng to file");
                }
                finally
                {
                    try
                    {
                        if (UtilityMethods.checkNotNull(fileWriter))
                        {
                            fileWriter.close();
                        }

                    }
                    catch (IOException e)
                    {
                        LOGGER.warning("Exception while close file" + e);
                    }
                }
            }
            else
            {
                LOGGER.warning("Enter a valid key value");
            }
        }
        catch (Exception e)
        {
            LOGGER.info("Exception wile seting value to property" + e);
        }
    }
}
