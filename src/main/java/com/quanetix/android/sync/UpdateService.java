/*
 * Runs a database sync on a worker thread for clients that bind to it through a Messenger. A
 * client sends MSG_REGISTER_CLIENT with a Bundle of connection values. The first such message
 * while no run is active stores those values in fields and starts either a deck sync or a full
 * sync. Later messages only swap the reply client. The shared UpdateStatus holds the registered
 * client and the activity-active flag, and it is handed to the full sync, whose worker polls it
 * until all threads are done and then posts a done notice. A completion Handler clears
 * threadStarted so that a later registration can start another run.
 */
package com.quanetix.android.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

public class UpdateService extends Service
{
    public static final String BASE_URL_APPEND                  = "cogniq";
    public static final String BASE_URL_DB_APPEND               = "syncdb";
    public static final String BASE_URL_USERPASS_LOGIN_APPEND   = "login/ub?";

    public static final String TAG                              = "UB_UpdateService";

    /**
     * Shared between the handler thread and the full-sync worker: the handler sets the client and
     * the active flag on it, and the worker polls getAllThreadsDone on it.
     */
    private UpdateStatus updateStatus                       = new UpdateStatus();

    /**
     * For MSG_ACTIVITY_IS_ACTIVE, arg1 set to 1 means the activity is active and any other value
     * means it is inactive. IncomingHandler below acts only on the register, unregister and active
     * codes.
     */
    public static final int MSG_ACTIVITY_IS_ACTIVE              = 4;

    public static final int MSG_REGISTER_CLIENT                 = 1;
    public static final int MSG_UNREGISTER_CLIENT               = 2;
    public static final int MSG_SET_PROGRESS                    = 3;
    public static final int MSG_FAIL                            = 5;

    // id of the notification shown while the update runs and when it is done
    public static final int NOTIFICATION_ID                     = 13;
    /**
     * Set on the handler thread when a run starts, and cleared by a completion callback that runs
     * on the same looper. While it is true, a new registration neither restarts a run nor rereads
     * the Bundle.
     */
    private boolean threadStarted                               = false;

    /**
     * These fields are filled from the register Bundle once per run and read by the worker thread.
     */
    private String baseUrl                                      = null;
    private String customerKey                                  = null;
    private String bundleProfileString                          = null;
    private String dataDir                                      = null;
    private String creatorId                                    = null;
    private boolean isTabletMode                                = false;

    // commands sent to Service
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * onCreate is only called first time UpdateService is called
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The foreground flag is one-shot. It is removed and saved before going foreground, so a
        // later creation of the service stays in the background unless the flag is set again.
        PropsLoader properties = PropsLoader.getProperties(this);
        String startUpdateInForeground = properties.getProperty(PropsLoader.Property.start_update_in_foreground, "false");
        if(startUpdateInForeground.equals("true"))
        {
            // reset property
            properties.remove(PropsLoader.Property.start_update_in_foreground);
            properties.save(this);

            // If startForeground throws SecurityException, the error is only logged and the
            // service keeps running as a plain background service.
            try
            {
                // put this in a foreground priority notification so it won't be destroyed when the activity is closed
                Notification notification = UBActivity.createNotif(this, R.drawable.img_notification_sync, getString(R.string.app_name) + " " + getString(R.string.update), getString(R.string.app_name) + " " + getString(R.string.updating), UBActivity.IntentExtraField.sync_notification.name(), true);
                startForeground(NOTIFICATION_ID, notification);
            }
            catch(SecurityException se)
            {
                Log.e(TAG, "onCreate startForeground, se: " + se.toString());
            }
        }
    }

    /**
     * Handles incoming command
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("UB_Sync", "onBind");
        return mMessenger.getBinder();
    }

    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i("UB_Sync", "msg.what: " + msg.what);
            switch(msg.what)
            {
                case MSG_REGISTER_CLIENT:
                {
                    Log.i("UB_Sync", "UpdateService MSG_REGISTER_CLIENT");
                    // The reply client is replaced on every registration, even during a run, so
                    // the most recent client takes over from the previous one.
                    updateStatus.setClient(msg.replyTo);

                    // save update variables
                    Bundle bundle = msg.getData();
                    if(!threadStarted)
                    {
                        customerKey                     = bundle.getString(UpdateServiceConnection.BundleValues.CUSTOMER_KEY.name());
                        creatorId                       = bundle.getString(UpdateServiceConnection.BundleValues.CREATOR_ID.name());
                        dataDir                         = bundle.getString(UpdateServiceConnection.BundleValues.DATA_DIR.name());
                        baseUrl                         = bundle.getString(UpdateServiceConnection.BundleValues.BASE_URL.name());
                        threadStarted                   = true;

                        // The deck sync is chosen when the Bundle holds any non-null value under
                        // UPDATE_DECKS; the content of that value is not read.
                        if(bundle.getString(UpdateServiceConnection.BundleValues.UPDATE_DECKS.name()) != null)
                        {
                            Log.i("UB_Sync","updating decks: " + baseUrl + ", " + customerKey);
                            // On completion of the deck sync, the run flag and the client are
                            // cleared but the service is not stopped, unlike the full-sync path
                            // below.
                            startDeckUpdateThread(new Handler(new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    threadStarted = false;
                                    updateStatus.removeClient();
                                    return false;
                                }
                            }));
                        }
                        else
                            startUpdateThread(new Handler(new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    // Runs after the worker's final message, on the looper that
                                    // built this Handler. Returning false lets
                                    // Handler.handleMessage run too, which does nothing by
                                    // default.
                                    stopSelf();
                                    threadStarted = false;
                                    updateStatus.removeClient();
                                    return false;
                                }
                            }));
                    }
                    break;
                }
                case MSG_UNREGISTER_CLIENT:
                {
                    updateStatus.removeClient();
                    break;
                }
                case MSG_ACTIVITY_IS_ACTIVE:
                {
                    boolean controllerIsActive = (msg.arg1 == 1) ? true: false;
                    updateStatus.setActivityIsActive(controllerIsActive);
                    break;
                }
                default:
                {
                    // Codes this handler does not act on go to the base Handler.
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Reuses NOTIFICATION_ID so this notice replaces the foreground "updating" one. That one is
     * removed from the service first, else stopping the service would take this notice with it.
     */
    private void doneNotification()
    {
        stopForeground(true);
        UBActivity.sendNotif(this, NOTIFICATION_ID, R.drawable.img_notification_done_syncing, getString(R.string.app_name) + " " + getString(R.string.update), getString(R.string.app_name) + " " + getString(R.string.is_done_updating), UBActivity.IntentExtraField.sync_notification.name(), true);
    }

    private void startDeckUpdateThread(final Handler postThreadHandler)
    {
        final UpdateService service = this;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Passes null instead of updateStatus. Completion is signalled as soon as
                // syncSQLiteDBs returns, without polling for threads and without posting the done
                // notice.
                SQLiteUpdatingDB updatingDB = new SQLiteUpdatingDB(baseUrl, dataDir, customerKey, creatorId, service, null);
                updatingDB.syncSQLiteDBs();

                if (postThreadHandler != null)
                {
                    // An empty Message is enough because both completion callbacks ignore its
                    // contents.
                    postThreadHandler.sendMessage(new Message());
                }
            }
        }).start();
    }

    private void startUpdateThread(final Handler postThreadHandler)
    {
        final UpdateService service = this;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i("UB_Sync", "update service thread started, custkey: " + customerKey);
                Log.i("UB_Sync", " baseUrl: " + baseUrl);
                Log.i("UB_Sync", " dataDir: " + dataDir);
                Log.i("UB_Sync", " creatorId: " + creatorId);

                SQLiteUpdatingDB updatingDB = new SQLiteUpdatingDB(baseUrl, dataDir, customerKey, creatorId, service, updateStatus);
                updatingDB.syncSQLiteDBs();

                // Checks the shared status about every 100 ms, so the done notice follows the last
                // finished thread by up to roughly one sleep interval.
                boolean done = false;
                do
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only printed, and the loop goes on polling.
                        e.printStackTrace();
                    }
                    done = updateStatus.getAllThreadsDone();
                } while (!done);

                // The done notice is posted before the completion message, so the foreground
                // notice is already replaced when the callback calls stopSelf.
                doneNotification();

                if(postThreadHandler != null)
                {
                    postThreadHandler.sendMessage(new Message());
                }
            }
        }).start();
    }
}
