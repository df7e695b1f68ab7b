/*
 * Lists documents whose export time falls within a period passed in the launching intent
 * (excluding doc_type 500), with a search box that narrows the list by doc_id. Each edit of the
 * search text rebuilds the filter and restarts loader 1, whose cursor is swapped into a lazily
 * created DocumentCursorAdapter. Clicks, long clicks and swipes select a row. Preview stores the
 * row's XML and opens a preview activity. Return asks for confirmation and then runs a background
 * content-provider task that clears doc_exported. A receiver registered from onResume to onPause
 * refreshes the list when that task completes, or shows its error when it fails.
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
import android.view.ActionMode;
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

import pl.com.rennemex.android.GestureListViewActivity;
import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;

/**
 * Activity pokazujaca dokumenty wyeksportowane do raportu.
 */
public class ReportDocumentsExported extends GestureListViewActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both bounds are inclusive; the two ? are bound to date_from and then date_to in
	 * onCreateLoader, and the filtered query appends a third placeholder for the doc_id pattern.
	 */
	final static String selectClause = "(doc_type<>500) "
				+ "and (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?)";
	final static String order_by = "doc_type,doc_number";
	/**
	 * Id given to the return task and checked in the receiver callbacks, so broadcasts from any
	 * other task are ignored here.
	 */
	final static int DOC_RESTORE = 9001;

	LoaderManager loadermanager;
	ActionMode myActionMode;

	private static final String tag_filter = "document_filter";
	/**
	 * Null when the search text is blank, otherwise a LIKE pattern; it is saved under tag_filter
	 * so a recreated activity queries with the same filter.
	 */
	String filter = null;

	String date_from = null;
	String date_to = null;

	/**
	 * Created on the first finished load rather than in onCreate, and reused for every later
	 * cursor.
	 */
	DocumentCursorAdapter customAdapter = null;
    final Context context = this;

    ViewHolder holder = null;

    /**
     * Held so that cancel, confirm, onPause and task completion can all close the same dialog;
     * null while none is shown.
     */
    AlertDialog returnAlertDialog = null;

    private class ViewHolder {
        ListView listView;
        EditText listViewSearch;
    }

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString(tag_filter, filter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * For example, " FV/12 " becomes "%FV/12%" and matches any doc_id containing FV/12, while
	 * empty or whitespace-only text gives null and the unfiltered query; restarting loader 1 makes
	 * onCreateLoader build the query again with the new filter.
	 */
	private void refreshCursor(final Editable constraint) {
		filter = (constraint == null ? "" : constraint.toString().trim());
		filter = (filter.isEmpty() ? null : "%" + filter + "%");
		loadermanager.restartLoader(1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (filter == null) {
			return new CursorLoader(context, InvoiceContentProvider.TABLE_DOCUMENT_URI, null , 
							selectClause , 
							new String[] { date_from, date_to },
							order_by);
		} else {
			return new CursorLoader(context, InvoiceContentProvider.TABLE_DOCUMENT_URI, null , 
					selectClause + " and (doc_id like ?)", 
					new String[] { date_from, date_to, filter },
					order_by);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The list view must already be in holder, which onCreate ensures by filling holder before
		// initLoader.
		if (customAdapter == null) {
			customAdapter = new DocumentCursorAdapter(context, null, 0);
			holder.listView.setAdapter(customAdapter);
		}
		// A null cursor is skipped, so the rows already shown stay in place.
		if (cursor != null)
			customAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor the loader is about to release, so the adapter stops reading from
		// it.
		if (customAdapter != null)
			customAdapter.swapCursor(null);
	}

	@Override
	public ListView getListView() {
		return holder.listView;
	}

	/**
	 * The stored selection is what preview and return later move the adapter's cursor to.
	 */
	private void setPosition(int position) {
		customAdapter.setSelected(position);
	}

	@Override
	public void onListItemClickListener(ListAdapter listadapter, int position) {
		setPosition(position);
	}

	@Override
	public void onListItemSwipeListener(boolean swipeToRight, int position) {
		setPosition(position);
		// A right swipe selects and previews in one gesture; a left swipe only selects.
		if (swipeToRight) {
			onClickPreview();
		}
	}

	@Override
	public void onListItemLongClickListener(ListAdapter listadapter, int position) {
		setPosition(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.btn_document_preview:
				onClickPreview();
				break;
			case R.id.btn_document_return:
				onClickReturn();
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.document_exported_list_menu, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before initLoader, so the first query already uses the saved filter.
		if (savedInstanceState != null)
			filter = savedInstanceState.getString(tag_filter);
		setContentView(R.layout.document_dict_layout);

		Intent in = getIntent();
		date_from = in.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_FROM);
		date_to = in.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_TO);
		// Only the first 10 characters of date_to appear in the title, so date_to must be at least
		// that long or substring throws; date_from is shown whole.
		String title = getString(R.string.report_exported_documents_title) + String.format(" %s : %s", date_from, date_to.substring(0, 10));
		((TextView) findViewById(R.id.action_bar_title_id)).setText(title);

        holder = new ViewHolder();
        holder.listView = findViewById(R.id.document_table_list_id);
        holder.listViewSearch = findViewById(R.id.search_input_id);
		holder.listViewSearch.addTextChangedListener(new MyTextWatcher() {

			@Override
			public void onAfterTextChanged(Editable s) {
				refreshCursor(s);				
			}
		});
		// Touching the table hides the soft keyboard; returning false lets the same touch still
		// reach the list.
		findViewById(R.id.document_table_id).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Android.hideSoftKeyboard(v);
				return false;
			}
		});
		
		loadermanager = getLoaderManager();
		loadermanager.initLoader(1, null, this);
	}

	@Override
	protected void onResume() {
		// One receiver is registered for three actions, and the single unregisterReceiver in
		// onPause removes all three registrations.
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.COMPLETED));
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.CANCELLED));
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.FAILURE));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(contentProviderTaskBroadcastReceiver);

		// Closes any open confirmation dialog when the activity leaves the foreground.
		dismissReturnAlertDialog();

        super.onPause();
	}

	protected final BroadcastReceiverContentProviderTask contentProviderTaskBroadcastReceiver = new BroadcastReceiverContentProviderTask() {

		@Override
		public void onCompleted(int onCompletedId) {

			if (onCompletedId == DOC_RESTORE) {

                // The current search text is reused, so the filter survives the refresh while the
                // returned document, now with a null doc_exported, drops out of the list.
                dismissReturnAlertDialog();

				// zmiana statusu dokumentu juz jest
				refreshCursor(holder.listViewSearch.getText());
			}
		}

		@Override
		public void onFailure(int failureId, final String failuremessage) {

			if (failureId == DOC_RESTORE) {

				// Shows the task's failure message under the SQL error title.
				DialogFragmentInfo fragmentInfo = new DialogFragmentInfo() {

					@Override
					public int getTitleInfo() {
						return R.string.error_sqlite_sql;
					}

					@Override
					public String getMessageInfo() {
						return failuremessage;
					}
				};
				fragmentInfo.show(getFragmentManager(), "DialogFragmentInfo");
			}
		}
	};

	/**
	 * Nothing happens without a cursor or when the selected index is out of range, because
	 * moveToPosition then returns false; the XML is handed over through DocumentSettings, not as
	 * an intent extra.
	 */
	public void onClickPreview() {
		Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
		if (cursor != null && cursor.moveToPosition(customAdapter.getSelected())) {
			Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
			DocumentSettings.setDocPreviewXml(context, cursor.getString(cursor.getColumnIndex("doc_xml")));
			startActivity(new Intent(getApplicationContext(), DocumentPreviewActivity.class));
		}
	}

	/**
	 * The update runs inside a ContentProviderTask tagged DOC_RESTORE, so its outcome arrives as a
	 * broadcast handled by the receiver. Clearing doc_exported removes the document from this
	 * report, and doc_modified is set to the current time.
	 */
	private void returnDocument(final long id) {

		new ContentProviderTask(context, DOC_RESTORE, getFragmentManager(), getString(R.string.document_return)) {

			@Override
			public void task() {
				ContentValues values = new ContentValues();
				values.putNull("doc_exported");
				values.put("doc_modified", LibJava.getTimeNowAsString());
				getContentResolver().update(InvoiceContentProvider.TABLE_DOCUMENT_URI, values, "_id=?",
						new String[] { Long.toString(id) });
			}

		}.execute();

	}

    private void dismissReturnAlertDialog() {
        if (returnAlertDialog != null)
            returnAlertDialog.dismiss();
        returnAlertDialog = null;
    }
    public void onClickReturn() {

        Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(customAdapter.getSelected())) {

            // The id is read before the dialog opens, so the confirmed return applies to this row
            // even if the cursor later moves or is swapped.
            final long recordID = cursor.getLong(cursor.getColumnIndex("_id"));

            final View view = LayoutInflater.from(context).inflate(R.layout.dialog_return, null);

            ((TextView) view.findViewById(R.id.dialog_return_message_id)).setText(cursor.getString(cursor
                    .getColumnIndex("doc_id")));

            view.findViewById(R.id.btn_return_negative_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissReturnAlertDialog();
                }
            });

            view.findViewById(R.id.btn_return_positive_id).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog is closed before the task starts, so the task's completion finds
                    // nothing left to dismiss.
                    dismissReturnAlertDialog();
                    returnDocument(recordID);

                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
            returnAlertDialog = builder.create();
            returnAlertDialog.show();

        }
    }

}
