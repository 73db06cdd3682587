/*
 * Sends HTTP GET requests with basic credentials through one static client, context, cookie store
 * and credentials provider that every call shares. setCredentials puts a username and password
 * into the provider the client reads, attaches the cookie store to the context and clears cached
 * target auth state; GET then runs each request with that context, so cookies persist across
 * calls.
 */
package ucar.httpservices;

import java.io.IOException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MyHTTPFactory {
    private static CookieStore cookieStore = new BasicCookieStore();
    private static HttpContext httpContext = new BasicHttpContext();
    private static CredentialsProvider provider = new BasicCredentialsProvider();
    private static HttpClient httpclient =
        HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build();
    private static CloseableHttpClient closeableHttpClient = HttpClients.custom().setDefaultCredentialsProvider(provider).build();


    public static void setCredentials(String username, String password) {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        // AuthScope.ANY offers this pair to every host and realm and replaces any pair set before.
        provider.setCredentials(AuthScope.ANY, creds);

        // Set the cookie store.
        httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
        // Dropping the cached target auth state keeps the next request from reusing authentication
        // state from earlier credentials.
        httpContext.removeAttribute(HttpClientContext.TARGET_AUTH_STATE);
    }

    public static CloseableHttpResponse GET(String url) throws ClientProtocolException, IOException {
        HttpGet httpGet = new HttpGet(url);

        // The caller owns the returned response and must close it to release the connection.
        return closeableHttpClient.execute(httpGet, httpContext);
    }
}
