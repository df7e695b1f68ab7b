/*
 * Drives the free dashboard under Robolectric. Each test starts from a fresh MainActivity, built
 * after a counter is stored, and waits until the DM fragment is gone. It then clicks buttons and
 * menu items and checks which activity was started or which dialog fragment is showing. Started
 * activities are read from the shadow's queue of intents, and dialogs are found by their fragment
 * tags through shown. The page server thread is reached through the activity's httpServerThread
 * field.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.socket.ServerSocketHttp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The counter is written before the activity is built, so its start already sees it.
        // commit rather than apply makes the write finish before the next line.
        Android.storage(RuntimeEnvironment.getApplication()).edit().putInt("version_free_counter", 5).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Tests begin only once no fragment tagged DM remains, so the dialogs they look up are the
        // ones their own clicks open.
        Wait.until(() -> main.getFragmentManager().findFragmentByTag("DM") == null);
    }

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(main);
    }

    /**
     * Lets the main looper run first, so a just-committed fragment transaction is applied. The
     * cast is unchecked, so a wrong type parameter fails only where the caller uses the result. A
     * tag with no fragment fails with a NullPointerException rather than an assertion.
     */
    private <T extends DialogFragment> T shown(String tag) throws Exception {
        Wait.idle();
        @SuppressWarnings("unchecked") T dialog = (T) main.getFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void startShowsFreeDashboardAndSellerWarning() throws Exception {
        for (int id : new int[]{R.id.btn_documents, R.id.btn_store_dictionary, R.id.btn_customer_dictionary, R.id.btn_reports, R.id.btn_interface, R.id.btn_app_info})
            assertNotNull(main.findViewById(id));
        // The seller warning opens by itself at start, before any click.
        DialogInfoClass info = shown("DialogFragmentInfo");
        assertEquals(R.string.seller_is_not_setup_title, info.getTitleInfo());
    }

    @Test
    public void buttonsOpenTheirScreensAndDialogs() throws Exception {
        Class<?>[] screens = {DocumentActivity.class, ProductActivity.class, CustomerActivity.class};
        int[] buttons = {R.id.btn_documents, R.id.btn_store_dictionary, R.id.btn_customer_dictionary};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // activity started by its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.btn_reports).performClick();
        shown("DialogFragmentReportLauncher");
        main.findViewById(R.id.btn_app_info).performClick();
        shown("DialogFragmentAbout");
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("DialogFragmentInfo")).dismiss();
        // The startup seller warning shares the tag DialogFragmentInfo. It is dismissed just above
        // so the lookup below can only find the dialog this button opens.
        main.findViewById(R.id.btn_interface).performClick();
        assertEquals(main.getString(R.string.app_free_interface_off), ((DialogInfoClass) shown("DialogFragmentInfo")).getMessageInfo());
    }

    @Test
    public void recreatedDashboardStartsItsPageServerAgain() throws Exception {
        ServerSocketHttp first = main.httpServerThread;
        Wait.until(() -> first.getHttpServerSocket() != null && first.getHttpServerSocket().isBound());
        // The first server is captured before recreate, so its socket can be checked for closing
        // once the new activity's server has bound.
        controller.recreate();
        main = controller.get();
        Wait.until(() -> main.httpServerThread.getHttpServerSocket() != null && main.httpServerThread.getHttpServerSocket().isBound());
        assertTrue(first.getHttpServerSocket().isClosed());
    }

    @Test
    public void menuOpensSettingsAndHelp() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(ProgramSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_help);
        shown("DialogFragmentHelp");
    }

    @Test
    public void authorizationRefusesAWrongTaxIdAndTheLicenceServiceRefusesARightOne() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_authorize);
        DialogFragmentAuthorize authorize = shown("DialogFragmentAuthorize");
        AlertDialog dialog = (AlertDialog) authorize.getDialog();
        EditText taxId = dialog.findViewById(R.id.authorize_taxId_id);
        taxId.setText("1234567890");
        // Ten plain digits are refused by the dialog itself: the error sits on the field and the
        // dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.authorize_taxId_error), taxId.getError().toString());
        assertTrue(dialog.isShowing());

        taxId.setText("526-025-02-74");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dashed form gets past the field's check. The refusal then arrives later as a toast,
        // so the test polls for it, and the app is still in its free version afterwards.
        Wait.until(() -> main.getString(R.string.authorization_not_approved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(LibAndroid.version_free(main));
    }
}
