/*
 * Typed access to the application's default shared preferences. Each getter on Config_ returns a
 * field wrapper bound to one key and its default value. edit() hands out a ConfigEditor_ whose
 * methods return writable wrappers for the same keys. Reading goes through Config_ and writing
 * goes through an editor, so a key string has to match between the two halves to round-trip a
 * value.
 */
package com.lenovo.connect2.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Reads are served by SharedPreferencesHelper. Every getter builds a fresh field wrapper per call
 * and keeps no value of its own.
 */
public final class Config_ extends SharedPreferencesHelper {

    public Config_(Context context) {
        // Uses the default shared preferences for the context. Any other code using the default
        // preferences sees and can change these same keys.
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public ConfigEditor_ edit() {
        // Each call wraps the same preferences in a new editor. Changes made through one editor
        // are independent of another editor's pending changes.
        return new ConfigEditor_(getSharedPreferences());
    }

    public StringPrefField id() {
        // An unset key reads as the empty string. Callers cannot tell a never-stored id from one
        // stored as empty.
        return stringField("id", "");
    }

    public StringPrefField name() {
        return stringField("name", "");
    }

    public StringPrefField version() {
        return stringField("version", "");
    }

    public IntPrefField discoveryAt() {
        // This default repeats the @DefaultInt value declared on Config.discoveryAt. The two only
        // agree while both are kept in step.
        return intField("discoveryAt", 55638);
    }

    public BooleanPrefField isPaired() {
        // Reads false until something writes true through the editor.
        return booleanField("isPaired", false);
    }

    public BooleanPrefField isShowBackTips() {
        // The default is true, matching the @DefaultBoolean on Config, so tips show until the key
        // is written false.
        return booleanField("isShowBackTips", true);
    }

    public StringPrefField pairedDeviceId() {
        return stringField("pairedDeviceId", "");
    }

    public StringPrefField pairedDeviceName() {
        return stringField("pairedDeviceName", "");
    }

    public StringPrefField pairedDeviceLastKnownIp() {
        return stringField("pairedDeviceLastKnownIp", "");
    }

    public StringPrefField pairedDeviceHotspotName() {
        return stringField("pairedDeviceHotspotName", "");
    }

    public BooleanPrefField metricsEnabled() {
        // Config gives metricsEnabled no default annotation, so an unset key reads false here.
        return booleanField("metricsEnabled", false);
    }

    public StringPrefField defaultDirectory() {
        return stringField("defaultDirectory", "");
    }

    public StringPrefField seed1() {
        // The seed keys follow the same empty-string default as the other text settings.
        return stringField("seed1", "");
    }

    public StringPrefField seed2() {
        return stringField("seed2", "");
    }

    /**
     * Writer side of the settings. Every method chains back to the editor through its generic
     * type, so several fields can be set in one expression before the change is stored.
     */
    public static final class ConfigEditor_ extends EditorHelper<ConfigEditor_> {

        ConfigEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<ConfigEditor_> id() {
            // Key names here must equal the reader's keys. A mismatched string would write a value
            // no getter ever reads.
            return stringField("id");
        }

        public StringPrefEditorField<ConfigEditor_> name() {
            return stringField("name");
        }

        public StringPrefEditorField<ConfigEditor_> version() {
            return stringField("version");
        }

        public IntPrefEditorField<ConfigEditor_> discoveryAt() {
            // The int key is written through an int field, so the stored type matches what
            // intField reads in Config_.
            return intField("discoveryAt");
        }

        public BooleanPrefEditorField<ConfigEditor_> isPaired() {
            return booleanField("isPaired");
        }

        public BooleanPrefEditorField<ConfigEditor_> isShowBackTips() {
            return booleanField("isShowBackTips");
        }

        public StringPrefEditorField<ConfigEditor_> pairedDeviceId() {
            return stringField("pairedDeviceId");
        }

        public StringPrefEditorField<ConfigEditor_> pairedDeviceName() {
            return stringField("pairedDeviceName");
        }

        public StringPrefEditorField<ConfigEditor_> pairedDeviceLastKnownIp() {
            return stringField("pairedDeviceLastKnownIp");
        }

        public StringPrefEditorField<ConfigEditor_> pairedDeviceHotspotName() {
            return stringField("pairedDeviceHotspotName");
        }

        public BooleanPrefEditorField<ConfigEditor_> metricsEnabled() {
            return booleanField("metricsEnabled");
        }

        public StringPrefEditorField<ConfigEditor_> defaultDirectory() {
            return stringField("defaultDirectory");
        }

        public StringPrefEditorField<ConfigEditor_> seed1() {
            return stringField("seed1");
        }

        public StringPrefEditorField<ConfigEditor_> seed2() {
            return stringField("seed2");
        }
    }
}
