/*
 * Lets the user edit one product, filled from the XML in the launching intent, and returns the
 * edited product as XML. Focus listeners on the gross, net and VAT rate fields copy the field text
 * into the ProductClass held in store and call recalculatePrice, which keeps the two prices
 * consistent. The confirm menu item builds a fresh ProductClass from the views, serializes and
 * validates it, and may start a background duplicate check whose outcome arrives through the
 * broadcast receiver registered in onResume. afterValidation then finishes with success or shows a
 * dialog listing the errors. finish picks the result code from cancelRequested and attaches the
 * XML when one is held.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.InputFilterBeforeDecimalPoint;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;

/**
 * Edits one product passed in as XML under ProductClass.XML_TAG and returns the edited product the same
 * way. The result code comes from cancelRequested.
 */
public class ProductEditActivity extends Activity {
	/**
	 * Intent extra key whose value, when present, is shown in square brackets after the title.
	 */
	public static final String EDIT_MODE = "EDIT_MODE";
	public static String V_DONE = "VERIFIED";
	public static String V_CANCELLED = "CANCELLED";
	public static String V_RESULT = "V_RESULT";

	private Context context;
	ViewHolder holder;
	/**
	 * Id of the incoming product, copied onto the product built at confirm so the returned XML
	 * keeps the same id.
	 */
	private String recordID;
	/**
	 * Product parsed from the incoming XML, used for price recalculation and per-field validation
	 * while editing; the product returned is built separately in onOptionsItemSelected.
	 */
	private ProductClass store;
	/**
	 * Starts true and becomes false only where the edit is accepted; finish reads it to pick the
	 * result code and the toast.
	 */
	boolean cancelRequested = true;
	String xml = null;
	/**
	 * True when the incoming product had an empty external id; only then is the field editable and
	 * checked for duplicates.
	 */
	boolean modifiableExtId = false;
	/**
	 * Message resource ids from the latest validation, which the background duplicate check may
	 * extend; saved across recreation under the key "validation".
	 */
	ArrayList<Integer> errors = null;
	/**
	 * Kept so the dialog buttons and onPause can dismiss it.
	 */
	AlertDialog confirmationAlertDialog = null;

	/**
	 * Clears the reference after dismissing, so calling this again from onPause or a button does
	 * nothing.
	 */
	private void dismissConfirmationAlertDialog() {
		if (confirmationAlertDialog != null)
			confirmationAlertDialog.dismiss();
		confirmationAlertDialog = null;
	}

	/**
	 * With errors, shows a dialog listing them: the negative button keeps the user editing, the
	 * positive one accepts the product despite the errors. With no errors, or a null list,
	 * finishes at once with RESULT_OK.
	 */
	private void afterValidation() {
		if (errors != null && !errors.isEmpty()) {
			View confirmation = LayoutInflater.from(context).inflate(R.layout.dialog_confirmation, null);
			((TextView) confirmation.findViewById(R.id.dialog_confirmation_message_id)).setText(LibAndroid
					.getValidationMessage(context, errors));

			confirmation.findViewById(R.id.btn_confirmation_negative_id).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissConfirmationAlertDialog();
							// Drops the rejected product so a later finish returns no product
							// extra.
							xml = null;
						}
					});

			confirmation.findViewById(R.id.btn_confirmation_positive_id).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissConfirmationAlertDialog();
							cancelRequested = false;
							finish();
						}
					});

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(confirmation);
			confirmationAlertDialog = builder.create();
			confirmationAlertDialog.show();
		} else {
			cancelRequested = false;
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reset on every menu press so a stale XML from an earlier attempt never reaches finish().
		// The cancel flag is cleared only where afterValidation finishes.
		xml = null;

		if (item.getItemId() == R.id.btn_store_item_amend_ok) {
			if (getWindow() != null) {
				Android.hideSoftKeyboard(getWindow().getDecorView());
				// While the VAT rate field has focus its focus-lost listener has not run, so the
				// VAT name is derived here. For example "23,00" becomes "23,00%", then the ",00%"
				// replacement turns it into "23%". Non-numeric text just loses its percent signs.
				if (holder.vatRate.hasFocus()) {
					String vatRateText = holder.vatRate.getText().toString().trim();
					if (LibJava.asDouble(vatRateText, -1) != -1)
						holder.vatName.setText(String.format("%s%%", vatRateText).replace(",%", "%").replace(",0%",
								"%")
								.replace(",00%", "%"));
					else
						holder.vatName.setText(holder.vatName.getText().toString().trim().replaceAll("%", ""));
				}

				// Built from an empty XML string, then filled from the current view values, not
				// from store.
				final ProductClass product = new ProductClass(context, "");
				product.setRecordFields(getWindow().getDecorView(), product.recordFieldIDs);

				// The focused field's listener has not run yet, so that field drives the
				// recalculation: 1 after a gross edit, -1 after a net or rate edit, as in the
				// focus listeners.
				if (holder.gross.hasFocus())
					product.recalculatePrice(1);
				if (holder.net.hasFocus() || holder.vatRate.hasFocus())
					product.recalculatePrice(-1);

				product.setId(recordID);
				xml = product.toXML();

				// Validation
				errors = product.validation();

				// Only a newly entered external id is checked. The query runs as a
				// ContentProviderTask, and afterValidation is reached through the broadcast
				// receiver below instead of being called here.
				if (modifiableExtId && !product.getExtId().isEmpty()) {
					new ContentProviderTask(context, CONTENT_EXTRA_VALIDATION, null, null) {
						@Override
						public void task() {
							Cursor cursor = getContentResolver().query(InvoiceContentProvider.URI_SELECT, null,
									"select * from products where prod_ext_ident=?",
									new String[] { product.getExtId() }, null);
							if (cursor != null) {
								// Any existing product row with the same external id counts as a
								// duplicate.
								if (cursor.moveToFirst())
									errors.add(R.string.store_ext_id_error);
								cursor.close();
							}
						}
					}.execute();
				} else
					afterValidation();
			}
		} else {
			// Any other menu item cancels; xml is already null, so no product extra is returned.
			cancelRequested = true;
			finish();
		}
		return true;
	}

	/**
	 * Task id that lets the shared receiver tell this task's broadcasts apart from those of other
	 * tasks.
	 */
	static final int CONTENT_EXTRA_VALIDATION = 8001;

	/**
	 * Broadcasts for other task ids are ignored. A failed query adds an SQL error and still calls
	 * afterValidation, so the user sees the dialog and can accept anyway.
	 */
	protected final BroadcastReceiverContentProviderTask contentProviderTaskBroadcastReceiver = new BroadcastReceiverContentProviderTask() {
		public void onCompleted(int task) {
			if (task == CONTENT_EXTRA_VALIDATION)
				afterValidation();
		};

		public void onFailure(int task, String toastMessage) {
			if (task == CONTENT_EXTRA_VALIDATION) {
				errors.add(R.string.error_sqlite_sql);
				afterValidation();
			}
		};
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dictionary_store_amend, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate; a null list is stored as is.
		outState.putIntegerArrayList("validation", errors);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		if (savedInstanceState != null)
			errors = savedInstanceState.getIntegerArrayList("validation");

		setContentView(R.layout.store_item_layout);
		Intent intent = getIntent();

		TextView title = findViewById(R.id.action_bar_title_id);
		// The title is the store dictionary string, followed by the EDIT_MODE value in brackets or
		// an empty suffix.
		title.setText(String.format(
				"%s %s",
				getString(R.string.store_dictionary),
				(intent.hasExtra(EDIT_MODE) ? "[ " + intent.getStringExtra(EDIT_MODE) + " ]" : "")));

		// Without the XML extra an empty string is parsed, giving a blank product for new entry.
		store = new ProductClass(context, intent.hasExtra(ProductClass.XML_TAG) ? intent.getStringExtra(ProductClass.XML_TAG) : "");
		cancelRequested = true;
		recordID = store.getId();
		store.setEditFields(getWindow().getDecorView(), store.recordFieldIDs);

		// ext_id
		EditText extID = findViewById(R.id.store_ext_id);
		extID.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		// An external id that is already set is locked: the field can take no focus, clicks or
		// long clicks and shows a non-editable background.
		modifiableExtId = store.getExtId().isEmpty();
		if (!modifiableExtId) {
			extID.setFocusable(false);
			extID.setFocusableInTouchMode(false);
			extID.setClickable(false);
			extID.setLongClickable(false);
			extID.setBackgroundResource(R.drawable.selector_text_noedit);
		}

		holder = new ViewHolder();
		holder.gross = findViewById(R.id.store_gross_price_id);
		holder.net = findViewById(R.id.store_net_price_id);
		holder.vatName = findViewById(R.id.store_vat_name_id);
		holder.vatRate = findViewById(R.id.store_vat_rate_id);
		holder.vatFiscal = findViewById(R.id.store_vat_fiscal_id);
		holder.unitMeasureSpinner = findViewById(R.id.store_unitMeasure_spinner_id);

		// On leaving the gross field, the rate and gross go into store, recalculatePrice(1)
		// derives the net, and both price fields are rewritten in edit format.
		holder.gross.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					store.setVatRate(holder.vatRate.getText().toString());
					store.setGrossPrice(holder.gross.getText().toString());
					store.recalculatePrice(1);
					holder.gross.setText(LibJava.asDoubleForEdit(store.getGrossPrice()));
					holder.net.setText(LibJava.asDoubleForEdit(store.getNetPrice()));
				}
			}
		});

		// On leaving the net field, recalculatePrice(-1) derives the gross from the net and rate.
		holder.net.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					store.setVatRate(holder.vatRate.getText().toString());
					store.setNetPrice(holder.net.getText().toString());
					store.recalculatePrice(-1);
					holder.net.setText(LibJava.asDoubleForEdit(store.getNetPrice()));
					holder.gross.setText(LibJava.asDoubleForEdit(store.getGrossPrice()));
				}
			}
		});

		// On leaving the rate field, the rate is normalized, the gross is recomputed from the net,
		// and the VAT name is derived from the rate as in onOptionsItemSelected.
		holder.vatRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					store.setVatRate(holder.vatRate.getText().toString());
					holder.vatRate.setText(LibJava.asDoubleForEdit(store.getVatRate()));
					store.recalculatePrice(-1);
					holder.gross.setText(LibJava.asDoubleForEdit(store.getGrossPrice()));
					if (LibJava.asDouble(store.getVatRate(), -1) != -1)
						holder.vatName.setText(String.format("%s%%", store.getVatRate()).replace(",%", "%")
								.replace(",0%", "%")
								.replace(",00%", "%"));
					else
						holder.vatName.setText(holder.vatName.getText().toString().trim().replaceAll("%", ""));

				}
			}
		});

		// The name, rate and fiscal arrays are read by the same index, so the chosen entry fills
		// the name, fiscal code and rate, and the gross is recomputed.
		findViewById(R.id.btn_store_vat_rate_id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Android.hideSoftKeyboard(v);

					final CharSequence[] vatNames = context.getResources().getStringArray(R.array.vat_name);
					final CharSequence[] vatRates = context.getResources().getStringArray(R.array.vat_rate);
					final CharSequence[] vatFiscals = context.getResources().getStringArray(R.array.vat_fiscal);

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCustomTitle(LibAndroid.getViewDialogTitle(context,
							getString(R.string.vat_name_title)))
							.setSingleChoiceItems(vatNames, -1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// The bound check uses vatNames alone.
									if (item >= 0 && item < vatNames.length) {
										holder.vatName.setText(vatNames[item].toString().trim());
										holder.vatFiscal.setText(vatFiscals[item]);

										store.setVatRate(vatRates[item].toString());
										holder.vatRate.setText(LibJava.asDoubleForEdit(store.getVatRate()));
										store.recalculatePrice(-1);
										holder.gross.setText(LibJava.asDoubleForEdit(store.getGrossPrice()));
									}
									dialog.dismiss();
								}
							}).create().show();
				}
			});

		// Text Watchers / Filters
		holder.net.setFilters(new InputFilter[] { new InputFilterAfterDecimalPoint(2) });
		holder.gross.setFilters(new InputFilter[] { new InputFilterAfterDecimalPoint(2) });
		holder.vatRate.setFilters(new InputFilter[] { new InputFilterBeforeDecimalPoint(2),
				new InputFilterAfterDecimalPoint(2) });

		((EditText) findViewById(R.id.store_barCodes_id)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				1000) });
		((EditText) findViewById(R.id.store_name_id)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(512) });
		((EditText) findViewById(R.id.store_notes_id)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(512) });
		((EditText) findViewById(R.id.store_symbol_id)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		holder.vatFiscal.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		((EditText) findViewById(R.id.store_pkwiu_id)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
		holder.vatName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

		// Text Watchers
		for (int i = 0; i < store.recordFieldIDs.length; i++) {
			final int id = store.recordFieldIDs[i];

			if (id == R.id.store_outOfStore_toggle_id || id == R.id.store_unitMeasure_spinner_id)
				continue;

			TextView field = findViewById(id);
			if (field != null)
				field.addTextChangedListener(new MyTextWatcher() {
					@Override
					public void onAfterTextChanged(Editable s) {
						store.editFieldValidation(getWindow().getDecorView(), id);
					}
				});
		}

		// Sets the selection at each index until the unit matches; with no match the last index
		// stays selected. For example, with a match at index 1 the selection goes to 0, then to 1,
		// then the loop stops.
		String[] unitMeasure_name = getResources().getStringArray(R.array.predefined_unit_measure);
		for (int i = 0; i < unitMeasure_name.length; ++i) {
			holder.unitMeasureSpinner.setSelection(i);
			if (store.getUnitMeasure().equals(unitMeasure_name[i]))
				break;
		}
	}

	@Override
	protected void onResume() {
		// One receiver is registered for the completed, cancelled and failure actions, and the
		// single unregisterReceiver in onPause removes all three.
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(
				ContentProviderTask.COMPLETED));
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(
				ContentProviderTask.CANCELLED));
		registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(
				ContentProviderTask.FAILURE));
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Dismissed here so the dialog is not left attached while the activity is paused.
		dismissConfirmationAlertDialog();
		unregisterReceiver(contentProviderTaskBroadcastReceiver);
		super.onPause();
	}

	@Override
	public void finish() {
		if (getWindow() != null)
			Android.hideSoftKeyboard(getWindow().getDecorView());

		if (cancelRequested)
			Toast.makeText(context, R.string.action_store_item_amend_cancel,
					Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(context, R.string.action_store_item_amend_ok,
					Toast.LENGTH_SHORT).show();
		// The ProductClass.XML_TAG extra is attached only when a product was built and not discarded.
		setResult(cancelRequested ? RESULT_CANCELED : RESULT_OK, xml == null ? null : new Intent().putExtra(
				ProductClass.XML_TAG, xml));
		super.finish();
	}

	/**
	 * Holds the views that the focus listeners, the VAT picker and the confirm handler read and
	 * rewrite.
	 */
	class ViewHolder {
		EditText gross;
		EditText net;
		EditText vatName;
		EditText vatRate;
		EditText vatFiscal;
		Spinner unitMeasureSpinner;
	}
}
