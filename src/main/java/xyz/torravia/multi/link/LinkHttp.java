/*
 * Declares the blocking GET and POST calls used by linking and the diagnostics push, each
 * returning status, headers and body together as one Response.
 */
package xyz.torravia.multi.link;

import java.io.IOException;
import java.util.Map;

/** The HTTP client that linking and the diagnostics push go through. */
public interface LinkHttp {
    Response get(String url, Map<String, String> headers) throws IOException;

    Response post(String url, Map<String, String> headers, String body) throws IOException;

    /** Header names are lower case. */
    record Response(int status, Map<String, String> headers, String body) {
    }
}
