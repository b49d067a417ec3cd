/*
 * Keeps one shared people count fed by camera hosts, clamps it at zero and pushes each change to a
 * registered Handler as a Message. Every message's what code picks the event: 1 carries the new
 * count in arg1, 2 a daily reset to the default value in arg1, 3 and 4 show or hide a connection
 * error for the host in obj. The startTimer thread wakes once a second and restores the default
 * value when the wall clock matches the time given to setResetTime. The count and the handler are
 * guarded by the mCountingObject lock.
 */
package com.obnebex.novods.widget.counting_camera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obnebex.novods.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One lazily created instance is shared through instance(); the public constructor still allows
 * separate copies.
 */
public class CountingCamera {
    private static CountingCamera mCountingCamera = null;

    private final String LOG_TAG = "CountingCamera";
    public int mCount;
    private int mDefaultValue;
    /**
     * Lock object for mCount and mHandler, so add cannot post through a handler that is being
     * swapped.
     */
    Object mCountingObject;
    private Handler mHandler;

    //定時時間
    private int mResetHour;
    /**
     * -1 means no reset; Calendar hours run 0 to 23, so the timer never matches it.
     */
    private int mResetMinute;
    private int mResetSecond;

    /**
     * Iterated under the list's own monitor in hideError, so writers should lock the same list.
     */
    public ArrayList<CameraSetting> cameraSettingArrayList = new ArrayList<>();

    public CountingCamera() {
        mCount = 0;
        mCountingObject = new Object();
        mResetHour = -1;
        mResetMinute = -1;
        mResetSecond = -1;
    }

    public static CountingCamera instance() {
        if (mCountingCamera == null) {
            mCountingCamera = new CountingCamera();
        }

        return mCountingCamera;
    }

    public void startTimer(){
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The loop has no exit and keeps running for the life of the process.
                while(true) {
                    Calendar calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    int second = calendar.get(Calendar.SECOND);

                    // All three fields must match one exact second, so a reset time that the clock
                    // skips never fires.
                    if(hour == mResetHour && minute == mResetMinute && second == mResetSecond) {
                        if(mHandler != null) {

                            // The log write runs on its own thread so the one-second tick is not
                            // held up.
                            new Thread() {
                                public void run() {
                                    MainActivity.instance().saveLog("LOG_EVENT", "", "", "camera reset default value:" + mDefaultValue, "OK");
                                }
                            }.start();

                            Message message = new Message();
                            message.what = 2;
                            message.arg1 = mDefaultValue;
                            mHandler.sendMessage(message);
                        }
                        synchronized(mCountingObject) {
                            mCount = mDefaultValue;
                        }
                    }
                    try {
                        // Sleeps to the next whole second; at a millisecond value ending in 250 it
                        // sleeps 750 ms.
                        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    public int getCount() {
        return mCount;
    }

    public void showError(String host){
        Log.i(LOG_TAG, "showError host:"+host+" mHandler:"+mHandler);
        if(mHandler != null) {
            Message message = new Message();
            message.what = 3;
            message.obj = host;
            message.arg1 = 1;
            mHandler.sendMessage(message);
        }
    }

    /**
     * With an empty list, every camera counts as connected, so the hide message is sent.
     */
    public void hideError(String host){
        Log.i(LOG_TAG, "hideError host:"+host+" mHandler:"+mHandler);
        boolean isAllCameraConnected = true;
        synchronized (cameraSettingArrayList) {
        for(CameraSetting setting : cameraSettingArrayList){
            if(!setting.isConnected){
                isAllCameraConnected = false;
                break;
            }
        }
        }

        Log.i(LOG_TAG, "hideError isAllCameraConnected:"+isAllCameraConnected+" mHandler:"+mHandler);
        if(mHandler != null && isAllCameraConnected) {
            Message message = new Message();
            message.what = 4;
            message.obj = host;
            mHandler.sendMessage(message);
        }
    }

    public void add(int count_in, String host){
        synchronized(mCountingObject){
            // A zero delta is ignored, with no log and no message. For example, a count of 3 plus
            // -5 gives -2, is clamped to 0, and 0 is posted in arg1.
            if(count_in != 0) {
                Log.i(LOG_TAG, "CountingCamera add count_in:" + count_in + " host:" + host);
                mCount += count_in;
                if(mCount < 0){
                    mCount = 0;
                }
                Log.i(LOG_TAG, "CountingCamera add mCount:" + mCount + " mHandler:" + mHandler);
                if(mHandler != null) {
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = mCount;
                    mHandler.sendMessage(message);
                }
            }
        }
    }

    public void setCount(int count){
        if(count < 0){
            count = 0;
        }
        mCount = count;
    }

    public int getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        if(defaultValue < 0){
            defaultValue = 0;
        }
        this.mDefaultValue = defaultValue;
    }

    public void setHandler(Handler handler){
        synchronized(mCountingObject) {
            mHandler = handler;
        }
    }

    /**
     * Expects "H:M:S", as in "6:30:0". Text without a colon, or null, turns the reset off. A colon
     * string that does not split into three parts, or whose parts are not numbers, keeps the
     * earlier time.
     */
    public void setResetTime(String str_time){
        Log.i(LOG_TAG, "setResetTime resetTime:"+str_time);
        if(str_time != null && str_time.contains(":")){
            String[] split = str_time.split(":");
            if(split != null && split.length == 3){
                try {
                    int hour = Integer.parseInt(split[0]);
                    int minute = Integer.parseInt(split[1]);
                    int second = Integer.parseInt(split[2]);
                    mResetHour = hour;
                    mResetMinute = minute;
                    mResetSecond = second;
                    Log.i(LOG_TAG, "setResetTime mResetHour:"+mResetHour+" mResetMinute:"+mResetMinute+" mResetSecond:"+mResetSecond);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            mResetHour = -1;
            mResetMinute = -1;
            mResetSecond = -1;
        }
    }
}
