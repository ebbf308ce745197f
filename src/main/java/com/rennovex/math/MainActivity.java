/*
 * Hosts the Unity player, sets up Bugly crash reporting, and offers public methods for toasts,
 * exception reports, a dialog and shutdown. In onCreate, query parameters from the launch URI are
 * packed into a JSON string and stored in the InintBundleManage singleton, where GetStartSceneName
 * later reads them. Shutdown from onDestroy or UnityAppQite goes through Clear, which shares the
 * exited flag.
 */
package com.rennovex.math;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    //微信id
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Makes a new toast on every call, unlike showToast, so several messages can queue up.
     */
    public void UnityInfo(String mess){
        Toast.makeText(this,mess,Toast.LENGTH_LONG).show();
    }

    /**
     * 自定义上报API
     */
    public void CustomException(String mess){
        // The new Throwable gets its stack trace from this call, and Bugly reports it without the
        // app crashing.
        CrashReport.postCatchedException(new Throwable (mess)); // bugly会将这个throwable上报
    }

    public void CloseAll() {
        finish();
    }

    @Override
    protected void onStart() {
        try {
            // Runs on every onStart, not only the first one. A failure is logged without its
            // details, and super.onStart still runs.
            Tools.newInstance().OnInit(this);
        }catch (Exception e){
            Log.e("rennovex","error");
        }

        super.onStart();
    }

    /**
     * Static, so all instances share it; reusing it swaps the text of a visible toast instead of
     * queuing another.
     */
    private static Toast toast;

    public void showToast(String mess) {
        if (toast == null) {
            toast = Toast.makeText(MainActivity.this, mess, Toast.LENGTH_LONG);
        } else {
            toast.setText(mess);
        }
        toast.show();
    }

    @Override
    protected void onDestroy() {
        Clear();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The URI is parsed before Bugly starts, so an exception while parsing skips
            // crash-report setup.
            SaveInitBundleValue(savedInstanceState);
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }catch (Exception e){
            Log.e("rennovex","初始化錯誤");
        }
    }

    /**
     * Acts only for a launch URI that has an action parameter. For example, action "open=Home"
     * with TypeScene "2" gives {"StartSceneName":"Home","TypeScene":"2"}.
     */
    void SaveInitBundleValue(Bundle savedInstanceState){
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if(uri != null)
            {
                String actionData = uri.getQueryParameter("action");
                Log.i(uri+"传递的数据是：", actionData+"");

                if(actionData != null) {

                    String TypeScene = uri.getQueryParameter("TypeScene");
                    String ModuleSceneName = uri.getQueryParameter("ModuleSceneName");
                    String data = "";

                    try {
                        JSONObject jsonObject = new JSONObject();
                        // The text between the first and second '=' of the action value becomes
                        // StartSceneName, so "open=Home" gives "Home". Without '=' the empty
                        // string is stored, as below.
                        jsonObject.put("StartSceneName",actionData.split("=")[1]);
                        // Putting a null value removes the key, so a missing TypeScene is left out
                        // of the JSON.
                        jsonObject.put("TypeScene",TypeScene);
                        if(ModuleSceneName != null && ModuleSceneName.length() >0){
                            jsonObject.put("ModuleSceneName",ModuleSceneName);
                        }

                        data = jsonObject.toString();
                    } catch (JSONException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    Log.i("sd",data);
                    // This runs whenever action is present, even if an exception left data empty.
                    InintBundleManage.getInstance().SetInitValue(data);
                }
            }
        }
    }

    /**
     * Returns the whole JSON string, not only the scene name.
     */
    public String GetStartSceneName(){
         return InintBundleManage.getInstance().GetInitValue();
    }

    public void unity2android(String msg){
        Tools.newInstance().showNormalDialog(msg);
    }

    public void UnityAppQite(){
        Clear();
    }

    boolean exited = false;

    void Clear(){
        // The exited guard means only the first call does anything, so onDestroy after
        // UnityAppQite does not repeat finish and exit.
        if(!exited){
            try {
                finish();
                System.exit(0);
            }catch (Exception e){

            }
            exited = true;
        }
    }
}
