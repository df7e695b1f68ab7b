/*
 * Edits one customer record held as XML in the launching intent. It copies the fields into the
 * form, caps each field's length and revalidates a field on every text change. On the OK menu
 * action it rebuilds the customer from the form and serialises it. It then either finishes at once
 * or, if validation reports problems, asks the user to confirm. finish() turns the shared
 * cancelRequested and xml fields into the activity result, so both must be set before it runs.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.rennemex.android.InputFilterSingular;
import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.MyTextWatcher;

public class CustomerEditActivity extends Activity {
  private String recordID;
  /**
   * Starts as true so that any exit not passing through an OK path, such as back, reports
   * RESULT_CANCELED.
   */
  boolean cancelRequested = true;
  final Context context = this;
  /**
   * Serialised customer that will go back to the caller. While it is null, the result carries no
   * data intent.
   */
  String xml = null;
  AlertDialog confirmationAlertDialog = null;
  public static final String EDIT_MODE  = "EDIT_MODE";

  /**
   * Also called from onPause, so the dialog is never left showing over a paused activity. Safe to
   * call when no dialog is open.
   */
  private void dismissConfirmationAlertDialog() {
    if (confirmationAlertDialog != null) {
      confirmationAlertDialog.dismiss();
      }
    confirmationAlertDialog = null;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Reset on every menu action so no XML from an earlier attempt leaks into the result. The
    // cancel flag is cleared only where the OK branch finishes.
    xml = null;
    // The OK action does nothing when there is no window, leaving xml null and the activity open.
    if (item.getItemId() == R.id.btn_customer_amend_ok) {
      if (getWindow() != null) {
        Android.hideSoftKeyboard(getWindow().getDecorView());
        // Starts from the original intent XML, so values that are not form fields survive. The
        // visible fields then overwrite it, and the record id captured in onCreate is restored.
        CustomerClass customer = new CustomerClass(context, getIntent().hasExtra(CustomerClass.XML_TAG) ? getIntent().getStringExtra(CustomerClass.XML_TAG) : "");
        customer.setRecordFields(getWindow().getDecorView(), customer.recordFieldIDs);
        customer.setId(recordID);
        xml = customer.toXML();
        ArrayList<Integer> validation = customer.validation();
        // Any validation entry shows a confirmation dialog instead of finishing. The user may
        // still accept the record despite the reported problems.
        if (!validation.isEmpty()) {
          LayoutInflater li = LayoutInflater.from(context);
          View dialog_view  = li.inflate(R.layout.dialog_confirmation, null);
          ((TextView) dialog_view.findViewById(R.id.dialog_confirmation_message_id)).setText(LibAndroid.getValidationMessage(context, validation));
          dialog_view.findViewById(R.id.btn_confirmation_negative_id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              dismissConfirmationAlertDialog();
              // Declining keeps the user in the form and drops the built XML. A later back press
              // therefore returns no data.
              xml = null;
              }
            });
          dialog_view.findViewById(R.id.btn_confirmation_positive_id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              dismissConfirmationAlertDialog();
              // Accepting overrides the validation problems and finishes with RESULT_OK and the
              // XML built above.
              cancelRequested = false;
              finish();
              }
            });
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setView(dialog_view);
          confirmationAlertDialog = alertDialogBuilder.create();
          confirmationAlertDialog.show();
          }
        else {
          cancelRequested = false;
          finish();
          }
        }
      }
    else {
      // Any other menu action cancels. Because xml was reset above, the result carries no data.
      cancelRequested = true;
      finish();
      }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.dictionary_customer_amend, menu);
    return super.onCreateOptionsMenu(menu);
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reset so that a recreated activity again treats an exit without OK as a cancel.
    cancelRequested = true;
    setContentView(R.layout.customer_item_layout);
    Intent in = getIntent();
    TextView title = findViewById(R.id.action_bar_title_id);


    // With an EDIT_MODE extra "X" the title reads "<customer_dictionary> [ X ]". Without it, only
    // the dictionary name and a trailing space are shown.
    title.setText(String.format("%s %s", getString(R.string.customer_dictionary), (in.hasExtra(EDIT_MODE) ? "[ " + in.getStringExtra(EDIT_MODE) + " ]" : "")));


    final CustomerClass customer = new CustomerClass(context,in.hasExtra(CustomerClass.XML_TAG) ? in.getStringExtra(CustomerClass.XML_TAG) : "");
    // Kept so that the OK action can put the same id back onto the rebuilt customer.
    recordID = customer.getId();
    customer.setEditFields(getWindow().getDecorView(), customer.recordFieldIDs);
    ((EditText) findViewById(R.id.customer_vatNo_id)).setFilters(new InputFilter[] {new InputFilter.AllCaps(),new InputFilter.LengthFilter(20)});
    ((EditText) findViewById(R.id.customer_postCode_id)).setFilters(new InputFilter[] {new InputFilterSingular('-'),new InputFilter.LengthFilter(10)});
    ((EditText) findViewById(R.id.customer_name_id)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
    ((EditText) findViewById(R.id.customer_notes_id)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
    ((EditText) findViewById(R.id.customer_address_1_id)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
    ((EditText) findViewById(R.id.customer_address_2_id)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
    ((EditText) findViewById(R.id.customer_eMail_id)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
    ((EditText) findViewById(R.id.customer_telephoneNo_id)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
    ((EditText) findViewById(R.id.customer_mobileNo_id)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
    // Walks every record field id. Ids with no view found are skipped, and each remaining field
    // gets a watcher bound to its own id.
    for (int i=0; i<customer.recordFieldIDs.length; i++) {
      // A final copy, so each watcher's closure validates its own field and not the last index.
      final int id = customer.recordFieldIDs[i];
      EditText et = findViewById(customer.recordFieldIDs[i]);

      if (et != null) {
        // revalidate the field whenever its text changes
        et.addTextChangedListener(new MyTextWatcher() {
          @Override public void onAfterTextChanged(Editable s) {
            customer.editFieldValidation(getWindow().getDecorView(), id);
            }
          });

        }
      }
    }

  @Override
  protected void onPause() {
    dismissConfirmationAlertDialog();
    super.onPause();
    }

  @Override
  public void finish() {
    // The window check lets finish() run even when the window is already gone.
    if (getWindow() != null) {
      Android.hideSoftKeyboard(getWindow().getDecorView());
      }
    Toast.makeText(context, (cancelRequested ? R.string.action_customer_amend_cancel : R.string.action_customer_amend_ok), Toast.LENGTH_SHORT).show();
    // RESULT_OK comes only from the OK paths that cleared cancelRequested. The XML extra is
    // attached only when xml is non-null.
    setResult((cancelRequested ? RESULT_CANCELED : RESULT_OK), (xml == null ? null : new Intent().putExtra(CustomerClass.XML_TAG, xml)));
    super.finish();
    }
  }
