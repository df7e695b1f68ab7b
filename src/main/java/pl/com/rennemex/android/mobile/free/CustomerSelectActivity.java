/*
 * Lists stored customers from the content provider and lets the user pick one, search by name or
 * VAT id, or add a new one through CustomerEditActivity. Text typed in either search box becomes a
 * LIKE filter, and the list loader is restarted. When the loader finishes, its cursor is swapped
 * into a lazily created CustomerCursorAdapter. A customer returned by the edit screen is inserted
 * by a background content task, whose broadcast, received only while resumed, reloads the list or
 * reports failure. finish() always returns the chosen customer XML under SELECTED_CUST_TAG, with
 * the shared cancelRequested flag choosing the result code.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;

public class CustomerSelectActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
  public static final int REQUEST_CUSTOMER_INSERT = 1;
  /**
   * Task code passed to the insert task and matched in the broadcast callbacks to recognise its
   * outcome.
   */
  static final int CONTENT_CUSTOMER_INSERT = 2001;
  public static final String SELECTION_TITLE_TAG = "SELECTION_TITLE_XML";
  CustomerCursorAdapter customAdapter;
  private ViewHolder holder = null;
  private final  Context context = this;
  private String customerXML;
  private boolean cancelRequested = false;
  Menu optionMenu = null;
  protected final BroadcastReceiverContentProviderTask contentProviderTaskBroadcastReceiver = new BroadcastReceiverContentProviderTask() {
    @Override public void onCompleted(int taskCode) {
      if (taskCode == CONTENT_CUSTOMER_INSERT) {
        // A null constraint clears the filter, so after an insert the whole list is reloaded.
        refreshDatasetCursor(null);
        }
      }
    @Override public void onFailure(int codeId, final String failureMessage) {
      switch (codeId) {
        case CONTENT_CUSTOMER_INSERT: {
          // Set so that a finish() after a failed insert reports RESULT_CANCELED.
          cancelRequested = true;
          DialogFragmentInfo contentProviderFailureDialog = new DialogFragmentInfo() {
            @Override public int getTitleInfo() {
              return R.string.error_sqlite_sql;
              }
            @Override public String getMessageInfo() {
              return failureMessage;
              }
            };
          contentProviderFailureDialog.show(getFragmentManager(), "DialogFragmentInfo");
          }
        break;
        }
      }
    };

  private class ViewHolder {
    ListView listView;
    EditText listViewSearchName = null;
    EditText listViewSearchVATID = null;
    }

  /**
   * Chooses the column the filter applies to: true for the upper-cased name, false for the VAT id.
   */
  boolean nameFilter = false;
  /**
   * Null means no filtering. Otherwise it is a LIKE pattern such as "%ab%".
   */
  String filter = null;
  LoaderManager loadermanager;
  private static final String tag_filter = "customer_filter";

  /**
   * The request code is not checked. Any successful result carrying customer XML is inserted as a
   * new row.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // See which child activity is calling us back.
    if (resultCode == Activity.RESULT_OK && data != null) {
      if (data.hasExtra(CustomerClass.XML_TAG)) {
        Toast.makeText(context, R.string.invoice_customer_select_ok, Toast.LENGTH_SHORT).show();
        final CustomerClass customer = new CustomerClass(context,data.getExtras().getString(CustomerClass.XML_TAG));
        new ContentProviderTask(context, CONTENT_CUSTOMER_INSERT, getFragmentManager(), getString(R.string.customer_insertion)) {
          @Override
          public void task() {
            ContentValues values = new ContentValues();
            values.put("cust_xml", customer.toXML());
            values.put("cust_name", customer.getName());
            // An upper-cased copy of the name is stored so that sorting and name search can ignore
            // case, since onCreateLoader upper-cases the pattern as well.
            values.put("cust_name_upper", customer.getName().toUpperCase(Locale.getDefault()));
            values.put("cust_vat_id", customer.getVatNo());
            values.put("cust_modified", LibJava.getTimeNowAsString());
            getContentResolver().insert(InvoiceContentProvider.TABLE_CUSTOMER_URI, values);
            // Kept so that a later finish() not routed through the menu, such as back, returns the
            // inserted customer. Each menu action first resets it.
            customerXML = customer.toXML();
            }
          }.execute();
        }
      }
    super.onActivityResult(requestCode, resultCode, data);
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.customer_select, menu);
    optionMenu = menu;
    return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    boolean result = true;
    // Each action starts from an empty selection and a non-cancel state. Only the cancel branch
    // sets the flag again.
    customerXML = "";
    cancelRequested = false;
    switch (id) {
      case R.id.btn_customer_insert_select_ok:
        Toast.makeText(this, R.string.action_customer_insert, Toast.LENGTH_SHORT).show();
        // An empty XML extra makes the edit screen start from a blank customer. Its result arrives
        // in onActivityResult.
        startActivityForResult(new Intent(context, CustomerEditActivity.class)
            .putExtra(CustomerClass.XML_TAG, "")
            .putExtra(CustomerEditActivity.EDIT_MODE, getString(R.string.action_customer_insert_condensed))
          , REQUEST_CUSTOMER_INSERT);
        break;
      case R.id.btn_customer_select_ok:
        Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
        // With no cursor, or a selection position the cursor cannot move to (for example -1), this
        // finishes with RESULT_OK and an empty customerXML.
        if (cursor != null && cursor.moveToPosition(customAdapter.getSelected())) {
          Toast.makeText(context, R.string.invoice_customer_select_ok, Toast.LENGTH_SHORT).show();
          final CustomerClass customer = new CustomerClass(context, cursor.getString(cursor.getColumnIndex("cust_xml")));
          // The row's _id is written into the customer, so the caller receives the database id
          // along with the stored XML.
          customer.setId(cursor.getString(cursor.getColumnIndex("_id")));
          customerXML = customer.toXML();
          }
        finish();
        break;
      case R.id.btn_customer_select_cancel:
        cancelRequested = true;
        Toast.makeText(context, R.string.invoice_customer_select_cancel, Toast.LENGTH_SHORT).show();
        finish();
        break;
      default:
        result = super.onOptionsItemSelected(item);
      }
    return result;
    }

  @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
    // Only the filter pattern is saved. It is restored in onCreate before initLoader, so the first
    // query already uses it.
    outState.putString(tag_filter, filter);
    super.onSaveInstanceState(outState);
    }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      filter = savedInstanceState.getString(tag_filter);
      }
    setContentView(R.layout.customer_selection);
    Intent in = getIntent();
    if (in.hasExtra(SELECTION_TITLE_TAG)) {
      TextView title = findViewById(R.id.action_bar_title_id);
      title.setText(in.getExtras().getString(SELECTION_TITLE_TAG));
      }
    holder = new ViewHolder();
    holder.listView = findViewById(R.id.customer_select_list_id);
    holder.listViewSearchName = findViewById(R.id.search_name_id);
    holder.listViewSearchVATID = findViewById(R.id.search_vatid_id);
    holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (customAdapter != null) {
          customAdapter.setSelected(position);
          }
        }
      });
    holder.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        // long click selects the item and confirms the selection
        if (optionMenu != null) {
          if (customAdapter != null) {
            customAdapter.setSelected(pos);
            }
          optionMenu.performIdentifierAction(R.id.btn_customer_select_ok, 0);
          }
        return true;
        }
      });
    holder.listViewSearchName.addTextChangedListener(new MyTextWatcher() {
      @Override public void onAfterTextChanged(Editable s) {
        // Each search box sets which column the next query filters. Typing in either one replaces
        // the previous filter.
        nameFilter = true;
        refreshDatasetCursor(s);
        }
      });
    holder.listViewSearchVATID.addTextChangedListener(new MyTextWatcher() {
      @Override public void onAfterTextChanged(Editable s) {
        nameFilter = false;
        refreshDatasetCursor(s);
        }
      });
    findViewById(R.id.customer_selection_id).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent ev) {
        Android.hideSoftKeyboard(getWindow().getDecorView());
        // Returning false lets the touch continue to child views after the keyboard is hidden.
        return false;
        }
      });
    loadermanager = getLoaderManager();
    // Loader id 1 is the same id that refreshDatasetCursor restarts, so each restart replaces this
    // loader's query.
    loadermanager.initLoader(1, null, this);
    }

  private void refreshDatasetCursor(Editable constraint) {
    // Trims the text and wraps it for a substring match, so "  ab " becomes "%ab%". Null or blank
    // text clears the filter.
    String s = constraint == null ? "" : constraint.toString().trim();
    filter = s.isEmpty() ? null : "%"+s+"%";
    loadermanager.restartLoader(1,null,CustomerSelectActivity.this);
    }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // No filter lists every customer sorted by upper-cased name. A name filter upper-cases the
    // pattern, so "%ab%" matches against "%AB%". A VAT filter uses the pattern as typed and sorts
    // by VAT id.
    return filter == null ?
        new CursorLoader(this,InvoiceContentProvider.TABLE_CUSTOMER_URI, null, null, null, "cust_name_upper")
      : (nameFilter ?
        new CursorLoader(this,InvoiceContentProvider.TABLE_CUSTOMER_URI, null, "cust_name_upper like ?", new String[]{filter.toUpperCase(Locale.getDefault())}, "cust_name_upper")
        :
        new CursorLoader(this,InvoiceContentProvider.TABLE_CUSTOMER_URI, null, "cust_vat_id like ?", new String[]{filter}, "cust_vat_id")
        );
    }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // The adapter is created on the first completed load and starts without a cursor. The loader's
    // cursor is then swapped in.
    if (customAdapter == null) {
      customAdapter = new CustomerCursorAdapter(this, null, 0);
      holder.listView.setAdapter(customAdapter);
      }
    if (data!=null) {
      customAdapter.swapCursor(data);
      }
    }

  @Override public void onLoaderReset(Loader<Cursor> loader) {
    // Detaches the cursor the loader is about to release, so the list stops reading it.
    if (customAdapter != null) {
      customAdapter.swapCursor(null);
      }
    }

  @Override
  protected void onResume() {
    // One receiver is registered for the completed, cancelled and failure actions. The single
    // unregister in onPause removes all three.
    registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.COMPLETED));
    registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.CANCELLED));
    registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.FAILURE));
    super.onResume();
    }

  @Override
  protected void onPause() {
    unregisterReceiver(contentProviderTaskBroadcastReceiver);
    super.onPause();
    }

  @Override
  public void finish() {
    Android.hideSoftKeyboard(getWindow().getDecorView());
    // customerXML may be empty, or null if no menu action or insert has run, yet it is attached on
    // every exit, including cancel.
    setResult((cancelRequested ? RESULT_CANCELED : RESULT_OK), new Intent().putExtra(CustomerClass.SELECTED_CUST_TAG, customerXML));
    super.finish();
    }

  }
