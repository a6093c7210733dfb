/*
 * Adds view binding, resource loading and a launch helper to the about screen through
 * AndroidAnnotations. On creation it reads three strings from resources, registers itself for
 * view-change callbacks and inflates the about layout. Inflating triggers onViewChanged, which
 * binds the version view, attaches click handlers for back, help and policy, and then calls
 * setVersion. A static intent builder starts the activity from any context.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.lenovo.connect2.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutActivity_
        extends AboutActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current only while init_ and the superclass onCreate
        // run, so the registration in init_ reaches this activity's notifier. The previous
        // notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the string fields are already set if the superclass
        // onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here fires notifyViewChanged, so the views are bound and handlers attached
        // while onCreate is still running.
        setContentView(R.layout.about);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.Version = resources_.getString(R.string.Version);
        this.HelpLink = resources_.getString(R.string.HelpLink);
        this.PolicyLink = resources_.getString(R.string.PolicyLink);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies listeners, so views are bound again whenever the
        // content is replaced.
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

    public static AboutActivity_.IntentBuilder_ intent(Context context) {
        return new AboutActivity_.IntentBuilder_(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A view of the wrong type fails with a ClassCastException where
        // the result is assigned, and an unknown id gives null.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.version = hasViews.internalFindViewById(R.id.version);
        View view_backbutton = hasViews.internalFindViewById(R.id.backbutton);
        View view_help = hasViews.internalFindViewById(R.id.help);
        View view_policy = hasViews.internalFindViewById(R.id.policy);

        // The null checks let the layout leave out any of these views; a missing view simply gets
        // no handler.
        if (view_backbutton != null) {
            view_backbutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AboutActivity_.this.backbutton();
                }
            });
        }
        if (view_help != null) {
            view_help.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AboutActivity_.this.help();
                }
            });
        }
        if (view_policy != null) {
            view_policy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AboutActivity_.this.policy();
                }
            });
        }
        // Called last so that the version field is already bound when it runs.
        setVersion();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<AboutActivity_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, AboutActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity can receive a result. With any other context the request code is
            // dropped and the activity is started plainly.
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
