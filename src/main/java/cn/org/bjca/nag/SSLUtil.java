/*
 * Keeps a single local proxy per process on top of the native library. createProxy checks that the
 * remote host accepts a TCP connection, returns the cached URL if a proxy is already up, and
 * otherwise validates the flag, initialises the library and creates the proxy, storing the native
 * local address and port in static fields. srp_tcp_proxy_close reuses those stored references, so
 * it needs a prior successful createProxy.
 */
package cn.org.bjca.nag;

import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SSLUtil {
	/**
	 * 本地代理状态
	 */
	private static volatile boolean proxyStatus = false;
	/**
	 * Replaced on each creation attempt and read back by srp_tcp_proxy_close.
	 */
	private static IntByReference localIp;
	private static IntByReference localPort;
	/**
	 * Returned unchanged while proxyStatus stays true.
	 */
	private static String localUrl;

	/**
	 * 创建本地代理，protocolFlag 仅支持 2 或 4
	 */
	public synchronized static String createProxy(String ip, String port, String localIp, String localPort, int protocolFlag, CLibrary.SrpCertOptions srpCertOptions) throws Exception {
		//1、地址是否可连接
		// This check runs before the proxyStatus check, so an unreachable server throws even when
		// a proxy is already running.
		if (!isHostConnectable(ip, Integer.parseInt(port))) {
			throw new Exception("ErrorCode:10001," + ip + ":" + port + " is not connect!");
		}
		//2、如果已经初始化，返回当前地址
		if (proxyStatus) {
			return localUrl;
		}
		//3、参数验证
		if (protocolFlag != 2 && protocolFlag != 4) {
			throw new Exception("ErrorCode:10002,protocolFlag only 2 or 4");
		}

		// localPort starts at the requested port, for example "1082" becomes 1082; parseInt throws
		// NumberFormatException for non-numeric text.
		SSLUtil.localIp = new IntByReference(0);
		SSLUtil.localPort = new IntByReference(Integer.parseInt(localPort));
		//4、调用动态库
		CLibrary.INSTANCE.srp_proxy_init();
		int ret = CLibrary.INSTANCE.srp_tcp_proxy_create(ip, Integer.parseInt(port), SSLUtil.localIp, SSLUtil.localPort,
				protocolFlag, srpCertOptions);
		// On failure proxyStatus stays false, so the next call retries the whole sequence.
		if (ret != 0) {
			throw new Exception("ErrorCode:10003,create proxy fail,error code is " + ret);
		}
		proxyStatus = true;
		localUrl = "http://127.0.0.1:" + SSLUtil.localPort.getValue();
		return localUrl;
	}

	/**
	 * Uses connect with no timeout, so it can block until the OS gives up; any IOException,
	 * including an unresolved host, yields false, and the socket is closed either way.
	 */
	public static boolean isHostConnectable(String host, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port));
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Status is cleared only when the native call returns 0.
	 */
	public static int srp_tcp_proxy_close() {
		int ret = CLibrary.INSTANCE.srp_tcp_proxy_close(localIp.getValue(), localPort.getValue());
		if (ret == 0) {
			proxyStatus = false;
		}
		return ret;
	}

	public static void srp_set_log_level(int val) {
		CLibrary.INSTANCE.srp_set_log_level(val);
	}

	public static void srp_set_log_flags(int val) {
		CLibrary.INSTANCE.srp_set_log_flags(val);
	}

	/**
	 * 传入String格式的ip地址，返回各段的byte数组
	 */
	@SuppressWarnings("unused")
	private static byte[] toByteArray(String ipAddr) {
		String[] split = ipAddr.split("\\.");
		byte[] result = new byte[4];
		for (int i = 0; i < split.length; i++) {
			// Parsing through short lets octets above 127 wrap into a signed byte, for example 192
			// becomes -64.
			result[i] = (byte) Short.parseShort(split[i]);
		}
		return result;
	}
	
	/**
	 * 传入ip地址的byte类型，返回int型值
	 */
	@SuppressWarnings("unused")
	private static int bytesToInt(byte[] b) {
		// Big-endian; masking with 0xFF undoes sign extension, so {-64,-88,1,10} gives 0xC0A8010A.
		return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
	}
}
