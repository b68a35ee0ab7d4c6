/*
 * Foreground service that reads the hardware step sensors and stores each plausible step increase
 * in the app database. start() and onCreate test the same three conditions before starting or
 * promoting the service: the user opt-in preference, the sensor-available preference, and the
 * activity-recognition permission on Android 10 and later. onStartCommand then calls
 * initSensorService, which records whether both sensors exist and registers for their events.
 * onSensorChanged keeps the last cumulative count and its time in the utility table and inserts
 * only increases that pass a rate check. onDestroy unregisters the listeners and starts the
 * service again if it is still enabled.
 */
package jp.co.lorretix.umkapp.service;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.ActivityCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.lorretix.umkapp.AppModel;
import jp.co.lorretix.umkapp.CustomApplication;
import jp.co.lorretix.umkapp.SpAppPref;

import mylib.EnpDb;
import mylib.NotificationHelper;

public class StepSensorService extends Service implements SensorEventListener {

    /**
     * Binder given to clients
     */
    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Delegates to the default Binder handling, so binding exposes no calls of its own.
            return super.onTransact(code, data, reply, flags);
        }
    };

    private SensorManager mSensorManager;
    private Sensor mStepCounterSensor;
    private Sensor mStepDetectorSensor;
    private Context _context;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sensor availability defaults to true, so the service can start before the hardware has ever
     * been checked; the user opt-in defaults to false.
     */
    public static void start(Context context) {
        SharedPreferences pref = SpAppPref.getPref(context);
        boolean userAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
        boolean sensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
        boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? checkSensorPermissions(context) : true;
        if (userAvailable && sensorAvailable && permissionGranted) {
            Intent intent = new Intent(context, StepSensorService.class);
            // From API 26 a started service must use startForegroundService and then call
            // startForeground soon after, which onCreate does; on API 31+ a start refused while
            // the app is in the background throws ForegroundServiceStartNotAllowedException, which
            // is ignored here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        context.startForegroundService(intent);
                    } catch (ForegroundServiceStartNotAllowedException ignore) {
                    }
                } else {
                    context.startForegroundService(intent);
                }
            } else {
                context.startService(intent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The checks are repeated because the system can recreate the service (START_STICKY)
        // without going through start(); if any check fails, the service stops itself instead of
        // going foreground.
        SharedPreferences pref = SpAppPref.getPref(getApplicationContext());
        boolean userAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
        boolean sensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
        boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? checkSensorPermissions(this) : true;
        if (userAvailable && sensorAvailable && permissionGranted) {
            NotificationHelper notificationHelper = new NotificationHelper(StepSensorService.this);
            Notification.Builder nb = notificationHelper.getNotificationStepCount("歩数を記録", "歩数計機能を有効にしました");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // On API 34+ the foreground service type is passed explicitly, here the health
                    // type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(AppModel.PEDOMETER_NOTIFICATION_ID, nb.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
                    } else {
                        startForeground(AppModel.PEDOMETER_NOTIFICATION_ID, nb.build());
                    }
                } catch (ForegroundServiceStartNotAllowedException ignore) {
                }
            } else {
                startForeground(AppModel.PEDOMETER_NOTIFICATION_ID, nb.build());
            }
        } else {
            stopResident();
        }
    }

    public void stopResident() {
        stopSelf();
    }

    protected void initSensorService(Context context) {
        _context = context;

        // Both a step detector and a step counter must exist; the result is saved so that later
        // start() calls do nothing on devices without them.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // デフォルトのセンサ種類を返す
        mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        boolean sensorAvailable = mStepCounterSensor != null && mStepDetectorSensor != null;
        // SharedPreferenceにセンサーの有効性を保存する
        SharedPreferences pref = SpAppPref.getPref(context.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("sp.stepsensor.available", sensorAvailable);
        editor.apply();
        // センサーが無いときはstopSelfする
        if (!sensorAvailable) {
            stopResident();
        }

        boolean userAvailable = SpAppPref.getPref(this).getBoolean("sp.stepsensor.user.available", false);
        if (!userAvailable) {
            stopResident();
        }

        // Both sensors are registered at the fastest rate, but onSensorChanged only uses step
        // counter events.
        mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The step counter reports cumulative steps since the device booted, so each event is
        // turned into a difference from the last stored count.
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {

            // 現在時刻
            long nowTime = System.currentTimeMillis();
            // DB読み込み
            CustomApplication.getInstance().getModel().initDB();
            EnpDb db = ((CustomApplication) getApplicationContext()).getModel().mDb;
            // 今回歩数
            int nowStep = (int) event.values[0];
            // 前回歩数、前回時刻
            long lStepPrev = db.readUtilityTable("LATEST_STEP");
            long lTimePrev = db.readUtilityTable("LATEST_TIME");
            // The code treats -1 from readUtilityTable as no stored value; on the first event only
            // the baseline below is written.
            if (lStepPrev != -1 && lTimePrev != -1) {
                // 前回歩数と今回の歩数から、差分を取って、今回歩数増加分を算出する
                int iStepPrev = (int) lStepPrev;
                int increaseStep = nowStep - iStepPrev;

                // 時間差分
                long timeDifference = nowTime - lTimePrev;

                // 秒あたりの歩数が多すぎる増加分は記録しない
                if (increaseStep > 0 && (15 > increaseStep || (timeDifference >= 1000 && (double)increaseStep / (double)(timeDifference / 1000) < 15))) {
                    // Reached when the increase is positive and either below 15 steps, or under 15
                    // steps per whole second with at least one second elapsed. Example: 1000 then
                    // 1010 is stored (10 < 15); 1000 then 1100 after 5.5 s gives 100 / (5500 /
                    // 1000 = 5) = 20 and is dropped. The >= 1000 test keeps the divisor from being
                    // zero, and a falling count, as after a reboot, is never stored.
                    db.insertAllStep(nowTime, increaseStep);
                }
            }
            // The baseline is updated on every counter event, stored or not, so a rejected jump or
            // a counter reset is not counted again later.
            db.writeUtilityTable("LATEST_STEP", nowStep);
            db.writeUtilityTable("LATEST_TIME", nowTime);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    static public String getNowDate() {
        // Today's date as yyyy-MM-dd in the device's default time zone.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        final Date date = new Date();

        return df.format(date);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service destroyed before onStartCommand ran initSensorService.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mStepCounterSensor);
            mSensorManager.unregisterListener(this, mStepDetectorSensor);
        }
        // アプリが殺されたときのことを考えて
        SharedPreferences pref = SpAppPref.getPref(getApplicationContext());
        boolean userAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
        boolean sensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
        boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? checkSensorPermissions(this) : true;
        // While the opt-in, sensor flag and permission still hold, the service starts itself
        // again; it stays stopped only when one of them fails.
        if (userAvailable && sensorAvailable && permissionGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    start(this);
                } catch (ForegroundServiceStartNotAllowedException ignore) {
                }
            } else {
                start(this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        initSensorService(context);
        // START_STICKY asks the system to recreate the service after it is killed, running
        // onCreate and onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    private static boolean checkSensorPermissions(Context context) {
        // ACTIVITY_RECOGNITION is a runtime permission from Android 10, which is why callers check
        // it only on Q and later.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }
}
