/*
 * Builds Apache HttpClient requests, sends them and returns the reply body parsed as a JSON
 * object. sendRequest turns the method, URL, body and headers into a request through
 * createRequest. It then reads an optional proxy host, port and credentials from CommonUtil's
 * loaded properties and builds a client with fixed timeouts. Finally it executes the call and
 * reads the reply through convertStreamToString. If CommonUtil.loadProperties has not run,
 * getValue returns null, so no proxy from those properties is set.
 */
package com.zoho.phonebridge.dms.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;

public class RestApiUtil
{
    private static final Logger LOGGER = Logger.getLogger(RestApiUtil.class.getName());

    /**
     * The method is matched case-insensitively against get, delete, post, put and patch. A builder
     * exists only for these five names, so callers must pass one of them.
     */
    public static HttpUriRequest createRequest(String method, String url, HttpEntity body, HashMap<String, String> headers)
    {
        RequestBuilder builder = null;

        // A null header map is swapped for an empty one, so the loop below adds no headers.
        if (headers == null)
        {
            headers = new HashMap<>();
        }
        if (method.equalsIgnoreCase("get"))
        {
            builder = RequestBuilder.get().setUri(url);
        }
        else if (method.equalsIgnoreCase("delete"))
        {
            // DELETE takes a body only when one is given, while GET never takes one.
            if (body != null)
            {
                builder = RequestBuilder.delete().setUri(url).setEntity(body);
            }
            else
            {
                builder = RequestBuilder.delete().setUri(url);
            }
        }
        else if (method.equalsIgnoreCase("post"))
        {
            // POST, PUT and PATCH attach body as given, even when it is null.
            builder = RequestBuilder.post().setUri(url).setEntity(body);
        }
        else if (method.equalsIgnoreCase("put"))
        {
            builder = RequestBuilder.put().setUri(url).setEntity(body);
        }
        else if (method.equalsIgnoreCase("patch"))
        {
            builder = RequestBuilder.patch().setUri(url).setEntity(body);
        }
        for (Map.Entry<String, String> entry : headers.entrySet())
        {

            // addHeader appends rather than replaces, giving one header per map entry.
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Most failures are logged and give a null result instead of an exception. The status code is
     * only logged, so a non-200 reply with a JSON body comes back like a success. Proxy settings
     * are reread and a new client is built, and closed, on every call.
     */
    public static JSONObject sendRequest(String method, String url, HttpEntity body, HashMap<String, String> headerMap) throws Exception
    {
        JSONObject responseObj = null;
        HttpResponse resp = null;
        CloseableHttpClient client = null;
        HttpRequestBase httpRequest = null;
        InputStream respStream = null;

        HttpHost httpHost = null;
        CredentialsProvider credentialsProvider = null;
        try
        {
            httpRequest = (HttpRequestBase) createRequest(method, url, body, headerMap);
            // Proxy setup has its own catch. A bad port such as "80a" fails parseInt, the host and
            // credentials are reset to null, and the request still goes out without that proxy.
            try
            {
                if (UtilityMethods.checkNotNull(CommonUtil.getValue("proxyHost", null)) && UtilityMethods.checkNotNull(CommonUtil.getValue("proxyPort", null)))
                {
                    LOGGER.info("Proxy is Present");

                    httpHost = new HttpHost(CommonUtil.getValue("proxyHost", null), Integer.parseInt(CommonUtil.getValue("proxyPort", null)));
                    // Credentials are added only when both username and password are set, and they
                    // are scoped to the same proxy host and port.
                    if (UtilityMethods.checkNotNull(CommonUtil.getValue("proxyUname", null)) && UtilityMethods.checkNotNull(CommonUtil.getValue("proxyPassword", null)))
                    {
                        credentialsProvider = new BasicCredentialsProvider();
                        credentialsProvider.setCredentials(new AuthScope(CommonUtil.getValue("proxyHost", null), Integer.parseInt(CommonUtil.getValue("proxyPort", null))),
                                new UsernamePasswordCredentials(CommonUtil.getValue("proxyUname", null), CommonUtil.getValue("proxyPassword", null)));
                    }

                }
            }
            catch (Exception e)
            {
                httpHost = null;
                credentialsProvider = null;
                LOGGER.log(Level.SEVERE, "Exception while Setting Proxy", e);
            }
            // Seconds, scaled to milliseconds below for the socket, connect, pool wait and read.
            int timeout = 5;
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(timeout * 1000).build();
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setConnectTimeout(timeout * 1000).setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000);
            if (UtilityMethods.checkNotNull(httpHost))
            {
                requestConfigBuilder.setProxy(httpHost);
            }
            RequestConfig config = requestConfigBuilder.build();
            // useSystemProperties also lets standard JVM networking properties shape the client,
            // apart from the proxy set on the request config.
            HttpClientBuilder httpClientBuild = HttpClientBuilder.create().setDefaultRequestConfig(config).setDefaultSocketConfig(socketConfig).useSystemProperties();
            if (UtilityMethods.checkNotNull(credentialsProvider))
            {
                httpClientBuild.setDefaultCredentialsProvider(credentialsProvider);
            }
            client = httpClientBuild.build();
            resp = client.execute(httpRequest);
            // The status is read before the body. A reply without an entity makes getEntity return
            // null, the next line throws, and the catch below leaves a null result.
            int statusCode = resp.getStatusLine().getStatusCode();

            respStream = resp.getEntity().getContent();
            String result = convertStreamToString(respStream);

            // Body text that is not a JSON object, such as an array or an empty string, throws
            // here. The catch then logs the error and null is returned.
            responseObj = new JSONObject(result);
            if (statusCode == 200)
            {
                LOGGER.info("Request API response " + responseObj.toString());
            }
            else
            {
                LOGGER.info("API URL " + url + " API error response:" + responseObj.toString() + " Status code " + statusCode);
            }

        }
        catch (Exception e)
        {
            // Exceptions caught here are not rethrown, so only an IOException from the close calls
            // in finally can leave through the throws clause.
            LOGGER.severe("Exception during RestAPIUtil Send Request " + e);
        }
        finally
        {
            // releaseConnection runs whether the call succeeded or failed, before the stream and
            // client are closed.
            if (httpRequest != null)
            {
                httpRequest.releaseConnection();
            }
            if (respStream != null)
            {
                respStream.close();
            }
            if (client != null)
            {
                client.close();
            }
        }
        return responseObj;
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with a single \n. CRLF endings
     * therefore become \n, and a final line break is dropped: "a\r\nb\n" gives "a\nb". A null
     * stream gives an empty string.
     */
    public static String convertStreamToString(InputStream is) throws Exception
    {
        if (is != null)
        {
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            boolean isFirst = true;
            while ((line = reader.readLine()) != null)
            {
                if (isFirst)
                {
                    sb.append(line);
                    isFirst = false;
                }

                else
                {
                    sb.append('\n').append(line);
                }
            }
            // The caller's stream is closed here too, so it cannot be read again after this
            // returns.
            is.close();
            reader.close();
            return sb.toString();
        }
        else
        {
            return "";
        }
    }
}
