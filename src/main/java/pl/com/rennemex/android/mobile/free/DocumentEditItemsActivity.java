/*
 * A fragment that shows two lists: store products, narrowed by a search box, and the items of the
 * current document. The user can add, amend and remove document items, and create new products.
 * Two loaders feed cursor adapters that are created on the first load of each list. Database
 * writes run as ContentProviderTask subclasses, and their outcome returns as a broadcast that the
 * receiver turns into a loader restart or an error dialog. The receiver is registered in onResume
 * and unregistered in onPause, so outcomes broadcast while the fragment is paused are not handled
 * here. The filter field is shared by the search handler, the product loader and the saved
 * instance state.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;

public class DocumentEditItemsActivity extends Fragment
{
	public static final 	String		DOC_XML				= "page_items_xml";
	/**
	 * Bundle key under which the product filter is saved and restored.
	 */
	static final 			String		tag_filter			= "item_filter";
	
	/**
	 * Request code for the product editor, matched in onActivityResult.
	 */
	static final			int			REQUEST_PROD_INSERT	= 1;
	
	final static			int			loaderProducts		= 1;
	final static			int			loaderItems			= 2;
	/**
	 * Task codes handed to ContentProviderTask and reported back through the broadcast receiver,
	 * which dispatches on them.
	 */
	final static 			int			CONTENT_PROD_INSERT = 5001;
	final static 			int			CONTENT_ITEM_INSERT = 5002;
	final static 			int			CONTENT_ITEM_REMOVE = 5003;
	
	LoaderManager						loadermanager;
	CursorProduct						cursorProduct;
	CursorItems							cursorItems;
	Context 							context;

	DocumentProductCursorAdapter 		adapterProducts		= null;
	DocumentEditItemsCursorAdapter 		adapterItems		= null;
	/**
	 * Created in onCreate and filled with views in onCreateView; the loader callbacks attach their
	 * adapters to its list views.
	 */
	ViewHolder 							holder 				= null;

	public View root;
	/**
	 * Holds "" before any search, null when the trimmed search text is empty, or a LIKE pattern
	 * such as "%milk%".
	 */
	String 	filter 	 			 = "";

	/**
	 * Each task code is routed to the loader it affects. The item amendment code also refreshes only the
	 * items list.
	 */
	protected final BroadcastReceiverContentProviderTask taskBroadcastReceiver = new BroadcastReceiverContentProviderTask() 
	{
		// A new product restarts the products loader with the filter reset to null, so the full
		// product list is shown. The item codes, including the amendment dialog's edit code,
		// reload only the items list.
		public void onCompleted(int taskCode)
		{
			switch(taskCode)
			{
			case CONTENT_PROD_INSERT:
				refreshStoreCursor(null);
				break;
			case CONTENT_ITEM_INSERT:
			case CONTENT_ITEM_REMOVE:
			case DocumentItemAmendmentDialog.CONTENT_DOC_ITEM_EDIT:
				refreshItemsCursor();
				break;
			}
		};
		
		// Only this fragment's own three task codes show an error dialog; failures with other
		// codes, such as item edits from the amendment dialog, are ignored here.
		public void onFailure(int taskCode, final String message)
		{
			switch(taskCode)
			{
			case CONTENT_PROD_INSERT:
			case CONTENT_ITEM_INSERT:
			case CONTENT_ITEM_REMOVE:
				DialogFragmentInfo info = new DialogFragmentInfo()
				{
					@Override
					public int getTitleInfo() {	return R.string.error_sqlite_sql; }
					@Override
					public String getMessageInfo() { return message; }					
				};
				info.show(getActivity().getFragmentManager(), "DialogFragmentInfo");
				break;
			}
		}
	};
	
	/**
	 * holder must already exist, since it is created in onCreate. Until onCreateView has set the
	 * gross view, the call does nothing.
	 */
	public void setHolderGross(String gross)
	{
		if(holder.gross != null)
		{
			holder.gross.setText( gross );
			holder.gross.refreshDrawableState();
		}
	}

	private void refreshStoreCursor(Editable filter)
	{
		// Trims the search text, for example "  milk " becomes "milk" and then "%milk%". Empty or
		// whitespace-only text becomes null, which onCreateLoader treats as no filter.
		this.filter = filter == null ? "" : filter.toString().trim();
		this.filter = this.filter.isEmpty() ? null : "%".concat(this.filter).concat("%");        		
		// restartLoader makes onCreateLoader run again with the new filter; initLoader would keep
		// the existing loader and its old query.
		loadermanager.restartLoader(loaderProducts, null, cursorProduct);				
	}
	
	private void refreshItemsCursor()
	{
		// Rebuilds the items query, which reads the current document record id afresh.
		loadermanager.restartLoader(loaderItems, null, cursorItems);				
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{    
		// The result code is not checked; only the presence of the product XML extra decides
		// whether a product is inserted. Any other result goes to the superclass.
		if( data != null && data.hasExtra(ProductClass.XML_TAG) )
		{
			//  insert the returned store item (product)
			final ProductClass store = new ProductClass(context, data.getExtras().getString(ProductClass.XML_TAG));
			
			switch(requestCode)
			{
			// One background task inserts the product row and then a document item built from it.
			case REQUEST_PROD_INSERT:
			{
				new ContentProviderTask(	context, 
											CONTENT_PROD_INSERT, 
											getActivity().getFragmentManager(),
											getString(R.string.action_store_item_insert))
					{
						@Override
						public void task()
						{
							ContentValues values = new ContentValues();
							
							values.put("prod_xml", 			store.toXML());
							values.put("prod_name", 		store.getName());
							// The loader uppercases its filter with the same default locale, so
							// the LIKE match on this column ignores case.
							values.put("prod_name_upper",	store.getName().toUpperCase(Locale.getDefault()));
							values.put("prod_modified", 	LibJava.getTimeNowAsString());
							
							// parseId reads the row id from the last path segment of the URI that
							// the insert returns.
							long new_store_record_id = ContentUris.parseId(	context.getContentResolver().insert(
																			InvoiceContentProvider.TABLE_PRODUCT_URI, values));
							
							if( new_store_record_id != -1 )
							{
								// new store item (product) has been just inserted, so propose a to-be document item
								// based on that product.
								DocumentItemClass docItem = new DocumentItemClass(context, "");
								
								// copy product atributes (name, code, ...)
								store.setId( Long.toString(new_store_record_id) );
								// The new row id is set on the product first so that the copied
								// document item refers to it.
								docItem.copyFromStore(store);
								
								// how qty & amounts should be displayed
								docItem.setItemAmountMode(DocumentSettings.getDocCalcMode(context));
								
								// Reuses the container; clearing it keeps the product columns out
								// of the item insert.
								values.clear();
								
								// set new document item content 
								values.put("item_doc_id",	DocumentSettings.getDocRecID(context));       								
								values.put("item_store_id",	new_store_record_id);
								values.put("item_XML",		docItem.toXML(true) );
								
								// store new document item
								context.getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, values);
							}else
							{
								// Without a product id no document item is inserted.
								cancel(true);
							}
						}
					}.execute();

			}
				break;			
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean returnFlag;
		
        switch (item.getItemId()) 
        {
        case R.id.btn_document_new_product:
        	// An empty product XML opens the editor for a new product. Its result returns to
        	// onActivityResult under REQUEST_PROD_INSERT.
        	startActivityForResult(new Intent(getActivity(), ProductEditActivity.class)
        			.putExtra(ProductClass.XML_TAG, "")
        			.putExtra(ProductEditActivity.EDIT_MODE, getString(R.string.action_store_item_insert_condensed)), 
        			REQUEST_PROD_INSERT );
            returnFlag =  true;
			break;
        default:
        	returnFlag = super.onOptionsItemSelected(item);
		}
        
        return returnFlag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		
		// Needed for this fragment's onOptionsItemSelected to receive menu clicks.
		setHasOptionsMenu(true);

		
		// The holder must exist before the loaders report, because onLoadFinished attaches
		// adapters to its list views.
		holder = new ViewHolder();
		loadermanager = getLoaderManager();
	    
	    // initLoader reuses a loader that already exists under the same id. The callback objects
	    // are assigned inline so the fields are set before any callback runs.
	    loadermanager.initLoader(loaderProducts, null, cursorProduct = new CursorProduct(getActivity()));
		loadermanager.initLoader(loaderItems, null, cursorItems = new CursorItems(getActivity()));

	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		root = inflater.inflate(R.layout.invoice_vat_page_items, container, false);
		
	    if(root!=null)
	    {
			/*
			 * header store list
			 */
	    	((TextView) root.findViewById(R.id.doc_header_store_list_header_id)).setText(R.string.store_list_header);

			/*
			 * summary section
			 */
			holder.gross = root.findViewById(R.id.item_summary_id);
			
			/*
			 * list View: articles 
			 */
			holder.storeListView = root.findViewById(R.id.doc_store_list_id);

			/*
			* last selected row
			*/
			holder.storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			    {
			    	// A tap only marks the product row as selected; a long press is needed to add
			    	// it to the document.
			    	adapterProducts.setSelected(position);
			    }
			});
			
			/*
			 * add selected product as document item (CONTENT_ITEM_INSERT task)
			 */
			holder.storeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Marks the row first, so that getSelected returns this position when the
					// cursor is moved.
					adapterProducts.setSelected(position);
					
					boolean bStatus = false;
					final Cursor cursor = adapterProducts.getCursor();
					
					// Move to selected record
					if( cursor.moveToPosition( adapterProducts.getSelected() ) )
					{
						final long 	store_record_id	= cursor.getLong( cursor.getColumnIndex("_id"));
						final DocumentItemClass newItem = new DocumentItemClass(context, "");
								
						newItem.copyFromStore(new ProductClass(	context, 
																cursor.getString(cursor.getColumnIndex("prod_xml"))));
						
						// The item takes the product row's _id as its id.
						newItem.setItemId(cursor.getString(cursor.getColumnIndex("_id")));
						newItem.setItemAmountMode(DocumentSettings.getDocCalcMode(context));
						
						// When editing is requested, nothing is inserted here. The dialog gets
						// item record id -1 together with the document and product ids, and saving
						// is left to the dialog.
						if(DocumentSettings.isItemEditRequested(context))
						{
							// prepare edit menu
							DocumentItemAmendmentDialog dialog = new DocumentItemAmendmentDialog()
							{
								@Override public String 	getItemXML() 			{ return newItem.toXML(true); }
								@Override public long 	getItemRecordID() 		{ return -1L; }
								@Override public long 	getDocRecordID()		{ return DocumentSettings.getDocRecID(context); }
								@Override public long 	getStoreRecordID()		{ return store_record_id; } 
							};
							
							// show dialog window
							dialog.show(getActivity().getFragmentManager(), DocumentItemAmendmentDialog.RecordAmendDialogFragmentTag);   						
						}else
						{
							new ContentProviderTask(context, 
													CONTENT_ITEM_INSERT,
													getActivity().getFragmentManager(), 
													getString(R.string.doc_item_insertion))
							{
								@Override
								public void task()
								{

									// setup document item values
									ContentValues values = new ContentValues();

									values.put("item_doc_id",	DocumentSettings.getDocRecID(context));
									values.put("item_store_id",	store_record_id);
									values.put("item_XML", 		newItem.toXML(true) );

									context.getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, values);
								}

							}.execute();
						}
						
						// Returning true consumes the long press whenever the cursor could reach
						// the row.
						bStatus = true;
					}
					return bStatus;
				}
			});
						
			/*
			* search view and its handler
			*/
			holder.listViewSearch = 	root.findViewById(R.id.search_input_store_id);
			holder.listViewSearch.addTextChangedListener(
			new MyTextWatcher()
			{
				@Override
				public void onAfterTextChanged(Editable filter)
				{
					refreshStoreCursor(filter);
				}				
			});		
			
			/*
			 * header section
			 */
			((TextView) root.findViewById(R.id.doc_header_store_items_header_id)).setText(R.string.document_items_header);
				
			/*
			 * list View: document items 
			 */
			holder.itemsListView = root.findViewById(R.id.doc_store_items_id);
			
			/*
			 * last selected row: show amendment dialog for the selected item
			 */
			holder.itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			    {
			    	// Opens the amendment dialog for an existing item.
			    	adapterItems.setSelected(position);
					
			    	Cursor cursor = adapterItems.getCursor();
					
		    		// Move to selected record
		    		if( cursor.moveToPosition( adapterItems.getSelected() ) )
		    		{
		    			// retrieve current item XML from Document Item record
		    			final String itemXML  			= cursor.getString(cursor.getColumnIndex("item_XML"));
		    			
		    			// The dialog gets this item record id with document and product ids of -1,
		    			// the reverse of the new-item case. Its edit task code refreshes the items
		    			// list through the receiver.
		    			final long 	item_record_id		= cursor.getLong(cursor.getColumnIndex("_id"));

		    			// prepare edit menu
		    			DocumentItemAmendmentDialog dialog = new DocumentItemAmendmentDialog()
		    			{
		    				@Override public String 	getItemXML() 			{ return itemXML; }
		    				@Override public long 		getItemRecordID() 		{ return item_record_id; }
		    				@Override public long 		getDocRecordID()		{ return -1L; }
		    				@Override public long 		getStoreRecordID()		{ return -1L; } 
		    			};
							
						// show dialog window
						dialog.show(getActivity().getFragmentManager(), DocumentItemAmendmentDialog.RecordAmendDialogFragmentTag);   							
		    		}
			    }
			});

			/*
			 * remove document item
			 */
			
			holder.itemsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
				{
					boolean returnFlag=false;
					
					adapterItems.setSelected(position);
					
					Cursor cursor=adapterItems.getCursor();
					
					/*
					 * move to position and delete
					 */
					if (cursor.moveToPosition(adapterItems.getSelected()))
					{
						// The id is used both as the URI path segment and as the selection
						// argument.
						final String id_tag = cursor.getString(cursor.getColumnIndex("_id"));
																
						new ContentProviderTask(context, 
												CONTENT_ITEM_REMOVE, 
												getActivity().getFragmentManager(),
												getString(R.string.doc_item_deletion))
						{
							@Override 
							public void task() 
							{ 								
								// Completion is broadcast under CONTENT_ITEM_REMOVE, which reloads
								// the items list.
								context.getContentResolver().delete(Uri.parse(InvoiceContentProvider.TABLE_DOCUMENT_ITEM + "/" + id_tag), "_id=?", new String[] { id_tag });
							}							
						}.execute();
						
						returnFlag = true;
					}
					
					return returnFlag;
				}
			});
	    }
	    return root;
	}
	
	
	@Override
	public void onResume() 
	{
		// One receiver is registered for the completed, cancelled and failure actions.
		getActivity().registerReceiver(
								taskBroadcastReceiver, new IntentFilter(ContentProviderTask.COMPLETED));				
		getActivity().registerReceiver(
								taskBroadcastReceiver, new IntentFilter(ContentProviderTask.CANCELLED));				
		getActivity().registerReceiver(
								taskBroadcastReceiver, new IntentFilter(ContentProviderTask.FAILURE));
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		if(savedInstanceState != null)
		{
			// Restores the filter written by onSaveInstanceState; the stored value may be null.
			filter = savedInstanceState.getString(DocumentEditItemsActivity.tag_filter);
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(DocumentEditItemsActivity.tag_filter, filter);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() 
	{
		// Pairs with the registrations in onResume; it is called before super.onPause.
		getActivity().unregisterReceiver(taskBroadcastReceiver);
		super.onPause();
	}
	

	/**
	 * Loader callbacks for the product list; the query depends on the current filter field.
	 */
	private class CursorProduct implements LoaderManager.LoaderCallbacks<Cursor>
	{
		final Context context;
		
		public CursorProduct(Context context){ this.context = context; }
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) 
		{
			// With a filter, prod_name_upper is matched by LIKE against the uppercased pattern,
			// for example "%milk%" becomes "%MILK%". Without one, all products are loaded. Both
			// queries sort by uppercased name.
			return filter != null && !filter.isEmpty() ? 
						new CursorLoader(context, InvoiceContentProvider.TABLE_PRODUCT_URI, null, 
												"prod_name_upper like ?", new String[] { filter.toUpperCase(Locale.getDefault()) }, "prod_name_upper") :
						new CursorLoader(context, InvoiceContentProvider.TABLE_PRODUCT_URI, null, 
								 				null, null, "prod_name_upper");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
		{
			// The adapter starts with no cursor and is attached on the first load only; later
			// loads just swap the cursor.
			if(adapterProducts == null)
			{
		        adapterProducts = new DocumentProductCursorAdapter(context, null, 0);
		        
				holder.storeListView.setAdapter(adapterProducts);		        
			}
			
			if( cursor != null )  adapterProducts.swapCursor(cursor);			 
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) 
		{
			// Drops the cursor so the adapter no longer reads from one the loader is releasing.
			if(adapterProducts != null)
				adapterProducts.swapCursor(null);
		}		
	}
	
	private class CursorItems  implements LoaderManager.LoaderCallbacks<Cursor>
	{
		final Context context;
		
		public CursorItems(Context context){ this.context = context; }
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) 
		{
								
			// Selects the items whose item_doc_id matches the document record id read now; with no
			// wildcards in the argument, LIKE compares the whole text.
			return new CursorLoader(context, 
					InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, 
					null,
					"item_doc_id like ?", 
					new String[] { Long.toString(DocumentSettings.getDocRecID(context)) },
					null);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
		{
			if(adapterItems == null)
			{
				adapterItems = new DocumentEditItemsCursorAdapter(context, null, 0);
				holder.itemsListView.setAdapter(adapterItems);
			}

			// refresh adapter only if cursor is not null
			if(cursor != null) adapterItems.swapCursor(cursor);
			
			((DocumentEditActivity)getActivity()).setTotalAmount();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) 
		{
			if(adapterItems != null)
				adapterItems.swapCursor(null);
		}
		
	}
	
	
	
	/**
	 * References to this fragment's views, set in onCreateView.
	 */
	private class ViewHolder
	{
		EditText	gross;
		EditText	listViewSearch;
		ListView	storeListView;
		ListView	itemsListView;
	}
}
