/*
 * Shows the customer table from InvoiceContentProvider in a list. The list loads through a
 * CursorLoader with id 1 and can be narrowed by one of two search fields. Typing sets filter and
 * nameFilter and restarts the loader. onCreateLoader then picks the query, and onLoadFinished
 * swaps the cursor into an adapter it creates on first use. Taps select a row; swipes, long
 * presses and menu items act on the selected row. Insert and edit go through CustomerEditActivity
 * and return customer XML, which a ContentProviderTask writes to the provider. The receiver
 * registered in onResume then reloads the list or shows the failure.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import pl.com.rennemex.android.GestureListViewActivity;
import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;
import pl.com.rennemex.android.dgcs.RecordPreviewDialogFragment;

public class CustomerActivity extends GestureListViewActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult to tell an
	 * insert result from an edit result.
	 */
	private static final int REQUEST_CODE_INSERT = 1;
	private static final int REQUEST_CODE_EDIT = 2;
	/**
	 * Task codes handed to ContentProviderTask; the receiver below gets them back as taskCode but
	 * does not branch on them.
	 */
	static final int CONTENT_CUSTOMER_INSERT = 1001;
	static final int CONTENT_CUSTOMER_EDIT = 1002;
	static final int CONTENT_CUSTOMER_DELETE = 1003;
	/**
	 * Bundle key under which the current LIKE pattern survives re-creation of the activity.
	 */
	private final static String tag_filter = "customer_filter";
	Context context;
	LoaderManager loadermanager;
	/**
	 * Created on the first onLoadFinished, so it is null until the first load returns; each action
	 * method checks for that before reading a cursor.
	 */
	CustomerCursorAdapter customAdapter = null;

	@Override
	public ListView getListView()
	{
		// holder is set in onCreate, so this returns null if asked for before then.
		return holder.listView;
	}

	/**
	 * Holds the list and both search fields, looked up once in onCreate.
	 */
	private class ViewHolder
	{
		ListView listView;
		EditText listViewSearchName = null;
		EditText listViewSearchVATID = null;
	}

	/**
	 * Marks the row that edit, delete and preview later read through getSelected; does nothing
	 * before the adapter exists.
	 */
	private void setPosition(int position)
	{
		if (customAdapter != null)
		{
			customAdapter.setSelected(position);
		}
	}

	@Override
	public void onListItemClickListener(ListAdapter adapter, int position)
	{
		setPosition(position);
	}

	@Override
	public void onListItemSwipeListener(boolean isRight, int position)
	{
		// The touched row is selected first so the action reads the right position; a right swipe
		// previews it and a left swipe asks to delete it.
		setPosition(position);
		if (isRight)
			onClickPreview();
		else
			onClickDelete();
	}

	@Override
	public void onListItemLongClickListener(ListAdapter adapter, int position)
	{
		// A long press opens the editor for the pressed row.
		setPosition(position);
		onClickEdit();
	}


	// -------- menu --------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Ids not handled here go to the superclass, and its answer is returned.
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.btn_customer_insert:
				onClickInsert();
				break;
			case R.id.btn_customer_edit:
				onClickEdit();
				break;
			case R.id.btn_customer_preview:
				onClickPreview();
				break;
			case R.id.btn_customer_delete:
				onClickDelete();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.dictionary_customer_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// ---------------------------

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		// Only filter is saved; onCreate reads it back before the loader is created, so the first
		// query already uses it.
		outState.putString(tag_filter, filter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Search state shared by the text watchers, refreshDatasetCursor and onCreateLoader: filter is
	 * a SQL LIKE pattern, or null for no filter, and nameFilter picks the column it applies to.
	 */
	ViewHolder holder = null;
	boolean nameFilter = false;
	String filter = null;

	private void refreshDatasetCursor(Editable editable)
	{
		// A null editable counts as empty, so the completion receiver's call clears the filter.
		// For example, "  ab " becomes "%ab%", which matches any value containing ab; blank text
		// sets filter to null and lists every customer.
		String str = (editable == null ? "" : editable.toString().trim());
		filter = (str.isEmpty() ? null : "%" + str + "%");

		// restartLoader drops the old loader and calls onCreateLoader again, so the new filter
		// takes effect; initLoader would keep the existing query.
		loadermanager.restartLoader(1, null, this);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// With no filter, every customer is listed, sorted by upper-cased name. A name filter is
		// upper-cased in the default locale and matched against cust_name_upper, so case is
		// ignored. A VAT filter is matched against cust_vat_id as typed and sorts by it. The
		// pattern goes in as a selection argument, not as SQL text.
		return filter == null
				? new CursorLoader(
				this,
				InvoiceContentProvider.TABLE_CUSTOMER_URI,
				null,
				null,
				null,
				"cust_name_upper")
				: (nameFilter)
				? new CursorLoader(
				this,
				InvoiceContentProvider.TABLE_CUSTOMER_URI,
				null,
				"cust_name_upper like ?",
				new String[]{filter.toUpperCase(Locale.getDefault())},
				"cust_name_upper")
				: new CursorLoader(
				this,
				InvoiceContentProvider.TABLE_CUSTOMER_URI,
				null,
				"cust_vat_id like ?",
				new String[]{filter},
				"cust_vat_id");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The adapter starts with no cursor and is attached to the list once; later loads only
		// swap cursors.
		if (customAdapter == null)
		{
			customAdapter = new CustomerCursorAdapter(context, null, 0);
			holder.listView.setAdapter(customAdapter);
		}

		if (cursor != null)
		{
			// swapCursor hands back the old cursor without closing it; the loader owns and closes
			// the cursors it delivers.
			customAdapter.swapCursor(cursor);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The loader is about to close its cursor, so the adapter drops its reference first.
		if (customAdapter != null) customAdapter.swapCursor(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for the anonymous listeners and tasks below, where this would mean the inner
		// object.
		context = this;

		// Restored before initLoader so the first query uses the saved pattern.
		if (savedInstanceState != null)
		{
			filter = savedInstanceState.getString(tag_filter);
		}

		setContentView(R.layout.customer_dict_layout);

		TextView textView = findViewById(R.id.action_bar_title_id);
		textView.setText(getText(R.string.customer_dictionary));

		holder = new ViewHolder();

		holder.listView = findViewById(R.id.customer_table_list_id);

		holder.listViewSearchName = findViewById(R.id.search_name_id);
		holder.listViewSearchVATID = findViewById(R.id.search_vatid_id);

		// Each field sets nameFilter to its own column before reloading, so the field edited last
		// decides the query and the other field's text is ignored.
		holder.listViewSearchName.addTextChangedListener(new MyTextWatcher()
		{
			@Override
			public void onAfterTextChanged(Editable editable)
			{
				nameFilter = true;
				refreshDatasetCursor(editable);
			}
		});

		holder.listViewSearchVATID.addTextChangedListener(new MyTextWatcher()
		{
			@Override
			public void onAfterTextChanged(Editable editable)
			{
				nameFilter = false;
				refreshDatasetCursor(editable);
			}
		});

		// Touching the table hides the keyboard; returning false lets the list still get the
		// touch.
		findViewById(R.id.customer_table_id).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				Android.hideSoftKeyboard(getWindow().getDecorView());
				return false;
			}
		});

		//############## Creation of Loader

		loadermanager = getLoaderManager();
		// Same id 1 that refreshDatasetCursor restarts; after a configuration change initLoader
		// reconnects to the existing loader and its last cursor instead of querying again.
		loadermanager.initLoader(1, null, this);

		//############## version FREE
		if (LibAndroid.version_free(context))
		{
			// The info dialog appears only when the free-version counter reads zero.
			if (LibAndroid.getVersionFreeCounter(context) == 0)
			{
				DialogFragmentInfo infoDialog = new FreeInfo();
				infoDialog.show(getFragmentManager(), "DialogFragmentInfo");
			}
		}
	} // OnCreate

	@Override
	protected void onResume()
	{
		// One receiver takes all three task outcomes. It is registered while the activity is in
		// front and unregistered in onPause, so outcomes broadcast while paused are not handled.
		this.registerReceiver(contentProviderTaskBroadcastReceiver,
				new IntentFilter(ContentProviderTask.COMPLETED));
		this.registerReceiver(contentProviderTaskBroadcastReceiver,
				new IntentFilter(ContentProviderTask.CANCELLED));
		this.registerReceiver(contentProviderTaskBroadcastReceiver,
				new IntentFilter(ContentProviderTask.FAILURE));
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		this.unregisterReceiver(contentProviderTaskBroadcastReceiver);
		// Closes the delete dialog so it does not stay over a paused activity.
		alertDialogDismiss();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Cancelled results and results without a customer XML change nothing.
		if (resultCode == RESULT_OK)
		{
			if (data != null && data.hasExtra(CustomerClass.XML_TAG))
			{
				// Parsed once and final so the task bodies below can read it.
				final CustomerClass customer = new CustomerClass(context, data.getExtras().getString(CustomerClass.XML_TAG));

				switch (requestCode)
				{
					case REQUEST_CODE_INSERT:
						new ContentProviderTask(context, CONTENT_CUSTOMER_INSERT, getFragmentManager(), getString(R.string.customer_insertion))
						{
							@Override
							public void task()
							{
								// cust_name_upper is stored beside cust_name so the name search
								// and sort compare upper-case text; the edit branch writes the
								// same five columns, and both must change together.
								ContentValues values = new ContentValues();

								values.put("cust_xml", customer.toXML());
								values.put("cust_name", customer.getName());
								values.put("cust_name_upper", customer.getName().toUpperCase(Locale.getDefault()));
								values.put("cust_vat_id", customer.getVatNo());
								values.put("cust_modified", LibJava.getTimeNowAsString());

								// Runs inside task() when ContentProviderTask executes; the
								// outcome comes back through the broadcast receiver, not through a
								// return value.
								getContentResolver().insert(InvoiceContentProvider.TABLE_CUSTOMER_URI, values);
							}
						}.execute();


						break;


					case REQUEST_CODE_EDIT:
						new ContentProviderTask(context, CONTENT_CUSTOMER_EDIT, getFragmentManager(), getString(R.string.store_item_updating))
						{
							@Override
							public void task()
							{
								ContentValues values = new ContentValues();

								values.put("cust_xml", customer.toXML());
								values.put("cust_name", customer.getName());
								values.put("cust_name_upper", customer.getName().toUpperCase(Locale.getDefault()));
								values.put("cust_vat_id", customer.getVatNo());
								values.put("cust_modified", LibJava.getTimeNowAsString());

								// Updates only the row whose _id came back as CustomerId;
								// onClickEdit put that id into the XML before starting the editor.
								getContentResolver().update(InvoiceContentProvider.TABLE_CUSTOMER_URI,
										values,
										"_id=?",
										new String[]{customer.getId()});

							}

						}.execute();

						break;
				}
			} // data != null
		} // resultCode = OK

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onClickInsert()
	{
		Toast.makeText(this, R.string.action_customer_insert, Toast.LENGTH_SHORT).show();

		// An empty XML string makes CustomerClass start with every field empty.
		startActivityForResult(
				new Intent(context, CustomerEditActivity.class)
						.putExtra(CustomerClass.XML_TAG, "")
						.putExtra(CustomerEditActivity.EDIT_MODE, getString(R.string.action_customer_insert_condensed)),
				REQUEST_CODE_INSERT
		);
	}

	private void onClickEdit()
	{
		Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();

		// Nothing happens unless the adapter has a cursor and the selected position lies inside
		// it.
		if (cursor != null && cursor.moveToPosition(customAdapter.getSelected()))
		{
			Toast.makeText(context, R.string.action_customer_edit, Toast.LENGTH_SHORT).show();

			// The whole record is rebuilt from cust_xml; the other columns are written from the
			// same object when it is saved.
			CustomerClass customer = new CustomerClass(context, cursor.getString(cursor.getColumnIndex("cust_xml")));
			customer.setId(cursor.getString(cursor.getColumnIndex("_id"))); // pass the record id to the editor

			startActivityForResult(
					new Intent(context, CustomerEditActivity.class)
							.putExtra(CustomerClass.XML_TAG, customer.toXML())
							.putExtra(CustomerEditActivity.EDIT_MODE, getString(R.string.action_customer_edit_condensed)),
					REQUEST_CODE_EDIT
			);
		}
	}

	AlertDialog deleteAlertDialog = null;

	/**
	 * Can be called with no dialog open; clearing the field makes a later call do nothing.
	 */
	private void alertDialogDismiss()
	{
		if (deleteAlertDialog != null)
			deleteAlertDialog.dismiss();

		deleteAlertDialog = null;
	}

	private void onClickDelete()
	{
		Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();

		if (cursor != null && cursor.moveToPosition(customAdapter.getSelected()))
		{
			final CustomerClass customer
					= new CustomerClass(context, cursor.getString(cursor.getColumnIndex("cust_xml")));

			// Read now, while the cursor stands on the row, because the button is pressed later,
			// after the cursor may have moved or been swapped.
			final long recordId = cursor.getLong(cursor.getColumnIndex("_id"));

			View deleteView = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);

			TextView textTitle = deleteView.findViewById(R.id.dialog_title_delete_id);
			textTitle.setText(R.string.action_customer_delete);

			TextView textMessage = deleteView.findViewById(R.id.dialog_delete_message_id);
			// Name and VAT id on two lines; trim removes the trailing newline when the VAT id is
			// empty.
			textMessage.setText(String.format("%s\n%s", customer.getName(), customer.getVatNo()).trim());

			deleteView.findViewById(R.id.btn_delete_negative_id).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alertDialogDismiss();
				}
			});

			// the dialog is dismissed once the task reports completion
			deleteView.findViewById(R.id.btn_delete_positive_id).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog stays open while the task runs; besides the receiver, only the
					// cancel button or onPause closes it.
					new ContentProviderTask(context, CONTENT_CUSTOMER_DELETE, getFragmentManager(), getString(R.string.customer_deletion))
					{
						@Override
						public void task()
						{
							getContentResolver().delete(InvoiceContentProvider.TABLE_CUSTOMER_URI,
									"_id=?",
									new String[]{Long.toString(recordId)});
						}
					}.execute();
				}
			});

			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setView(deleteView);

			deleteAlertDialog = dialog.create();
			deleteAlertDialog.show();
		}
	}

	private void onClickPreview()
	{
		Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();

		// Preview needs only the XML record, not the row id.
		if (cursor != null && cursor.moveToPosition(customAdapter.getSelected()))
		{
			CustomerPreview customerPreview = new CustomerPreview();
			customerPreview.setCustomer(new CustomerClass(context, cursor.getString(cursor.getColumnIndex("cust_xml"))));
			customerPreview.show(getFragmentManager(), "RecordPreviewDialogFragment");
		}

	}

	//---

	public static class CustomerPreview extends RecordPreviewDialogFragment
	{
		/**
		 * Must be set before show, since setViewFields and getTitle read it.
		 */
		private CustomerClass customer;

		public void setCustomer(CustomerClass customer)
		{
			this.customer = customer;
		}

		public int getViewID() { return R.layout.preview_customer_layout; }

		public int getTitleID() { return R.id.dialog_title_customer_id; }

		/**
		 * Uses the same id list as the editor; ids not present in the preview layout are skipped
		 * by setEditFields.
		 */
		public void setViewFields(View view) { customer.setEditFields(view, customer.recordFieldIDs); }

		public String getTitle() { return customer.getName(); }
	}

	public static class FreeInfo extends DialogFragmentInfo
	{
			public int getTitleInfo()
			{
				return R.string.app_name_version_free;
			}

			public String getMessageInfo()
			{
				return getString(R.string.app_free_annoying);
			}
	}

// === HANDLE ASYNCTASKS RESULTS  ===
	protected final BroadcastReceiverContentProviderTask contentProviderTaskBroadcastReceiver
			= new BroadcastReceiverContentProviderTask()
	{
		// Any completed task (insert, edit or delete) closes the delete dialog and reloads the
		// list with the filter cleared.
		@Override public void onCompleted(int taskCode)
		{
			alertDialogDismiss();
			refreshDatasetCursor(null);
		}
		@Override public void onFailure(int taskCode, String failureMessage)
		{
			// Shows the message reported by the task under the SQL error title.
			DialogFragmentInfo dialog
					= new DialogFragmentInfo()
			{
				@Override public int getTitleInfo() { return R.string.error_sqlite_sql; }

				@Override public String getMessageInfo() { return failureMessage; }
			};
			dialog .show(getFragmentManager(), "DialogFragmentInfo");
		}
	};
//=======================================================================


} // CustomerActivity
