/*
 * Holds the application-wide state: a static instance for getInstance, an AppModel, a launched-app
 * flag with a setter and getter, and a periodic OshiraseBadgeWorker job. onCreate and
 * startOshiraseWorker enqueue the 60-minute work under one unique name and tag only when
 * isWorkerEnqueued finds no non-cancelled work with that tag. stopOshiraseWorker cancels the work
 * by tag and removes the badge notification.
 */
package jp.co.lorretix.umkapp;

import android.app.Application;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.lorretix.umkapp.service.OshiraseBadgeWorker;

public class CustomApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null if it is called before that.
     */
    private static CustomApplication instance;

    static final boolean DEBUG = false;
    static final String TAG = "CustomApplication";

    /**
     * Shared by the enqueue, the isWorkerEnqueued lookup and cancelAllWorkByTag, so all three must
     * use the same value.
     */
    private final String myWorkTag = "osiraseTag";

    private AppModel mModel;

    private Boolean launchedApp = false;//アプリが起動済みかを保持

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        mModel = new AppModel(this);

        WorkManager workManager = WorkManager.getInstance(this);
        //Workがまだ登録されていないときだけ登録
        if(!isWorkerEnqueued(workManager)){
            // KEEP leaves any existing work under the same unique name in place, so enqueueing
            // after a false check, even one caused by an exception, does not replace a schedule
            // that is already running.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(OshiraseBadgeWorker.class, 60, TimeUnit.MINUTES).
                    addTag(myWorkTag).build();
            workManager.enqueueUniquePeriodicWork(
                    getString(R.string.worker_name_badge),
                    ExistingPeriodicWorkPolicy.KEEP,
                    request);
        }
    }

    private boolean isWorkerEnqueued(WorkManager workManager){
        ListenableFuture<List<WorkInfo>> future = workManager.getWorkInfosByTag(myWorkTag);
        try{
            // get() blocks the calling thread until WorkManager answers; from Application.onCreate
            // that is the main thread.
            List<WorkInfo> workInfoList = future.get();
            for(WorkInfo workInfo : workInfoList){
                //Workが1つでもキャンセル以外の状態ならtrueを返す。
                if(workInfo.getState() != WorkInfo.State.CANCELLED){
                    return true;
                }
            }
            return false;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static CustomApplication getInstance() {
        return instance;
    }

    public AppModel getModel() {
        return mModel;
    }

    /**
     * 定期実行されるお知らせチェックを解除する
     */
    public void stopOshiraseWorker() {
        //定期処理をを終了(Workを全部キャンセル)
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.cancelAllWorkByTag(myWorkTag);

        //すでにお知らせの通知が来ていたらすぐに消すように通知を消す
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Removes a badge notification that is already showing, so it does not remain after
        // checking stops.
        notificationManagerCompat.cancel(AppModel.BADGE_NOTIFICATION_ID);
    }

    /**
     * 定期実行されるお知らせチェックを開始する
     */
    public void startOshiraseWorker() {
        //定期処理をを実行開始(Workを追加する)
        //まだ登録されていないときのみ
        WorkManager workManager = WorkManager.getInstance(this);
        // Same check as onCreate, so calling this while work is scheduled does nothing.
        if(!isWorkerEnqueued(workManager)){
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(OshiraseBadgeWorker.class, 60, TimeUnit.MINUTES).
                    addTag(myWorkTag).build();
            workManager.enqueueUniquePeriodicWork(
                    getString(R.string.worker_name_badge),
                    ExistingPeriodicWorkPolicy.KEEP,
                    request);
        }
    }

    public void setLaunchedApp(Boolean launchedApp) {
        this.launchedApp = launchedApp;
    }

    public Boolean getLaunchedApp() {
        return launchedApp;
    }
}
