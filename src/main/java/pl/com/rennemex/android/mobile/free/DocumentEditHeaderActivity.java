/*
 * Builds and runs the header editor for a document: its issue, delivery and payment dates, payment
 * term, payment type, amount already paid and notes. onCreateView inflates the layout, lets a
 * DocumentClass built from the XML argument fill the widgets, and only then attaches listeners.
 * Valid date edits are reported to the hosting DocumentEditActivity, and leaving an earlier date
 * copies it into later empty ones. Each picker button stores its target fields in `dates` before
 * showing DialogFragmentDate, which then calls back into this fragment to read the start date,
 * write the picked date and fetch its title.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;

/**
 * Acts as the setup object for DialogFragmentDate, so the dialog's callbacks read and write
 * whichever field group the last picker click stored.
 */
public class DocumentEditHeaderActivity extends Fragment implements DialogFragmentDate.DateDialogSetup {

	/**
	 * Argument key for the document XML string; getArguments() is dereferenced in onCreateView, so
	 * the fragment must be created with arguments.
	 */
	public static final String DOC_XML = "page_header_xml";
	/**
	 * This instance's view. A non-null value is what getDialogDate and setDialogDate treat as
	 * "the view exists".
	 */
	View root = null;
	
	/**
	 * Created in the constructor, but its widget fields stay null until onCreateView runs.
	 */
	private ViewHolder holder = null;
	/**
	 * Target fields of the open date picker, set by setDateDialog; the first element seeds the
	 * dialog's date and picks its title.
	 */
	private EditText[] dates = null;

	private class ViewHolder{
		
		EditText 	issue_date 		= null;
		EditText	delivery_date 	= null;
		EditText 	payment_date	= null;
		EditText 	already_paid	= null; 
		TextView	payment_type	= null; 
	}

	public DocumentEditHeaderActivity() {
		holder = new ViewHolder();
	}
	
	/**
	 * Does nothing before onCreateView has found the already-paid field.
	 */
	public void setHolderAlreadyPaid( String totalGross ){
		if( holder.already_paid != null ){
			holder.already_paid.setText( totalGross );
			holder.already_paid.refreshDrawableState();
		}
	}

	@Override
	public Calendar getDialogDate() {
		// With no view yet, the dialog starts from the current date.
		if (root == null) {
			return Calendar.getInstance();
		}
		// The dialog starts from the parsed text of the first field in the group.
		return LibJava.asDate(dates[0].getText().toString());
	}

	@Override
	public void setDialogDate(Calendar date) {
		if (root == null) {
			return;
		}
		// Every field in the group gets the same date, so the issue picker sets all three dates at
		// once.
		for (EditText d : dates) {
			d.setText(LibJava.getDateAsString(date));
		}
	}


	@Override
	public int getDateDialogTitle() {
		int titleId;
		// The title follows the first field's id; an unknown id falls through default to the
		// issue-date title.
		switch (dates[0].getId()) {
			default:
			case R.id.doc_header_issue_date_id:
				titleId = R.string.invoice_issue_date_label;
				break;
			case R.id.doc_header_delivery_date_id:
				titleId = R.string.invoice_delivery_date_label;
				break;
			case R.id.doc_header_payment_date_id:
				titleId = R.string.invoice_payment_date_label;
				break;
		}
		
		return titleId;
	}
	
	@Override
	public Boolean daySpinnerOff() {
		return false;
	}
	
	/**
	 * The array is stored before show() because the dialog's callbacks dereference dates[0]; the
	 * tag adds that field's id, e.g. "DialogFragmentDate_" followed by the id.
	 */
	private void setDateDialog( EditText dates[] ){
		DialogFragmentDate datePicker = new DialogFragmentDate();
		datePicker.setDateDialogSetup(this);
		this.dates = dates;
		datePicker.show(getActivity().getFragmentManager(), String.format("%s_%d", "DialogFragmentDate", dates[0].getId() ) );
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		root = inflater.inflate( R.layout.invoice_vat_page_header, container, false );
		
		// Filling the widgets here, before any watcher is attached, keeps the loaded values from
		// firing the change callbacks below.
		DocumentClass document = new DocumentClass(getActivity(), getArguments().getString(DOC_XML));
		document.setEditFields(root);
		
		// issue date
		
		holder.issue_date = root.findViewById(R.id.doc_header_issue_date_id);
		holder.issue_date.addTextChangedListener(new MyTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				// The old error is cleared first and set again only for invalid text, so a
				// corrected date removes the marker.
				holder.issue_date.setError(null);
				if ( LibJava.isDate( s.toString() ) ) {
					((DocumentEditActivity) getActivity()).onDocHeaderDocumentDateChange(s.toString());
				} else {
					holder.issue_date.setError( getString(R.string.date_format_error) );
				}
			}
		});
		
		// On leaving the issue date, blank or whitespace-only delivery and payment dates take its
		// text.
		holder.issue_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus ){
					if( holder.delivery_date.getText().toString().trim().isEmpty() ){
						holder.delivery_date.setText(holder.issue_date.getText());
					}							
					if( holder.payment_date.getText().toString().trim().isEmpty() ){
						holder.payment_date.setText(holder.issue_date.getText());
					}							
				}
			}
			
		});

		root.findViewById(R.id.issue_date_picker_id).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The issue date is first so that it seeds the dialog and the title.
				setDateDialog( new EditText[]{ holder.issue_date, holder.delivery_date, holder.payment_date } );
			}
		});
		
		// delivery date
		
		holder.delivery_date = root.findViewById(R.id.doc_header_delivery_date_id);
		// On leaving the delivery date, only a blank payment date takes its text.
		holder.delivery_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus ){
					if( holder.payment_date.getText().toString().trim().isEmpty() ){
						holder.payment_date.setText(holder.delivery_date.getText());
					}												
				}
			}
			
		});
		
		holder.delivery_date.addTextChangedListener( new MyTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				holder.delivery_date.setError(null);
				if( LibJava.isDate(s.toString() ) ){
					((DocumentEditActivity) getActivity()).onDocHeaderDeliveryDateChange(s.toString());
				} else {
					holder.delivery_date.setError(getString(R.string.date_format_error) );
				}
			}
		});
		
		root.findViewById(R.id.delivery_date_picker_id).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delivery picker also overwrites the payment date, but never the issue date.
				setDateDialog( new EditText[]{ holder.delivery_date, holder.payment_date } );
			}
		});

		// payment date
		
		holder.payment_date =  root.findViewById(R.id.doc_header_payment_date_id);
		root.findViewById(R.id.payment_date_picker_id).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the payment date changes through this picker.
				setDateDialog( new EditText[]{ holder.payment_date } );
			}
		});
		
		holder.payment_date.addTextChangedListener( new MyTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				holder.payment_date.setError(null);
				if( LibJava.isDate(s.toString() ) ){
					((DocumentEditActivity) getActivity()).onDocHeaderPaymentDateChange(s.toString());
				} else {
					holder.payment_date.setError(getString(R.string.date_format_error) );
				}
			}
		});
		
		root.findViewById(R.id.payment_date_type_id).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The term is added to the issue date: items 0 to 3 add 7, 14 or 21 days or one
				// month, so an issue date on the 10th with item 1 gives the 24th.
				final CharSequence[] docPaymentDateType = getResources().getStringArray(R.array.payment_date_type);
			    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			    builder.setCustomTitle(LibAndroid.getViewDialogTitle(getActivity(), String.format("%s [ %s ] %s", getString(R.string.invoice_payment_date_type_title_prefix), holder.issue_date.getText().toString(), getString(R.string.invoice_payment_date_type_title_suffix)  ) ) ).setSingleChoiceItems(docPaymentDateType, -1, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int item) {
			    		// payment date is counted from the issue date
			    		Calendar c = LibJava.asDate(holder.issue_date.getText().toString());
			    		// An exception while adding or setting leaves the payment date as it was,
			    		// and the dialog still closes.
			    		try{
			    			switch( item ){
				    			case 0:
				    				c.add(Calendar.DATE, 7 );
				    				break;
				    			case 1:
				    				c.add(Calendar.DATE, 14 );
				    				break;
				    			case 2:
				    				c.add(Calendar.DATE, 21 );
				    				break;
				    			case 3:
				    				c.add(Calendar.MONTH, 1 );
				    				break;
			    			}
		    				// Any item index other than 0 to 3 writes the unchanged issue date.
		    				holder.payment_date.setText(LibJava.getDateAsString(c));
			    		}catch( Exception e ){
			    			
			    		}
						holder.payment_date.refreshDrawableState();
						dialog.dismiss();
			    	}
			    });
			    AlertDialog alert = builder.create();
			    alert.show();				
			}
		});
		
		// payment type
		
		holder.payment_type = root.findViewById(R.id.doc_header_payment_type_id);
		root.findViewById(R.id.payment_type_id).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Android.hideSoftKeyboard(v);
				
				final CharSequence[] docPaymentTypes = getResources().getStringArray( R.array.payment_type );
			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setCustomTitle(LibAndroid.getViewDialogTitle(getActivity(), R.string.invoice_payment_type_label)).setSingleChoiceItems( docPaymentTypes, -1, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int item) {
			    			// An out-of-range index falls back to the first payment type.
			    			holder.payment_type.setText( docPaymentTypes[ ((item>=0) && (item<docPaymentTypes.length) ? item : 0) ] );
			    			holder.payment_type.refreshDrawableState();

			    			// The first payment type fills already paid with the activity's total
			    			// formatted for editing; any other choice clears it.
			    			if( item==0 ){
			    				setHolderAlreadyPaid(LibJava.asDoubleForEdit( ((DocumentEditActivity)getActivity()).totalAmount ));
			    			} else {
			    				setHolderAlreadyPaid("");
			    			}
			    			
						dialog.dismiss();
			    	}
			    });
			    AlertDialog alert = builder.create();
			    alert.show();				
			}
		});
		
		// already paid 
		
		holder.already_paid = root.findViewById(R.id.doc_header_already_paid_id);
		holder.already_paid.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus: when the payment type text matches the
				// first array entry and the field is blank, it takes the total.
				if( holder.payment_type != null ){
					String docPaymentTypes[] = getResources().getStringArray( R.array.payment_type );
					String payment_type = holder.payment_type.getText().toString().trim();
					if( payment_type.equals(docPaymentTypes[0])){
						if( holder.already_paid.getText().toString().trim().isEmpty() ){
							holder.already_paid.setText(LibJava.asDoubleForEdit( ((DocumentEditActivity) getActivity()).totalAmount ));
						}
					}
				}
			}
		});
		
		holder.already_paid.addTextChangedListener( new MyTextWatcher() {
			@Override
			public void onAfterTextChanged( Editable s ) {
				String error;
				holder.already_paid.setError(null);
				// isNumber returns an error text for invalid input, so a non-null result marks the
				// field.
				error = LibJava.isNumber( s.toString().trim() );
				if( error != null ){
					holder.already_paid.setError(getText(R.string.number_error));
				}
			}
		});
		
		// Input is limited to two digits after the decimal point.
		holder.already_paid.setFilters( new InputFilter[]{ new InputFilterAfterDecimalPoint( 2 ) } );

		// For a stored payment type code of 0, or a code that does not parse and so defaults to 0,
		// with no stored paid amount, the total is shown; the watcher above is already attached
		// and validates it.
		if( LibJava.asInteger( document.getDhPaymentType(), 0) == 0 && 
				(document.getDhAlreadyPaid().isEmpty()) ){
			holder.already_paid.setText( ((DocumentEditActivity)getActivity()).totalAmount );
		}
		
		// notes
		
		((EditText) root.findViewById(R.id.doc_header_notes_id)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});

		return root;
	}


}
