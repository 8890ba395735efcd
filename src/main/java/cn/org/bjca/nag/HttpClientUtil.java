/*
 * Builds one pooled HTTP client for the whole process: initConnectionPool caps connections in
 * total and per route, sets default timeouts in milliseconds, and stores the client in the static
 * field, overwriting any client built by an earlier call.
 */
package cn.org.bjca.nag;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Holds one pooled HttpClient for the whole process in static state.
 */
public class HttpClientUtil {
	private static CloseableHttpClient httpClient;

	/**
	 * 初始化连接池，超时单位为毫秒
	 */
	public static void initConnectionPool(int maxTotal, int maxPerRoute, int connectTimeout, int socketTimeout,
			int connectionRequestTimeout) {
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setMaxTotal(maxTotal);
		connectionManager.setDefaultMaxPerRoute(maxPerRoute);
		// The connection request timeout bounds the wait for a free connection from the pool once
		// the caps are reached.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout).setConnectionRequestTimeout(connectionRequestTimeout).build();
		httpClient = HttpClients.custom().setConnectionManager(connectionManager)
				.setDefaultRequestConfig(requestConfig).build();
	}
}
