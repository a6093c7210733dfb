/*
 * Supplies the home screen with its dependencies, view bindings, event delivery and threading.
 * init_ loads the display strings, the WifiManager, the application instance, several singleton
 * managers and the default EventBus before super.onCreate runs. Inflating the main layout then
 * binds thirteen view fields, attaches seven click handlers and calls setHomeDetail. EventBus
 * delivery is active only from onStart to onStop, and both event handlers are re-posted to the UI
 * thread. connectRemote, backTimeout, restoreIdle, sendUnpair, reconnect, broadcastAtFixedInterval
 * and autoConnect return at once and run the superclass body on a background executor.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.lenovo.connect2.Connect2Application_;
import com.lenovo.connect2.R;
import com.lenovo.connect2.channel.ChannelManager_;
import com.lenovo.connect2.core.Config_;
import com.lenovo.connect2.core.LocalDevice_;
import com.lenovo.connect2.core.RemoteDevice;
import com.lenovo.connect2.discovery.LANDiscoverer_;
import com.lenovo.connect2.event.CoreContextStateEvent;
import com.lenovo.connect2.event.TransferCompleteEvent;
import com.lenovo.connect2.net.NetworkManager_;
import com.lenovo.connect2.security.SecurityManager_;
import com.lenovo.connect2.util.PeekingNotificationManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.greenrobot.eventbus.EventBus;

public final class MainActivity_
        extends MainActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only during init_ and the superclass onCreate, so the
        // registration in init_ lands on it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so every string, manager and bus field is already set when
        // the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflation fires onViewChanged here, so views are bound before onStart registers with the
        // bus.
        setContentView(R.layout.main);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.config = new Config_(this);
        this.HomeTitle = resources_.getString(R.string.HomeTitle);
        this.Connecting = resources_.getString(R.string.Connecting);
        this.ConnectFailed = resources_.getString(R.string.ConnectFailed);
        this.BeingRejected = resources_.getString(R.string.BeingRejected);
        this.ConnectedWith = resources_.getString(R.string.ConnectedWith);
        this.OpenFolderDetail = resources_.getString(R.string.OpenFolderDetail);
        this.DownloadLink = resources_.getString(R.string.DownloadLink);
        this.ApplicationName = resources_.getString(R.string.ApplicationName);
        this.CompletedTitleFormat = resources_.getString(R.string.CompletedTitleFormat);
        this.CompletedContentFormat = resources_.getString(R.string.CompletedContentFormat);
        this.CompletedContentPluralFormat = resources_.getString(R.string.CompletedContentPluralFormat);
        // Taken from the application context rather than the activity, so this service handle does
        // not hold on to the activity.
        this.wifiManager = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Not null here, because Android creates the Application and runs its onCreate before any
        // activity.
        this.connect2Application = Connect2Application_.getInstance();
        this.channelManager = ChannelManager_.getInstance_(this);
        this.landDiscoverer = LANDiscoverer_.getInstance_(this);
        this.networkManager = NetworkManager_.getInstance_(this);
        this.securityManager = SecurityManager_.getInstance_(this);
        this.peekingNotificationManager = PeekingNotificationManager_.getInstance_(this);
        this.localDevice = LocalDevice_.getInstance_(this);
        // This is the process-wide default bus, the same instance that posters reach through
        // EventBus.getDefault().
        this.eventBus = EventBus.getDefault();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers after super.onStart and unregisters before super.onStop. Events therefore
        // arrive only while the activity is started, and registering twice without unregistering
        // would make EventBus throw.
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        eventBus.unregister(this);
        super.onStop();
    }

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A mismatched type throws at the assignment, and an unknown id
        // gives null.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These views are kept in fields so the superclass logic can update them later. The four
        // handled only by clicks stay local.
        this.tipspanel = hasViews.internalFindViewById(R.id.tipspanel);
        this.settings = hasViews.internalFindViewById(R.id.settings);
        this.scanbutton = hasViews.internalFindViewById(R.id.scanbutton);
        this.unpair = hasViews.internalFindViewById(R.id.unpair);
        this.connectedpanel = hasViews.internalFindViewById(R.id.connectedpanel);
        this.menubuttonaarow = hasViews.internalFindViewById(R.id.menubuttonaarow);
        this.homeimageview = hasViews.internalFindViewById(R.id.homeimageview);
        this.updateaarow = hasViews.internalFindViewById(R.id.updateaarow);
        this.rootdrawerlayout = hasViews.internalFindViewById(R.id.rootdrawerlayout);
        this.connectedwith = hasViews.internalFindViewById(R.id.connectedwith);
        this.tips = hasViews.internalFindViewById(R.id.tips);
        this.homedetail = hasViews.internalFindViewById(R.id.homedetail);
        this.downloadlink = hasViews.internalFindViewById(R.id.downloadlink);
        View view_menubutton = hasViews.internalFindViewById(R.id.menubutton);
        View view_openfolder = hasViews.internalFindViewById(R.id.openfolder);
        View view_about = hasViews.internalFindViewById(R.id.about);
        View view_update = hasViews.internalFindViewById(R.id.update);

        // Each null check lets the layout leave out that view; the missing view simply gets no
        // handler.
        if (this.scanbutton != null) {
            this.scanbutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity_.this.scanbutton();
                }
            });
        }
        if (view_menubutton != null) {
            view_menubutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity_.this.menubutton();
                }
            });
        }
        if (view_openfolder != null) {
            view_openfolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity_.this.openfolder();
                }
            });
        }
        if (this.settings != null) {
            this.settings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity_.this.settings();
                }
            });
        }
        if (view_about != null) {
            view_about.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity_.this.about();
                }
            });
        }
        if (view_update != null) {
            view_update.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity_.this.update();
                }
            });
        }
        if (this.unpair != null) {
            this.unpair.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity_.this.unpair();
                }
            });
        }
        // Called after every binding and handler is set, so it can use all the view fields.
        setHomeDetail();
    }

    @Override
    public void onEvent(final CoreContextStateEvent event) {
        // The event may be delivered on the posting thread. The superclass handler is therefore
        // queued on the UI thread with no delay, so it can touch views. The event is final so the
        // Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.onEvent(event);
            }
        }, 0L);
    }

    @Override
    public void onEvent(final TransferCompleteEvent completeEvent) {
        // Same hand-off for completion events: the superclass handler runs on the UI thread, not
        // on the thread that posted.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.onEvent(completeEvent);
            }
        }, 0L);
    }

    @Override
    void connectRemote(final String seed1, final String seed2, final String random) {
        // The call returns at once, and the superclass body runs on BackgroundExecutor's threads.
        // The arguments are final so the task can capture them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.connectRemote(seed1, seed2, random);
                } catch (final Throwable e) {
                    // Any Throwable, errors included, goes to the default uncaught handler. A
                    // failure then acts like an uncaught crash instead of vanishing inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void backTimeout() {
        // Runs the superclass timeout handling off the calling thread, so it must not touch views
        // directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.backTimeout();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void restoreIdle() {
        // Moved to a background thread in the same way. Callers cannot assume the state has been
        // restored when the call returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.restoreIdle();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void sendUnpair() {
        // Runs on a background thread, so any network work in the superclass stays off the UI
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.sendUnpair();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void reconnect() {
        // Runs asynchronously. Several calls can overlap, because no shared serial key orders
        // them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.reconnect();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void broadcastAtFixedInterval() {
        // Tasks that share the serial key "broadcast" run one at a time in submission order, so
        // repeated calls queue up rather than broadcast in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "broadcast") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.broadcastAtFixedInterval();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void autoConnect(final RemoteDevice remoteDevice) {
        // Runs the superclass connection attempt for the captured remoteDevice on a background
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.autoConnect(remoteDevice);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<MainActivity_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // An Activity context returns a result for requestCode. Any other context starts the
            // activity plainly and ignores the code.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
