/*
 * Drives the hardware bridge through one session the way Unity would and prints each call and what
 * came back; it runs as a JUnit test or from main. The system property example picks the route:
 * screen runs the scan screen, usb attaches a DongleStandIn, and any other value uses a Bluetooth
 * PadStandIn. Each step clears UnityPlayer.messages, then waitFor pumps the main looper and real
 * time until a message containing the expected text arrives, so the steps must keep the order
 * shown. A wait that runs out fails with an AssertionError.
 */
package com.rennovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rennovex.hardwareai.MainActivitybake;
import com.rennovex.hardwareai.R;
import com.rennovex.hardwareai.hardware.manager.DongleStandIn;
import com.rennovex.hardwareai.standin.PadStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Does Unity's part: -Dexample=ble (default), usb or screen picks the run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * PAD names the pad in both routes, and scanScreen expects it to be the first name in the scan
     * list.
     */
    static final String PAD = "Xiao_Pad01";
    static final String KEY = "PLACEHOLDER_KEY2";
    /**
     * Each entry is one block's two ids joined by a dash, the form in which configTag messages
     * carry them.
     */
    static final String[] BLOCKS = {"e2801160600002a1-0a1b2c3d", "e2801160600002b2-0b1c2d3e"};

    /**
     * Runs this class's tests outside a test task, prints each failure's stack trace, and exits
     * with 0 only when all of them passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Defaults to ble when the property is unset; any value other than screen or usb also
        // takes the Bluetooth route.
        String which = System.getProperty("example", "ble");
        if (which.equals("screen")) {
            scanScreen();
            return;
        }
        // The launcher checks run in the usb and ble routes only; screen returns before reaching
        // them.
        launcher();
        com.rennovex.hardwareai.MainActivity bridge = new com.rennovex.hardwareai.MainActivity();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PadStandIn pad = null;
        DongleStandIn dongle = null;
        // The dongle holds the pad under a MAC written without colons, the form
        // RennovexUsebManager puts after its connect command.
        if (which.equals("usb")) {
            dongle = new DongleStandIn();
            dongle.addPad(PAD, "00a0b1c2d3e4f5", KEY);
            dongle.attach();
        } else {
            bluetoothOn();
            pad = new PadStandIn(PAD, "A0:B1:C2:D3:E4:F5", KEY);
        }
        step("onInit(activity)");
        bridge.onInit(activity);
        step("StartScanBLE()");
        bridge.StartScanBLE();
        // pad is null in the usb route, where the dongle set up above serves the pad instead.
        if (pad != null) pad.advertise();
        waitFor("okidPadCmd(ble_connected)");
        // Advances the looper clock twice with a short real pause between, giving posted callbacks
        // and other threads time after logon before the blocks arrive.
        idle(1000);
        Thread.sleep(200);
        idle(1000);
        step("two blocks on the pad");
        // Exactly one of pad and dongle is non-null here, chosen by the route above.
        if (pad != null) pad.putBlocks(BLOCKS);
        else dongle.putBlocks(BLOCKS);
        // waitFor matches a substring, so any configTag message after this step counts, whatever
        // blocks it lists.
        waitFor("configTag(");
        step("getBattery()");
        bridge.getBattery();
        waitFor("okidPadCmd(electricity_");
        step("getVersion()");
        bridge.getVersion();
        waitFor("MacId(");
        step("closeIdentification()");
        bridge.closeIdentification();
        // No reply is awaited after closing identification; half a second of looper time lets the
        // close go out before Disconnect.
        idle(500);
        step("Disconnect()");
        bridge.Disconnect();
        waitFor("okidPadCmd(ble_disconnect)");
        step("Clear()");
        bridge.Clear();
        // Only the usb route has a dongle to detach.
        if (dongle != null) dongle.detach();
    }

    /**
     * Opens the launcher with a deep link whose query carries the start scene, then calls each
     * method Unity can reach on it and prints the scene name, toast and dialog they produce.
     */
    void launcher() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("app://start?action=open=Home&TypeScene=Math&ModuleSceneName=Count"));
        com.rennovex.math.MainActivity app = Robolectric.buildActivity(com.rennovex.math.MainActivity.class, intent).setup().get();
        System.out.println("> GetStartSceneName() = " + app.GetStartSceneName());
        app.UnityInfo("Hello from Unity");
        System.out.println("> UnityInfo: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        app.unity2android("Please put the pad on the table");
        // Runs whatever unity2android posted to the main looper before the latest dialog is read.
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("> unity2android: dialog \"" + shadowOf(dialog).getMessage() + "\"");
        app.CustomException("example exception");
        System.out.println("> CustomException: posted to Bugly");
    }

    /**
     * Creates the scan screen without starting it, so the message sent during onCreate is caught
     * before onInit; start and resume follow later.
     */
    void scanScreen() throws Exception {
        bluetoothOn();
        PadStandIn pad = new PadStandIn(PAD, "A0:B1:C2:D3:E4:F5", KEY);
        org.robolectric.android.controller.ActivityController<MainActivitybake> controller =
                Robolectric.buildActivity(MainActivitybake.class).create();
        MainActivitybake screen = controller.get();
        // Creating the activity sends a GetMess message, so waiting for it shows that onCreate
        // ran.
        waitFor("GetMess(");
        com.rennovex.hardwareai.MainActivity bridge = new com.rennovex.hardwareai.MainActivity();
        step("GetMess: onInit(activity)");
        bridge.onInit(screen);
        // onInit gets the created screen before start and resume, the same order ScanScreenTest
        // uses.
        controller.start().resume();
        step("press the scan button");
        screen.findViewById(R.id.scan).performClick();
        pad.advertise();
        // Names are reported each followed by |, so waiting for the prefix plus PAD needs the pad
        // to be the first name.
        waitFor("configTagSan(" + PAD);
        // Gives the text between the prefix and the last character, e.g. Xiao_Pad01| from
        // configTagSan(Xiao_Pad01|).
        String list = lastMessage("configTagSan(");
        System.out.println("> GetCallback(\"configTagSan\", \"" + list + "\")");
        // Hands the list back as Unity would; the screen builds one button per name, and idle lets
        // that UI work run before the buttons are read.
        screen.GetCallback("configTagSan", list);
        idle(10);
        LinearLayout sc = screen.findViewById(R.id.sc);
        for (int i = 0; i < sc.getChildCount(); i++) {
            System.out.println("> device button: " + ((Button) sc.getChildAt(i)).getText());
        }
        // Needs at least one button, which the pad's entry provides; getChildAt returns null for
        // an index out of range.
        step("press " + ((Button) sc.getChildAt(0)).getText());
        sc.getChildAt(0).performClick();
        waitFor("okidPadCmd(ble_connected)");
        screen.clipBoard("Xiao_Pad01");
        ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("> clipBoard: " + cm.getPrimaryClip().getItemAt(0).getText());
        System.out.println("> GetHARDWARE() = " + screen.GetHARDWARE());
        System.out.println("> GetSystem() = " + screen.GetSystem());
        System.out.println("> BloothState() = " + screen.BloothState());
        bridge.Clear();
    }

    /** Prints what Unity does next; waitFor then reads only what comes after. */
    static void step(String what) {
        // Clearing before printing means a later waitFor matches only replies to this step, not
        // earlier messages with the same text.
        UnityPlayer.messages.clear();
        System.out.println("> " + what);
    }

    static void bluetoothOn() {
        // The Bluetooth route needs both the adapter and the LE feature turned on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Searches newest first, holding the list's lock while it reads. Returns null when nothing
     * matches. Otherwise it returns the text after the prefix up to, but not including, the
     * message's last character; Math.min stops a prefix at the very end from starting past the end
     * index, which gives an empty string.
     */
    static String lastMessage(String prefix) {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String line = UnityPlayer.messages.get(i);
                int at = line.indexOf(prefix);
                if (at >= 0) return line.substring(Math.min(at + prefix.length(), line.length() - 1), line.length() - 1);
            }
        }
        return null;
    }

    /** Runs the main looper and lets the stand-ins' threads work until Unity gets the message. */
    static void waitFor(String part) throws InterruptedException {
        // At most 400 rounds, each moving the looper clock 50 ms and sleeping 5 ms: about 20 s of
        // looper time and at least 2 s of real time before giving up.
        for (int i = 0; i < 400 && lastMessage(part) == null; i++) {
            idle(50);
            Thread.sleep(5);
        }
        if (lastMessage(part) == null) throw new AssertionError("Unity never got " + part);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
