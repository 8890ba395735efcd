/*
 * Starts the local proxy from the command line, taking host and port from the arguments or
 * defaults, with flag 4 and no certificate options. It prints the time taken, sets up the HTTP
 * connection pool, then spins forever so the process and proxy stay alive.
 */
package cn.org.bjca.nag.utils;

import cn.org.bjca.nag.HttpClientUtil;
import cn.org.bjca.nag.SSLUtil;

public class StartProx {

    public static void main(String[] args) throws Exception{
        String nagIp = args.length > 0 ? args[0] : "proxy-server.example";
        String nagPort = args.length > 1 ? args[1] : "8381";
        String localIp = "";
        String localPort = "1082";
        System.out.println("国密服务地址：https://" + nagIp + ":" + nagPort);
        System.out.println("开始创建本地代理------");
        long startTime = System.currentTimeMillis();
        // Null certificate options are passed to the native create call as a null pointer.
        String proxyUrl = SSLUtil.createProxy(nagIp, nagPort, localIp, localPort, 4,null);
        long endTime = System.currentTimeMillis();
        System.out.println("创建代理通道结束，耗时：" + (endTime - startTime) + "ms, 代理地址：" + proxyUrl);
        HttpClientUtil.initConnectionPool(100, 200, 15000, 15000, 15000);
        // 保持进程运行，维持本地代理
        for (;;){
        }
    }
}
