/*
 * Measures round-trip times to a list of servers and reports them. run queues ping on the UI
 * thread, which fetches pinglist.json into a name-to-host map and adds the default gateway under
 * GATE when the ip route command exits with 0. doPingServers then pings each host on a new
 * background thread and turns each exit code into an average time or a negative code. The list
 * goes back to the UI thread, where submitStat posts it with the user id and device name.
 */
package com.velvilor.player.activities;

import android.util.Log;
import android.util.Pair;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.utils.AppUtils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pinger implements Runnable {
    /**
     * Number of echo requests per host, used both as the -c argument and as the divisor in
     * getPingStats.
     */
    private static final int PING_COUNT = 2;
    /**
     * A host must start with a letter, digit or colon and may then hold only letters, digits,
     * dots, colons and hyphens. A value with spaces is therefore refused, so it can never add
     * further words to the ping command.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9.:-]*");

    VelvilorBaseActivity ctx;

    public Pinger(VelvilorBaseActivity ctx) {
        super();
        this.ctx = ctx;
    }

    @Override
    public void run() {
        // Exceptions thrown while starting the fetch are logged here instead of escaping the
        // runnable.
        ctx.runOnUiThread(() -> {
            try {
                ping();
            } catch (Exception e) {
                Log.i(ctx.tag(), "Error: ", e);
            }
        });
    }

    // Fetches the server list, adds the default gateway and pings every entry
    private void ping() {
        final Map<String, String> map = new HashMap<>();
        // Only the JSONArray success overload is overridden, so a response of another shape, or a
        // failed request, adds nothing and no pings run.
        HttpUtils.get("pinglist.json", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                for (int i = 0, len = response.length(); i < len; i++) {
                    try {
                        // Each element needs string fields n and a. An element missing either is
                        // logged and skipped, and a later duplicate name replaces the earlier
                        // host.
                        JSONObject obj = response.getJSONObject(i);
                        String name = obj.getString("n");
                        String host = obj.getString("a");
                        map.put(name, host);
                    } catch (JSONException e) {
                        Log.e(ctx.tag(), "Error reading server data: " + e.getMessage());
                    }
                }

                // The gateway is added only when the ip command exited with 0. A null result or
                // any other exit code leaves the map unchanged, and putting it under GATE replaces
                // a listed server of that name.
                Pair<String, Integer> gateway = getGateway();

                if (gateway != null && gateway.second == 0) {
                    map.put("GATE", gateway.first);
                }

                ctx.runOnUiThread(() -> doPingServers(map));
            }
        }, ctx.getAppDelegate());
    }

    /**
     * Returns the gateway address with the command's exit code, or null if the command throws or
     * shows no default route.
     */
    final Pair<String, Integer> getGateway() {
        try {
            Pair<String, Integer> exec = AppUtils.exec(ctx, "ip route show");

            String res = exec.first;

            Pattern pattern = Pattern.compile("default via (\\d+\\.\\d+\\.\\d+\\.\\d+)");
            Matcher matcher = pattern.matcher(res);
            if (matcher.find()) {
                return new Pair<>(matcher.group(1), exec.second);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(ctx.tag(), "Error pinging gateway.", e);
            return null;
        }
    }

    /**
     * Divides the sum of the matched times by count, not by the number of replies found. Times
     * 12.5 and 7.5 give 20 / 2 = 10, while a single reply of 12.5 gives 6.25. Returns 0 when count
     * is zero or negative.
     */
    private static float getPingStats(String in, int count) {
        if (count <= 0)
            return 0;

        // Either part of the number may be empty, so a match like "time= ms" makes parseFloat
        // throw, and doPingServers then records that host as -3.
        Pattern pt = Pattern.compile("(?m)time=(\\d*\\.?\\d*) ms");
        Matcher m = pt.matcher(in);

        float ping = 0;
        int idx = 0;
        // Each search resumes at the end of the previous match, so every time= entry is added
        // once.
        while (m.find(idx)) {
            idx = m.end();
            ping += Float.parseFloat(m.group(1));
        }

        return ping / count;
    }

    final void doPingServers(Map<String, String> map) {
        // Each ping waits for the command's output and exit code, so the loop runs on its own
        // thread instead of the UI thread.
        new Thread(() -> {
            List<Pair<String, Float>> out = new LinkedList<>();

            // Results follow the HashMap's iteration order. Every host yields one entry, with -3
            // when pinging throws, including hosts refused by HOST_PATTERN.
            for (String name : map.keySet()) {
                try {
                    float ping = doPingServer(map.get(name));
                    out.add(new Pair<>(name, ping));
                } catch (Exception e) {
                    Log.e(ctx.tag(), "Error pinging server.", e);
                    out.add(new Pair<>(name, -3f));
                }
            }

            // The results are posted back to the UI thread, which builds and sends the upload.
            ctx.runOnUiThread(() -> submitStat(out, ctx));
        }).start();
    }

    /**
     * Returns the average time in ms for exit code 0, -1 for exit code 1 and -2 for any other exit
     * code. Throws for a null or malformed host.
     */
    private float doPingServer(String host) throws Exception {
        Log.v(ctx.tag(), "About to ping [" + host + "] using runtime.exec");

        if (host == null || !HOST_PATTERN.matcher(host).matches()) {
            throw new IllegalArgumentException("Invalid host name: " + host);
        }

        // Sends PING_COUNT packets with a 1000-byte payload, 0.25 s apart. The host is appended
        // only after the pattern check above.
        Pair<String, Integer> result = AppUtils.exec(ctx, "ping -i 0.25 -s 1000 -c " + PING_COUNT + " " + host);

        Integer exit = result.second;
        String res = result.first;

        Log.i(ctx.tag(), "Ping: " + host + "\n" + res);

        // A null exit code fails on unboxing with a NullPointerException, which the caller records
        // as -3.
        switch (exit) {
            case 0: {
                float f = getPingStats(res, PING_COUNT);
                Log.e(ctx.tag(), "Ping: " + host + " => " + f);
                return f;
            }
            case 1:
                Log.e(ctx.tag(), "ping failed, exit = 1");
                return -1;
            default:
                Log.e(ctx.tag(), "ping error, exit = 2");
                return -2;
        }
    }

    /**
     * Builds one flat form: user and DEV, then one field per server whose value comes from
     * Float.toString, such as 10.0 or -3.0. A server named user or DEV replaces that field. The
     * no-op handler ignores the response.
     */
    private void submitStat(List<Pair<String, Float>> items, VelvilorBaseActivity ctx) {
        Map<String, String> stats = new HashMap<>();

        stats.put("user", String.valueOf(AppUtils.getUid()));
        stats.put("DEV", AppUtils.getDeviceName());

        for (Pair<String, Float> item : items) {
            stats.put(item.first, item.second.toString());
        }

        Log.i(ctx.tag(), "Stats:\n" + stats);
        RequestParams params = new RequestParams(stats);
        HttpUtils.post("ping_update_app", params, new NoopHttpResponseHandler(ctx), ctx.getAppDelegate());
    }
}
