/*
 * Drives the scan screen. On creation it registers for view-change callbacks, loads the scananim
 * animation and inflates the scan layout. onViewChanged then binds the scanner and scanlaser
 * views, routes back clicks to backbutton and calls initiateScanner once everything is bound. A
 * static builder starts the activity from any context, with a result only when that context is an
 * Activity.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;

import com.lenovo.connect2.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanActivity_
        extends ScanActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current only while init_ and the superclass onCreate run, so
        // the registration in init_ reaches it. The earlier notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflation calls onViewChanged, which starts the scanner during onCreate.
        setContentView(R.layout.scan);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Loaded before the layout is inflated, so the animation already exists when
        // initiateScanner runs from onViewChanged.
        this.scananim = AnimationUtils.loadAnimation(this, R.anim.scananim);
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

    public static ScanActivity_.IntentBuilder_ intent(Context context) {
        return new ScanActivity_.IntentBuilder_(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A mismatched type throws ClassCastException at the assignment,
        // and an unknown id returns null.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both fields are set before initiateScanner runs, so it can use them.
        this.scanner = hasViews.internalFindViewById(R.id.scanner);
        this.scanlaser = hasViews.internalFindViewById(R.id.scanlaser);
        View view_backbutton = hasViews.internalFindViewById(R.id.backbutton);

        // Without a backbutton view, no back handler is attached and nothing fails.
        if (view_backbutton != null) {
            view_backbutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ScanActivity_.this.backbutton();
                }
            });
        }
        // Runs on every content change, because each setContentView overload calls onViewChanged.
        initiateScanner();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<ScanActivity_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ScanActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity context can deliver a result for requestCode. Other contexts start
            // the activity plainly.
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
