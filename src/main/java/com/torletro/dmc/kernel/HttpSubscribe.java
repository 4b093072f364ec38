/*
 * An Apache HttpClient request whose method is SUBSCRIBE. It otherwise behaves like any
 * entity-enclosing request, so a body and headers can be set on it before it is executed.
 */
package com.torletro.dmc.kernel;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

class HttpSubscribe extends HttpEntityEnclosingRequestBase {
	
    public final static String METHOD_NAME = "SUBSCRIBE";

    public HttpSubscribe() {
        super();
    }

    public HttpSubscribe(final URI uri) {
        super();
        setURI(uri);
    }

    /**
     * @throws IllegalArgumentException if the uri is invalid.
     */
    public HttpSubscribe(final String uri) {
        super();
        setURI(URI.create(uri));
    }
    
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
