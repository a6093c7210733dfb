/*
 * Drives the rename-device screen. On creation it registers for view-change callbacks, creates a
 * Config_ and inflates the changedevicename layout. onViewChanged then binds the name field and
 * save button, routes clicks to backbutton and savebutton, routes each finished text edit to
 * devicenameAfterTextChanged, and finally calls setName. A static builder starts the activity from
 * any context.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.lenovo.connect2.R;
import com.lenovo.connect2.core.Config_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChangeDeviceNameActivity_
        extends ChangeDeviceNameActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current only while init_ and the superclass onCreate run,
        // so the registration in init_ reaches it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so config already exists when the superclass code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflation triggers onViewChanged here, during onCreate.
        setContentView(R.layout.changedevicename);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.config = new Config_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies listeners, so fields and listeners are rebound
        // after any content change.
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

    public static ChangeDeviceNameActivity_.IntentBuilder_ intent(Context context) {
        return new ChangeDeviceNameActivity_.IntentBuilder_(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A mismatched view type throws ClassCastException at the
        // assignment, and an unknown id returns null.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views are kept in fields rather than locals, so the superclass methods can reach
        // them after binding.
        this.devicename = hasViews.internalFindViewById(R.id.devicename);
        this.savebutton = hasViews.internalFindViewById(R.id.savebutton);
        View view_backbutton = hasViews.internalFindViewById(R.id.backbutton);

        if (view_backbutton != null) {
            view_backbutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChangeDeviceNameActivity_.this.backbutton();
                }
            });
        }
        // Null checks let the layout omit a view; the missing view then gets no listener.
        if (this.savebutton != null) {
            this.savebutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChangeDeviceNameActivity_.this.savebutton();
                }
            });
        }
        if (this.devicename != null) {
            // Only afterTextChanged is forwarded, and the other two callbacks stay empty, so each
            // edit produces exactly one call, made after the text has changed. The handler takes
            // no arguments.
            this.devicename.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ChangeDeviceNameActivity_.this.devicenameAfterTextChanged();
                }
            });
        }
        // Runs after all bindings and listeners are in place.
        setName();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<ChangeDeviceNameActivity_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ChangeDeviceNameActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // An Activity context delivers a result for requestCode. Any other context starts the
            // activity plainly, and the code is lost.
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
