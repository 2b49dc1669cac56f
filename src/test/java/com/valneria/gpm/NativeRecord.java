package com.valneria.gpm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The native stand-in's record (GPM_NATIVE_LOG) and settings (GPM_NATIVE_CC), as the tests read
 * and write them. A record line is the method's name and its arguments, tab-separated.
 */
public final class NativeRecord {
    public static final File LOG = new File(System.getenv("GPM_NATIVE_LOG"));
    public static final File CC = new File(System.getenv("GPM_NATIVE_CC"));

    /** APM on with the switches its jobs need; X86_OPEN_COLLECT keeps results off the ABI. */
    public static final List<String> APM_ON = Arrays.asList(
            "mEnabledModule=true", "mEnabledInitFunc=true", "mExnableArchx86=true",
            "mEnabledLevelFunc=true", "mEnabledTagFunc=true", "mEnabledExtTagFunc=true",
            "mEnabledDyeingEventFunc=true", "mEnabledStepEventFunc=true", "mEnabledDebugModeFunc=true",
            "mEnabledDCLSFunc=true");

    private NativeRecord() {
    }

    /** Empties the record and writes APM_ON, then the given key=value lines, as the settings. */
    public static void reset(String... settings) {
        List<String> all = new ArrayList<>(APM_ON);
        all.addAll(Arrays.asList(settings));
        try {
            Files.write(LOG.toPath(), new byte[0]);
            Files.write(CC.toPath(), all, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static List<String> lines() {
        try {
            return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The arguments of each recorded call of the method, in order. */
    public static List<String[]> calls(String method) {
        List<String[]> calls = new ArrayList<>();
        for (String line : lines()) {
            String[] parts = line.split("\t", -1);
            if (parts[0].equals(method)) {
                calls.add(Arrays.copyOfRange(parts, 1, parts.length));
            }
        }
        return calls;
    }

    /** The fields of each report of that event, in order. */
    public static List<Map<String, String>> reports(String event) {
        List<Map<String, String>> reports = new ArrayList<>();
        for (String[] args : calls("report")) {
            if (args[0].equals(event)) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (int i = 1; i < args.length; i++) {
                    int eq = args[i].indexOf('=');
                    fields.put(args[i].substring(0, eq), args[i].substring(eq + 1));
                }
                reports.add(fields);
            }
        }
        return reports;
    }

    /** The fields of the last report of that event. */
    public static Map<String, String> lastReport(String event) {
        List<Map<String, String>> reports = reports(event);
        if (reports.isEmpty()) {
            throw new AssertionError("no report " + event);
        }
        return reports.get(reports.size() - 1);
    }

    /** The arguments of the first call of the method, waiting up to 10 s for another thread. */
    public static String[] await(String method) {
        return await(method, null, 1).get(0);
    }

    /**
     * The calls of the method whose first argument is first (any call, when null), once there are
     * at least n, waiting up to 10 s for another thread.
     */
    public static List<String[]> await(String method, String first, int n) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<String[]> calls = new ArrayList<>();
            for (String[] args : calls(method)) {
                if (first == null || args[0].equals(first)) {
                    calls.add(args);
                }
            }
            if (calls.size() >= n) {
                return calls;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no native call of " + method + " " + first);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
