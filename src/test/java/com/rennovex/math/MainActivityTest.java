/*
 * Checks two MainActivity behaviours under Robolectric: start-scene values read from a VIEW
 * intent's link and returned as JSON, and unity2android text shown in an AlertDialog.
 */
package com.rennovex.math;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch(String link) {
        // Resets the shared InintBundleManage value, so the second launch in a test cannot see the
        // first link's scene.
        InintBundleManage.getInstance().SetInitValue("");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void deepLinkGivesStartSceneJson() throws Exception {
        // The action value here is open=Home, and the test expects Home from it as StartSceneName.
        MainActivity activity = launch("app://start?action=open=Home&TypeScene=Math&ModuleSceneName=Count");
        JSONObject start = new JSONObject(activity.GetStartSceneName());
        assertEquals("Home", start.getString("StartSceneName"));
        assertEquals("Math", start.getString("TypeScene"));
        assertEquals("Count", start.getString("ModuleSceneName"));

        activity = launch("app://start?action=open&TypeScene=Math");
        // With no start scene in the link, the result is an empty string rather than JSON.
        assertEquals("", activity.GetStartSceneName());
    }

    @Test
    public void unity2androidShowsDialog() {
        MainActivity activity = launch("app://start");
        activity.unity2android("hello pad");
        // Runs pending main-looper work before looking for the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello pad", shadowOf(dialog).getMessage().toString());
    }
}
