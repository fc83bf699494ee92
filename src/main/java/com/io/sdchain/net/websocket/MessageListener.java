/*
 * Callback that WebSocketManager invokes on the main thread with a decoded market message, passed
 * as a plain Object.
 */
package com.io.sdchain.net.websocket;

public interface MessageListener {
    void onMessage(Object bean);
}
