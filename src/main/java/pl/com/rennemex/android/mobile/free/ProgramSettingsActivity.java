/*
 * Builds the settings screen from XML preference resources, either as one flat list or as headers
 * with one fragment per resource. isSimplePreferences decides the mode: below Honeycomb or on a
 * screen smaller than extra-large, onPostCreate calls setupSimplePreferencesScreen, which adds all
 * seven resources to the activity; otherwise onBuildHeaders loads pref_headers and each static
 * fragment adds one resource. In both modes every listed key goes through
 * bindPreferenceSummaryToValue, which attaches one shared static listener and fires it once with
 * the stored value, so summaries show current values before any edit. The listener also gives
 * special handling to the seller VAT key and the LAN port key.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.List;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.socket.ToolBox;
import pl.com.rennemex.android.dgcs.Commons;

/**
 * The same preference keys are bound in both modes, so a key added to a resource must be bound in
 * setupSimplePreferencesScreen and in the matching fragment.
 */
public class ProgramSettingsActivity extends PreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                // Called for the initial bind and again whenever the user edits a bound
                // preference.
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // The value arrives as an Object, from the editor or from the String that
                    // bindPreferenceSummaryToValue reads out of the default shared preferences.
                    String stringValue = value.toString();

                    if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        // findIndexOfValue returns -1 when the value is not one of the entry
                        // values, for example the "" that the initial bind passes when nothing is
                        // stored yet.
                        int prefIndex = listPreference.findIndexOfValue(stringValue);
                        // The summary shows the human-readable entry rather than the stored value:
                        // entry values {"a","b"} with entries {"Cash","Transfer"} and value "b"
                        // give index 1 and summary "Transfer". Index -1 clears the summary to
                        // null.
                        preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                    }
                    else {
                        Context context = preference.getContext();

                        String nipKEY = context.getString(R.string.seller_vat_no_key);
                        // Only when LibAndroid.version_free returns false and the edited key is
                        // the seller VAT key.
                        if (!LibAndroid.version_free(context) && preference.getKey().equals(nipKEY)) {
                            // The change listener runs before the new value is stored, so this
                            // read still returns the previous value, and "" when nothing was
                            // stored.
                            String savedNIP = Android.storage(context).getString(nipKEY, "");
                            if (!savedNIP.equals(stringValue)) {
                                // A different value sets version_free_key to true; apply() writes
                                // asynchronously, without waiting for the disk.
                                Android.storage(context).edit().putBoolean(context.getString(R.string.version_free_key), true).apply();

                                Toast.makeText(preference.getContext(), context.getString(R.string.authorization_cancelled), Toast.LENGTH_LONG).show();
                                // NEW_TASK lets the start succeed from the preference's context,
                                // and CLEAR_TOP removes activities above an existing MainActivity
                                // in its task.
                                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                        }

                        if (preference.getKey().equals(context.getString(R.string.lan_port_key))) {
                            String ipAddress = ToolBox.getIpAddress();

                            // A null address means no LAN address was found, so the
                            // lan_unavailable text is shown instead of a URL.
                            if (ipAddress == null)
                                preference.setSummary(context.getString(R.string.lan_unavailable));
                            else
                                preference.setSummary("http://" + ipAddress + ":" + Integer.toString(Commons.MobileInvoiceServerPort));
                        }
                        else
                            preference.setSummary(stringValue);
                    }

                    // Returning true lets the framework store the new value; false would reject
                    // the edit.
                    return true;
                }
            };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate has finished, so the list view already exists when it
        // is styled here.
        super.onPostCreate(savedInstanceState);


        getWindow().setBackgroundDrawableResource(R.drawable.selector_background_settings);
        // A transparent list background and cache color hint let the window's selector drawable
        // show through, including while the list scrolls.
        getListView().setBackgroundColor(Color.TRANSPARENT);
        getListView().setCacheColorHint(Color.TRANSPARENT);

        setupSimplePreferencesScreen();
    }

    private static boolean isXLargeTablet(Context context) {
        // The mask isolates the screen-size bits of screenLayout, so only the extra-large size
        // class or a larger one passes the >= test.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    public boolean onIsMultiPane() {
        // Because isSimplePreferences is already true for any smaller screen, this is true only
        // for extra-large screens on Honeycomb or later.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    private static boolean isSimplePreferences(Context context) {
        // Fragments are only used from Honeycomb on, so older devices always get the flat list
        // whatever their screen size.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
    }

    /**
     * Static so that the static fragment classes can call it as well; the listener it attaches is
     * one shared instance.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Fires the listener at once with the stored value, "" when absent, so the summary is
        // right before any edit. getString requires each bound key to be stored as a String.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    private void setupSimplePreferencesScreen() {
        // In multi-pane mode the fragments supply the preferences, so nothing is added to the
        // activity itself.
        if (!isSimplePreferences(this)) {
            return;
        }

        // Resources are appended in this order, which sets the on-screen order of the groups in
        // the flat list.
        addPreferencesFromResource(R.xml.pref_seller);
        addPreferencesFromResource(R.xml.pref_document);
        addPreferencesFromResource(R.xml.pref_document_003);
        addPreferencesFromResource(R.xml.pref_document_001);
        addPreferencesFromResource(R.xml.pref_document_002);
        addPreferencesFromResource(R.xml.pref_import_export);
        addPreferencesFromResource(R.xml.pref_lan_server);

        // findPreference returns null for a key not defined in any added resource, and
        // bindPreferenceSummaryToValue needs a non-null preference, so every bound key must exist
        // in one of the resources above.
        bindPreferenceSummaryToValue(findPreference(getString(R.string.salesman_name_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.salesman_login_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_name_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_vat_no_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_address_1_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_address_2_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_postCode_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_bank_name_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_bank_swift_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_bank_account_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc001_next_no_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc001_id_prefix_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc001_id_template_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc002_next_no_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc002_id_prefix_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc002_id_template_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc003_next_no_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc003_id_template_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.doc003_id_prefix_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.invoice_payment_type_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_export_import_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.medium_dir_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.ftp_host_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.ftp_user_key)));

        bindPreferenceSummaryToValue(findPreference(getString(R.string.lan_port_key)));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In simple mode the target list is left empty, so the framework shows the flat list built
        // in setupSimplePreferencesScreen instead of headers.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Static so the framework can create the fragment by class name without an outer activity
     * instance; it binds the same seller keys as the flat list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentSeller extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_seller);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.salesman_name_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.salesman_login_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_name_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_vat_no_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_address_1_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_address_2_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_postCode_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_bank_name_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_bank_swift_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.seller_bank_account_key)));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentInvoiceGeneral extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_document);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.invoice_payment_type_key)));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentInvoice_001 extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_document_001);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc001_next_no_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc001_id_prefix_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc001_id_template_key)));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentInvoice_002 extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_document_002);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc002_next_no_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc002_id_prefix_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc002_id_template_key)));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentInvoice_003 extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_document_003);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc003_next_no_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc003_id_prefix_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.doc003_id_template_key)));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentImportExport extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_import_export);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_export_import_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.medium_dir_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.ftp_host_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.ftp_user_key)));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentLanServer extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_lan_server);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.lan_port_key)));
        }
    }
}
