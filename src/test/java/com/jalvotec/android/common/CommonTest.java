/*
 * Robolectric tests for shared utilities: the JSON model parser with its aliases and error
 * objects, the firmware model's checksum and data split, the file logger's level filtering, the
 * Performance timer's log lines and SimpleAsyncTask delivery. The logger, timer and async tests
 * read their results back from emulated external storage, Robolectric's log shadow and the idled
 * main looper, so each check runs only after those outputs have been produced.
 */
package com.jalvotec.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.model.GenericModelParser;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void theParserFollowsTypesAliasesAndErrors() throws Exception {
        GenericModelParser parser = new GenericModelParser();
        // The lambda receives the parser and the JSON object and builds the model; addAlias makes
        // "fw" pick the same parser as "firmware".
        parser.addParser("firmware", (u, json) -> {
            FirmwareUpgradeModel model = new FirmwareUpgradeModel();
            model.put(FirmwareFiles.ble, json.getString("ble"));
            return model;
        }).addAlias("fw");

        // The JSON names only the alias in _type, so this passing proves the alias lookup.
        FirmwareUpgradeModel model = parser.parse(new JSONObject("{\"_type\":\"fw\",\"ble\":\"AQIDBAUG\"}"));
        assertTrue(model.isBLEUpgrade());
        // An object with error_type and no _type still parses, into a BaseErrorModel.
        assertTrue(parser.parse(new JSONObject("{\"error_type\":\"bad\",\"message\":\"m\"}")) instanceof BaseErrorModel);
        // An unregistered type and a missing _type both give null instead of throwing.
        assertNull(parser.parse(new JSONObject("{\"_type\":\"unknown\"}")));
        assertNull(parser.parse(new JSONObject("{}")));
    }

    @Test
    public void aFirmwareFileSplitsIntoChecksumAndData() {
        FirmwareUpgradeModel model = new FirmwareUpgradeModel();
        // A model with no file stored needs no upgrade.
        assertFalse(model.isNeedUpgrade());
        // Seven bytes are stored as Base64; the split below takes the first four as checksum and
        // the remaining three as data.
        model.put(FirmwareFiles.ble, Base64.encodeToString(new byte[]{9, 8, 7, 6, 1, 2, 3}, Base64.NO_WRAP));

        assertTrue(model.isNeedUpgrade());
        assertArrayEquals(new byte[]{9, 8, 7, 6}, model.getChecksumData(FirmwareFiles.ble));
        assertArrayEquals(new byte[]{1, 2, 3}, model.getByteData(FirmwareFiles.ble));
    }

    @Test
    public void theFileLoggerKeepsWhatTheLevelLets() throws Exception {
        // The second argument becomes the file name suffix, as the path built below shows.
        Logger log = Logger.getLogger("files", "sdk");
        log.d("kept debug");
        // From here debug lines are dropped; only the first debug line reaches the file.
        log.setLogLevel(Logger.LOG_LEVEL_WARNING);
        log.d("dropped debug");
        // With force logging on, the warning is written.
        log.setEnableForceLog(true);
        log.w("kept warning");
        log.setEnableForceLog(false);
        // With force logging off again, even this error is kept out of the file, so the file holds
        // exactly two lines.
        log.e("not in the file");

        // The log file sits under SCiO in external storage and is named by today's date, so the
        // test must build the same yyyyMMdd stamp.
        File file = new File(Environment.getExternalStorageDirectory(), "SCiO/log_sdk_"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("DEBUG\tfiles\tkept debug"));
        assertTrue(lines.get(1).endsWith("WARNING\tfiles\tkept warning"));
    }

    @Test
    public void performanceLogsTheTimeOfEachMark() {
        // Performance logs nothing unless this global flag is on.
        Config.LOG_PERFORMANCE = true;
        Performance.start("sync", "all");
        Performance.mark("sync", "half");
        Performance.end("sync");
        // Ending a name that is no longer started logs a failure line instead of a time.
        Performance.end("sync");

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Performance")) {
            // Strips the trailing ": <number>" elapsed value so messages compare exactly however
            // long each step took.
            messages.add(item.msg.replaceAll(": \\d+$", ""));
        }
        assertEquals(Arrays.asList("start sync all", "mark sync half", "end sync", "end sync, failed - not started"), messages);
    }

    @Test
    public void simpleAsyncTasksFinishOnTheMainThread() throws Exception {
        final List<String> done = Collections.synchronizedList(new ArrayList<>());
        SimpleAsyncTask.execute(new SimpleAsyncTask<String>() {
            protected String doInBackground(Void... unused) { return "now"; }
            protected void onPostExecute(String result) { done.add(result); }
        });
        // A plain runnable delayed by 20 ms; the task below waits 2000 ms, so it finishes last.
        SimpleAsyncTask.executeDelayed(() -> done.add("runnable"), 20);
        SimpleAsyncTask.executeDelayed(new SimpleAsyncTask<Void>() {
            protected Void doInBackground(Void... unused) { return null; }
            protected void onPostExecute(Void result) { done.add("task"); }
        }, 2000);
        // Started with the instance's own execute instead of the static helpers.
        new SimpleAsyncTask<String>() {
            protected String doInBackground(Void... unused) { return "serial"; }
            protected void onPostExecute(String result) { done.add(result); }
        }.execute();
        // Polls up to 400 rounds of 10 ms, idling the main looper each time so the posted
        // onPostExecute calls run.
        for (int i = 0; i < 400 && done.size() < 4; i++) {
            // a task started on the default executor does not wait out the delay of another
            assertTrue(i < 100 || done.contains("serial"));
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, done.size());
        // The 2000 ms delayed task is the slowest, so it must be fourth; the order of the other
        // three is not fixed.
        assertEquals("task", done.get(3));
        assertTrue(done.containsAll(Arrays.asList("now", "runnable", "serial")));
    }
}
