/*
 * Runs a swipeable editor for one document. The document's working copy is kept as XML in
 * DocumentSettings rather than in the activity. Each page fragment is built from that XML and
 * recorded in the adapter's map so the activity can reach it. The header date callbacks and the
 * total refresh each read the XML, change a field and write it back. Preview and OK first gather
 * every live page's fields into that XML, while cancel writes back the snapshot taken in onCreate.
 * finish returns RESULT_CANCELED unless a menu item other than cancel was chosen first.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;

public class DocumentEditActivity extends FragmentActivity {

    // ACTIVITY MODE
    public static final String ACTIVITY_MODE        = "doc_activity";
    public static final String tag_task_filter      = "DocumentMainActivity";
    
    // pagers
    Context                             context;
    SectionsPagerAdapter                mSectionsPagerAdapter;
    ViewPager                           mViewPager;
    /**
     * Pager positions, with items leftmost. When getCount returns 2 for a bill of sale, the
     * customer page (index 2) falls outside the range and is never requested.
     */
    final private int                   PAGE_CUSTOMER = 2, PAGE_HEADER = 1, PAGE_ITEMS = 0;

    /**
     * True only in insert mode. It lets the page fields overwrite the document identifier, and it
     * lets a new document date regenerate that identifier.
     */
    public boolean                      docIdChangable = false;
    boolean                             insertMode = true;
    /**
     * Starts true, so a finish() reached without any menu action, such as the back key, reports
     * RESULT_CANCELED.
     */
    boolean                             cancelRequested = true;
    public String                       totalAmount = "";
    /**
     * Snapshot of the stored XML as it was on entry. The cancel action writes it back, which
     * undoes every intermediate save.
     */
    String                              originalXML;

    /**
     * Holds the validation dialog so that its buttons and onPause can dismiss it.
     */
    AlertDialog                         confirmationAlertDialog = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_vat_page);

        context = this;
        
        // Create the adapter that will return a fragment for each of the three
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        
        // Each page change hides the keyboard and rebuilds the menu, so onCreateOptionsMenu can
        // show only the button that fits the current page.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int arg0) {
                Android.hideSoftKeyboard( getCurrentFocus() );
                invalidateOptionsMenu();
            }

            @Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
            @Override public void onPageScrollStateChanged(int arg0) { }
        } );
        
        mViewPager.setAdapter( mSectionsPagerAdapter );
        
        cancelRequested = true;
        // A missing "insert" extra counts as editing an existing document.
        insertMode      = getIntent().getBooleanExtra("insert", false);

        // The edited document is whatever DocumentSettings holds now; the caller must store it
        // before starting this activity.
        originalXML     = DocumentSettings.getDocXml(context);
        DocumentClass doc = new DocumentClass(context, originalXML);
        ((TextView)findViewById(R.id.action_bar_title_id)).setText( doc.getDhDocumentIdent() );

        // adjust identifiers
        docIdChangable  = insertMode;

        // select first tab
        mViewPager.setCurrentItem(PAGE_ITEMS, true);
        // refresh menu
        invalidateOptionsMenu();
    }
 
    /**
     * Recalculates the gross total from the stored XML and shows it on the items page. For the
     * first payment type in R.array.payment_type, it also sets the already-paid amount to the
     * total and mirrors it on the header page. The XML is saved in every case. Pages with no live
     * fragment are skipped, so they only pick up the new values from the XML when they are next
     * created.
     */
    public void setTotalAmount(){
        DocumentClass doc = new DocumentClass(context, DocumentSettings.getDocXml(context));

        totalAmount = LibJava.asNumber(doc.getTotalToPayGross());
        
        // set amount
        Fragment fragment = ((SectionsPagerAdapter) mViewPager.getAdapter()).getFragment(PAGE_ITEMS);
        // getFragment returns null for pages the pager has not created or has already released.
        if (fragment != null) {
            ((DocumentEditItemsActivity) fragment).setHolderGross(totalAmount);
        }
        String[] docPaymentTypes = getResources().getStringArray(R.array.payment_type);
        if(doc.getDhPaymentType().equals(docPaymentTypes[0])){
            doc.setDhAlreadyPaid( totalAmount );
            fragment = ((SectionsPagerAdapter) mViewPager.getAdapter()).getFragment(PAGE_HEADER);
            if (fragment != null) {
                ((DocumentEditHeaderActivity) fragment).setHolderAlreadyPaid( LibJava.asDoubleForEdit(totalAmount) );
            }
        }
        // Saved last, so the already-paid change made above is kept.
        DocumentSettings.setDocXml(context, doc.toXML(true));
    }
    
    
    /**
     * Builds the final XML. It starts from the stored document, overlays the fields read from each
     * page's view in pager order, applies defaults and returns the result without storing it. The
     * callers decide where it goes.
     */
    private String collectXML() {
        View item;
        Fragment fragment;
        DocumentClass doc = new DocumentClass(context, DocumentSettings.getDocXml(context));
        String docIdent = doc.getDhDocumentIdent();

        // FETCH DATA
        item = null;
        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
            fragment = ((SectionsPagerAdapter)mViewPager.getAdapter()).getFragment(i);
            if (fragment != null) {
                switch (i) {
                    case PAGE_ITEMS: 
                        item = fragment.getView();                        
                        break;
                    case PAGE_HEADER: 
                        item = fragment.getView(); 
                        break;
                    case PAGE_CUSTOMER: 
                        item = fragment.getView();
                        break;
                    default:
                        break;
                }
            }
            // docIdChangable controls whether the identifier field shown on a page may replace the
            // stored one.
            doc.setRecordFields(item, docIdChangable);
        }

        String[] docPaymentTypes = getResources().getStringArray(R.array.payment_type);
        // For the first payment type, an empty already-paid amount is filled from totalAmount. An
        // amount entered by hand is left as it is.
        if(doc.getDhPaymentType().equals(docPaymentTypes[0]) && doc.getDhAlreadyPaid().isEmpty()){
            doc.setDhAlreadyPaid( LibJava.asNumber(totalAmount) );
        }
        // In edit mode any identifier picked up from the views is discarded. For example, ident
        // "A/1" stays "A/1" even if the field was changed.
        if(!docIdChangable) doc.setDhDocumentIdent(docIdent);
        return doc.toXML(true);
    }

    /**
     * Can be called when no dialog is shown; it then only keeps the reference null.
     */
    private void dismissConfirmationAlertDialog() {
        if (confirmationAlertDialog != null) confirmationAlertDialog.dismiss();
        confirmationAlertDialog = null;
    }

    /*
     * Menu logic
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared on every menu selection, including items passed to super. Only the cancel branch
        // sets it back, so finish() reports RESULT_OK for preview and OK.
        cancelRequested = false;
        switch (item.getItemId()) {
            case R.id.btn_document_create_cancel:
                // restore original settings
                DocumentSettings.setDocXml(context, originalXML);
                cancelRequested = true;
                finish();
                break;

            case R.id.btn_document_create_preview:
                Android.hideSoftKeyboard( getWindow().getDecorView() );
                Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
                // Preview gets its own XML slot, so the stored working document is not changed by
                // previewing.
                DocumentSettings.setDocPreviewXml(context, collectXML());
                startActivity(new Intent(getApplicationContext(), DocumentPreviewActivity.class));
                break;

            case R.id.btn_document_create_ok:
                if (getWindow() != null) Android.hideSoftKeyboard( getWindow().getDecorView() );
                // Saved before validating, so the edits stay stored whether the user confirms or
                // dismisses the warning.
                DocumentSettings.setDocXml(context, collectXML());
                DocumentClass doc = new DocumentClass( context, DocumentSettings.getDocXml(context));
                ArrayList<Integer> validation = doc.validation();
                
                // Validation problems do not block saving. Positive finishes with RESULT_OK
                // anyway, and negative only closes the dialog so editing can go on.
                if (!validation.isEmpty()) {
                    View confirmation = LayoutInflater.from(context).inflate(R.layout.dialog_confirmation, null);
                    ((TextView) confirmation.findViewById(R.id.dialog_confirmation_message_id)).setText(LibAndroid.getValidationMessage(context, validation));
                    confirmation.findViewById(R.id.btn_confirmation_negative_id).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissConfirmationAlertDialog();
                        }
                    });
                    confirmation.findViewById(R.id.btn_confirmation_positive_id).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissConfirmationAlertDialog();
                            finish();
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(confirmation);
                    confirmationAlertDialog = builder.create();
                    confirmationAlertDialog.show();
                } else {
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        
        if ((getResources().getConfiguration().screenLayout & 3) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            getMenuInflater().inflate(R.menu.document_create_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.document_create_menu, menu);
        }
        // The new-customer button is handled by the customer page fragment's own
        // onOptionsItemSelected.
        menu.findItem(R.id.btn_document_new_product ).setVisible(mViewPager.getCurrentItem()==PAGE_ITEMS);
        menu.findItem(R.id.btn_document_new_customer).setVisible(mViewPager.getCurrentItem()==PAGE_CUSTOMER);
        // success
        return true;
    }

    protected void onPause() {
        // Closes the dialog so it does not outlive the visible activity.
        dismissConfirmationAlertDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        if (getWindow() != null) Android.hideSoftKeyboard( getWindow().getDecorView() );
        // cancelRequested decides the result code the caller receives.
        setResult(cancelRequested ? RESULT_CANCELED : RESULT_OK);
        super.finish();
    }

    /**
     * Outside insert mode the call does nothing, not even storing the date. In insert mode the
     * date is stored, the identifier is rebuilt from the updated document and the title bar shows
     * it.
     */
    public void onDocHeaderDocumentDateChange(String date) {
        if( docIdChangable ){
            DocumentClass doc = new DocumentClass( context, DocumentSettings.getDocXml(context));
            doc.setDhDocumentDate(date);
            doc.setDhDocumentIdent(doc.getDocIdentifier(false));
            ((TextView)findViewById(R.id.action_bar_title_id)).setText(doc.getDhDocumentIdent());
            DocumentSettings.setDocXml(context, doc.toXML(true));
        }
    }
    /**
     * Read-modify-write on the stored XML, the same as the payment-date handler below.
     */
    public void onDocHeaderDeliveryDateChange(String date){
        DocumentClass doc = new DocumentClass( context, DocumentSettings.getDocXml(context));
        doc.setDhDeliveryDate(date);
        DocumentSettings.setDocXml(context, doc.toXML(true));
    }
    public void onDocHeaderPaymentDateChange(String date){
        DocumentClass doc = new DocumentClass( context, DocumentSettings.getDocXml(context));
        doc.setDhPaymentDate(date);
        DocumentSettings.setDocXml(context, doc.toXML(true));
    }
    
    /*
     * SectionsPagerAdapter
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        
        /**
         * Maps pager position to the fragment created in getItem. destroyItem removes the entry,
         * so getFragment only returns fragments the pager currently holds.
         */
        private final SparseArray<Fragment> fragmentReferenceMap = new SparseArray<Fragment>();
        
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
         
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            // Each page is built from the XML stored at creation time, so a recreated page shows
            // the latest saved edits.
            String xml = DocumentSettings.getDocXml(context);
            switch (position) {
                case PAGE_CUSTOMER: 
                    // For a bill of sale no fragment is made and null is returned. getCount keeps
                    // this position out of range in that case.
                    if( DocumentSettings.getDocType(context) != DocumentClass.DOC_TYPE_BILL_OF_SALE ){
                        fragment = new DocumentEditCustomerActivity();
                        fragmentReferenceMap.put(PAGE_CUSTOMER, fragment);
                        args.putString(DocumentEditCustomerActivity.DOC_XML, xml);
                        fragment.setArguments(args);
                    }
                    break;

                case PAGE_HEADER: 
                    fragment = new DocumentEditHeaderActivity();
                    fragmentReferenceMap.put(PAGE_HEADER, fragment);
                    args.putString(DocumentEditHeaderActivity.DOC_XML, xml);
                    fragment.setArguments(args);
                    break;
                
                case PAGE_ITEMS:
                    fragment = new DocumentEditItemsActivity();
                    fragmentReferenceMap.put(PAGE_ITEMS, fragment);
                    args.putString(DocumentEditItemsActivity.DOC_XML, xml);
                    fragment.setArguments(args);
                    break;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentReferenceMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Show 3 total pages ( items, header, customer ); document type 1 has no customer page
            switch (DocumentSettings.getDocType(context)) {
                // Bill of sale has two pages, items and header.
                case DocumentClass.DOC_TYPE_BILL_OF_SALE: return 2;
                default:
                    return 3;
            }
        }

        public Fragment getFragment(int key) {
            return fragmentReferenceMap.get(key);
        }
        
        
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                // The arrows point toward the neighbouring pages: customer is rightmost, header is
                // in the middle and items is leftmost.
                case PAGE_CUSTOMER: return ">>> "+getString(R.string.invoice_section_customer).toUpperCase(l);
                case PAGE_HEADER:   return ">>> "+getString(R.string.invoice_section_header).toUpperCase(l)+" <<<";
                case PAGE_ITEMS:    return getString(R.string.invoice_section_items).toUpperCase(l)+" <<<";
                    
            }
            // Positions outside the three known pages have no title.
            return null;
        }
    }
}
