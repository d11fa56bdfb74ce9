package com.bytedance.common.utility;

/**
 * Stand-in for the network utility library's holder of the app's HTTP client.
 */
public class NetClientHolder {
    static volatile NetworkClient client;

    public static void setNetClient(NetworkClient networkClient) {
        client = networkClient;
    }
}
