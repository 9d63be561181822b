/*
 * Drives the SDK end to end inside a Robolectric test. The stub cloud and peripheral are installed
 * and the BLE service is bound. Then sign-in, connect, calibrate, scan and analyze run in that
 * order, each needing the one before. Every asynchronous step's callback writes into the shared
 * answer field, and await polls that field while draining the main looper so callbacks posted
 * there can run. An answer that starts with "failed", or no answer at all, stops the run with an
 * AssertionError.
 */
package com.jalvotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.jalvotec.android.R;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;
import com.jalvotec.android.sdk.sciosdk.ScioCloud;
import com.jalvotec.android.sdk.sciosdk.ScioDevice;
import com.jalvotec.android.sdk.sciosdk.ScioLoginActivity;
import com.jalvotec.android.stubs.CloudServer;
import com.jalvotec.android.stubs.ScioPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What a host app does with the SDK: sign in, connect a SCiO, calibrate, scan and analyze the
 * scan in the cloud. Robolectric is the Android host here, and the stand-ins of stubs/ play the
 * spectrometer and the cloud. Each step prints what came back; a failed step ends the run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /**
     * Written by whichever callback fires and read in await's loop, hence volatile. It holds
     * either a result object or a string, and await resets it to null so each step starts empty.
     */
    private volatile Object answer;

    private Object await(String step) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep, so a step gets about 5 seconds, plus looper time,
        // before it counts as unanswered.
        for (int i = 0; i < 500 && answer == null; i++) {
            Thread.sleep(10);
            // Robolectric's main looper runs posted tasks only when idled, so without this any
            // callback posted there would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every handler reports failure as a string starting with "failed", such as "failed to
        // connect" or "failed: timeout", so one prefix test catches them all.
        if (answer == null || answer instanceof String && ((String) answer).startsWith("failed")) {
            throw new AssertionError(step + " failed: " + answer);
        }
        Object result = answer;
        // Cleared so the next step cannot mistake this step's answer for its own.
        answer = null;
        return result;
    }

    @Test
    public void run() throws Exception {
        // The client id and redirect registered here are the same ones the login intent carries,
        // and m-sugar is the model the analyze step names.
        CloudServer cloudServer = new CloudServer().install();
        String redirect = cloudServer.base() + "/oauth/done";
        cloudServer.clients.put("example-app", redirect);
        cloudServer.models.put("m-sugar", new CloudServer.Model("m-sugar", "Sugar", "Fruit", false, 1, null));
        new ScioPeripheral().install();

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric treats a permission as denied until it is granted this way.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SCiOBLeService service = Robolectric.setupService(SCiOBLeService.class);
        // Any bindService call for SCiOBLeService now gets this instance's binder, so the SDK and
        // this test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SCiOBLeService.class), service.onBind(null));

        // sign in: the web view opens the login page and follows its redirect
        Intent login = new Intent(app, ScioLoginActivity.class)
                .putExtra(ScioLoginActivity.INTENT_APPLICATION_ID, "example-app")
                .putExtra(ScioLoginActivity.INTENT_REDIRECT_URI, redirect)
                .putExtra(ScioLoginActivity.INTENT_APPLICATION_SCOPE, "sdk");
        // Only create() is run, and the page URL is read from the web view right after, so
        // onCreate must already have loaded it.
        Activity activity = Robolectric.buildActivity(ScioLoginActivity.class, login).create().get();
        WebView web = activity.findViewById(R.id.scio_sdk_web);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header of the login page's redirect response
        // stays readable.
        page.setInstanceFollowRedirects(false);
        // Robolectric's web view does not navigate, so the redirect target is handed to the
        // activity's WebViewClient as if the view had followed it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        ScioCloud cloud = new ScioCloud(app);
        System.out.println("signed in: result " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
                + ", token present " + cloud.hasAccessToken());
        // Token presence decides success; the activity's result code is only printed.
        if (!cloud.hasAccessToken()) {
            throw new AssertionError("sign-in failed");
        }

        ScioDevice device = new ScioDevice(app, ScioPeripheral.ADDRESS);
        device.connect(new ScioDeviceConnectHandler() {
            public void onConnected() { answer = "connected"; }
            public void onConnectFailed() { answer = "failed to connect"; }
            public void onTimeout() { answer = "failed: timeout"; }
        });
        // The operands join left to right, so the ids are read only after await has seen the
        // connection.
        System.out.println("device: " + await("connect") + ", id " + device.getId() + ", BLE id " + device.getBleId());

        device.calibrate(new ScioDeviceCalibrateHandler() {
            public void onSuccess() { answer = "calibrated"; }
            public void onError() { answer = "failed: error"; }
            public void onTimeout() { answer = "failed: timeout"; }
        });
        // The calibration status is likewise read only after calibrate has answered.
        System.out.println("calibration: " + await("calibrate") + ", needed now " + device.getCalibrationNeededStatus());

        device.scan(new ScioDeviceScanHandler() {
            public void onSuccess(ScioReading reading) { answer = reading; }
            public void onNeedCalibrate() { answer = "failed: calibration needed"; }
            public void onError() { answer = "failed: error"; }
            public void onTimeout() { answer = "failed: timeout"; }
        });
        // Only onSuccess stores a ScioReading, and every other outcome is a "failed" string that
        // await throws on, so the cast holds.
        ScioReading reading = (ScioReading) await("scan");
        // The sample fields are Base64 text; they are decoded here only to print their byte
        // lengths.
        System.out.println("reading: sample " + Base64.decode(reading.getSample(), Base64.DEFAULT).length + " bytes, dark "
                + Base64.decode(reading.getDarkSample(), Base64.DEFAULT).length + " bytes, white reference "
                + Base64.decode(reading.getWhiteReference().getSample(), Base64.DEFAULT).length + " bytes");

        cloud.analyze(reading, "m-sugar", new ScioCloudAnalyzeCallback() {
            public void onSuccess(ScioModel model) { answer = model; }
            public void onError(int code, String message) { answer = "failed: " + code + " " + message; }
        });
        ScioModel model = (ScioModel) await("analyze");
        StringBuilder attributes = new StringBuilder();
        // Each attribute appends " value units (label)" to the printed model line.
        for (ScioAttribute<?> attribute : model.getAttributes()) {
            attributes.append(' ').append(attribute.getValue()).append(' ').append(attribute.getUnits())
                    .append(" (").append(attribute.getLabel()).append(')');
        }
        System.out.println("model: " + model.getName() + "," + attributes);

        // The device link is dropped before the stub server stops.
        device.disconnect();
        cloudServer.stop();
    }
}
