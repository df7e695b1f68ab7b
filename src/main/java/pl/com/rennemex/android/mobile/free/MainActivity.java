/*
 * Dashboard activity for the app. It picks the free or full layout from the free-version flag,
 * warns when no seller is set, runs data migration behind a progress dialog, and starts the HTTP
 * server on a fixed port. Buttons and menu items open the dictionary screens and dialogs; in the
 * free version the interface button shows a notice instead. A receiver is registered in onResume
 * and removed in onPause. An approved authorization clears the free flag, stores the VAT number
 * and recreates the activity, so onDestroy closes the old server socket and onCreate starts a new
 * server.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.dgcs.Commons;
import pl.com.rennemex.socket.ServerSocketHttp;

public class MainActivity extends Activity {
    /**
     * Static and set to the current instance in onCreate; button and menu handlers use it to start
     * activities and read preferences.
     */
    static Context                        context                   = null;
    DialogFragmentInfo                    info                      = null;
    ServerSocketHttp                      httpServerThread          = null;
    DialogMigration                       dm;
    protected final BroadcastReceiver     mainActivityReceiver      = new BroadcastReceiver() {
                                              @Override
                                              public void onReceive(Context context, Intent intent) {
                                                  if (intent != null && intent.getAction() != null) {
                                                      // Any other action that reaches the receiver is
                                                      // treated as a denial, and with the filters from
                                                      // onResume that means only "NIP DENIED".
                                                      if (intent.getAction().equals("NIP APPROVED")) {
                                                          Toast.makeText(context, getString(R.string.authorization_approved), Toast.LENGTH_LONG).show();
                                                          // Once this is false, LibAndroid.version_free
                                                          // returns false, so the recreated dashboard loads
                                                          // the full layout and starts the server in full
                                                          // mode.
                                                          Android.storage(context).edit().putBoolean(context.getString(R.string.version_free_key), Boolean.FALSE).apply();
                                                          Android.storage(context).edit().putString(context.getString(R.string.seller_vat_no_key), intent.getStringExtra("AUTHORIZED NIP")).apply();
                                                          // Recreating reloads the layout and the options
                                                          // menu, which hides the authorize item.
                                                          recreate();
                                                      } else {
                                                          Toast.makeText(context, getString(R.string.authorization_not_approved), Toast.LENGTH_LONG).show();
                                                      }
                                                  }
                                              }
                                          };

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_documents:
                Toast.makeText(this, R.string.document_dictionary, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(context, DocumentActivity.class));
                break;
            case R.id.btn_store_dictionary:
                Toast.makeText(this, R.string.store_dictionary, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(context, ProductActivity.class));
                break;
            case R.id.btn_customer_dictionary:
                Toast.makeText(this, R.string.customer_dictionary, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(context, CustomerActivity.class));
                break;
            case R.id.btn_reports:
                new DialogReportLauncher().show(getFragmentManager(), "DialogFragmentReportLauncher");
                break;
            case R.id.btn_interface:
                if (LibAndroid.version_free(context)) {
                    DialogInfoClass notice = new DialogInfoClass();
                    notice.setTitle(R.string.app_name_version_free);
                    // getVersionFreeCounter returns 0 on every tenth press, and that press shows
                    // the longer notice instead of the usual one.
                    notice.setMessage(getString((LibAndroid.getVersionFreeCounter(context) == 0)?R.string.app_free_annoying:R.string.app_free_interface_off));
                    notice.show(getFragmentManager(), "DialogFragmentInfo");
                } else {
                    new DialogFragmentInterface().show(getFragmentManager(), "DialogFragmentInterface"); }
                break;
            case R.id.btn_app_info:
                new DialogFragmentAbout().show(getFragmentManager(), "DialogFragmentAbout");
                break;
            default:
                Toast.makeText(this, R.string.under_construction, Toast.LENGTH_SHORT).show();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        if (httpServerThread != null) httpServerThread = null;


        if (LibAndroid.version_free(context)) {
            setContentView(R.layout.app_dashboard_free);
        } else {
            setContentView(R.layout.app_dashboard);
        }

        //
        // Display a warning message if seller is not known
        //
        if (DocumentSettings.getSellerName(context).isEmpty()) {
            DialogInfoClass notice = new DialogInfoClass();
            notice.setTitle(R.string.seller_is_not_setup_title);
            notice.setMessage(getString(R.string.seller_is_not_setup_message));
            notice.show(getFragmentManager(), "DialogFragmentInfo");
        }


        // Show dialog with progress bar
        dm = new DialogMigration();
        // The dialog is shown before the task starts so that DataMigration can report progress to
        // it from the first step.
        dm.show(getFragmentManager(), "DM");
        new DataMigration(context, dm).execute(getContentResolver());

        // The free flag is read again here, so after an authorization the recreated activity
        // starts its server in the new mode.
        httpServerThread = new MobileHttpServer(context, LibAndroid.version_free(context), Commons.MobileInvoiceServerPort);
        httpServerThread.start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The authorize item appears only while the free version is active.
        menu.findItem(R.id.action_authorize).setVisible(LibAndroid.version_free(context));
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_authorize:
                Toast.makeText(context, R.string.action_authorize, Toast.LENGTH_SHORT).show();
                DialogFragmentAuthorize d = new DialogFragmentAuthorize();
                d.show(getFragmentManager(), "DialogFragmentAuthorize");
                break;
            case R.id.action_settings:
                Toast.makeText(context, R.string.action_settings, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(context, ProgramSettingsActivity.class));
                break;
            case R.id.action_help:
                Toast.makeText(context,R.string.action_help_message,Toast.LENGTH_SHORT).show();
                new DialogFragmentHelp().show(getFragmentManager(), "DialogFragmentHelp");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Drops any info dialog held in info before the activity loses the foreground.
        if (info != null) info.dismiss();
        info = null;
        // A single unregister removes both registrations made in onResume, so the pairing with
        // onResume must be kept or the second unregister throws.
        context.unregisterReceiver(mainActivityReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A recreated dashboard starts its own server on the same port.
        if (httpServerThread != null && httpServerThread.getHttpServerSocket() != null) {
            try {
                httpServerThread.getHttpServerSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once for each action, and each registration has its own
        // filter.
        context.registerReceiver(mainActivityReceiver, new IntentFilter("NIP APPROVED"));
        context.registerReceiver(mainActivityReceiver, new IntentFilter("NIP DENIED"));
    }
}
