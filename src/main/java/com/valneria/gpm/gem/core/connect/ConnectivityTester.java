/*
 * Probes up to six remotely configured host and port pairs when the strategy's "domain" switch is
 * on, and reports all results as one "gsdk_report_con" event. For each index 1 to 6,
 * testConnectivity reads the keys domainN and portN, resolves the host, times the lookup, opens a
 * TCP connection with a 3000 ms timeout, and stores an underscore-joined result under dN. All work
 * runs on the calling thread, so one call can block for several seconds.
 */
package com.valneria.gpm.gem.core.connect;

import com.valneria.gpm.constants.GemConstant;
import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.utils.GPMLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/**
 * @class ConnectivityTester 连接检查器类
 */
public final class ConnectivityTester {
    private final CCStrategyTemplate mCCStrategyTemplate; // CC云控策略类
    private final GemReportHelper mGemReportHelper; // Gem报告辅助类

    public ConnectivityTester(CCStrategyTemplate strategy,
                              GemReportHelper gemReportHelper) {
        mCCStrategyTemplate = strategy;
        mGemReportHelper = gemReportHelper;
    }

    /**
     * Returns without reporting when either dependency is null or when the switch is off; the
     * switch is false when the key is missing.
     */
    public void testConnectivity() {
        if ((null == mCCStrategyTemplate) || (null == mGemReportHelper)) {
            GPMLogger
                    .w("[ConnectivityTester] testConnectivity: "
                            + "null == mCCStrategyTemplate || null == mGemReportHelper");
            return;
        }

        // 云控开关，默认关闭
        boolean domainSwitch = mCCStrategyTemplate.getBool("domain", false);
        if (!domainSwitch) { // 若该开关未开
            return; // 直接返回
        }

        // 否则
        Map<String, String> eventInfos = CollectionCompat.createMap(6);
        eventInfos.put("d1", getSocketConnectivity("domain1", "port1"));
        eventInfos.put("d2", getSocketConnectivity("domain2", "port2"));
        eventInfos.put("d3", getSocketConnectivity("domain3", "port3"));
        eventInfos.put("d4", getSocketConnectivity("domain4", "port4"));
        eventInfos.put("d5", getSocketConnectivity("domain5", "port5"));
        eventInfos.put("d6", getSocketConnectivity("domain6", "port6"));
        // All six probes finish, one after another, before this single report is sent.
        mGemReportHelper.reportEvent("gsdk_report_con", eventInfos);
    }

    /**
     * 获取Socket连接信息
     *
     * @param domainName 域名的云控键名
     * @param portName   端口号的云控键名
     * @return 相应信息
     */
    private String getSocketConnectivity(String domainName, String portName) {
        // 默认值为 "0.0.0.0"
        String domain = mCCStrategyTemplate.getString(domainName, "0.0.0.0", "0.0.0.0");
        // 默认值为0
        int port = mCCStrategyTemplate.getInt(portName, GemConstant.LoginConfig.PORT_DEFAULT_VALUE);
        // 调用Socket连接获取函数
        return getSocketConnectivity(domain, port);
    }

    /**
     * @param domain 域名
     * @param port   端口号
     * @return 相应信息
     */
    private static String getSocketConnectivity(String domain, int port) {
        // 若域名为空
        if (domain == null || domain != null && domain.length() == 0) {
            // 直接返回
            if (port == 0) {
                // Port 0 becomes -1, so the result reads "-1_-1_-1_-1_-1_-1"; any other port is
                // kept, e.g. "-1_-1_-1_-1_443_-1".
                port = -1;
            }
            return "-1_-1_-1_-1_" + port + "_-1";
        }

        // 否则
        boolean status = false;
        String lip = "-1";
        long dnsTime = -1L;
        // 使用 Java Socket API 连接
        Socket socket = new Socket();
        String hips = getHttpDns(domain);

        try { // 连接前获取时间戳
            // Only the name lookup is timed; the connect time is not included in dnsTime.
            long begin = System.currentTimeMillis();
            // 根据域名获取其Ip地址
            InetAddress addr = InetAddress.getByName(domain);
            // 并获取其 Host address
            lip = addr.getHostAddress();
            // 根据两次时间戳之差获取dnsTime
            dnsTime = System.currentTimeMillis() - begin;
            // 需传入 域名和端口号 构建 SocketAddress 对象
            socket.connect(new InetSocketAddress(domain, port), 3000);
            // 根据 socket 是否连接成功和是否关闭，获取status
            status = !socket.isClosed() && socket.isConnected();
            // 关闭 socket 连接
            socket.close();
        } catch (Exception e) {
            // Any exception ends the attempt with status false. Values set before the failure are
            // kept, such as the resolved address when only the connect fails.
            GPMLogger.w("getSocketConnectivity error:" + e.getMessage());
        } finally {
            // Closing again here covers the exception path; closing an already closed socket has
            // no effect.
            if (socket != null) { // 确保关闭
                try {
                    socket.close();
                } catch (IOException e) {
                    GPMLogger.w("getSocketConnectivity close socket error:" + e.getMessage());
                }
            }
        }
        // 返回如下内容
        return domain + "_" + dnsTime + "_" + lip + "_" + hips + "_" + port + "_" + status;
    }

    /**
     * Returns "-1" for every domain, so the fourth field of each result is always -1.
     */
    private static String getHttpDns(String domain) {
        return "-1";
    }

}
