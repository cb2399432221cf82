// Stand-in for the MyGoji app's service (the one GojiClient binds: action com.dralato.SERVICE,
// package com.dralato.mygoji); not the real app. It holds the Goji Play state (user, request URL,
// dev mode), pairs with each client through a BufferedMessaging and answers the client's commands.
package com.dralato.mygoji;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dralato.sdk.internal.BufferedMessaging;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MyGojiService {
    JSONObject userInfo;
    final String requestURL;
    public boolean devMode;
    final List<BufferedMessaging> clients = new ArrayList<BufferedMessaging>();

    // A client's first message carries its reply Messenger: pair with it, then send it the state.
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.replyTo == null)
                return;
            BufferedMessaging client = new BufferedMessaging(msg.replyTo) {
                @Override
                public void handleCommand(JSONObject data) {
                    command(this, data);
                }
            };
            clients.add(client);
            sendState(client);
        }
    });

    public MyGojiService(String requestURL) {
        this.requestURL = requestURL;
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    /** A user logs in to the MyGoji app (null: logs out); every client gets the new state. */
    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
        for (BufferedMessaging client : clients)
            sendState(client);
    }

    void sendState(BufferedMessaging client) {
        client.send(JS.obj("cmd", "client/set-state",
                "state", JS.obj("userInfo", userInfo, "requestURL", requestURL, "devMode", devMode)));
    }

    void command(BufferedMessaging client, JSONObject msg) {
        String cmd = msg.getString("cmd", "");
        boolean setUser = cmd.equals("service/set-user-info");
        JSONObject result = setUser || cmd.equals("service/cancel-request") ? JS.obj("success", true)
                : JS.apiError("unknown-command", "Unknown command: " + cmd);
        if (setUser)
            userInfo = msg.getJSONObject("userInfo");
        client.send(JS.obj("cmd", "client/request-finished", "requestId", msg.getLong("requestId"), "result", result));
        if (setUser)
            setUserInfo(userInfo);
    }
}
