/*
 * Pushes operator events to one device's socket through Backend.operator and watches the main
 * screen react. A NOC message shows, then hides. Left and bottom ads show for their duration. A
 * feed failure stops playback and fetches the channels again. EMM adds and removes update the
 * stored data and are acknowledged, and create_emm stores a subscriber key. It then checks that
 * after a reconnect a message reaches a listener once, and that closing the screen drops the
 * device from the connected list.
 */
package com.calvonex.livye.services;

import static com.calvonex.livye.Tv.await;
import static com.calvonex.livye.Tv.content;
import static com.calvonex.livye.Tv.player;
import static com.calvonex.livye.Tv.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.Tv;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.preference.LivyePreference;
import com.calvonex.livye.utils.LivyeListener;
import com.squareup.picasso.PicassoProvider;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class SocketServiceTest {
    @After
    public void close() {
        Host.close();
    }

    /**
     * The event goes out as {unique_id, event, data}. The answer must say "delivered", so a send
     * to a device that is not connected fails at once.
     */
    static void send(String device, String event, Object data) throws Exception {
        String answer = Backend.operator("/send", new JSONObject().put("unique_id", device).put("event", event).put("data", data).toString());
        assertTrue(answer, answer.contains("delivered"));
    }

    /** The emm_status answers the stand-in got from this device, as "type timestamp". */
    static List<String> emmStatus(String device) throws Exception {
        List<String> answers = new ArrayList<>();
        JSONArray all = new JSONArray(Backend.operator("/emm_status", null));
        for (int i = 0; i < all.length(); i++) {
            JSONObject status = all.getJSONObject(i).getJSONObject("status");
            if (device.equals(status.getString("stb_id"))) answers.add(status.getString("type") + " " + status.getString("timestamp"));
        }
        return answers;
    }

    @Test
    public void operatorMessagesReachTheMainScreen() throws Exception {
        String device = Tv.open("tv-socket");
        // Sends are only delivered once the device is listed as connected.
        await(15000, () -> ready("101") && Backend.operator("/devices", null).contains("\"" + device + "\""));

        send(device, "noc", "Maintenance at midnight");
        await(5000, () -> Host.visible(R.id.nocMessage));
        assertEquals("Maintenance at midnight", Host.text(R.id.nocMessage));
        // Advancing the clock 10 s hides the NOC message.
        Host.advance(10000);
        assertFalse(Host.visible(R.id.nocMessage));

        // A device installs the provider of picasso's AAR manifest (Picasso.get()'s context); Robolectric installs none.
        Robolectric.setupContentProvider(PicassoProvider.class);
        String image = "https://streaming-backend.example/img/placeholder.png";
        // The ads last 30 s, so advancing the clock 30000 ms hides both frames.
        send(device, "advertisement", new JSONObject().put("img_left_url", image).put("img_bottom_url", image).put("duration", 30));
        await(10000, () -> Host.visible(R.id.left_ad_frame) && Host.visible(R.id.bottom_ad_frame));
        Host.advance(30000);
        assertFalse(Host.visible(R.id.left_ad_frame) || Host.visible(R.id.bottom_ad_frame));

        // The failed feed is the one playing: it stops, and the channel list is fetched again.
        Fragment rows = content(R.id.main_FL);
        // Feed 1 is the channel playing, so it stops and the log ends with STOPPED 1.
        send(device, "feed_failure_intimation", 1);
        await(10000, () -> !player().isPlaying() && content(R.id.main_FL) != rows);
        await(5000, () -> Backend.accessLog(device).equals(List.of("STARTED 1", "STOPPED 1")));

        // The data is merged: {a:1,b:2} plus {b:3,c:4} gives {a:1,b:3,c:4}. Removing {a:0} drops
        // key a whatever its value, leaving {b:3,c:4}, and each message is acknowledged in order.
        send(device, "emm", new JSONObject().put("type", "add").put("timestamp", "t1").put("data", new JSONObject().put("a", 1).put("b", 2)));
        send(device, "emm", new JSONObject().put("type", "add").put("timestamp", "t2").put("data", new JSONObject().put("b", 3).put("c", 4)));
        send(device, "emm", new JSONObject().put("type", "remove").put("timestamp", "t3").put("data", new JSONObject().put("a", 0)));
        await(5000, () -> emmStatus(device).size() == 3);
        assertEquals(List.of("add t1", "add t2", "remove t3"), emmStatus(device));
        assertEquals(new JSONObject().put("b", 3).put("c", 4).toString(), LivyePreference.getEmmData());

        send(device, "create_emm", new JSONObject().put("subscriber_key", "SK-42"));
        await(5000, () -> "SK-42".equals(LivyePreference.getSubscriberKey()));

        // After a reconnect each message still reaches a listener once.
        Field field = SocketService.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(Config.socketService);
        socket.disconnect();
        await(5000, () -> !Backend.operator("/devices", null).contains("\"" + device + "\""));
        socket.connect();
        await(5000, () -> Backend.operator("/devices", null).contains("\"" + device + "\""));
        List<String> messages = new CopyOnWriteArrayList<>();
        // The listener is added after the reconnect. The extra 500 ms would let a duplicate
        // arrive, which would make the list longer than one.
        Config.socketService.addListener(new LivyeListener() {
            @Override
            public void onNocMessage(String message) {
                messages.add(message);
            }
        });
        send(device, "noc", "Once");
        await(5000, () -> !messages.isEmpty());
        Host.run(500);
        assertEquals(List.of("Once"), messages);

        // Leaving the screen unbinds the service, and its socket closes with it.
        Host.close();
        // Closing the screen unbinds the service, and the device leaves the connected list.
        await(5000, () -> !Backend.operator("/devices", null).contains("\"" + device + "\""));
    }
}
