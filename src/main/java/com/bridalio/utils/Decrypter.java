/*
 * Resolves a playable link from a space-separated option string by making two HTTP requests in
 * sequence. decryptLink reads the options decryptUrl, requestHeader, decryptMethod and
 * decryptParams, and passes them to connectToILiveToServer, which fetches the page. It then passes
 * the page body and the response headers, as JSON, to connectToMDCServerForDecrypting. That method
 * posts them to the HOST decrypt script and returns the "Link" field of a successful JSON reply.
 * Both network stages first check connectivity, and every failure path yields null rather than
 * throwing.
 */
package com.bridalio.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for handling decrypt link
 */
public class Decrypter {

    /**
     * RESULT names the field of the decrypt server's JSON reply that is read; only a value equal
     * to RESULT_SUCCESS lets the "Link" field be taken.
     */
    public final static String RESULT = "Result";
    public final static String REASON = "Reason";

    public final static String RESULT_SUCCESS = "Success";
    public final static String RESULT_FAIL = "Failed";

    // Constant HOST of server decrypt
    public final static String HOST = "http://edge.decrypt-service.example/livemedia/";

    /**
     * Log tag passed to every CLog call in this class.
     */
    static String tag = Decrypter.class.getName();

    /**
     * Check internet connection
     */
    private static boolean checkInternetConnection(Context context) {
        // Returns true only when an active network exists and is both available and connected; a
        // missing ConnectivityManager counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Method to decrypt link
     */
    public static String decryptLink(Context context, String dataString) {
    	CLog.i(tag, "Decrypt link = " + dataString);
        // Stays null on every failure path: offline, null input, no decryptUrl option, a failed
        // page fetch, or a reply without a successful Link.
        String link = null;
        if (!checkInternetConnection(context)) {
            return link;
        }
        if (dataString == null) {
            return null;
        }
        int i;
        String pageURL = "";
        String decryptLink = "decryptUrl=";
        i = dataString.indexOf(decryptLink);
        if (i != -1) {
            int j = dataString.indexOf(" ", i);
            if (j == -1) {
                j = dataString.length();
            }
            pageURL = dataString.substring(i + decryptLink.length(), j);
        } else {
            return null;
        }
        CLog.i(tag, "pageURL = " + pageURL);
        // The default User-Agent is kept unless requestHeader supplies its own User-Agent pair,
        // which replaces it in the map.
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("User-Agent", "Mozila/5.0");
        String requestHeader = "requestHeader=";
        i = dataString.indexOf(requestHeader);
        if (i >= 0) {
            int j = dataString.indexOf(" ", i);
            if (j == -1) {
                j = dataString.length();
            }
            String sHeader = dataString.substring(i + requestHeader.length(),
                    j);
            // The value is split on "::" into alternating name and value items, e.g.
            // "Referer::x::Cookie::y" adds two headers. An odd item count discards the whole
            // option.
            String[] headers = sHeader.split("\\::");
            if (headers.length % 2 == 0) {
                for (int k = 0; k < headers.length; k++) {
                    if (k % 2 == 0) {
                        header.put(headers[k], headers[k + 1]);
                    }
                }
            }
        }
        // Defaults to GET; any other value supplied here makes connectToILiveToServer send a POST.
        String decryptMethod = "GET";
        String method = "decryptMethod=";
        i = dataString.indexOf(method);
        if (i >= 0) {
            int j = dataString.indexOf(" ", i);
            if (j == -1) {
                j = dataString.length();
            }
            decryptMethod = dataString.substring(i + method.length(), j);
        }
        String params = "decryptParams=";
        ArrayList<NameValuePair> decryptParams = new ArrayList<NameValuePair>();
        i = dataString.indexOf(params);
        if (i >= 0) {
            int j = dataString.indexOf(" ", i);
            if (j == -1) {
                j = dataString.length();
            }
            String sParams = dataString.substring(i + params.length(), j);
            String[] sParam = sParams.split("\\::");
            if (sParam.length % 2 == 0) {
                for (int k = 0; k < sParam.length; k++) {
                    if (k % 2 == 0) {
                        String value = null;
                        try {
                            // Only the values are URL-decoded, not the names. A pair whose value
                            // fails to decode is dropped.
                            value = URLDecoder.decode(sParam[k + 1], "utf-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        if (value != null)
                            decryptParams.add(new BasicNameValuePair(sParam[k],
                                    value));
                    }
                }

            }
        }

        // Both timeouts are given in seconds, so 300 becomes 300000 ms inside
        // connectToILiveToServer.
        Object response = connectToILiveToServer(pageURL, 300, 300, header,
                decryptMethod, decryptParams);
        if (response instanceof HttpResponse) {
            String responseString = "";
            HttpResponse httpResponse = (HttpResponse) response;
            StatusLine sL = httpResponse.getStatusLine();
            int nStatusCode = sL.getStatusCode();
            // The body is read only for status 200. Any other status leaves responseString empty,
            // but the headers and the empty content are still sent to the decrypt server.
            switch (nStatusCode) {
            case HttpStatus.SC_OK:
                HttpEntity responseEntity = httpResponse.getEntity();
                try {
                    responseString = EntityUtils.toString(responseEntity,
                            "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Response headers are gathered into one JSON object keyed by name; for a repeated
            // header name, put keeps the last value.
            Header[] headers = httpResponse.getAllHeaders();
            JSONObject jsonObj = new JSONObject();
            for (Header header2 : headers) {
                try {
                    jsonObj.put(header2.getName(), header2.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String sHeader = jsonObj.toString();
            // The full original dataString is forwarded as well, and only a String result is
            // accepted as the link.
            response = connectToMDCServerForDecrypting(context, responseString,
                    dataString, sHeader);
            if (response instanceof String) {
                link = (String) response;
            }
        }
        return link;
    }

    /**
     * Method connect to iLive server
     */
    public static Object connectToILiveToServer(String iLiveLink,
            int connectionTimeOut, int socketTimeOut,
            HashMap<String, String> header, String method,
            ArrayList<NameValuePair> params) {
        // A null URL returns null before any client is built; method, header and params must be
        // non-null.
        if (iLiveLink == null) {
            return null;
        }
        HttpRequestBase httpRequest = null;
        // Spaces in the URL are encoded as %20 before building the request.
        iLiveLink = iLiveLink.replaceAll(" ", "%20");
        HttpResponse httpResponse = null;
        HttpParams httpParameters = new BasicHttpParams();
        // Timeouts arrive in seconds and are converted to milliseconds; -1 leaves the client's
        // default in place.
        if (connectionTimeOut != -1) {
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    connectionTimeOut * 1000);
        }
        if (socketTimeOut != -1) {
            HttpConnectionParams.setSoTimeout(httpParameters,
                    socketTimeOut * 1000);
        }
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        Object responseObject = null;
        // The comparison is case-sensitive, so "get" falls through to the POST branch.
        if (method.equals("GET")) {
            try {
                if (params.size() > 0) {
                    iLiveLink += "?";
                    for (NameValuePair nameValuePair : params) {
                        iLiveLink += URLEncoder.encode(nameValuePair.getName(),
                                "UTF-8")
                                + "=";
                        iLiveLink += URLEncoder.encode(
                                nameValuePair.getValue(), "UTF-8");
                        iLiveLink += "&";
                    }
                }
                httpRequest = new HttpGet(iLiveLink);
                Set<String> key = header.keySet();
                for (String key2 : key) {
                    httpRequest.addHeader(key2, header.get(key2));
                }
                // On an IOException, responseObject stays null, so the caller sees no
                // HttpResponse.
                try {
                    httpResponse = httpClient.execute(httpRequest);
                    responseObject = httpResponse;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // For POST, params travel as a UTF-8 form-encoded body rather than in the URL.
            httpRequest = new HttpPost(iLiveLink);
            Set<String> key = header.keySet();
            for (String key2 : key) {
                httpRequest.addHeader(key2, header.get(key2));
            }
            try {
                ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(
                        params, "UTF-8"));
                try {
                    httpResponse = httpClient.execute(httpRequest);
                    responseObject = httpResponse;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return responseObject;
    }

    /**
     * Method connect to decrypt link to server
     */
    public static Object connectToMDCServerForDecrypting(Context context,
            String pageContent, String dataString, String header) {
        Object obj = null;
        String decryptLink = null;
        // Returns null without any request when the device is offline.
        if (!checkInternetConnection(context)) {
            return obj;
        }
        String url = HOST + "tool/decrypter_v7.php";
        int timeOut = 120;
        CLog.i(tag, "Server path = " + url);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Posted form fields: the full option string, the fetched page body, a flag set to "0",
        // the response headers as JSON, the platform name and an app id.
        nameValuePairs.add(new BasicNameValuePair("Link", dataString));
        nameValuePairs.add(new BasicNameValuePair("Content", pageContent));
        nameValuePairs.add(new BasicNameValuePair("Base64", "0"));
        nameValuePairs.add(new BasicNameValuePair("Header", header));
        nameValuePairs.add(new BasicNameValuePair("Platform", "Android"));
        nameValuePairs.add(new BasicNameValuePair("AppId",
                "YOUR_APP_ID"));

        // The same 120 value is passed for both timeouts of ConnectionManager.connectToServer.
        obj = ConnectionManager.connectToServer(url, nameValuePairs, timeOut,
                timeOut);
        CLog.i(tag, "Response Decrypt Link = " + obj);
        // Only a String reply is parsed. A reply without a Result field, or that is not JSON,
        // throws a JSONException, which is caught, so null is returned.
        if (obj instanceof String) {
            try {
                JSONObject jsonObj = new JSONObject((String) obj);
                String result = jsonObj.getString(RESULT);
                if (result.equals(RESULT_SUCCESS)) {
                    if (jsonObj.has("Link")) {
                        decryptLink = jsonObj.getString("Link");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return decryptLink;
    }
}
