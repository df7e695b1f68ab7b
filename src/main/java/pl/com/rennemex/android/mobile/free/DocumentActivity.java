/*
 * Lists the documents that still need export and runs their insert, edit, preview and delete, with
 * a search on the document identifier. Gestures and menu items first move the adapter's selection
 * through setPosition, then call the same onClick methods, which read the selected row from the
 * adapter's cursor. Insert and edit pass the document to DocumentEditActivity through
 * DocumentSettings, not the intent, and onActivityResult reads it back from there. Saving and
 * deleting run as ContentProviderTask jobs. Their completion or failure comes back as a broadcast,
 * caught by the receiver registered between onResume and onPause, which reloads the list.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.GestureListViewActivity;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;

/**
 * Lists the documents not yet exported, filtered by number. A new document gets a row of type 500
 * at once, so the editor can store its items under that row's id; OK turns the row into the chosen
 * type, cancel removes it with its items.
 */
public class DocumentActivity extends GestureListViewActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Request codes tell onActivityResult what a non-OK result means: a new document's row is
	 * removed, an edited one gets its stored items back.
	 */
	private static final int REQUEST_CODE_INSERT = 1;
	private static final int REQUEST_CODE_EDIT = 2;
	/**
	 * Task codes passed to ContentProviderTask; the receiver below reacts the same way to either.
	 */
	static final int CONTENT_DOCUMENT_SAVE = 3001;
	static final int CONTENT_DOCUMENT_DELETE = 3003;
	/**
	 * Indexed by the position picked in the type dialog, so its order must follow
	 * R.array.doc_type_label: 0 gives bill of sale, 1 VAT invoice, 2 proforma.
	 */
	private static final int[] DOC_TYPES = {DocumentClass.DOC_TYPE_BILL_OF_SALE, DocumentClass.DOC_TYPE_VAT_INVOICE, DocumentClass.DOC_TYPE_PROFORMA};
	private final static String tag_filter = "document_filter";
	/**
	 * Hides rows of type 500 and rows exported after their last change; a row never exported, or
	 * changed at or after its export, stays listed.
	 */
	final static String selectClause = "(doc_type<>500) and ((doc_exported is null) or (doc_exported <= doc_modified))";
	final Context context = this;
	LoaderManager loadermanager;
	DocumentCursorAdapter customAdapter = null;
	ListView listView;
	/**
	 * LIKE pattern with % on both sides, or null for no filter; saved in onSaveInstanceState so it
	 * survives recreation.
	 */
	String filter = null;
	/**
	 * The open delete confirmation, kept so that its cancel button, a finished task or onPause can
	 * dismiss it.
	 */
	AlertDialog deleteAlertDialog = null;

	@Override
	public ListView getListView()
	{
		return listView;
	}

	/**
	 * The selection lives only in the adapter, so before the first load, while the adapter is
	 * null, a click selects nothing.
	 */
	private void setPosition(int position)
	{
		if (customAdapter != null)
			customAdapter.setSelected(position);
	}

	@Override
	public void onListItemClickListener(ListAdapter adapter, int position)
	{
		setPosition(position);
	}

	/**
	 * A right swipe previews the swiped row, a left swipe asks to delete it.
	 */
	@Override
	public void onListItemSwipeListener(boolean isRight, int position)
	{
		setPosition(position);
		if (isRight)
			onClickPreview();
		else
			onClickDelete();
	}

	@Override
	public void onListItemLongClickListener(ListAdapter adapter, int position)
	{
		setPosition(position);
		onClickEdit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.btn_document_insert:
				onClickInsert();
				return true;
			case R.id.btn_document_edit:
				onClickEdit();
				return true;
			case R.id.btn_document_preview:
				onClickPreview();
				return true;
			case R.id.btn_document_delete:
				onClickDelete();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.dictionary_document_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		outState.putString(tag_filter, filter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * For example, "  12 " becomes "%12%", while blank or null text gives null, so onCreateLoader
	 * builds the unfiltered query; restartLoader drops the old loader and calls onCreateLoader
	 * again.
	 */
	private void refreshCursor(Editable editable)
	{
		String str = (editable == null ? "" : editable.toString().trim());
		filter = (str.isEmpty() ? null : "%" + str + "%");
		loadermanager.restartLoader(1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The pattern is bound as the argument of doc_id LIKE ?, and both queries list the most
		// recently changed documents first.
		return filter == null
				? new CursorLoader(this, InvoiceContentProvider.TABLE_DOCUMENT_URI, null, selectClause, null, "doc_modified desc")
				: new CursorLoader(this, InvoiceContentProvider.TABLE_DOCUMENT_URI, null, selectClause + " and (doc_id like ?)", new String[]{filter}, "doc_modified desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The adapter is made on the first finished load and only then attached; until that
		// happens, edit, preview and delete find no adapter and do nothing.
		if (customAdapter == null)
		{
			customAdapter = new DocumentCursorAdapter(context, null, 0);
			listView.setAdapter(customAdapter);
		}
		if (cursor != null)
			customAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Lets go of the cursor the loader is about to close.
		if (customAdapter != null) customAdapter.swapCursor(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restored before initLoader below, so the first query already uses the saved filter.
		if (savedInstanceState != null)
			filter = savedInstanceState.getString(tag_filter);
		setContentView(R.layout.document_dict_layout);
		((TextView) findViewById(R.id.action_bar_title_id)).setText(R.string.document_dictionary);
		listView = findViewById(R.id.document_table_list_id);
		((EditText) findViewById(R.id.search_input_id)).addTextChangedListener(new MyTextWatcher()
		{
			@Override
			public void onAfterTextChanged(Editable editable)
			{
				refreshCursor(editable);
			}
		});
		// Touching the list area hides the keyboard; returning false lets the touch still reach
		// the list.
		findViewById(R.id.document_table_id).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				Android.hideSoftKeyboard(getWindow().getDecorView());
				return false;
			}
		});
		loadermanager = getLoaderManager();
		// Loader id 1 is the same id that refreshCursor restarts.
		loadermanager.initLoader(1, null, this);
	}

	@Override
	protected void onResume()
	{
		// One receiver is registered for both outcomes; the single unregisterReceiver in onPause
		// removes it from both filters.
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.COMPLETED));
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.FAILURE));
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		unregisterReceiver(contentProviderTaskBroadcastReceiver);
		// Also closes a delete dialog left open, so it does not outlive the paused screen.
		alertDialogDismiss();
		super.onPause();
	}

	private void onClickInsert()
	{
		// When the free limit is used up, only an info dialog appears and no row is created.
		if (LibAndroid.version_free_limit_exhausted(context))
		{
			DialogInfoClass info = new DialogInfoClass();
			info.setTitle(R.string.app_name_version_free);
			info.setMessage(getString(R.string.app_free_document_limit));
			info.show(getFragmentManager(), "DialogFragmentInfo");
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.doc_type)
				.setItems(R.array.doc_type_label, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						createDocument(DOC_TYPES[which]);
					}
				}).show();
	}

	/**
	 * Reserves the row and the next number of the type, then opens the editor on the new document.
	 */
	private void createDocument(int type)
	{
		Toast.makeText(context, R.string.action_document_insert, Toast.LENGTH_SHORT).show();
		ContentValues values = new ContentValues();
		// The row is inserted with the placeholder type DOC_TYPE_STOCKTAKING, not the chosen type;
		// the chosen type is written only on OK in onActivityResult, and a cancel deletes this row
		// by the id parsed from the returned URI.
		values.put("doc_type", DocumentClass.DOC_TYPE_STOCKTAKING);
		values.put("doc_modified", LibJava.getTimeNowAsString());
		long recordId = ContentUris.parseId(getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_URI, values));
		DocumentSettings.setDocRecID(context, recordId);
		DocumentSettings.setDocType(context, type);
		DocumentSettings.setDocCalcMode(context, getString(DocumentSettings.isNetPriceCalcType(context) ? R.string.priceCalcType_net : R.string.priceCalcType_gross));
		// Nothing is stored, so a cancel after an insert has no items to restore and only deletes
		// the row.
		DocumentSettings.setItemCountStored(context, 0);
		DocumentClass doc = new DocumentClass(context, "");
		doc.setDhRecordID(Long.toString(recordId));
		doc.setDhDocumentType(Integer.toString(type));
		// The identifier is built before the type's counter is advanced in the switch below.
		doc.setDhDocumentIdent(doc.getDocIdentifier(true));
		// Each type has its own counter: bill of sale uses Doc002, VAT invoice Doc003, and any
		// other type, here proforma, Doc001; onActivityResult uses the same mapping to give the
		// number back.
		switch (type)
		{
			case DocumentClass.DOC_TYPE_BILL_OF_SALE: DocumentSettings.setDoc002NextNo(context); break;
			case DocumentClass.DOC_TYPE_VAT_INVOICE: DocumentSettings.setDoc003NextNo(context); break;
			default: DocumentSettings.setDoc001NextNo(context); break;
		}
		DocumentSettings.setDocXml(context, doc.toXML(true));
		startActivityForResult(new Intent(context, DocumentEditActivity.class)
				.putExtra("insert", true)
				.putExtra(DocumentEditActivity.ACTIVITY_MODE, getString(R.string.action_document_insert_condensed)), REQUEST_CODE_INSERT);
	}

	private void onClickEdit()
	{
		// Acts only after a list has loaded and when the selected position exists in the cursor;
		// otherwise nothing happens.
		Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
		if (cursor != null && cursor.moveToPosition(customAdapter.getSelected()))
		{
			Toast.makeText(context, R.string.action_document_edit, Toast.LENGTH_SHORT).show();
			long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
			String xml = cursor.getString(cursor.getColumnIndex("doc_xml"));
			DocumentSettings.setDocRecID(context, recordId);
			DocumentSettings.setDocType(context, cursor.getInt(cursor.getColumnIndex("doc_type")));
			DocumentSettings.setDocNumber(context, cursor.getString(cursor.getColumnIndex("doc_number")));
			// The calculation mode is read from the saved document XML, whereas an insert takes
			// the current default setting.
			DocumentSettings.setDocCalcMode(context, new DocumentClass(context, xml).getDhPriceCalcType());
			DocumentSettings.setDocXml(context, xml);
			// The editor writes items at once: keep them, so that cancel can put them back.
			Cursor items = getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, null, "item_doc_id=?", new String[]{Long.toString(recordId)}, null);
			// Items are stored under indexes 0 to count-1 and onActivityResult reads exactly that
			// many back; count stays 0 when the query gives no cursor or no rows.
			int count = 0;
			if (items != null)
			{
				while (items.moveToNext())
					DocumentSettings.setItemXMLStored(context, count++, items.getString(items.getColumnIndex("item_XML")));
				items.close();
			}
			DocumentSettings.setItemCountStored(context, count);
			startActivityForResult(new Intent(context, DocumentEditActivity.class)
					.putExtra("insert", false)
					.putExtra(DocumentEditActivity.ACTIVITY_MODE, getString(R.string.action_document_edit_condensed)), REQUEST_CODE_EDIT);
		}
	}

	private void onClickPreview()
	{
		Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
		if (cursor != null && cursor.moveToPosition(customAdapter.getSelected()))
		{
			Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
			// The XML reaches the preview through DocumentSettings; the intent carries nothing.
			DocumentSettings.setDocPreviewXml(context, cursor.getString(cursor.getColumnIndex("doc_xml")));
			startActivity(new Intent(getApplicationContext(), DocumentPreviewActivity.class));
		}
	}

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
			// Taken as a final value for the task that runs after confirmation, by which time the
			// cursor may have moved or been swapped.
			final String recordId = cursor.getString(cursor.getColumnIndex("_id"));
			View deleteView = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
			((TextView) deleteView.findViewById(R.id.dialog_title_delete_id)).setText(R.string.action_document_delete);
			((TextView) deleteView.findViewById(R.id.dialog_delete_message_id)).setText(cursor.getString(cursor.getColumnIndex("doc_id")));
			deleteView.findViewById(R.id.btn_delete_negative_id).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alertDialogDismiss();
				}
			});
			deleteView.findViewById(R.id.btn_delete_positive_id).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Deletion runs as a task; its completion broadcast closes this dialog and
					// reloads the list.
					new ContentProviderTask(context, CONTENT_DOCUMENT_DELETE, getFragmentManager(), getString(R.string.document_deletion))
					{
						@Override
						public void task()
						{
							deleteDocument(getContentResolver(), recordId);
						}
					}.execute();
				}
			});
			deleteAlertDialog = new AlertDialog.Builder(this).setView(deleteView).create();
			deleteAlertDialog.show();
		}
	}

	private static void deleteDocument(ContentResolver resolver, String recordId)
	{
		// Items are deleted first, so a stop between the two calls never leaves items whose
		// document row is gone; both the delete button and a cancelled insert use this.
		resolver.delete(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, "item_doc_id=?", new String[]{recordId});
		resolver.delete(InvoiceContentProvider.TABLE_DOCUMENT_URI, "_id=?", new String[]{recordId});
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data)
	{
		final String recordId = Long.toString(DocumentSettings.getDocRecID(context));
		final int type = DocumentSettings.getDocType(context);
		final boolean insert = requestCode == REQUEST_CODE_INSERT;
		// OK updates the existing row: a new document loses its placeholder type here and gets
		// type, number, identifier, customer, XML and a fresh modified time.
		if (resultCode == RESULT_OK)
		{
			final DocumentClass doc = new DocumentClass(context, DocumentSettings.getDocXml(context));
			final String number = DocumentSettings.getDocNumber(context);
			// Only a new document counts towards the counter for the current year and month;
			// Calendar months start at 0, hence the +1.
			if (insert)
			{
				Calendar now = Calendar.getInstance();
				DocumentSettings.incDocCounter(context, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
			}
			// Every type except bill of sale keeps its customer id as the one to remember, -1 when
			// the id does not parse.
			if (type != DocumentClass.DOC_TYPE_BILL_OF_SALE)
				DocumentSettings.setKeepCustomerID(context, LibJava.asLong(doc.getCustomerID(), -1));
			new ContentProviderTask(context, CONTENT_DOCUMENT_SAVE, getFragmentManager(), getString(R.string.document_saving))
			{
				@Override
				public void task()
				{
					ContentValues values = new ContentValues();
					values.put("doc_xml", doc.toXML(true));
					values.put("doc_number", number);
					values.put("doc_id", doc.getDhDocumentIdent());
					values.put("doc_type", type);
					values.put("doc_cust_id", LibJava.asLong(doc.getCustomerID(), -1));
					values.put("doc_modified", LibJava.getTimeNowAsString());
					getContentResolver().update(InvoiceContentProvider.TABLE_DOCUMENT_URI, values, "_id=?", new String[]{recordId});
				}
			}.execute();
		}
		else if (requestCode == REQUEST_CODE_INSERT || requestCode == REQUEST_CODE_EDIT)
		{
			// Non-OK results reach this branch only for the two editor requests; any other request
			// code with a non-OK result changes nothing.
			if (insert)
			{
				// The number reserved for the cancelled document is given back.
				int number = LibJava.asInteger(DocumentSettings.getDocNumber(context), 0);
				// Same type-to-counter mapping as createDocument; a number that does not parse is
				// given back as 0.
				switch (type)
				{
					case DocumentClass.DOC_TYPE_BILL_OF_SALE: DocumentSettings.setDoc002NextNo(context, number); break;
					case DocumentClass.DOC_TYPE_VAT_INVOICE: DocumentSettings.setDoc003NextNo(context, number); break;
					default: DocumentSettings.setDoc001NextNo(context, number); break;
				}
			}
			// Stored items are read and cleared before the task runs, so the next edit starts with
			// an empty store.
			final int count = DocumentSettings.getItemCountStored(context);
			final String[] stored = new String[count];
			for (int i = 0; i < count; i++)
			{
				stored[i] = DocumentSettings.getItemXMLStored(context, i);
				DocumentSettings.setItemXMLStored(context, i, null);
			}
			DocumentSettings.setItemCountStored(context, 0);
			// Restoring runs as a task with no fragment manager and no message, unlike saving.
			new ContentProviderTask(context, CONTENT_DOCUMENT_SAVE, null, null)
			{
				@Override
				public void task()
				{
					// A cancelled new document is removed together with any items the editor wrote
					// under its id.
					if (insert)
					{
						deleteDocument(getContentResolver(), recordId);
						return;
					}
					// For an edited document, the items the editor wrote are removed, then each
					// stored XML is inserted again, with its store id read from the item or -1.
					getContentResolver().delete(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, "item_doc_id=?", new String[]{recordId});
					for (String xml : stored)
					{
						ContentValues values = new ContentValues();
						values.put("item_doc_id", LibJava.asLong(recordId, -1));
						values.put("item_store_id", LibJava.asLong(new DocumentItemClass(context, xml).getItemId(), -1));
						values.put("item_XML", xml);
						getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, values);
					}
				}
			}.execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected final BroadcastReceiverContentProviderTask contentProviderTaskBroadcastReceiver = new BroadcastReceiverContentProviderTask()
	{
		@Override
		public void onCompleted(int taskCode)
		{
			// Any finished task, save or delete, closes the delete dialog and reloads; passing
			// null also sets the filter pattern to null.
			alertDialogDismiss();
			refreshCursor(null);
		}

		@Override
		public void onFailure(int taskCode, final String failureMessage)
		{
			// The failure text from the task is shown as is, under the SQL error title.
			DialogInfoClass dialog = new DialogInfoClass();
			dialog.setTitle(R.string.error_sqlite_sql);
			dialog.setMessage(failureMessage);
			dialog.show(getFragmentManager(), "DialogFragmentInfo");
		}
	};
}
