package com.oblatix.sports.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.device.data.DeviceRequest;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.standin.StandInCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The client's rules against the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CameraClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private CameraClient client;
    /**
     * A blocking queue lets the test thread wait, with a timeout, for lines the callbacks add from
     * wherever they run.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

    private final CommandListener listener = new CommandListener() {
        public boolean onStatusChange(int status) {
            heard.add("status " + status);
            return false;
        }

        public boolean onNotify(JSONObject notify) {
            heard.add("notify " + notify.optString("type"));
            return false;
        }

        // Lines read "reply msgId rval", so "reply 13 0" means message 13 came back with rval 0.
        public boolean onResponse(JSONObject reply, int msgId, int rval) {
            heard.add("reply " + msgId + " " + rval);
            return false;
        }
    };

    @Before
    public void startCamera() throws Exception {
        camera = TestMedia.startCamera(tmp.newFolder("media"), "127.0.0.1");
    }

    @After
    public void stop() {
        // client stays null when a test fails before connect, hence the check.
        if (client != null) {
            client.disconnect();
        }
        camera.stop();
    }

    private CameraClient connect(CameraClient c) throws Exception {
        // The field is set before connecting so stop can disconnect it even if the status wait
        // below fails.
        client = c;
        client.addListener(listener);
        client.connect();
        // poll gives null after 10 s, which fails the comparison instead of hanging.
        assertEquals("status 0", heard.poll(10, TimeUnit.SECONDS));
        return client;
    }

    @Test
    public void everyRequestCarriesTheSessionsToken() throws Exception {
        connect(new DeviceSession("127.0.0.1"));
        // The start request carries token 0 and the next request 1, and after the reconnect below
        // 2, so the token follows each session.
        assertEquals(0, camera.lastReceived(CameraClient.MSG_START_SESSION).getInt("token"));
        client.request(1025, null, null, null);
        assertEquals(1, camera.lastReceived(1025).getInt("token"));

        ((DeviceSession) client).reconnect();
        assertEquals("status 0", heard.poll(10, TimeUnit.SECONDS));
        client.request(1024, null, null, null);
        assertEquals(2, camera.lastReceived(1024).getInt("token"));
    }

    @Test
    public void repliesGoToTheirWaiterElseToListenersAndPushesToOnNotify() throws Exception {
        connect(new CameraClient("127.0.0.1"));
        // Nothing waits on an asynchronous send, so its reply goes to the listener.
        client.sendCommand(13, null, null);
        assertEquals("reply 13 0", heard.poll(10, TimeUnit.SECONDS));

        // The synchronous call takes its reply itself; the empty poll at the end shows the
        // listener got no copy of it.
        JSONObject reply = client.sendCommandSync(13, null, null, null, 10000);
        assertEquals(13, reply.getInt("msg_id"));
        // Setting the battery makes the camera push a notification whose type is battery.
        camera.setBattery(40);
        assertEquals("notify battery", heard.poll(10, TimeUnit.SECONDS));
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unansweredRequestsTimeOutToNull() throws Exception {
        connect(new DeviceSession("127.0.0.1"));
        // The application's deviceClient is set to this session for the DeviceRequestTask below.
        DomorApplication.getInstance().deviceClient = client;
        // The camera sends no reply to messages listed in unanswered.
        camera.unanswered.add(1025);
        long start = System.currentTimeMillis();
        assertNull(client.sendCommandSync(1025, null, null, null, 300));
        // 3 s is ten times the 300 ms timeout: loose enough for a slow machine, yet a wait that
        // ignored the timeout would exceed it.
        assertTrue(System.currentTimeMillis() - start < 3000);

        final List<Object> answers = new ArrayList<Object>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DeviceRequestTask(activity, new DeviceRequest(1025, null, null), false, null, new ResponseListener() {
            public void onResponse(JSONObject response) {
                answers.add(String.valueOf(response));
            }

            public boolean onResult(int msgId, JSONObject response) {
                answers.add(msgId);
                return false;
            }
        }, 300).start();
        // waitUntil turns the main looper, which the task's callbacks are delivered through.
        TestMedia.waitUntil(() -> answers.size() == 2);
        // With no answer onResult gets the message id first and onResponse then null, giving
        // "[1025, null]".
        assertEquals("[1025, null]", answers.toString());
    }

    @Test
    public void linkStatusIsKeptInMemoryProvider() throws Exception {
        connect(new CameraClient("127.0.0.1"));
        assertEquals(0, DeviceUtils.getStatus());
        // Stopping the camera drops the link: the listener hears -1 and DeviceUtils reports -1
        // too, so the status is kept apart from the listeners.
        camera.stop();
        assertEquals("status -1", heard.poll(10, TimeUnit.SECONDS));
        assertEquals(-1, DeviceUtils.getStatus());

        // Removing the listener keeps later status lines out of the queue, which is not read
        // again.
        client.removeListener(listener);
        camera.start();
        camera.setPoweredOn(false);
        // With the camera running again but powered off, open gives false and the status stays not
        // normal.
        assertFalse(client.open());
        assertFalse(DeviceUtils.isStatusNormal());
    }
}
