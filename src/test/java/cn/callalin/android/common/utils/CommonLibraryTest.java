/*
 * Robolectric tests of the common library. They cover ActionHandler routing of custom-scheme and
 * web addresses, AsyncDataCacheLoader's background loading, caching and main-thread reports, and
 * BaiduLocationUtils, whose fix the test supplies through the baidu.location.fix system property.
 * Location calls run on a worker thread while the main looper is idled, and the property is
 * cleared after each test so a fix never carries into another.
 */
package cn.callalin.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.callalin.android.common.data.FuckWebView;

import com.zenranix.jiakao.android_tv.TvTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CommonLibraryTest extends TvTestBase {

    @After
    public void clearFix() {
        // A failing assertion can skip the clear inside the test, so the property is cleared here
        // as well.
        System.clearProperty("baidu.location.fix");
    }

    /** Runs the call on a thread of its own while the main looper keeps running. */
    private static <T> T offMainThread(final java.util.concurrent.Callable<T> call) throws Exception {
        // The result crosses threads through the AtomicReference; if the call throws, the wrapped
        // exception ends the worker and the result stays null.
        final AtomicReference<T> result = new AtomicReference<T>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    result.set(call.call());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
        thread.start();
        // The main looper is idled while waiting so any work the call posts to the main thread
        // still runs; the bound is 1000 rounds of at least 20 ms, about 20 seconds.
        for (int i = 0; i < 1000 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails when the worker is still running after the bound runs out.
        assertFalse(thread.isAlive());
        return result.get();
    }

    @Test
    public void actionHandlerBroadcastsMappedHostsAndLoadsWebAddresses() {
        ActionHandler handler = ActionHandler.getInstance();
        handler.addActionHandler("exam", "com.zenranix.action.EXAM");
        FuckWebView webView = new FuckWebView(RuntimeEnvironment.getApplication());

        // A callalin address whose host was mapped is sent as a broadcast carrying the mapped
        // action and the full address in the INTENT_URI extra.
        assertTrue(handler.handleAction("callalin://exam/start?subject=1", webView));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.zenranix.action.EXAM", intent.getAction());
        assertEquals("callalin://exam/start?subject=1", intent.getStringExtra(ActionHandler.INTENT_URI));

        // An https address is loaded into the given web view instead of broadcast.
        assertTrue(handler.handleAction("https://example.org/page", webView));
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());

        // Unmapped hosts, other schemes and text without a scheme are all refused.
        assertFalse(handler.handleAction("callalin://unknown/x", webView));
        assertFalse(handler.handleAction("ftp://example.org/file", webView));
        assertFalse(handler.handleAction("no scheme", webView));
        assertFalse("without a web view http is not handled", handler.handleAction("http://example.org/"));
        // After removeActionHandler the host is no longer handled.
        handler.removeActionHandler("exam");
        assertFalse(handler.handleAction("callalin://exam/start"));
    }

    @Test
    public void asyncLoaderLoadsOnItsThreadCachesAndReportsOnTheCreatingThread() throws Exception {
        final Thread main = Thread.currentThread();
        final List<Thread> loadThreads = new ArrayList<Thread>();
        final List<String> reported = new ArrayList<String>();
        final List<Thread> reportThreads = new ArrayList<Thread>();
        // The constructor argument is what getData returns while a key is still loading.
        AsyncDataCacheLoader<Integer, String> loader = new AsyncDataCacheLoader<Integer, String>("loading");
        AsyncDataCacheLoader.Task<Integer, String> task = new AsyncDataCacheLoader.Task<Integer, String>(7) {
            @Override
            public String loadDataInBackground() {
                loadThreads.add(Thread.currentThread());
                return "value " + key;
            }

            @Override
            public void taskDone(String value) {
                reported.add(value);
                reportThreads.add(Thread.currentThread());
            }
        };
        loader.start();
        // The first call for key 7 starts the task and returns the loading value at once.
        assertEquals("loading", loader.getData(7, task));
        // Polls up to 200 times, sleeping 10 ms and idling the main looper each round, so a report
        // posted to the main thread can run.
        for (int i = 0; i < 200 && reported.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[value 7]", reported.toString());
        // taskDone runs on the test's own thread, while loadDataInBackground ran on another.
        assertSame(main, reportThreads.get(0));
        assertFalse(loadThreads.get(0) == main);

        // The second call returns the cached value; the pause gives any repeated load time to show
        // up in loadThreads.
        assertEquals("value 7", loader.getData(7, task));
        Thread.sleep(100);
        assertEquals("a cached value is not loaded again", 1, loadThreads.size());
        loader.desctroy();
    }

    @Test
    public void currentLocationComesFromTheLocationClient() throws Exception {
        // Latitude, longitude, radius and address separated by commas, read back in that order by
        // the assertions below.
        System.setProperty("baidu.location.fix", "39.9087,116.3975,35.5,北京市东城区东长安街");
        BaiduLocationUtils.LocationResult fix = offMainThread(BaiduLocationUtils::getCurrentLocation);
        assertTrue(fix.success);
        assertEquals(39.9087, fix.latitude, 1e-9);
        assertEquals(116.3975, fix.longitude, 1e-9);
        assertEquals(35.5, fix.radius, 1e-9);
        assertEquals("北京市东城区东长安街", fix.address);

        // With no fix set, the lookup reports failure and a null address.
        System.clearProperty("baidu.location.fix");
        BaiduLocationUtils.LocationResult none = offMainThread(BaiduLocationUtils::getCurrentLocation);
        assertFalse(none.success);
        assertNull(none.address);
    }
}
