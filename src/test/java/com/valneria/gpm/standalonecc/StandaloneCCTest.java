package com.valneria.gpm.standalonecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The standalone flavour's cloud control. BuildConfig.standalone is false in this build, so the
 * tests drive CCFetcher and CC directly. Posted keys stay in the native stand-in for the rest of
 * the JVM, so they are ones no other test reads: mEnabledExternalFlashFunc (EXTERNAL_FLASH, which
 * nothing else checks) and made-up cc_* keys.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneCCTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AtomicInteger mHits = new AtomicInteger();
    private HttpServer mServer;
    private int mSent = Integer.MAX_VALUE;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * Serves code and body (its first mSent bytes) at /cc/8801_new (404 elsewhere);
     * VALNERIA.CC_URL points at /cc.
     */
    private void serve(int code, String body) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mHits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean known = exchange.getRequestURI().getPath().equals("/cc/8801_new");
            // a body cut short is sent chunked, and the connection is dropped after mSent bytes
            exchange.sendResponseHeaders(known ? code : 404, mSent < bytes.length ? 0 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes, 0, Math.min(bytes.length, mSent));
            out.flush();
            if (mSent < bytes.length) {
                throw new IOException("cut");
            }
            out.close();
        });
        mServer.start();
        Bundle meta = new Bundle();
        meta.putString("VALNERIA.CC_URL", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/cc");
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .applicationInfo.metaData = meta;
    }

    private File ccFile() {
        return mContext.getFileStreamPath("apm_standalone_cc");
    }

    private String cached() throws IOException {
        return ccFile().exists() ? new String(Files.readAllBytes(ccFile().toPath()), StandardCharsets.UTF_8) : null;
    }

    private void cache(String json) throws IOException {
        Files.write(ccFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void asynFetchStoresTheFileFromTheManifestUrl() throws Exception {
        String json = "{\"cc_fetched\": 3}";
        serve(200, json);
        new CCFetcher(mContext, "8801").asynFetch();
        long end = System.currentTimeMillis() + 10000;
        while (!json.equals(cached()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(json, cached());
        assertEquals(1, mHits.get());
    }

    @Test
    public void notFoundKeepsTheCachedFileAfterFiveTries() throws Exception {
        cache("{\"cc_cached\": 1}");
        serve(404, "gone");
        new CCFetcher(mContext, "8801").run();
        assertEquals(5, mHits.get());
        assertEquals("{\"cc_cached\": 1}", cached());
    }

    @Test
    public void aDownloadCutShortKeepsTheCachedFile() throws Exception {
        cache("{\"cc_cached\": 1}");
        mSent = 10;
        serve(200, "{\"cc_cut\": 2, \"cc_lost\": 3}");
        new CCFetcher(mContext, "8801").run();
        assertEquals(5, mHits.get());
        assertEquals("{\"cc_cached\": 1}", cached());
    }

    @Test
    public void cachedFileIsPostedAndSeenByTheStrategyAndTheSettings() throws Exception {
        NativeRecord.reset();
        cache("{\"mEnabledExternalFlashFunc\": 1, \"cc_value\": 42}");
        CC.getInstance().initNativeCCStrategyByStandalone(mContext);
        boolean flash = false;
        boolean value = false;
        for (String[] call : NativeRecord.calls("postRemoteValue")) {
            flash |= call[0].equals("mEnabledExternalFlashFunc") && call[1].equals("1");
            value |= call[0].equals("cc_value") && call[1].equals("42");
        }
        assertTrue(flash && value);
        assertTrue(new APMCCStrategy(false, mContext).isFeatureEnabled("EXTERNAL_FLASH"));
        assertEquals(42, GPMNativeHelper.getIntByCCService("cc_value", 0));
    }

    @Test
    public void missingOrBadFilePostsNothing() throws Exception {
        NativeRecord.reset();
        CC.getInstance().initNativeCCStrategyByStandalone(mContext);
        for (String bad : new String[]{"oops", "[1, 2]", "{\"cc_bad\": 1,", "{\"cc_bad\": 1, \"cc_text\": true}"}) {
            cache(bad);
            CC.getInstance().initNativeCCStrategyByStandalone(mContext);
        }
        assertArrayEquals(new Object[0], NativeRecord.calls("postRemoteValue").toArray());
    }
}
