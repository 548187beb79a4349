// Stand-in for android.net.http.AndroidHttpClient (removed from Android): an Apache httpclient 4.5
// client with the given user agent, 60 s timeouts and no automatic redirects (callers handle 3xx).
// Plain http only: Android's own copies of httpclient's TLS classes (in the host's framework) break
// httpclient's TLS setup; requests for the store go over http to the address set for it
// (standin.StoreAddress).
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;
import java.net.URI;

import standin.StoreAddress;

public final class AndroidHttpClient {
    private final CloseableHttpClient mClient;

    private AndroidHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(60000).setSocketTimeout(60000).build();
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(config)
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .disableRedirectHandling()
                .build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Unlike Android's class, this stub replaces the request's URI with the result of
        // StoreAddress.rewrite before sending it.
        if (request instanceof HttpRequestBase) {
            ((HttpRequestBase) request).setURI(URI.create(StoreAddress.rewrite(request.getURI().toString())));
        }
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException ignored) {
        }
    }
}
