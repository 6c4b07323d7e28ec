/*
 * Builds an absolute URL from the current servlet request, where chained setters can replace the
 * scheme, host, port, path, query parameters and trailing token. For each part, build() uses the
 * setter's value when one was given and the request's value otherwise. It then appends the request
 * parameters, filtered by a remove list and an include-only list, followed by the added
 * parameters, and finally the token as a fragment or as a query parameter. The builder keeps the
 * request and reads it again on every build, so toString() gives the same result as build().
 */
package com.dorrinia.workspace.utils;

import com.dorrinia.workspace.logs.LogService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class RequestURLBuilder {
    
    private final HttpServletRequest req;
    private List<String> parametersToRemove;
    private List<String> includeOnlyParameters;
    private List<Map.Entry<String, String>> additionalParameters;
    private boolean includeRequestParameters;
    private String appPath;
    private boolean includeHashLink;
    private String hashQuery;
    private String hostName;
    private boolean parametrizedHashLink;
    private String scheme;
    /**
     * A value of -1 means the port was not set, so build() falls back to the request's server
     * port.
     */
    private int port = -1;
    
    public RequestURLBuilder(HttpServletRequest req) {
        this.req = req;
        parametersToRemove = new LinkedList<>();
        includeOnlyParameters = new LinkedList<>();
        additionalParameters = new LinkedList<>();
        includeRequestParameters = true;
        appPath = null;
        includeHashLink = true;
        hashQuery = null;
        hostName = null;
        parametrizedHashLink = false;
    }
    
    public RequestURLBuilder setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }
    
    public RequestURLBuilder removeParameter(String parameter) {
        parametersToRemove.add(parameter);
        return this;
    }

    public RequestURLBuilder includeOnlyParameter(String parameter) {
        includeOnlyParameters.add(parameter);
        return this;
    }
    
    public RequestURLBuilder removeAllRequestParameters() {
        includeRequestParameters = false;
        return this;
    }
    
    public RequestURLBuilder setApplicationPath(String path){
        appPath = path;
        return this;
    }
    
    public RequestURLBuilder setScheme(String scheme){
        this.scheme = scheme;
        return this;
    }

    /**
     * Hash parameter will be added among the others.
     * @return this builder
     */
    public RequestURLBuilder setParametrizedHashLink() {
        parametrizedHashLink = true;
        return this;
    }   
        
    public RequestURLBuilder removeHash() {
        includeHashLink = false;
        return this;
    }
    
    public RequestURLBuilder convertToHashLink(String param){
        // The parameter value is read now, at call time; if it is null, addToken still looks for
        // the token in the query string.
        hashQuery = req.getParameter(param);
        return this;
    }
    
    public RequestURLBuilder setPort(int port){
        this.port = port;
        return this;
    }

    public String build() {
        StringBuilder url = new StringBuilder();
        url.append(scheme == null ? req.getScheme() : scheme).append("://");
        if (hostName == null) {
            url.append(req.getServerName());
        } else {
            url.append(hostName);
        }
        int port = this.port != -1 ? this.port : req.getServerPort();
        // Ports 80 and 443 are left out whatever the scheme, so http on 443 or https on 80 also
        // lose their port; port 8080 gives ":8080".
        if (port != 80 && port != 443) {
            url.append(":").append(port);
        }
        url.append(appPath == null ? req.getRequestURI() : appPath);
        // Parameters are written before the token, so the fragment or token parameter ends the
        // URL.
        addRequestParams(url);
        if (includeHashLink) {
            addToken(url);
        }
        return url.toString();
    }

    private void addToken(StringBuilder url) {        
        String token = null;
        if (hashQuery != null){
            token = hashQuery;
        } else {
            String query = req.getQueryString();
            if (query != null) {
                int hashIndex = query.indexOf("#");
                token = hashIndex < 0 ? null : query.substring(hashIndex);
            }
            if (token != null) {
                addParameter("token", token);
            }
        }
        if (token != null) {
            if (parametrizedHashLink) {
                // The choice between "?" and "&" depends on whether the URL already has a query;
                // addRequestParams removes its "?" when it writes no parameter.
                if (url.indexOf("?") < 0) {
                    url.append("?");
                } else {
                    url.append("&");
                }
                url.append("token=").append(token);
            } else {
                url.append("#").append(token);
            }
        }
    }

    private void addRequestParams(StringBuilder url) {
        // The "?" is added up front and every parameter ends with "&", so the final deletion
        // removes either the trailing "&" or, when there are no parameters, the lone "?": a=1
        // gives "?a=1", and no parameters give nothing.
        url.append("?");
        if (includeRequestParameters) {
            Set<Map.Entry<String, String[]>> entrySet = req.getParameterMap().entrySet();
            for (Map.Entry<String, String[]> entry : entrySet) {
                checkParameter(entry, url);
            }
        } 
        for (Map.Entry<String, String> param : additionalParameters) {
            // Added parameters are written exactly as given, with no encoding; addEncodedParameter
            // encodes the value beforehand.
            appendToUrl(url, param.getKey(), param.getValue());
        }
        url.deleteCharAt(url.length() - 1);
    }
    
    @Override
    public String toString() {
        return build();
    }

    private void checkParameter(Map.Entry<String, String[]> entry, StringBuilder url) {
        String key = entry.getKey();
        for (String param : parametersToRemove) {
            if (param.equals(key)) {
                return;
            }
        }
        // An empty include-only list allows every name; the remove list is checked first, so a
        // name in both lists is dropped.
        if (!includeOnlyParameters.isEmpty() && !includeOnlyParameters.contains(key)) {
            return;
        }
        // Only the first value of a multi-valued parameter is kept. The request gives it decoded,
        // so it is encoded again.
        appendToUrl(url, URLEncoder.encode(key, StandardCharsets.UTF_8), URLEncoder.encode(entry.getValue()[0], StandardCharsets.UTF_8));
    }
    
    public RequestURLBuilder addParameter(String key, String value) {
        additionalParameters.add(new AbstractMap.SimpleEntry<>(key, value));
        return this;
    }
    
    private void appendToUrl(StringBuilder url, String key, String value) {
        url.append(key).append("=").append(value).append("&");
    }
    
    public RequestURLBuilder addEncodedParameter(String key, String value) {
        return addParameter(key, value, true);
    }
    
    public RequestURLBuilder addParameter(String key, String value, boolean encoded) {
        try {
            // Only the value is encoded; the key is added as given.
            return encoded ? addParameter(key, URLEncoder.encode(value, "UTF-8"))
                    : addParameter(key, value);
        } catch (UnsupportedEncodingException ex) {
            LogService.mainLogger().error("Unsupported encoding UTF-8", ex);
            return this;
        }
    } 
    
}
