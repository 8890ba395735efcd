package cn.org.bjca.nag;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SSLUtilTest {
	@Test
	public void createProxyChecksAddressAndFlagBeforeTheLibrary() throws Exception {
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String port = String.valueOf(listener.getLocalPort());
		assertTrue(fails(() -> SSLUtil.createProxy("127.0.0.1", port, "", "0", 3, null)).startsWith("ErrorCode:10002"));
		listener.close();
		assertTrue(fails(() -> SSLUtil.createProxy("127.0.0.1", port, "", "0", 4, null)).startsWith("ErrorCode:10001"));
	}

	private static String fails(ThrowingRunnable call) {
		return assertThrows(Exception.class, call).getMessage();
	}
}
