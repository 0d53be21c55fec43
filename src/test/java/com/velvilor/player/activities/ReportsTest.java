/*
 * Robolectric tests of the background reports, each sent through HttpUtils' asynchronous loopj
 * client to the shared test server. Each test resets the server, sets uid 1001 and uses a
 * LogoutActivity as its host context. settle waits both for the server's recorded requests and for
 * the client's thread pool to go idle, then runs the main looper so that response callbacks
 * execute. Private members are reached by reflection: HttpUtils._client, Pinger.getPingStats and
 * CastExoPlayer's inner MyBandwidthListener.
 */
package com.velvilor.player.activities;

import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.velvilor.HttpUtils;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.player.model.ChannelChange;
import com.velvilor.utils.AppUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The background reports: duplicate session, usage, ping and bandwidth stats. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private LogoutActivity host;

    @Before
    public void setUp() {
        server().reset();
        // This uid is the "user" value in the ping report.
        AppUtils.setUid(1001);
        // a quiet host: unlike PlayerActivity it schedules no reports of its own
        host = Robolectric.buildActivity(LogoutActivity.class).setup().get();
    }

    /** Waits until the path got count requests and every loopj request has handed over its answer. */
    private static void settle(String path, int count) throws Exception {
        Field client = HttpUtils.class.getDeclaredField("_client");
        client.setAccessible(true);
        // The private static loopj client is read by reflection to get at its thread pool.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
        // Both the request count and an idle pool are required, so no request is still waiting to
        // deliver its answer.
        waitFor(() -> server().received(path).size() >= count && pool.getActiveCount() == 0);
        // Runs the response handlers that loopj posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> only(String path) {
        List<Map<String, String>> received = server().received(path);
        // Exactly one request must have reached the path.
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void duplicateSessionClearsTheCredentialsAndOpensTheLoginWarning() throws Exception {
        AppUtils.saveCredentials(host, "demo", "1234");
        // Logs this box in through HttpUtils itself, so the client holds the session that
        // CheckSession later reports.
        HttpUtils.post("user/login_box", new RequestParams("user", "demo", "code", "1234"),
                new NoopHttpResponseHandler(null), host.getAppDelegate());
        settle("user/login_box", 1);

        new CheckSession(host).run(); // this box holds the latest session: "false" changes nothing
        settle("app/dup", 1);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(AppUtils.checkStoredCredentials(host));

        // the same account signs in on another box, so this box's session is the duplicate
        HttpURLConnection other = (HttpURLConnection) new URL(server().root() + "php/api.php?path=user/login_box").openConnection();
        other.setDoOutput(true);
        // The body is form-encoded, like the loopj request above.
        other.getOutputStream().write("user=demo&code=1234".getBytes());
        assertEquals(200, other.getResponseCode());

        new CheckSession(host).run();
        settle("app/dup", 2);
        Intent login = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default is false, so this passes only when the extra is present and true.
        assertTrue(login.getBooleanExtra("showWarning", false));
        assertFalse(AppUtils.checkStoredCredentials(host));
        assertNull(AppUtils.getCredentials());
    }

    @Test
    public void usageStatsPostTheAccountAndDevice() throws Exception {
        AppUtils.saveCredentials(host, "demo", "1234");
        new UsageStatsUpdater(host).run();
        waitFor(() -> server().received("app/acc").size() == 1);
        Map<String, String> sent = only("app/acc");
        assertEquals("demo", sent.get("name"));
        assertEquals(AppUtils.getDeviceName(), sent.get("dev"));
    }

    @Test
    public void pingerReportsTheListedServersAndTheGateway() {
        new Pinger(host).run();
        waitFor(() -> server().received("ping_update_app").size() == 1);
        // The pinger fetches the server list once before posting its results.
        assertEquals(1, server().received("pinglist.json").size());
        Map<String, String> sent = only("ping_update_app");
        assertEquals("1001", sent.get("user"));
        assertEquals(AppUtils.getDeviceName(), sent.get("DEV"));
        for (String name : new String[] {"S1", "S2", "GATE"}) {
            // The assertion message shows the name and the value sent for it.
            assertTrue(name + "=" + sent.get(name), Float.parseFloat(sent.get(name)) > 0);
        }
    }

    @Test
    public void pingRules() throws Exception {
        Method stats = Pinger.class.getDeclaredMethod("getPingStats", String.class, int.class);
        stats.setAccessible(true);
        String replies = "icmp_seq=1 ttl=64 time=10.5 ms\nicmp_seq=2 ttl=64 time=12.5 ms\n";
        // The reply times are summed and divided by the expected count: (10.5 + 12.5) / 2 = 11.5.
        assertEquals(11.5f, (Float) stats.invoke(null, replies, 2), 0f);
        assertEquals(5.25f, (Float) stats.invoke(null, "icmp_seq=1 ttl=64 time=10.5 ms", 2), 0f); // a lost reply is 0
        assertEquals(0f, (Float) stats.invoke(null, replies, 0), 0f);
        // (120 + 0.5) / 2 = 60.25.
        assertEquals(60.25f, (Float) stats.invoke(null, "time=120 ms\ntime=0.5 ms", 2), 0f); // 100 ms and up have no decimals

        Pinger pinger = new Pinger(host);
        assertEquals(new Pair<>("127.0.0.1", 0), pinger.getGateway()); // stubs/ip's default route

        Map<String, String> hosts = new HashMap<>();
        hosts.put("OK", "127.0.0.1");
        hosts.put("BAD", "-f");              // an option, not a host: never run
        pinger.doPingServers(hosts);
        waitFor(() -> server().received("ping_update_app").size() == 1);
        Map<String, String> sent = only("ping_update_app");
        assertTrue(Float.parseFloat(sent.get("OK")) > 0);
        // The entry that is not a host is reported as "-3.0" rather than a time.
        assertEquals("-3.0", sent.get("BAD"));
    }

    @Test
    public void bandwidthReportsTheAverageAtSixtySamplesAndPendingOnesOnChannelChange() throws Exception {
        // The service is only created, never started, and serves as the outer instance for the
        // listener.
        ServiceController<CastExoPlayer> service = Robolectric.buildService(CastExoPlayer.class).create();
        Class<?> type = Class.forName(CastExoPlayer.class.getName() + "$MyBandwidthListener");
        Constructor<?> create = type.getDeclaredConstructor(CastExoPlayer.class);
        Method setParams = type.getDeclaredMethod("setParams", ChannelChange.class);
        create.setAccessible(true);
        setParams.setAccessible(true);
        // MyBandwidthListener is an inner class, so its constructor takes the CastExoPlayer
        // instance.
        BandwidthMeter.EventListener meter = (BandwidthMeter.EventListener) create.newInstance(service.get());
        String root = server().root();
        // A second host name for the same server, so each report's host field shows which URL it
        // came from.
        String other = root.replace("127.0.0.1", "localhost");

        // The ChannelChange arguments are the stream URL, null, the channel id and whether it is
        // live.
        setParams.invoke(meter, new ChannelChange(root + "streams/1.m3u8", null, 1, true));
        meter.onBandwidthSample(0, 1, 8192 * 500); // no elapsed time: skipped
        for (int kBps = 1; kBps <= 60; kBps++) {
            // The average of 1 through 60 is 30.5, which is reported as "30".
            meter.onBandwidthSample(100, 1, 8192L * kBps); // the 60th sends the average 30.5
        }
        for (int i = 0; i < 9; i++) {
            meter.onBandwidthSample(100, 1, 8192L * 700);
        }
        setParams.invoke(meter, new ChannelChange(other + "streams/rec-111.m3u8", null, 2, false)); // 9: dropped
        for (int kBps = 100; kBps < 110; kBps++) {
            // These ten samples average 104.5, reported below as "104" for cid 2 with host
            // localhost.
            meter.onBandwidthSample(100, 1, 8192L * kBps);
        }
        setParams.invoke(meter, new ChannelChange(root + "streams/3.m3u8", null, 3, true)); // 10: sent for cid 2

        settle("user/stats", 2);
        List<Map<String, String>> sent = server().received("user/stats");
        assertEquals(2, sent.size());
        // The two reports can arrive in either order, so they are sorted by cid before comparing.
        sent.sort((a, b) -> a.get("cid").compareTo(b.get("cid")));
        assertEquals(List.of("30", "127.0.0.1", "1", "true"), fields(sent.get(0)));
        assertEquals(List.of("104", "localhost", "2", "false"), fields(sent.get(1)));
        service.destroy();
    }

    private static List<String> fields(Map<String, String> stats) {
        return List.of(stats.get("bw"), stats.get("host"), stats.get("cid"), stats.get("live"));
    }
}
