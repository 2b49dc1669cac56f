/*
 * Tests device classification: a QCC JSON maps a category to a list of classes and rules, and each
 * check returns a class or a negative error code. Agent-level tests judge the bundled asset, the
 * apm_qcc_preonce file saved by an earlier start, or a fresh download from a local HttpServer
 * whose URL goes into the manifest metadata. Judger tests parse JSON directly to check the order
 * rules are tried in and how each GPU renderer string is compared with its series' thresholds.
 */
package com.valneria.gpm.qcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.apm.Constant;
import com.valneria.gpm.portal.GPMAgent;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.utils.DeviceInfoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class QccTest {
    private static final String ADRENO_650 = "Adreno (TM) 650";
    private Activity mActivity;
    private HttpServer mServer;

    /** classes 1..3; the Adreno 600 series thresholds t0 and t1 (the asset, version 1, has 640, 660). */
    private static String qcc(int version, int t0, int t1) {
        // With thresholds 600, 640 the test expects class 3 for the 650 renderer; with the asset's
        // 640, 660 it expects 2.
        return "{\"version\": " + version + ", \"configs\": {\"graphics\": {\"classes\": [1, 2, 3], "
                + "\"gpu\": {\"adreno\": {\"600\": [" + t0 + ", " + t1 + ", 0]}}}}}";
    }

    @Before
    public void setUp() {
        NativeRecord.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * Each call builds a new agent, so one test can act out a later start that reads files left by
     * an earlier one.
     */
    private GPMAgent start() {
        GPMAgent agent = new GPMAgent();
        agent.initContext(mActivity, "7007", "unity", false, 0);
        return agent;
    }

    /** Serves QCC_7007 on 127.0.0.1 and names the server in the manifest's VALNERIA.CC_URL. */
    private void serve(int code, String body) throws Exception {
        // Port 0 picks a free port; every request to /QCC_7007 gets the fixed code and body.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        mServer.createContext("/QCC_7007", exchange -> {
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        // The URL goes into the installed package's metadata through the Robolectric shadow, so
        // the agent reads it as if the manifest declared it.
        PackageManager pm = mActivity.getPackageManager();
        PackageInfo info = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares none.
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(Constant.APM_STANDALONE_CC_MANIFEST,
                "http://127.0.0.1:" + mServer.getAddress().getPort());
        shadowOf(pm).installPackage(info);
    }

    private String file(String name) throws Exception {
        File f = mActivity.getFileStreamPath(name);
        // Returns null while the file is missing, so a wait loop can compare before a download
        // lands.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private void writeFile(String name, String body) throws Exception {
        Files.write(mActivity.getFileStreamPath(name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean logged(String text) {
        for (String[] args : NativeRecord.calls("nativeLogger")) {
            // Only args[1], the logged text, is inspected.
            if (args[1].contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void checkDCLSByStringJudgesTheGivenJson() {
        GPMAgent agent = start();
        assertEquals(3, agent.checkDCLSByString("graphics", "Qualcomm", ADRENO_650, qcc(1, 600, 640)));
        // An unterminated JSON string gives -1008.
        assertEquals(-1008, agent.checkDCLSByString("graphics", "Qualcomm", ADRENO_650, "{\"version\": 1"));
    }

    @Test
    public void checkDCLSByQccJudgesTheAssetAndFetchesForTheNextStart() throws Exception {
        serve(200, qcc(2, 600, 640));
        // The first start judges the asset, giving 2, while the download goes on in the
        // background.
        assertEquals(2, start().checkDCLSByQcc("graphics", "Qualcomm", ADRENO_650));
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the downloaded body to be saved as apm_qcc_preonce.
        while (!qcc(2, 600, 640).equals(file("apm_qcc_preonce"))) {
            assertTrue("no download", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // A new start reads the saved version 2 file with 600, 640, giving 3.
        assertEquals(3, start().checkDCLSByQcc("graphics", "Qualcomm", ADRENO_650));
    }

    @Test
    public void checkDCLSByQccSyncJudgesWhatItDownloads() throws Exception {
        serve(200, qcc(2, 600, 640));
        // The sync call judges what it has just downloaded rather than the asset.
        assertEquals(3, start().checkDCLSByQccSync("graphics", "Qualcomm", ADRENO_650));
    }

    @Test
    public void cacheIsReusedUntilTheFileVersionChanges() throws Exception {
        assertEquals(2, start().checkDCLSByQcc("graphics", "Qualcomm", ADRENO_650));
        // A file with the asset's own version 1 is not taken, even though its thresholds would
        // give 3.
        writeFile("apm_qcc_preonce", qcc(1, 600, 640));
        assertEquals(2, start().checkDCLSByQcc("graphics", "Qualcomm", ADRENO_650));
        // Raising the version to 2 makes the file win on the next check.
        writeFile("apm_qcc_preonce", qcc(2, 600, 640));
        assertEquals(3, start().checkDCLSByQcc("graphics", "Qualcomm", ADRENO_650));
    }

    @Test
    public void syncFallsBackToTheFilesWhenTheDownloadFails() throws Exception {
        // The server answers 404, so every download fails.
        serve(404, "");
        GPMAgent agent = start();
        assertEquals(2, agent.checkDCLSByQcc("graphics", "Qualcomm", ADRENO_650));
        writeFile("apm_qcc_preonce", qcc(2, 600, 640));
        // The failed sync download falls back to apm_qcc_preonce, which is left unchanged.
        assertEquals(3, agent.checkDCLSByQccSync("graphics", "Qualcomm", ADRENO_650));
        assertEquals(qcc(2, 600, 640), file("apm_qcc_preonce"));
        // a bad download is passed over for the asset's copy
        writeFile("apm_qcc_preonce", "<html>");
        assertEquals(2, agent.checkDCLSByQccSync("graphics", "Qualcomm", ADRENO_650));
    }

    @Test
    public void withoutTheManifestUrlTheUndecodedCdnConstantFailsFast() throws Exception {
        // Reached by reflection so the finally block can clear the singleton flag that
        // disableDomCDNDomain sets, leaving later tests unaffected.
        Field disabled = SessionState.class.getDeclaredField("mDisableDomCDNURL");
        disabled.setAccessible(true);
        GPMAgent agent = start();
        try {
            // no file of an earlier start either
            assertEquals(-1008, agent.checkDCLSByQccSync("graphics", "Qualcomm", ADRENO_650));
            // The logged URL is the domestic constant as stored, followed by the file name.
            assertTrue(logged(": " + Constant.QCC_CDN_URL_DOM_BASE64 + "QCC_7007"));
            agent.disableDomCDNDomain();
            // After disableDomCDNDomain the oversea constant is logged instead.
            assertEquals(-1008, agent.checkDCLSByQccSync("graphics", "Qualcomm", ADRENO_650));
            assertTrue(logged(": " + Constant.QCC_CDN_URL_OVERSEA_BASE64 + "QCC_7007"));
        } finally {
            disabled.set(SessionState.getInstance(), false);
        }
    }

    @Test
    public void errorCodes() throws Exception {
        Context app = mActivity.getApplicationContext();
        DeviceInfoHelper helper = new DeviceInfoHelper(app, "1.0");
        QccAgent noAppId = new QccAgent(app, null, helper);
        // A null app id gives -1001 from the string and cached checks but -1005 from the sync
        // check.
        assertEquals(-1001, noAppId.checkDCLSByString("graphics", "Qualcomm", ADRENO_650, qcc(1, 1, 2)));
        assertEquals(-1001, noAppId.checkDCLSByQcc("graphics", "Qualcomm", ADRENO_650));
        assertEquals(-1005, noAppId.checkDCLSByQccSync("graphics", "Qualcomm", ADRENO_650));
        // A null context gives -1006.
        assertEquals(-1006, new QccAgent(null, "7007", helper).checkDCLSByQccSync("graphics", "Qualcomm", ADRENO_650));
        QccAgent agent = new QccAgent(app, "7007", helper);
        // A null category gives -7 and a null vendor -1002.
        assertEquals(-7, agent.checkDCLSByQccSync(null, "Qualcomm", ADRENO_650));
        assertEquals(-1002, agent.checkDCLSByQcc("graphics", null, ADRENO_650));
        // the files are seeded before the check
        assertEquals(qcc(1, 640, 660), file("apm_qcc_finally").trim());
        // A category absent from the config gives -1007.
        assertEquals(-1007, agent.checkDCLSByQcc("other", "Qualcomm", ADRENO_650));
    }

    private static QccJudgerMultiVersion.QCCParam param(String renderer) {
        // The fixed device facts the judger rules match: model m1, platform sp, hardware sh, 8192
        // RAM, 8 cores at 2400.
        QccJudgerMultiVersion.QCCParam p = new QccJudgerMultiVersion.QCCParam();
        p.model = "m1";
        p.socPlat = "sp";
        p.socHardware = "sh";
        p.gpuRenderer = renderer;
        p.ram = 8192;
        p.cpuCore = 8;
        p.cpuFreq = 2400;
        return p;
    }

    private static QccJudgerMultiVersion judger(String configs) {
        QccJudgerMultiVersion judger = new QccJudgerMultiVersion();
        // Wraps the configs in version 1 and turns single quotes into double, so rules can be
        // written inline.
        assertTrue(judger.parseQccFile(new ByteArrayInputStream(
                ("{\"version\": 1, \"configs\": {" + configs.replace('\'', '"') + "}}").getBytes(StandardCharsets.UTF_8))));
        return judger;
    }

    @Test
    public void rulesAreTriedInOrder() {
        // Thresholds 100, 200, 700, 800 with five classes put the 650 renderer in class 3.
        String gpu = "'gpu': {'mali': {'g': [0, 0, 0, 0, 0]}, 'adreno': {'600': [100, 200, 700, 800, 0]}}";
        String ramCpu = "'ramCpu': [{'ram': 16384, 'class': 5}, {'ram': 8192, 'cpuCore': 8, 'cpuFreq': 2400, 'class': 2}]";
        QccJudgerMultiVersion judger = judger("'model': {'classes': [1, 2, 3, 4, 5], 'model': {'m1': 5}, 'soc': {'sp': 4}, " + gpu + "}, "
                + "'plat': {'classes': [1, 2, 3, 4, 5], 'model': {'m2': 5}, 'soc': {'sp': 4, 'sh': 5}, " + gpu + "}, "
                + "'hardware': {'classes': [1, 2, 3, 4, 5], 'soc': {'sh': 4}, " + gpu + "}, "
                + "'gpu': {'classes': [1, 2, 3, 4, 5], " + gpu + ", " + ramCpu + "}, "
                + "'ram': {'classes': [1, 2, 3, 4, 5], 'gpu': {'mali': {'g': [0, 0, 0, 0, 0]}}, " + ramCpu + "}, "
                + "'none': {'classes': [1, 2, 3, 4, 5], 'ramCpu': [{'cpuFreq': 3000, 'class': 5}]}, "
                + "'empty': {'classes': []}");
        QccJudgerMultiVersion.QCCParam p = param("adreno (tm) 650");
        // The model entry m1 gives 5 ahead of the soc entry.
        assertEquals(5, judger.judgeDcls(p, "model"));
        // No m2 model match; soc sp gives 4 although sh would give 5, so the platform key is
        // checked before the hardware key.
        assertEquals(4, judger.judgeDcls(p, "plat"));
        // Here only sh is listed and gives 4.
        assertEquals(4, judger.judgeDcls(p, "hardware"));
        // The renderer's 3 is taken ahead of the ramCpu rules.
        assertEquals(3, judger.judgeDcls(p, "gpu"));
        // The renderer has no series in this gpu table; the first ramCpu entry needs 16384 RAM, so
        // the second, matching 8192, 8 cores and 2400, gives 2.
        assertEquals(2, judger.judgeDcls(p, "ram"));
        // The only rule needs 3000, above the 2400 given, so nothing matches and the first class,
        // 1, is returned.
        assertEquals(1, judger.judgeDcls(p, "none"));
        // An empty class list and an unknown category both give -1007.
        assertEquals(-1007, judger.judgeDcls(p, "empty"));
        assertEquals(-1007, judger.judgeDcls(p, "unknown"));

        QccJudgerMultiVersion bad = new QccJudgerMultiVersion();
        // A top-level array and an object without configs are both rejected.
        assertFalse(bad.parseQccFile(new ByteArrayInputStream("[1, 2]".getBytes(StandardCharsets.UTF_8))));
        assertFalse(bad.parseQccFile(new ByteArrayInputStream("{\"version\": 1}".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void eachGpuVendorReadsItsSeries() {
        QccJudgerMultiVersion judger = judger("'graphics': {'classes': [1, 2, 3], 'gpu': {"
                + "'adreno': {'600': [640, 660, 0], '500': [1]}, "
                + "'mali': {'g': [52, 72, 0], 't': [800, 860, 0], '4': [300, 400, 0]}, "
                + "'powervr': {'ge': [8300, 8400, 0], 'gx': [6200, 6300, 0], 'g': [6000, 6100, 0], 'sgx': [540, 544, 0]}, "
                + "'tegra': {'k1': [0, 1, 1]}}}");
        // The number after a series' letters is compared with that series' thresholds: 830 between
        // 800 and 860 gives 2, 76 above 72 gives 3, and 544 equal to its upper threshold 544 still
        // gives 3.
        String[][] cases = {
                {"adreno (tm) 650", "2"}, {"adreno (tm) 540", "1"},
                {"mali-g76 mc16", "3"}, {"mali-t830 mp2", "2"}, {"mali-450 mp", "3"},
                {"powervr rogue ge8320", "2"}, {"powervr rogue g6110", "3"}, {"powervr sgx 544", "3"},
                {"nvidia tegra k1", "2"}};
        for (String[] c : cases) {
            // The renderer string is the failure message, so a wrong case names itself.
            assertEquals(c[0], Integer.parseInt(c[1]), judger.judgeDcls(param(c[0]), "graphics"));
        }
    }
}
