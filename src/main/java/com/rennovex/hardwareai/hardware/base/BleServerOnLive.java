/*
 * Runs one background heartbeat for a BLE device: every 3 seconds it requests the device's battery
 * level and checks how long it has been since updateLastCommunicationTime was last called. When
 * that gap passes the timeout, it posts a message to a main-looper handler and ends the loop; that
 * handler disconnects the device. StartServerHeart stores the device and starts the thread only if
 * none is running. DisServerHeart and Destroy clear islive and interrupt the thread, and
 * DisServerHeart also disconnects.
 */
package com.rennovex.hardwareai.hardware.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rennovex.hardwareai.hardware.base.ible.IBle;
import com.rennovex.hardwareai.hardware.tools.LogUtils;

public class BleServerOnLive {

    private static BleServerOnLive instance = null;
    /**
     * Lazily created; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized BleServerOnLive getInstance(){
        if (instance == null) {
            instance = new BleServerOnLive();
        }
        return instance;
    }

    String TAG = "BleServerOnLive";
    /**
     * 心跳是否运行
     * **/
    boolean islive = false;
    /**
     * 超时时间
     * **/
    int timeout = 30000;
    /**
     * 心跳临时线程
     * **/
    Thread OnLiveThread;

    Handler handler;

    // 启动定时任务
    public void StartServerHeart(IBle mible) {
        try {
            // Replaces the field's 30000 default on every start, so the limit is 25 s. If nothing
            // refreshes the time, the ninth 3 s poll times out (27000 > 25000) and the eighth does
            // not (24000).
            timeout = 25000;
            // Stored before the islive check, so a call while the loop already runs changes the
            // device that the loop polls and disconnects.
            this.mible = mible;
            Log.e(TAG,"开启心跳");

            if(islive){
                Log.w(TAG,"线程存在！");
                return;
            }
            islive = true;
            // Resets the clock so the new loop does not time out on its first check because of an
            // old timestamp.
            updateLastCommunicationTime();
            OnLiveThread =  new Thread(new BSOnLiveThread());
            OnLiveThread.start();
        }catch (Exception e){
            LogUtils.e("start heart");
        }

    }
    // 停止心跳
    public void DisServerHeart() {
        islive = false;
        if(OnLiveThread!=null && OnLiveThread.isAlive()){
            try {
                // Wakes the thread from its sleep; the loop catches the InterruptedException, sees
                // islive false and exits.
                OnLiveThread.interrupt();
                if(mible!=null)
                    mible.disconnect();
            }catch (Exception e){
                Log.e(TAG,"!"+e.toString());
            }
        }
    }

    /**
     * 心跳线程
     * **/
    class BSOnLiveThread implements Runnable {
        @Override
        public void run() {
            OnInit();
            while (islive) {
                try {
                    // Sleeps before the first poll, so the first battery request is sent about 3 s
                    // after start.
                    Thread.sleep(3000);
                    if(mible!=null)
                        mible.getBattery();

                    if (checkTimeOut()) {
                        Log.e(TAG, "心跳超时！");
                        Message message = new Message();
                        message.what = 1;
                        // handleMessage runs on the main looper, so the disconnect happens on the
                        // main thread, not on this worker.
                        handler.sendMessage(message);
                        // This clears islive and interrupts this same thread, so the loop ends
                        // after this pass; the handler does the disconnect.
                        Destroy();
                    }
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected long lastCommunicationTime;

    IBle mible;

    Boolean checkTimeOut() {
        Boolean Res = false;
        // The comparison is strict, so a gap of exactly timeout ms does not count as a timeout.
        if((System.currentTimeMillis() - lastCommunicationTime) > timeout) {
            Res = true;
            Log.e(TAG,"心跳");
        }
        return Res;
    }

    public void updateLastCommunicationTime() {
        lastCommunicationTime = System.currentTimeMillis();
    }

    public  void Destroy(){
        islive = false;
        if(OnLiveThread!=null && OnLiveThread.isAlive()){
            try {
                OnLiveThread.interrupt();
            }catch (Exception e){
                Log.e(TAG,"!"+e.toString());
            }
        }
    }
    /**
     * 初始化
     * **/
    public void OnInit(){
        // Created on the worker thread at the start of run but bound to the main looper; it must
        // exist before the timeout path sends to it.
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        if(mible!=null)
                            mible.disconnect();
                        break;
                }
            }
        };
    }
}
