/*
 * Robolectric tests of the AlnoNo entry points against local HttpServers that record each decoded
 * form in seen and answer by action. setUp sets the manifest meta-data, clears AlnoNo's static
 * fields and points alnono.server at a fresh server, so requests to HttpUtil.SERVER land there.
 * Replies arrive on HttpUtil threads, so checks poll with waitFor; idle advances the main looper
 * for timers, then sleeps so the requests they start can arrive.
 */
package com.project.codeinstallsdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.project.codeinstallsdk.model.Transfer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AlnoNoTest {

    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * The servers' pool threads write to this while the test reads it, hence a copy-on-write list;
     * every server a test starts shares it.
     */
    private final List<Map<String, String>> seen = new CopyOnWriteArrayList<>();
    /**
     * Maps an action to its "status json" reply; tests change entries mid-run, and the server
     * reads them per request.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private Application app;
    private SharedPreferences config;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("ALNONO_APPKEY", "key1");
        meta.putString("ALNONO_CHANNEL", "web");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Reset so each test starts from the same static state.
        AlnoNo.mContext = null;
        AlnoNo.isinit = false;
        AlnoNo.mActivityCount = 0;
        answers.put("init", "200 {\"code\":0,\"data\":{\"installId\":\"id1\"}}");
        System.setProperty("alnono.server", "http://127.0.0.1:" + server(answers));
    }

    @After
    public void tearDown() {
        servers.forEach(s -> s.stop(0));
    }

    /** Records the fields and answers "status json" by action; 000 never answers. */
    private int server(Map<String, String> byAction) throws Exception {
        // Port 0 lets the system pick a free port, which the method returns.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a parked "000" handler sit while other requests are still answered.
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/dis/download_api", ex -> {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
            }
            seen.add(fields);
            // Unlisted actions get code 0 with data inviter 42, the Transfer that the get_config,
            // register and wakeup tests expect.
            String answer = byAction.getOrDefault(fields.get("action"), "200 {\"code\":0,\"data\":{\"inviter\":\"42\"}}");
            if (answer.startsWith("000")) {
                // Six seconds exceeds HttpUtil's five-second read timeout, so the client gives up
                // first and reports a timeout.
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(6));
            } else {
                ex.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), 0);
                ex.getResponseBody().write(answer.substring(4).getBytes(UTF_8));
            }
            ex.close();
        });
        s.start();
        servers.add(s);
        return s.getAddress().getPort();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 50 ms, 15 seconds in all, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long count(String action) {
        return seen.stream().filter(f -> action.equals(f.get("action"))).count();
    }

    private void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(300);
    }

    @Test
    public void initStoresInstallIdAndSendsStatisticsOnce() throws Exception {
        AlnoNo.init(null);
        assertEquals(null, AlnoNo.mContext);
        AlnoNo.init(app);
        // id1 comes from the default init reply set in setUp.
        waitFor(() -> "id1".equals(config.getString("config", "")));
        waitFor(() -> count("statistics") == 1);
        Map<String, String> init = seen.stream().filter(f -> "init".equals(f.get("action"))).findFirst().get();
        assertEquals("[os, os_version, model, timestamp, action, app_key, sdk_version_no, api_version_no, install_id, channel, token]",
                init.keySet().toString());
        assertEquals("key1 web", init.get("app_key") + " " + init.get("channel"));
        StringBuilder values = new StringBuilder();
        // Rebuilds the token the way createToken does, joining every received value but the
        // token's, in order.
        init.forEach((k, v) -> values.append(k.equals("token") ? "" : v));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(values.toString().getBytes(UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), init.get("token"));
        // A second init sends init again but must not add a statistics request.
        AlnoNo.init(app);
        waitFor(() -> count("init") == 2);
        Thread.sleep(300);
        assertEquals(1, count("statistics"));
        // The last request is the second init, which sends the id stored by the first.
        assertEquals("id1", seen.get(seen.size() - 1).get("install_id"));
    }

    @Test
    public void getInstallAndRegisterAskAtOnceOnceAnInstallIdIsStored() throws Exception {
        // With an id already stored, the requests go out without waiting.
        config.edit().putString("config", "id1").commit();
        AlnoNo.init(app);
        List<Transfer> got = new CopyOnWriteArrayList<>();
        AlnoNo.getInstall(got::add);
        AlnoNo.register(got::add);
        // The register without a callback is still sent, giving two register requests but only two
        // callbacks: getInstall's and the first register's.
        AlnoNo.register();
        waitFor(() -> got.size() == 2 && count("register") == 2);
        assertEquals("42", got.get(0).getData().get("inviter"));
    }

    @Test
    public void beforeAnInstallIdTheRequestsWaitTwoSeconds() throws Exception {
        AlnoNo.getInstall(t -> { });
        assertEquals(null, AlnoNo.cta);
        // Code 1 stores no installId, so the requests below must wait.
        answers.put("init", "200 {\"code\":1}");
        AlnoNo.init(app);
        List<Transfer> got = new CopyOnWriteArrayList<>();
        AlnoNo.getInstall(got::add);
        AlnoNo.register(got::add);
        AlnoNo.register();
        // At 1900 ms nothing has been sent; 100 ms more reaches the two-second mark and releases
        // them.
        idle(1900);
        assertEquals(0, count("get_config") + count("register"));
        idle(100);
        waitFor(() -> got.size() == 2 && count("register") == 2);
        assertEquals("42", got.get(1).getData().get("inviter"));
    }

    @Test
    public void stoppingTheLastActivityCancelsTheWait() throws Exception {
        // Code 0 without data also stores no installId.
        answers.put("init", "200 {\"code\":0}");
        AlnoNo.init(app);
        AlnoNo.getInstall(t -> { });
        AlnoNo.register(t -> { });
        AlnoNo.register();
        // Starts and stops one activity, the last one, before the two-second wait ends.
        Robolectric.buildActivity(Activity.class).setup().stop();
        idle(3000);
        assertEquals(0, count("get_config") + count("register"));
        // The reply without data must not be logged as an init error.
        assertTrue(ShadowLog.getLogsForTag("AlnoNoSDK").stream().noneMatch(l -> l.msg.startsWith("init error")));
    }

    @Test
    public void wakeUpSendsTheLinkAndHandsOnItsParameters() throws Exception {
        AlnoNo.init(app);
        // An Intent with no data sends nothing, as the single wakeup count below shows.
        AlnoNo.getWakeUp(new Intent(), t -> { });
        List<Transfer> got = new CopyOnWriteArrayList<>();
        AlnoNo.getWakeUp(new Intent(Intent.ACTION_VIEW, Uri.parse("alnono://open?room=7")), got::add);
        waitFor(() -> got.size() == 1);
        assertEquals("42", got.get(0).getData().get("inviter"));
        assertEquals(1, count("wakeup"));
        assertEquals("alnono://open?room=7", seen.stream().filter(f -> f.containsKey("url")).findFirst().get().get("url"));
    }

    @Test
    public void overloadedOrSilentInitAndStatisticsMoveToTheTemporaryDomain() throws Exception {
        // A second server that gives id2, so a stored id2 shows that init reached the temporary
        // domain.
        Map<String, String> other = Map.of("init", "200 {\"code\":0,\"data\":{\"installId\":\"id2\"}}");
        // The main server hands out the second server's address as the temporary domain.
        answers.put("get_tmp_domain", "200 {\"code\":0,\"domain\":\"http://127.0.0.1:" + server(other) + "\"}");
        answers.put("init", "503 {}");
        answers.put("statistics", "504 {}");
        AlnoNo.init(app);
        waitFor(() -> "id2".equals(config.getString("config", "")));
        // One statistics request fails with 504 and the other is its retry; both are counted
        // because seen gathers every server's requests.
        waitFor(() -> count("statistics") == 2);
        // "000" parks the main server past the client timeout, so a silent server must also lead
        // to the temporary domain; the four inits are two per run.
        answers.put("init", "000");
        AlnoNo.init(app);
        waitFor(() -> count("init") == 4);
        // The successful retry leaves no failure record.
        assertTrue(app.getSharedPreferences("SendingFailure", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void failedStatisticsAreKeptWithEarlierRecords() throws Exception {
        SharedPreferences failures = app.getSharedPreferences("SendingFailure", Context.MODE_PRIVATE);
        // An earlier record that must survive the new one.
        failures.edit().putString("recordSendingFailure", "{\"earlier\":\"1\"}").commit();
        answers.put("statistics", "500 {}");
        AlnoNo.init(app);
        waitFor(() -> failures.getString("recordSendingFailure", "").contains("statistics"));
        assertTrue(failures.getString("recordSendingFailure", "").contains("\"earlier\":\"1\""));
    }
}
