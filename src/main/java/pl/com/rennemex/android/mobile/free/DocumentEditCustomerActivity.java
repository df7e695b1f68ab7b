/*
 * Customer page of the document editor. It fills its fields from the XML passed in its arguments,
 * and its menu button opens a customer picker. A picked customer is written into the stored
 * document XML and into the fields on screen.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pl.com.rennemex.android.InputFilterSingular;

public class DocumentEditCustomerActivity extends Fragment {

    public static final String  DOC_XML     = "page_customer_xml";
    private static final int    REQUEST_CUSTOMER_DATA = 0;

    /**
     * Kept so onActivityResult can refill the fields after a customer is picked.
     */
    public View                 root;

    
    /**
     * Acts only on an OK result that carries the selected-customer extra; any other result leaves
     * the document alone.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data ){
        if( requestCode == REQUEST_CUSTOMER_DATA ){
            if( resultCode == Activity.RESULT_OK ){
                if( data != null && data.hasExtra(CustomerClass.SELECTED_CUST_TAG)){
                    // update current entries
                    DocumentClass doc = new DocumentClass(getActivity(), DocumentSettings.getDocXml(getActivity()));
                    doc.setCustomerFields( new CustomerClass(getActivity(), data.getExtras().getString(CustomerClass.SELECTED_CUST_TAG)) );
                    // The fields on screen are refreshed before the XML is saved, so screen and
                    // storage show the same customer.
                    doc.setEditFields(root);
                    DocumentSettings.setDocXml(getActivity(), doc.toXML(true));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_document_new_customer:
                // The request code ties the picker's reply back to onActivityResult above.
                startActivityForResult(
                        new Intent(getActivity(), CustomerSelectActivity.class)
                            .putExtra(CustomerSelectActivity.SELECTION_TITLE_TAG, getText(R.string.invoice_customer_select)),
                        REQUEST_CUSTOMER_DATA);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onOptionsItemSelected would not receive the new-customer
        // button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.invoice_vat_page_customer, container, false);
        // set post code filter
        ((EditText) root.findViewById(R.id.doc_customer_postCode_id)).setFilters(new InputFilter[] { new InputFilterSingular('-') });

        // set fields data
        DocumentClass doc = new DocumentClass(getActivity(), getArguments().getString(DOC_XML));
        doc.setEditFields(root);

        return root;
    }
}
