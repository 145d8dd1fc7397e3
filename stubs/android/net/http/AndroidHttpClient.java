/* Stand-in for android.net.http.AndroidHttpClient, which is gone from the framework: it hands its work on to Apache httpclient 4.5. */
package android.net.http;

import org.apache.http.client.ResponseHandler;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

public final class AndroidHttpClient {
    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        // Plain http only: under Robolectric the framework's old org.apache.http.conn.ssl classes
        // shadow httpclient's, so its SSL socket factory cannot initialise.
        mClient = HttpClients.custom().setUserAgent(userAgent).setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Https requests fail here with an IOException; the framework class sends them.
     */
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
        return mClient.execute(request, handler);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException ignored) {
        }
    }
}
