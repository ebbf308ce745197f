/*
 * Stores and reads back one MAC address string under key "mac" in the private SharedPreferences
 * file "data". It uses a context supplied once through Init.
 */
package com.rennovex.hardwareai.hardware.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.clj.fastble.utils.BleLog;

public class SaveGetData {
    public static final String MainName = "GameMain";
    public static SaveGetData getInstance() {
        return SaveGetData.SaveGetDataHolder.sSaveGetData;
    }

    Context context = null;
    public void Init(Context _context){
        context = _context;
    }

    public void SaveData(String mac){
        // Before Init is called, the save is skipped without any error.
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
            editor.putString("mac", mac);
            // commit writes synchronously and returns only after the value is stored.
            editor.commit();//提交修改

            BleLog.i("保存mac "+mac);
        }

    }

    public  String GetData(){
        // There is no context check here, so calling this before Init throws NullPointerException,
        // unlike SaveData.
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns an empty string when no MAC has been saved.
        String temp =preferences.getString("mac", "");
        BleLog.i("获取mac "+temp);
        return temp;
    }

    private static class SaveGetDataHolder {
        private static final SaveGetData sSaveGetData = new SaveGetData();
    }
}
