/*
 * Edits one document item in a dialog whose subclasses supply the item, document and store ids and
 * the item XML. onCreateDialog parses that XML into a DocumentItemClass and fills the editable
 * fields. It keeps net and gross in step through recalculatePrice whenever one of them loses
 * focus. The positive button copies the fields back with saveFields, then runs a
 * ContentProviderTask that inserts or updates the row. The broadcast receiver, registered only
 * between onResume and onPause, closes the dialog or reports the error for that task's handle.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.InputFilterBeforeDecimalPoint;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;

abstract public class DocumentItemAmendmentDialog extends DialogFragment
{
	/**
	 * Handle that tags the save task; the receiver ignores broadcasts that carry any other handle.
	 */
	static final int	CONTENT_DOC_ITEM_EDIT	= 6001;

	/**
	 * Built once and kept while the fragment is retained, so values copied in by saveFields
	 * survive re-creation of the dialog.
	 */
	DocumentItemClass	item	= null;
	/**
	 * VAT percentage from the item's tax rate; when it cannot be parsed it is 0, which makes net
	 * and gross equal.
	 */
	double				vat		= 0;

	ViewHolder			holder	= null;
	View				view	= null;

	/**
	 * Holds the fields that listeners and recalculatePrice touch; the name field is looked up by
	 * id instead.
	 */
	private class ViewHolder
	{
		EditText	net;
		EditText	gross;
		EditText	quantity;
		EditText	discount;

		public ViewHolder()
		{
			super();
		}

	}

	public static final String RecordAmendDialogFragmentTag = "RecordAmendDialogFragment";

	public abstract long getItemRecordID();

	public abstract long getDocRecordID();

	public abstract long getStoreRecordID();

	public abstract String getItemXML();

	/**
	 * A cause of -1 takes net as the source and derives gross; any other value goes the other way,
	 * and the source field is reformatted too. With vat 23 the multiplier is 1.23, so net 100
	 * gives gross 123 and gross 123 gives net 100. On any exception only the derived field is
	 * cleared, so no stale value remains.
	 */
	public void recalculatePrice(int cause)
	{
		try
		{
			double multiplier = 1 + (vat * 0.01);
			if (cause == -1)
			{
				holder.gross.setText(LibJava.asDoubleForEdit(LibJava.asDouble(holder.net.getText().toString(), 0.0) * multiplier));
				holder.net.setText(LibJava.asDoubleForEdit(holder.net.getText().toString()));
			}
			else
			{
				holder.net.setText(LibJava.asDoubleForEdit(LibJava.asDouble(holder.gross.getText().toString(), 0.0) / multiplier));
				holder.gross.setText(LibJava.asDoubleForEdit(LibJava.asDouble(holder.gross.getText().toString(), 0.0)));
			}
		}
		catch (Exception e)
		{
			if (cause == -1)
			{
				holder.gross.setText("");
			}
			else
			{
				holder.net.setText("");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps item, vat and the fields across configuration changes; onDestroyView depends on
		// this.
		setRetainInstance(true);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final LayoutInflater factory = LayoutInflater.from(getActivity());
		// On re-creation the old view still holds what the user typed, so it is copied into item
		// before the view is replaced. On first creation view is null and nothing is copied.
		saveFields();

		view = factory.inflate(R.layout.invoice_vat_item_layout, null);

		((TextView) view.findViewById(R.id.dialog_title_item_id)).setText(R.string.item_edit_title);

		final Button btnNegative = view.findViewById(R.id.btn_item_amendment_negative_id);
		if (getItemRecordID() < 0)
		{
			btnNegative.setText(R.string.cancel_insert);
		}
		btnNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Android.hideSoftKeyboard(v);
				dismiss();
			}
		});

		view.findViewById(R.id.btn_item_amendment_positive_id).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Android.hideSoftKeyboard(v);
				// The focused field has not lost focus yet, so its listener has not recalculated
				// the other price; this is done here before saving.
				if ((holder.net != null) && (holder.net.hasFocus()))
				{
					recalculatePrice(-1);
				}
				if ((holder.gross != null) && (holder.gross.hasFocus()))
				{
					recalculatePrice(1);
				}
				// The task serializes item, so the widget text must be copied into it first.
				saveFields();

				// update database
				new ContentProviderTask(getActivity(), CONTENT_DOC_ITEM_EDIT, getActivity().getFragmentManager(), getString(R.string.doc_item_update))
				{
					@SuppressLint("DefaultLocale")
					@Override
					public void task()
					{
						final ContentValues contentValues = new ContentValues();
						contentValues.put("item_XML", item.toXML(true));
						// A non-positive id inserts a new row linked to the document and store.
						// Otherwise only item_XML of the row with that _id is updated.
						if (getItemRecordID() <= 0)
						{
							contentValues.put("item_doc_id", getDocRecordID());
							contentValues.put("item_store_id", getStoreRecordID());
							context.getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, contentValues);
						}
						else
						{
							context.getContentResolver().update(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, contentValues, "_id=?",
										new String[]
										{ Long.toString(getItemRecordID()) });
						}
					}
				}.execute();
			}
		});

		// A retained item already holds what saveFields kept from the previous dialog.
		if (item == null)
			item = new DocumentItemClass(getActivity(), getItemXML());
		vat = LibJava.asDouble(item.getItemTaxRate(), 0.0);

		holder = new ViewHolder();

		holder.net = view.findViewById(R.id.item_edit_net_price_id);
		holder.net.setText(LibJava.asDoubleForEdit(item.getItemPriceNet()));
		holder.net.addTextChangedListener(new MyTextWatcher()
		{
			@Override
			public void onAfterTextChanged(Editable s)
			{
				holder.net.setError(null);
				// A non-null result means the text is not a number. It only marks the field and
				// does not stop saving.
				String error = LibJava.isNumber(s.toString().trim());
				if (error != null)
				{
					holder.net.setError(getText(R.string.number_error));
				}
			}
		});
		holder.net.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Recalculating only on focus loss avoids rewriting the field the user is typing
				// in, since recalculatePrice also reformats the source field.
				if (!hasFocus)
				{
					recalculatePrice(-1);
				}
			}
		});
		holder.net.setFilters(new InputFilter[]
		{ new InputFilterAfterDecimalPoint(2) });

		holder.gross = view.findViewById(R.id.item_edit_gross_price_id);
		holder.gross.setText(LibJava.asDoubleForEdit(item.getItemPriceGross()));
		holder.gross.addTextChangedListener(new MyTextWatcher()
		{
			@Override
			public void onAfterTextChanged(Editable s)
			{
				holder.gross.setError(null);
				String error = LibJava.isNumber(s.toString().trim());
				if (error != null)
				{
					holder.gross.setError(getText(R.string.number_error));
				}
			}
		});
		holder.gross.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					recalculatePrice(1);
				}
			}
		});
		holder.gross.setFilters(new InputFilter[]
		{ new InputFilterAfterDecimalPoint(2) });

		final EditText name = view.findViewById(R.id.item_edit_name_id);
		name.setText(item.getItemName());

		holder.quantity = view.findViewById(R.id.item_edit_quantity_id);
		// The item stores quantity with a dot, the field shows a comma; saveFields turns "2,5"
		// back into "2.5".
		holder.quantity.setText(item.getItemUnits().replace('.', ','));
		holder.quantity.addTextChangedListener(new MyTextWatcher()
		{
			@Override
			public void onAfterTextChanged(Editable s)
			{
				holder.quantity.setError(null);
				String error = LibJava.isNumber(s.toString().trim());
				if (error != null)
				{
					holder.quantity.setError(getText(R.string.number_error));
				}
			}
		});
		holder.quantity.setFilters(new InputFilter[]
		{ new InputFilterAfterDecimalPoint(4) });

		holder.discount = view.findViewById(R.id.item_edit_discount_id);
		holder.discount.setText(LibJava.asDoubleForEdit(item.getItemDiscount()));
		holder.discount.addTextChangedListener(new MyTextWatcher()
		{
			@Override
			public void onAfterTextChanged(Editable s)
			{
				holder.discount.setError(null);
				String error = LibJava.isNumber(s.toString().trim());
				if (error != null)
				{
					holder.discount.setError(getText(R.string.number_error));
				}
			}
		});
		holder.discount.setFilters(new InputFilter[]
		{ new InputFilterBeforeDecimalPoint(2), new InputFilterAfterDecimalPoint(2) });

		// build dialog and disallow cancelling outside its boundaries (when user presses outside its boundaries)
		final Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
		// Only the buttons close the dialog, so a stray touch does not discard the entries.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	protected final BroadcastReceiverContentProviderTask contentProviderTaskBroadcastReceiver = new BroadcastReceiverContentProviderTask()
	{
		@Override
		public void onCompleted(final int handle)
		{
			// The dialog closes only after the task succeeds; on failure it stays open with the
			// entered values.
			if (handle == CONTENT_DOC_ITEM_EDIT)
			{
				dismiss();
			}
		}

		@Override
		public void onFailure(final int handle, final String message)
		{
			if (handle == CONTENT_DOC_ITEM_EDIT)
			{
				final String failureMessage = message;
				final DialogFragmentInfo dialog = new DialogFragmentInfo()
				{
					@Override
					public int getTitleInfo()
					{
						return (R.string.error_sqlite_sql);
					}

					@Override
					public String getMessageInfo()
					{
						return (failureMessage);
					}
				};
				dialog.show(getFragmentManager(), "DialogFragmentInfo");
			}
		}
	};

	@Override
	public void onResume()
	{
		// The receiver listens only while the fragment is resumed. onPause unregisters it, which
		// would throw if this registration had not happened.
		getActivity().registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.COMPLETED));
		getActivity().registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.CANCELLED));
		getActivity().registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.FAILURE));

		super.onResume();
	}

	@Override
	public void onPause()
	{
		getActivity().unregisterReceiver(contentProviderTaskBroadcastReceiver);

		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		// With a retained fragment, clearing the dismiss message stops the view's destruction on a
		// configuration change from closing the dialog.
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Nothing is copied before the view and both price fields exist. Decimal commas become dots,
	 * so "12,50" is stored as "12.50".
	 */
	public void saveFields()
	{
		if ((view != null) && (holder.net != null) && (holder.gross != null))
		{
			item.setItemPriceNet(holder.net.getText().toString().replace(',', '.'));
			item.setItemPriceGross(holder.gross.getText().toString().replace(',', '.'));

			item.setItemName(((EditText) view.findViewById(R.id.item_edit_name_id)).getText().toString());
			item.setItemUnits(((EditText) view.findViewById(R.id.item_edit_quantity_id)).getText().toString().replace(',', '.'));
			item.setItemDiscount(((EditText) view.findViewById(R.id.item_edit_discount_id)).getText().toString().replace(',', '.'));
		}
	}
}
