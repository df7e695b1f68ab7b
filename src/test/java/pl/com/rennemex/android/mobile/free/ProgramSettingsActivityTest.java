/*
 * Checks the settings screen opened from the dashboard menu. Values are entered through enter,
 * which imitates a preference dialog. The tests then read them back through the classes that use
 * them: DocumentSettings, DocumentClass, InterfaceParameters and LibAndroid. setUp starts
 * MainActivity, opens settings from its menu and builds ProgramSettingsActivity from the intent
 * that was started.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.socket.ToolBox;

@RunWith(RobolectricTestRunner.class)
public class ProgramSettingsActivityTest {
    private MainActivity main;
    private ProgramSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings are opened only after the DM fragment is gone, as in the dashboard tests.
        Wait.until(() -> main.getFragmentManager().findFragmentByTag("DM") == null);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramSettingsActivity.class.getName(), started.getComponent().getClassName());
        settings = Robolectric.buildActivity(ProgramSettingsActivity.class, started).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(main);
    }

    /** Enters the value as the preference's dialog does: the listener first, then the stored value. */
    @SuppressWarnings("deprecation")
    private Preference enter(int key, String value) {
        return enter(settings.findPreference(settings.getString(key)), value);
    }

    /**
     * The listener may veto a change: when it returns false the value is not stored, as with a
     * rejected entry in the real dialog. With no listener the value is always stored. Any
     * preference that is not a ListPreference is cast to EditTextPreference.
     */
    private static Preference enter(Preference p, String value) {
        if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            if (p instanceof ListPreference)
                ((ListPreference) p).setValue(value);
            else
                ((EditTextPreference) p).setText(value);
        }
        return p;
    }

    @Test
    public void sellerAndNumberingReachTheDocuments() {
        assertEquals("Shop Ltd", enter(R.string.seller_name_key, "Shop Ltd").getSummary());
        assertEquals("FA", enter(R.string.doc003_id_prefix_key, "FA").getSummary());
        // Prefix FA with next number 7 gives type 3 documents an identifier beginning FA 7/.
        enter(R.string.doc003_next_no_key, "7");
        assertEquals("Shop Ltd", DocumentSettings.getSellerName(settings));
        DocumentClass doc = new DocumentClass(settings, "");
        doc.setDhDocumentType("3");
        assertTrue(doc.getDocIdentifier(true).startsWith("FA 7/"));
    }

    @Test
    public void mediumAndItsParametersReachTheInterface() {
        // List value 2 shows the summary Folder and maps to INTERFACE_HD. Value 1 maps to
        // INTERFACE_FTP further down.
        assertEquals("Folder", enter(R.string.pref_export_import_key, "2").getSummary());
        enter(R.string.medium_dir_key, "exchange");
        enter(R.string.ftp_host_key, "127.0.0.1");
        InterfaceParameters p = new InterfaceParameters(settings);
        assertEquals(InterfaceParameters.INTERFACE_HD, p.getMedium());
        assertEquals("exchange", p.getMediumDir());
        assertEquals("127.0.0.1", p.getFtpHost());
        enter(R.string.pref_export_import_key, "1");
        // Built anew after the change, so the new medium is what this instance reads.
        assertEquals(InterfaceParameters.INTERFACE_FTP, new InterfaceParameters(settings).getMedium());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void headersOpenTheirSectionsOnAnExtraLargeScreen() throws Exception {
        // The xlarge qualifier makes the activity two-paned, so a header click shows its section
        // fragment in the same activity instead of starting another.
        assertTrue(settings.onIsMultiPane());
        // Header 5 is the import and export section, as the class check below confirms.
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(5), 5);
        Wait.idle();
        PreferenceFragment section = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertEquals(ProgramSettingsActivity.PreferenceFragmentImportExport.class, section.getClass());
        assertEquals("exchange", enter(section.findPreference(settings.getString(R.string.medium_dir_key)), "exchange").getSummary());
    }

    @Test
    public void lanAddressIsShown() {
        Preference lan = settings.findPreference(settings.getString(R.string.lan_port_key));
        String ip = ToolBox.getIpAddress();
        // The summary depends on the machine: the LAN address with port 3388, or lan_unavailable
        // when ToolBox finds no address.
        assertEquals(ip == null ? settings.getString(R.string.lan_unavailable) : "http://" + ip + ":3388", lan.getSummary());
    }

    @Test
    public void changedTaxIdOfTheFullVersionReturnsToTheFreeOne() {
        // as an approved authorization would leave it
        Android.storage(settings).edit().putBoolean("version_free", false).putString("seller_vat_no", "5260250274").commit();
        // Entering the stored tax id again keeps the full version.
        enter(R.string.seller_vat_no_key, "5260250274");
        assertFalse(LibAndroid.version_free(settings));
        // A different tax id drops the authorization. The app returns to free, shows
        // authorization_cancelled and starts MainActivity.
        enter(R.string.seller_vat_no_key, "7740001454");
        assertTrue(LibAndroid.version_free(settings));
        assertEquals(settings.getString(R.string.authorization_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
