/*
 * Holds one customer record and moves it between three forms: an XML string, the text views of an
 * edit or preview layout, and plain getters used for database columns. The constructor parses the
 * XML and toXML writes it back, matching elements by tag name, not order. setEditFields copies
 * values into a layout and setRecordFields reads edited values back. Every field starts empty and
 * each setter trims, so no field holds null or surrounding whitespace. validation and
 * editFieldValidation report the required fields that are empty.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.LibXML;

public class CustomerClass
{
    /**
     * Local database _id as text, read from CustomerId; stays empty for a record that has not been
     * stored yet.
     */
    private String id;
    private String name;
    private String address_1;
    private String address_2;
    private String postCode;
    private String vatNo;
    /**
     * extID and discount have no id in recordFieldIDs, so they only pass through the XML and are
     * never shown or edited.
     */
    private String extID;
    private String eMail;
    private String telephoneNo;
    private String mobileNo;
    private String notes;
    private String discount;

    public static final String SELECTED_CUST_TAG = "SELECTED_CUST_XML";
    /**
     * Intent extra key under which CustomerActivity and the editor pass the record XML.
     */
    public static final String XML_TAG = "CUST_XML";

    /**
     * Edit ids and preview ids share one array. setEditFields looks each one up in the given view
     * and skips any it cannot find, so one list serves both layouts.
     */
    public final int[] recordFieldIDs = new int[] {
            R.id.customer_name_id,
            R.id.customer_notes_id,
            R.id.customer_address_1_id,
            R.id.customer_address_2_id,
            R.id.customer_postCode_id,
            R.id.customer_vatNo_id,
            R.id.customer_eMail_id,
            R.id.customer_telephoneNo_id,
            R.id.customer_mobileNo_id,
            R.id.customer_notes_preview_id,
            R.id.customer_address_1_preview_id,
            R.id.customer_address_2_preview_id,
            R.id.customer_postCode_preview_id,
            R.id.customer_vatNo_preview_id,
            R.id.customer_eMail_preview_id,
            R.id.customer_telephoneNo_preview_id,
            R.id.customer_mobileNo_preview_id
    };

    /**
     * Used only to load the error text in editFieldValidation.
     */
    private final Context context;

    public CustomerClass(Context context, String xml)
    {
        this.context = context;


        XmlPullParser xpp;	String text = "";

        // Defaults come first so every getter returns a non-null string even if the XML is missing
        // or parsing stops early.
        setId(""); setExtId(""); setName(""); setNotes(""); setDiscount("");
        setAddress_1(""); setAddress_2(""); setPostCode(""); setVatNo("");
        setTelephoneNo(""); setMobileNo(""); setEMail("");

        if (xml != null && !xml.isEmpty())
        {

            try
            {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace-aware parsing makes getName return the local tag name, so a prefix
                // would not stop a tag from matching.
                factory.setNamespaceAware(true);


                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT)
                {

                    switch (eventType)
                    {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG :
                            // Text is collected between a start and an end tag and reset at both,
                            // so it holds only the current element's content. For example, in
                            // <CustomerName>Ann</CustomerName>, START_TAG clears text, TEXT adds
                            // "Ann", and END_TAG stores "Ann" and clears it again. Several TEXT
                            // events in a row are joined.
                            text = "";
                            break;

                        case XmlPullParser.TEXT:
                            text = text + xpp.getText();
                            break;

                        case XmlPullParser.END_TAG :
                            // Tags not listed, such as the enclosing Customer, are ignored; a
                            // repeated tag overwrites the earlier value, so the last one wins.
                            if (xpp.getName().equals("CustomerId")) 				setId(text);
                            if (xpp.getName().equals("CustomerCode")) 			setExtId(text);
                            if (xpp.getName().equals("CustomerName")) 			setName(text);
                            if (xpp.getName().equals("CustomerDescription")) 	    setNotes(text);
                            if (xpp.getName().equals("CustomerDiscount")) 	    setDiscount(text);
                            if (xpp.getName().equals("CustomerStreet")) 			setAddress_1(text);
                            if (xpp.getName().equals("CustomerCity")) 			    setAddress_2(text);
                            if (xpp.getName().equals("CustomerZIPCode")) 		    setPostCode(text);
                            if (xpp.getName().equals("CustomerVATId")) 			    setVatNo(text);
                            if (xpp.getName().equals("CustomerPhone")) 			    setTelephoneNo(text);
                            if (xpp.getName().equals("CustomerMobile")) 			setMobileNo(text);
                            if (xpp.getName().equals("CustomerEmail")) 			    setEMail(text);

                            text = "";
                            break;

                    } // SWITCH

                    eventType = xpp.next();

                } // WHILE <==============================================================

                xpp.setInput(null);


            } catch (Exception e)
            {
                // A parse error ends the loop; fields read before it keep their values and the
                // rest stay empty. The log line includes the whole XML.
                Log.e("Customer:xmlpull",  e.getMessage() + " : " + text + " : " + xml);
            }
        }
    }

    public String toXML()
    {
        // Each field becomes one element on its own line, indented by four spaces, inside a
        // Customer element, and empty fields are still written. The parser matches by name, so
        // this order need not follow the constructor's.
        String SPACE = "    ";
        return
                "<Customer>\n"
                        + LibXML.textAsXmlEvent("CustomerId", getId(), SPACE, "\n")                // local record _id
                        + LibXML.textAsXmlEvent("CustomerName", getName(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerStreet", getAddress_1(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerZIPCode", getPostCode(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerCity", getAddress_2(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerVATId", getVatNo(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerCode", getExtId(), SPACE, "\n")			// external code
                        + LibXML.textAsXmlEvent("CustomerPhone", getTelephoneNo(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerMobile", getMobileNo(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerEmail", getEMail(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerDescription", getNotes(), SPACE, "\n")
                        + LibXML.textAsXmlEvent("CustomerDiscount", getDiscount(), SPACE, "\n")
                        + "</Customer>\n";
    }

    // === GETTERS AND SETTERS ==============

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getNotes()
    {
        return notes;
    }

    public String getDiscount()
    {
        return discount;
    }

    public String getAddress_1() { return address_1; }

    public String getAddress_2() { return address_2; }

    public String getPostCode() {
        return postCode;
    }

    public String getVatNo()
    {
        return vatNo;
    }

    public String getExtId()
    {
        return extID;
    }

    public String getEMail() { return eMail; }

    public String getTelephoneNo() { return telephoneNo; }

    public String getMobileNo()
    {
        return mobileNo;
    }
    
    // SET
    public void setId(String id) {
        // trim fails on null, so callers must pass a string; the constructor's defaults and the
        // parser always do.
        this.id = id.trim();
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public void setNotes(String notes) { this.notes = notes.trim(); }

    public void setDiscount(String discount) { this.discount = discount.trim(); }

    public void setAddress_1(String address1) { this.address_1 = address1.trim(); }

    public void setAddress_2(String address2) { this.address_2 = address2.trim(); }

    public void setPostCode(String postCode) {
        this.postCode = postCode.trim();
    }

    public void setVatNo(String vatNo) {
        this.vatNo = vatNo.trim();
    }

    public void setExtId(String extID) {
        this.extID = extID.trim();
    }

    public void setEMail(String eMail) { this.eMail=eMail.trim(); }

    public void setTelephoneNo(String telephoneNo) { this.telephoneNo=telephoneNo.trim(); }

    public void setMobileNo(String mobileNo)
    {
        this.mobileNo = mobileNo.trim();
    }

    //---

    public void setEditFields(View view, int[] field_id)
    {
        // A null view does nothing. For each id found, the text view gets the matching field, or
        // "" for an id with no case.
        if (view != null)
            for (int id : field_id)
            {
                String value;
                TextView ed = view.findViewById(id);
                if (ed != null)
                {
                    switch (id)
                    {
                        // The name has no preview id; the preview dialog shows it as its title
                        // instead.
                        case R.id.customer_name_id: value = getName(); break;
                        case R.id.customer_notes_id:
                        case R.id.customer_notes_preview_id: value = getNotes(); break;
                        case R.id.customer_vatNo_id:
                        case R.id.customer_vatNo_preview_id: value = getVatNo(); break;
                        case R.id.customer_address_1_id:
                        case R.id.customer_address_1_preview_id: value = getAddress_1(); break;
                        case R.id.customer_address_2_id:
                        case R.id.customer_address_2_preview_id: value = getAddress_2(); break;
                        case R.id.customer_postCode_id:
                        case R.id.customer_postCode_preview_id: value = getPostCode(); break;
                        case R.id.customer_eMail_id:
                        case R.id.customer_eMail_preview_id: value = getEMail(); break;
                        case R.id.customer_telephoneNo_id:
                        case R.id.customer_telephoneNo_preview_id: value = getTelephoneNo(); break;
                        case R.id.customer_mobileNo_id:
                        case R.id.customer_mobileNo_preview_id: value = getMobileNo(); break;
                        default: value = "";
                    }
                    ed.setText(value);
                }
            }
    }
    //-------------

    public void setRecordFields(View view, int[] field_id)
    {
        if (view != null)
            for (int id : field_id)
            {
                TextView ed = view.findViewById(id);
                if (ed != null)
                {
                    // Only edit ids are stored back; preview ids fall to default, so reading a
                    // preview layout changes nothing.
                    String value = ed.getText().toString().trim();
                    switch (id)
                    {
                        case R.id.customer_name_id: setName(value); break;
                        case R.id.customer_notes_id: setNotes(value); break;
                        case R.id.customer_vatNo_id: setVatNo(value); break;
                        case R.id.customer_address_1_id: setAddress_1(value); break;
                        case R.id.customer_address_2_id: setAddress_2(value); break;
                        case R.id.customer_postCode_id: setPostCode(value); break;
                        case R.id.customer_eMail_id: setEMail(value); break;
                        case R.id.customer_telephoneNo_id: setTelephoneNo(value); break;
                        case R.id.customer_mobileNo_id: setMobileNo(value); break;
                        default: break;
                    }
                }
            }
    }

    //---

    public ArrayList<Integer> validation()
    {
        ArrayList<Integer> errors_id = new ArrayList<>();
        // Returns string resource ids of error messages, name first; an empty list means the
        // record passes. Only name and VAT id are required.
        if ( getName().isEmpty() ) 		errors_id.add(R.string.customer_name_empty_error);
        if ( getVatNo().isEmpty() )		errors_id.add(R.string.customer_vatNo_empty_error);

        return errors_id;
    }

    //---

    public void editFieldValidation(View view, int field_id)
    {
        String   value = "";

        if (view != null)
        {
            EditText ed = view.findViewById(field_id);
            if (ed != null)
            {
                value = ed.getText().toString().trim();

                // The old error is cleared before checking, so a fixed field loses its marker;
                // only the name field is checked, and any other id just has its error cleared.
                ed.setError(null);
                switch (field_id)
                {
                    case R.id.customer_name_id:
                        if ( value.isEmpty() ) 		ed.setError(context.getString(R.string.error_empty_value));
                        break;

                    default:
                        break;
                }

            }
        }
    }

} // Customer
