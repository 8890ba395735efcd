/*
 * Loads the native library "srp" through JNA and maps each interface method by name to a native
 * function of the same name: one initialisation call, a call that creates a TCP proxy to a host
 * and port, a call that closes a proxy given its local address and port, and two log settings.
 * SrpCertOptions is the certificate and key settings block passed to the create call, laid out in
 * memory in the order that getFieldOrder returns and with no padding between fields.
 */
package cn.org.bjca.nag;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

public interface CLibrary extends Library {

	/**
	 * Loading happens when the interface is first initialised, so a missing or unloadable library
	 * fails the first use of INSTANCE rather than startup.
	 */
	CLibrary INSTANCE = Native.loadLibrary("srp", CLibrary.class);

	int srp_proxy_init();

	/**
	 * localIp and localPort are passed as int references, so the native side gets the address of
	 * each value; callers read them back after the call returns.
	 */
	int srp_tcp_proxy_create(String host, int port, IntByReference localIp, IntByReference localPort,
			int protocolFlag, SrpCertOptions srpCertOptions);

	int srp_tcp_proxy_close(int localIp, int localPort);

	void srp_set_log_level(int val);

	void srp_set_log_flags(int val);

	public static class SrpCertOptions extends Structure {

		public String crlFile;      //CRL 文件路径
		public int  crlFormat;      //CRL 文件格式：PEM or DER
		public String caFile;       //信任证书链文件路径
		public String caPath;       //信任证书链目录
		public int  caFormat;       //信任证书链格式：PEM or DER
		public String caCertData;   //信任证书链文件数据
		public int  caCertDataLen;  //信任证书链文件数据长度
		public String signCertFile;    //签名证书文件
		public String signKeyFile;     //签名证书私钥文件
		public String signKeyPassword; //签名证书私钥密码
		public String signCertData;    //签名证书数据
		public int  signCertDataLen;   //签名证书数据长度
		public String signKeyData;     //签名证书私钥数据
		public int  signKeyDataLen;    //签名证书私钥数据长度
		public String encCertFile;     //加密证书文件
		public String encKeyFile;      //加密证书私钥文件
		public String encKeyPassword;  //加密证书私钥密码
		public String encCertData;     //加密证书数据
		public int  encCertDataLen;    //加密证书数据长度
		public String encKeyData;      //加密证书私钥数据
		public int  encKeyDataLen;     //加密证书私钥数据长度
		public String skfDriverPath;   //skfDriver动态库路径
		public String skfPin;          //USB-KEY PIN码

		public SrpCertOptions() {
			super();
			// With no alignment, each field sits directly after the previous one, so the native
			// struct must be packed the same way or every field after the first int is read at the
			// wrong offset.
			setAlignType(ALIGN_NONE); // 字节对齐
			crlFile = null;
			crlFormat = 0;
			caFile = null;
			caPath = null;
			caFormat = 0;
			caCertData = null;
			caCertDataLen = 0;
			signCertFile = null;
			signKeyFile = null;
			signKeyPassword = null;
			signCertData = null;
			signCertDataLen = 0;
			signKeyData = null;
			signKeyDataLen = 0;
			encCertFile = null;
			encKeyFile = null;
			encKeyPassword = null;
			encCertData = null;
			encCertDataLen = 0;
			encKeyData = null;
			encKeyDataLen = 0;
			skfDriverPath = null;
			skfPin = null;
		}

		/**
		 * These marker subclasses choose pointer or inline passing where they are used as a
		 * parameter type; the create call declares the base type, which JNA passes as a pointer.
		 */
		public static class ByReference extends SrpCertOptions implements Structure.ByReference {}
		public static class ByValue extends SrpCertOptions implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			// JNA builds the memory layout from this list, so it must name each of the 23 public
			// fields exactly once and in native order.
			return Arrays.asList("crlFile","crlFormat","caFile","caPath","caFormat","caCertData",
					"caCertDataLen","signCertFile","signKeyFile","signKeyPassword","signCertData","signCertDataLen",
					"signKeyData","signKeyDataLen","encCertFile","encKeyFile","encKeyPassword","encCertData",
					"encCertDataLen","encKeyData","encKeyDataLen","skfDriverPath","skfPin"
			);
		}
	}
}
