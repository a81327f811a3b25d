/*
 * Keeps a socket.io connection open for this device and turns server events into listener calls
 * and stored preferences. Five seconds after creation, if an activation code is stored, a
 * background thread creates the client with the device id in its query and connects. On the first
 * connect, handlers are registered: noc, advertisement and feed-failure messages go to every
 * listener registered through SocketBinder. The "emm" handler merges keys into, or removes keys
 * from, the EMM JSON kept in LivyePreference and acknowledges with "emm_status", while
 * "create_emm" stores a subscriber key. onDestroy removes all handlers and disconnects.
 */
package com.calvonex.livye.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.calvonex.livye.preference.LivyePreference;
import com.calvonex.livye.utils.LivyeListener;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service {

    // Messages are dispatched on the socket's thread while activities add and remove listeners.
    List<LivyeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Assigned on the socket thread and read in onDestroy on the main thread.
     */
    private Socket socket;
    SocketBinder socketBinder = new SocketBinder();

    public void addListener(LivyeListener listener) {
        listeners.add(listener);
        System.out.println("Socket Listener added "+listeners.size());
    }
    public void removeListener(LivyeListener listener) {
        listeners.remove(listener);
        System.out.println("Socket Listener Removed "+listeners.size());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return socketBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so the delayed block runs on the main looper
        // after 5 s.
        new Handler().postDelayed(() -> {
            // Without an activation code this instance never connects.
            if (TextUtils.isEmpty(LivyePreference.getActivationCode())) {
                return;
            }
            Thread socketThread = new Thread(() -> {
                    try {
                        // IO.socket only builds the client; nothing connects until connect()
                        // below, and a malformed URI is caught and ignored.
                        socket = IO.socket("https://socket.example?unique_id=" + LivyePreference.getDeviceId());
                        socket
                                .on(Socket.EVENT_CONNECT, args -> {
                                    // Message handlers are registered once the connection is up,
                                    // on the first connect only: a reconnect keeps them.
                                    if (socket.hasListeners("noc")) return;
                                    // All three handlers are added together, so finding "noc" on a
                                    // later connect means the whole set is already present.
                                    socket   .on("feed_failure_intimation", data -> {
                                        // Only the first argument is used, passed on as text.
                                        feedFailureCall(String.valueOf(data[0]));
                                        }).on("advertisement", data -> {
                                            advertisementCall(String.valueOf(data[0]));
                                        }).on("noc", data -> {
                                            nocCall(String.valueOf(data[0]));
                                        });
                                    socket.on("emm", data -> {
                                    try {
                                        // Expects an object with "type", "timestamp" and "data"; a
                                        // missing field throws JSONException, which skips both the
                                        // save and the acknowledgement.
                                        JSONObject data_json = new JSONObject(String.valueOf(data[0]));
                                        JSONObject subData = data_json.getJSONObject("data");
                                        String type = data_json.getString("type");
                                        String timeStamp = data_json.getString("timestamp");
                                        JSONObject emmJson;
                                        String emmPreference = LivyePreference.getEmmData();
                                        // The stored EMM text must parse as JSON; when it is an
                                        // empty object, the incoming data becomes the stored data
                                        // as it is.
                                        if (new JSONObject(emmPreference).length() == 0) {
                                            emmJson = new JSONObject(subData.toString());
                                        } else {
                                            emmJson = new JSONObject(emmPreference);
                                            Iterator<String> keys = subData.keys();
                                            // Any type other than "add" (case-insensitive) removes
                                            // keys; removal uses only the key names, so stored
                                            // {"a":1,"b":2} with a remove of {"a":0} becomes
                                            // {"b":2}.
                                            if(type.toLowerCase().equals("add")) {
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    emmJson.put(key, subData.get(key));
                                                }
                                            } else {
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    emmJson.remove(key);
                                                }
                                            }
                                        }
                                        // Saved before acknowledging; the ack echoes the message's
                                        // timestamp and type along with this device's id.
                                        LivyePreference.createEmmData(emmJson.toString());
                                        socket.emit("emm_status", new JSONObject().put("timestamp", timeStamp)
                                                .put("stb_id", LivyePreference.getDeviceId())
                                                .put("type", type));
                                    } catch (JSONException e) {
                                    }
                                }).on("create_emm", data ->{
                                    try {
                                        JSONObject data_json = new JSONObject(String.valueOf(data[0]));
                                        // Without "subscriber_key" the stored key is left
                                        // unchanged.
                                        if(data_json.has("subscriber_key")) {
                                            LivyePreference.createSubscriberKey(data_json.getString("subscriber_key"));
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                });
                                })
                                .on(Socket.EVENT_DISCONNECT, args -> {
                                    new SocketService();
                                })
                                .on(Socket.EVENT_CONNECT_ERROR, args -> {
                                }).on("isAlive", v -> {
                                }).on("error", arge -> {

                                });
                        // connect() returns at once; EVENT_CONNECT fires later, when the handlers
                        // are registered.
                        socket.connect();

                    } catch (URISyntaxException ignored) {
                    }

            });
            socketThread.start();
            socketThread.setUncaughtExceptionHandler((t, e) -> {
            });
        }, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket and its handlers end with the service, so a new service opens the only one.
        if (socket != null) {
            // Removing handlers first keeps this deliberate disconnect from running the
            // EVENT_DISCONNECT handler.
            socket.off();
            socket.disconnect();
        }
    }

    private void showThreadRunning() {
        Toast.makeText(getApplicationContext(), "Thread Running!", Toast.LENGTH_LONG).show();
    }

    private void showThreadCrashed() {
        Toast.makeText(getApplicationContext(), "Thread Crashed!", Toast.LENGTH_LONG).show();
    }

    /**
     * Called on the socket's thread, so listeners run off the main thread and must post any UI
     * work themselves.
     */
    private void nocCall(String nocData) {
        for (LivyeListener listener : listeners
        ) {
            listener.onNocMessage(nocData);
        }
    }

    private void advertisementCall(String adData) {

        try {
            // Gson yields null for empty or "null" text; that case returns without calling any
            // listener.
            JsonObject adObject = new Gson().fromJson(adData, JsonObject.class);
            System.out.println("adObject  "+adObject+" "+listeners.size());
            if (adObject == null) {
                return;
            }
            for (LivyeListener listener : listeners
            ) {
                // Duration arrives in seconds and is passed on in milliseconds, so 15 becomes
                // 15000.
                listener.onAdvertisement(adObject.get("img_left_url").getAsString(), adObject.get("img_bottom_url").getAsString(), TimeUnit.SECONDS.toMillis(adObject.get("duration").getAsLong()));
            }
        } catch (JsonParseException ignored) {
        }
    }

    private void feedFailureCall(String feedFailureData) {
        for (LivyeListener listener : listeners
        ) {
            listener.onFeedFailed(feedFailureData);
        }
    }

    /**
     * Returns the service object itself, so bound clients in the same process can call addListener
     * and removeListener directly.
     */
    public class SocketBinder extends Binder {
        public SocketService getServiceInstance() {
            return SocketService.this;
        }
    }
}
