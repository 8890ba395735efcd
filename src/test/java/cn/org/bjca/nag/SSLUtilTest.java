/*
 * Tests SSLUtil against an in-process TLS echo server that stands for the gateway, and tests
 * StartProx in a child JVM. Each proxy test sends four bytes through the local proxy and expects
 * them back unchanged. The server starts once per class, and its socket is shared by every test.
 */
package cn.org.bjca.nag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.org.bjca.nag.utils.StartProx;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SSLUtilTest {
	/**
	 * TLS server on 127.0.0.1 that sends back what it reads, standing for the gateway
	 */
	private static ServerSocket gateway;

	/**
	 * The keystore is read from the test classpath with one password for both the store and its
	 * key; a missing resource makes the load fail.
	 */
	@BeforeClass
	public static void startGateway() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(SSLUtilTest.class.getResourceAsStream("/echo.p12"), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the platform defaults; the server only
		// needs its own key.
		context.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local;
		// tests read the port back with getLocalPort.
		gateway = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The accept loop runs until accept throws, and each client gets its own thread, so one
		// slow connection does not block the others.
		new Thread(() -> {
			try {
				for (;;) {
					Socket socket = gateway.accept();
					new Thread(() -> {
						try (socket) {
							// transferTo copies until the client closes its side;
							// try-with-resources then closes the socket.
							socket.getInputStream().transferTo(socket.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
			}
		}).start();
	}

	@Test
	public void createProxyChecksAddressAndFlagBeforeTheLibrary() throws Exception {
		// The same port is first held open by a plain listener with flag 3, then closed and used
		// with flag 4, and each case expects its own error code.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String port = String.valueOf(listener.getLocalPort());
		assertTrue(fails(() -> SSLUtil.createProxy("127.0.0.1", port, "", "0", 3, null)).startsWith("ErrorCode:10002"));
		listener.close();
		assertTrue(fails(() -> SSLUtil.createProxy("127.0.0.1", port, "", "0", 4, null)).startsWith("ErrorCode:10001"));
	}

	@Test
	public void proxyCarriesBytesToTheGatewayUntilClosed() throws Exception {
		String port = String.valueOf(gateway.getLocalPort());
		CLibrary.SrpCertOptions options = new CLibrary.SrpCertOptions();
		options.caFile = "missing-ca.pem";
		// A CA file that does not exist must fail with 10003 rather than return a proxy URL.
		assertTrue(fails(() -> SSLUtil.createProxy("127.0.0.1", port, "", "0", 4, options)).startsWith("ErrorCode:10003"));
		String url = SSLUtil.createProxy("127.0.0.1", port, "", "0", 4, null);
		int localPort = Integer.parseInt(url.substring("http://127.0.0.1:".length()));
		assertEquals("ping", echo(localPort));
		// A repeated call with the same arguments must return the same URL.
		assertEquals(url, SSLUtil.createProxy("127.0.0.1", port, "", "0", 4, null));
		// After close returns 0, the local port must refuse connections.
		assertEquals(0, SSLUtil.srp_tcp_proxy_close());
		assertFalse(SSLUtil.isHostConnectable("127.0.0.1", localPort));
	}

	@Test
	public void startProxServesPort1082() throws Exception {
		// The child JVM reuses this JVM's classpath and jna.library.path so it can load the same
		// native library.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djna.library.path=" + System.getProperty("jna.library.path"),
				StartProx.class.getName(), "127.0.0.1", String.valueOf(gateway.getLocalPort())).start();
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// The loop stops at the first line ending in the proxy URL; a null line means the
			// child exited without printing it.
			while ((line = output.readLine()) != null && !line.endsWith("http://127.0.0.1:1082")) {
			}
			assertNotNull(line);
			assertEquals("ping", echo(1082));
		} finally {
			// The child is killed even when an assertion fails, so port 1082 is not left in use.
			process.destroyForcibly();
		}
	}

	private static String fails(ThrowingRunnable call) {
		// Returns the message of any Exception the call throws; assertThrows fails the test if
		// nothing is thrown.
		return assertThrows(Exception.class, call).getMessage();
	}

	private static String echo(int port) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A read timeout of 10 seconds makes a stalled proxy fail the test instead of hanging
			// it.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write("ping".getBytes());
			byte[] answer = new byte[4];
			// readFully waits for all four bytes, because the echo may arrive in pieces.
			new DataInputStream(socket.getInputStream()).readFully(answer);
			return new String(answer);
		}
	}
}
