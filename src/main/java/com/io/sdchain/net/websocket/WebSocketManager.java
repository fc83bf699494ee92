package com.io.sdchain.net.websocket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.io.sdchain.net.interceptor.RequestInterceptor;
import com.io.sdchain.net.model.WsMarketBean;
import com.io.sdchain.utils.LogUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one process-wide WebSocket connection. Text frames carrying a "market" key are decoded
 * into WsMarketBean and delivered on the main thread to the listener registered as
 * "TradeFragment". connect opens a socket at once, or closes the current one and opens the new one
 * after a delay. Each open builds a fresh OkHttpClient but reuses one WebSocketListener. On
 * failure the listener closes the socket and queues a delayed message; reconnectHandler then calls
 * reconnect, which goes back through connect with the last url. Both handlers run on the main
 * looper, while socket callbacks arrive on OkHttp threads.
 */
public class WebSocketManager {
    /**
     * Volatile because connect runs on the caller's thread or the main looper, while disconnect is
     * also reached from OkHttp's callback thread through onFailure.
     */
    private volatile OkHttpClient client;
    private volatile Request request;
    private volatile WebSocketListener listener;
    private volatile WebSocket webSocket;
    /**
     * Starts empty, so reconnect does nothing until openSocket has stored a url.
     */
    private volatile String url = "";
    private static volatile WebSocketManager instance;
    /**
     * Read and write time out after 5 seconds; the connect timeout is twice that, 10 seconds.
     */
    private final long timeoutSeconds = 5;
    private final int port = 9090;

    /**
     * Keyed by the name given to addListener; messageHandler reads only the entry stored under
     * "TradeFragment".
     */
    private HashMap<String, MessageListener> listeners=new HashMap<String, MessageListener>();

    private WebSocketManager() {
    }

    public static WebSocketManager getInstance() {
        // Double-checked locking: the lock is taken only while instance is null. The volatile
        // field makes the second check see a fully built object.
        if (instance == null) {
            synchronized (WebSocketManager.class) {
                if (instance == null) {
                    instance = new WebSocketManager();
                }
            }
        }

        return instance;
    }

    public  void addListener(String fragmentName,MessageListener listener){
        // Adding again under the same name replaces the earlier listener; this class never removes
        // entries.
        this.listeners.put(fragmentName,listener);
    }

    public void connect(String url) {
        // Drops any pending retry or delayed open so it cannot open a second socket after this call.
        reconnectHandler.removeCallbacksAndMessages(null);
        // disconnect only closes the socket and does not clear webSocket, so after the first
        // connection every later connect takes the delayed branch.
        if (webSocket != null) {
            disconnect();
            // The old socket gets 6 seconds to close before the new one opens.
            reconnectHandler.postDelayed(()->connectNow(url),6*1000);
        } else {
            openSocket(url);
        }
    }

    private void connectNow(String url) {
        openSocket(url);
    }

    /**
     * 创建链接
     *
     * @param url
     */
    private void openSocket(String url) {
        // An unparsable url makes Request.Builder.url throw before this.url is updated, so
        // reconnect keeps using the previous url.
        request = new Request.Builder().url(url).build();
        this.url=url;
        // Every connection gets its own client with the same interceptor and the 5/5/10-second
        // timeouts.
        client = new OkHttpClient.Builder()
                .addInterceptor(
                        new RequestInterceptor()
                )
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutSeconds*2,TimeUnit.SECONDS)
                .build();

        // The listener is created on the first open and then reused, so callbacks from an old
        // socket that is still closing reach the same object.
        webSocket = client.newWebSocket(request, listener == null ? (listener = createSocketListener()) : listener);
    }

    public void reconnect() {
        LogUtils.log("重新 连接中。。。。");
        // Drops a retry queued by scheduleReconnect (message code 3000); connect then clears
        // everything else pending on the handler.
        reconnectHandler.removeMessages(3000);
        if (!TextUtils.isEmpty(url)){
            // Goes through getInstance, which returns this same object.
            WebSocketManager.getInstance().connect(url);
        }
    }

    public void disconnect() {
        isConnected=false;
        if (webSocket != null) {
            LogUtils.log("我来关闭 closeWsSocket   。。。。");
            // 1000 is the WebSocket normal-closure code; OkHttp sends the close frame and later
            // reports onClosing and onClosed to the listener.
            webSocket.close(1000, "主动关闭"); // 应用层发送关闭帧
        }
    }

    private  boolean isConnected =false;
    private WebSocketListener createSocketListener() {
        WebSocketListener listener = new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.e("SDS onOpen", this + "response  " + response);

            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Runs on an OkHttp thread, which is why the decoded bean is handed to
                // messageHandler instead of calling listeners directly.
                Log.e("SDS onMessage", this + "text  " + text);

                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // isNull is true both for a missing key and for JSON null, so text without a
                    // "market" key, or with "market":null, is dropped.
                    if (!jsonObject.isNull("market")){
                        // The text is parsed twice: once as a JSONObject to test for the key, then
                        // again by a new Gson into WsMarketBean.
                        Gson gs =new Gson();
                        WsMarketBean bean = gs.fromJson(text, WsMarketBean.class);
                        Message message = messageHandler.obtainMessage();
                        message.obj = bean;
                        messageHandler.sendMessage(message);
                    }

                } catch (JSONException e) {
                    // Malformed JSON is only logged; it neither reaches listeners nor triggers a
                    // reconnect.
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are only logged and never delivered.
                Log.e("SDS onMessage", this + "ByteString  " + bytes);
                // 推送的消息
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.e("SDS onClosing", this + "response " + reason);
                // 连接关闭状态
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.e("SDS onClosed", this + "response " + reason);

                // 关闭消息回调
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Only a failure schedules a retry; a normal close leaves the socket closed until
                // connect or reconnect is called.
                Log.e("SDS onFailure", this + "response " + t);
                // 发生错误的回调
                scheduleReconnect();

            }
        };
        return listener;
    }

    private void scheduleReconnect() {
        // Timeline: a failure at 0 s runs reconnect at 7 s. connect then sees webSocket still set,
        // so it closes it and opens the new socket at 13 s.
        disconnect();
         reconnectHandler.sendEmptyMessageDelayed(3000, 7 * 1000);
    }

    /**
     * Any message sent to this handler runs reconnect. Runnables posted by connect through
     * postDelayed run themselves instead and do not pass through handleMessage.
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            reconnect();
        }
    };


    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Delivers only to the "TradeFragment" listener on the main thread; without that entry
            // the message is dropped.
            if (listeners.containsKey("TradeFragment") && msg.obj!=null)
            listeners.get("TradeFragment").onMessage(msg.obj);
        }
    };
}
