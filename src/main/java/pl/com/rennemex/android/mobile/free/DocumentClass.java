/*
 * Holds the header and customer data of one sales document and moves it between three forms: an
 * XML text, the form widgets of an editing view, and the item rows in the content provider. The
 * constructor either starts a new document from settings and resource defaults or fills the fields
 * from XML. After that, getItemsStat reads the document's items to rebuild the totals. toXML
 * writes the fields back out after refreshing those totals. setEditFields and setRecordFields copy
 * values to and from the widgets listed in viewField. getItemsStat uses the record id and the
 * price calculation type, so both must be set before the totals mean anything.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.LibXML;
import pl.com.rennemex.android.dgcs.ContentProviderTask;

public class DocumentClass {
    /**
     * Codes for dhDocumentType, which is stored as text; the code that compares it parses it with
     * LibJava.asInteger and passes 0 (DOC_TYPE_000) as the fallback.
     */
    public static final int DOC_TYPE_NULL = -1;
    public static final int DOC_TYPE_000 = 0;
    public static final int DOC_TYPE_BILL_OF_SALE = 1;
    public static final int DOC_TYPE_VAT_INVOICE = 3;
    public static final int DOC_TYPE_STOCKTAKING = 500;
    public static final int DOC_TYPE_PROFORMA = 1998;

    public static final String DOC_TYPE_TAG = "DOC_TYPE";

    /**
     * The constructor sets these to 14 and 1; being public, they can also be written directly as
     * well as through their setters.
     */
    public int deliveryDaysForward;
    public int deliveryMonthsForward;

    /**
     * Resource ids of the header and customer widgets that setEditFields and setRecordFields walk
     * in this order; an id not found in the given view is skipped.
     */
    private final int[] viewField;
    /**
     * Header values are kept as text exactly as read from XML or the form; numeric ones such as
     * dhAlreadyPaid and dhDocumentType are parsed only where they are compared.
     */
    private String dhWarehouseId;
    private String dhWarehouseName;
    private String dhRecordID;
    private String dhDocumentType;
    private String dhDocNumber;
    /**
     * Read from and written to the DocumentNumber XML element; setRecordFields rebuilds it through
     * getDocIdentifier when the issue date is read back.
     */
    private String dhDocumentIdent;
    private String dhDocumentConfirmedNumber;
    private String dhNotes;
    private String dhDocumentDate;
    private String dhDeliveryDate;
    private String dhPaymentDate;
    /**
     * Starts at "0" rather than empty; the setter trims whatever is stored later.
     */
    private String dhOnTimeDiscount;
    private String dhAlreadyPaid;
    private String dhUserLogin;
    private String dhPriceCalcType;

    /**
     * A new document gets PLN at rate 1.00; values from XML replace these unchanged.
     */
    private String dhCurrency;
    private String dhExchangeRate;
    private String dhExchangeDate;
    private String dhExchangeTableNumber;

    private String dhCarrierName;
    private String dhPaymentType;
    /**
     * "-1" marks a document with no customer: setCustomerFields(null) stores it, and validation
     * treats any negative or non-numeric id as missing.
     */
    private String customerID;
    private String customerCode;
    private String customerName;
    private String customerCountryCode;
    private String customerAddr1;
    private String customerAddr2;
    private String customerPostCode;
    private String customerVATno;
    private String customerEmail;
    private String customerPhone;
    private String customerMobile;

    /**
     * Rebuilt by getItemsStat from the stored items. Net and VAT stay 0 for a new document until
     * getItemsStat is called, because only the XML path calls it during construction.
     */
    private double totalToPayGross;
    private double totalToPayNet;
    private double totalToPayVat;

    /**
     * Used for settings, string resources and content provider queries for as long as the object
     * lives.
     */
    private final Context context;

    /**
     * A null or empty xml starts a new document filled from settings and today's date; any other
     * text is parsed element by element. The constructor never throws on bad XML: it logs the
     * problem and keeps whatever was parsed before the failure.
     */
    public DocumentClass(Context context, String xml) {
        // Every text field starts non-null, so getters, trims and comparisons work even when the
        // XML lacks an element.
        deliveryDaysForward = 14;
        deliveryMonthsForward = 1;
        dhWarehouseId = "";
        dhWarehouseName = "";
        dhRecordID = "";
        dhDocumentType = "";
        dhDocNumber = "";
        dhDocumentIdent = "";
        dhDocumentConfirmedNumber = "";
        dhNotes = "";
        dhDocumentDate = "";
        dhDeliveryDate = "";
        dhPaymentDate = "";
        dhOnTimeDiscount = "0";
        dhAlreadyPaid = "";
        dhUserLogin = "";
        dhPriceCalcType = "";

        dhCurrency = "PLN";
        dhExchangeRate = "1.00";
        dhExchangeDate = "";
        dhExchangeTableNumber = "";

        dhCarrierName = "";
        dhPaymentType = "";
        customerID = "";
        customerCode = "";
        customerName = "";
        customerCountryCode = "";
        customerAddr1 = "";
        customerAddr2 = "";
        customerPostCode = "";
        customerVATno = "";
        customerEmail = "";
        customerPhone = "";
        customerMobile = "";

        // This order sets the order of the widget loops. The issue date comes first, so
        // setRecordFields stores the new date before any other field is read.
        viewField = new int[]{
                R.id.doc_header_issue_date_id
                , R.id.doc_header_delivery_date_id
                , R.id.doc_header_payment_date_id
                , R.id.doc_header_payment_type_id
                , R.id.doc_header_already_paid_id
                , R.id.doc_header_notes_id

                , R.id.doc_customer_name_id
                , R.id.doc_customer_vatNo_id
                , R.id.doc_customer_address_1_id
                , R.id.doc_customer_address_2_id
                , R.id.doc_customer_postCode_id
                , R.id.doc_customer_eMail_id
                , R.id.doc_customer_telephoneNo_id
                , R.id.doc_customer_mobileNo_id};

        // Must be assigned before the parse branch ends, because getItemsStat queries through this
        // field.
        this.context = context;
        // Collects the text of the element being read; it is also printed in the error log to show
        // where parsing stopped.
        String xmlText = "";
        if (xml == null || xml.isEmpty()) {
            // Warehouse id and name come from string resources for a new document; XML documents
            // carry their own.
            dhWarehouseId = context.getString(R.string.doc_warehouse_id_default);
            dhWarehouseName = context.getString(R.string.doc_warehouse_name_default);
            // The kept customer's numeric id is turned into text only when keeping is switched on;
            // otherwise the "-1" no-customer marker is used.
            customerID = DocumentSettings.isKeepCustomerOn(context) ? Long.toString(DocumentSettings.getKeptCustomerID(context)) : "-1";
            if (!customerID.equals("-1")) {
                // Load the kept customer's data now, so the new document carries it when it is stored
                new ContentProviderTask(context, -1, null, null) {
                    // task() is called directly on the new instance below, so this lookup finishes
                    // on the calling thread before the dates and settings are filled in.
                    @Override
                    public void task() {
                        // The SQL text goes in as the selection argument, with the customer id
                        // bound to its placeholder.
                        Cursor c = this.context.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, "select * from customers where _id=?", new String[]{customerID}, null);
                        // Only the first row is used. If no row is found, the customer fields stay
                        // empty while customerID keeps the kept id.
                        if (c.moveToFirst()) {
                            setCustomerFields(new CustomerClass(this.context, c.getString(c.getColumnIndex("cust_xml"))));
                            // Applied after setCustomerFields, so the stored id is the row's _id
                            // rather than the id carried inside the customer XML.
                            customerID = c.getString(c.getColumnIndex("_id"));
                        }
                        c.close();
                    }
                }.task();
            }

            // Issue, delivery and payment dates all start as today, formatted by
            // LibJava.getDateAsString; the delivery-forward values are not applied here.
            dhDocumentDate = LibJava.getDateAsString(Calendar.getInstance());
            dhDeliveryDate = dhDocumentDate;
            dhPaymentDate = dhDocumentDate;
            dhPaymentType = DocumentSettings.getDocPaymentType(context);
            dhUserLogin = DocumentSettings.getUserLogin(context);
            // Stores the resource text of the mode itself. getItemsStat later compares this value
            // with priceCalcType_net, so the two must come from the same resource.
            dhPriceCalcType = DocumentSettings.isNetPriceCalcType(context) ? context.getString(R.string.priceCalcType_net) : context.getString(R.string.priceCalcType_gross);
        } else {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                // With namespaces enabled, getName returns the local element name, so a prefixed
                // tag still matches the plain names below.
                parserFactory.setNamespaceAware(true);
                XmlPullParser xpp = parserFactory.newPullParser();
                xpp.setInput(new StringReader(xml));

                // This is a flat scan that ignores nesting. A start tag clears the buffer, text
                // events append to it, and an end tag stores the buffer under a matching element
                // name. Unknown names are ignored, and when a name repeats, the last value wins.
                for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        xmlText = "";
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Each closing tag is checked against every known name in turn. Container
                        // elements never match, so the whitespace gathered inside them is dropped.
                        if (xpp.getName().equals("WarehouseId"))
                            setDhWarehouseId(xmlText);
                        if (xpp.getName().equals("WarehouseName"))
                            setDhWarehouseName(xmlText);

                        // The record id is what getItemsStat uses to find this document's items,
                        // so it must survive the parse for the totals to be right.
                        if (xpp.getName().equals("DocumentId"))
                            setDhRecordID(xmlText);
                        if (xpp.getName().equals("DocumentType"))
                            setDhDocumentType(xmlText);
                        // The XML name DocumentNumber maps to dhDocumentIdent, not to dhDocNumber.
                        if (xpp.getName().equals("DocumentNumber"))
                            setDhDocumentIdent(xmlText);
                        if (xpp.getName().equals("DocumentConfirmedNumber"))
                            setDhDocumentConfirmedNumber(xmlText);
                        if (xpp.getName().equals("DocumentDate"))
                            setDhDocumentDate(xmlText);

                        if (xpp.getName().equals("Notes"))
                            setDhNotes(xmlText);

                        if (xpp.getName().equals("DeliveryDate"))
                            setDhDeliveryDate(xmlText);

                        if (xpp.getName().equals("PaymentDate"))
                            setDhPaymentDate(xmlText);
                        if (xpp.getName().equals("DiscountForPaymentOnTime"))
                            setDhOnTimeDiscount(xmlText);

                        if (xpp.getName().equals("AlreadyPaid"))
                            setDhAlreadyPaid(xmlText);

                        if (xpp.getName().equals("VATCalculationType"))
                            setDhPriceCalcType(xmlText);

                        // Parsed with a fallback of 0. getItemsStat below replaces it with the
                        // items' total, which is 0 when the document has no stored items.
                        if (xpp.getName().equals("TotalToPay"))
                            setTotalToPayGross(LibJava.asDouble(xmlText, 0));

                        if (xpp.getName().equals("UserLogin"))
                            setDhUserLogin(xmlText);

                        if (xpp.getName().equals("Currency"))
                            setDhCurrency(xmlText);
                        if (xpp.getName().equals("ExchangeRate"))
                            setDhExchangeRate(xmlText);
                        if (xpp.getName().equals("ExchangeDate"))
                            setDhExchangeDate(xmlText);
                        if (xpp.getName().equals("ExchangeTableNumber"))
                            setDhExchangeTableNumber(xmlText);

                        if (xpp.getName().equals("CarrierName"))
                            setDhCarrierName(xmlText);
                        if (xpp.getName().equals("PaymentType"))
                            setDhPaymentType(xmlText);

                        // The id is kept as text. A missing or non-numeric value makes validation
                        // report a missing customer for every type except bill of sale.
                        if (xpp.getName().equals("CustomerId"))
                            setCustomerID(xmlText);
                        if (xpp.getName().equals("CustomerCode"))
                            setCustomerCode(xmlText);
                        if (xpp.getName().equals("CustomerName"))
                            setCustomerName(xmlText);
                        if (xpp.getName().equals("CustomerCountryCode"))
                            setCustomerCountryCode(xmlText);
                        if (xpp.getName().equals("CustomerStreet"))
                            setCustomerAddr1(xmlText);
                        if (xpp.getName().equals("CustomerCity"))
                            setCustomerAddr2(xmlText);
                        if (xpp.getName().equals("CustomerZIPCode"))
                            setCustomerPostCode(xmlText);
                        if (xpp.getName().equals("CustomerVATId"))
                            setCustomerVATno(xmlText);
                        if (xpp.getName().equals("CustomerEmail"))
                            setCustomerEmail(xmlText);
                        if (xpp.getName().equals("CustomerPhone"))
                            setCustomerPhone(xmlText);
                        if (xpp.getName().equals("CustomerMobile"))
                            setCustomerMobile(xmlText);

                        // Clearing after each end tag keeps the whitespace between sibling
                        // elements out of the next element's value.
                        xmlText = "";
                    } else if (eventType == XmlPullParser.TEXT) {
                        // An element's text can arrive as more than one TEXT event, so the pieces
                        // are joined rather than replaced.
                        xmlText += xpp.getText();
                    }
                }
                // Detaches the string reader from the parser once the document end is reached.
                xpp.setInput(null);
                // Runs only after the whole document is read, because it needs both DocumentId and
                // VATCalculationType.
                getItemsStat();
            } catch (Exception e) {
                // This catch handles parser errors as well as failures in the item query; the
                // object is still built with the fields read up to that point.
                Log.e("Document:xmlpull", e.getMessage() + " : " + xmlText + " : " + xml);
            }
        }
    }

    /**
     * keyStart decides whether the <Document> wrapper is added; without it the elements can be
     * placed inside an outer element. The element order differs from the parse order, which is
     * fine because the parser matches by name only.
     */
    public String toXML(boolean keyStart) {
        String indent = "    ";
        String lf = "\n";

        // Refreshes the totals first, so TotalToPay reflects the current items rather than the
        // value read from XML.
        getItemsStat();

        // For a bill of sale this clears the customer fields on the object itself, not just in the
        // output. customerID becomes "-1" and stays so after the call.
        if (LibJava.asInteger(getDhDocumentType(), 0) == DocumentClass.DOC_TYPE_BILL_OF_SALE) setCustomerFields(null);

        // The Receiver elements are always written empty, and TotalToPay is formatted with the
        // pattern "#0.00".
        return (keyStart ? "<Document>" + lf : "")
                + LibXML.textAsXmlEvent("DocumentId", getDhRecordID(), indent, lf)
                + LibXML.textAsXmlEvent("DocumentType", getDhDocumentType(), indent, lf)
                + LibXML.textAsXmlEvent("DocumentNumber", getDhDocumentIdent(), indent, lf)
                + LibXML.textAsXmlEvent("DocumentConfirmedNumber", getDhDocumentConfirmedNumber(), indent, lf)
                + LibXML.textAsXmlEvent("VATCalculationType", getDhPriceCalcType(), indent, lf)
                + LibXML.textAsXmlEvent("WarehouseId", getDhWarehouseId(), indent, lf)
                + LibXML.textAsXmlEvent("WarehouseName", getDhWarehouseName(), indent, lf)
                + LibXML.textAsXmlEvent("DocumentDate", getDhDocumentDate(), indent, lf)
                + LibXML.textAsXmlEvent("DeliveryDate", getDhDeliveryDate(), indent, lf)
                + LibXML.textAsXmlEvent("Currency", getDhCurrency(), indent, lf)
                + LibXML.textAsXmlEvent("ExchangeRate", getDhExchangeRate(), indent, lf)
                + LibXML.textAsXmlEvent("ExchangeDate", getDhExchangeDate(), indent, lf)
                + LibXML.textAsXmlEvent("ExchangeTableNumber", getDhExchangeTableNumber(), indent, lf)
                + LibXML.textAsXmlEvent("CarrierName", getDhCarrierName(), indent, lf)
                + LibXML.textAsXmlEvent("Notes", getDhNotes(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerId", getCustomerID(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerName", getCustomerName(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerVATId", getCustomerVATno(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerStreet", getCustomerAddr1(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerCity", getCustomerAddr2(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerZIPCode", getCustomerPostCode(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerCountryCode", getCustomerCountryCode(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerPhone", getCustomerPhone(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerMobile", getCustomerMobile(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerEmail", getCustomerEmail(), indent, lf)
                + LibXML.textAsXmlEvent("CustomerCode", getCustomerCode(), indent, lf)
                + LibXML.textAsXmlEvent("ReceiverId", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverName", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverVATId", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverStreet", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverCity", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverZIPCode", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverCountryCode", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverPhone", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverMobile", "", indent, lf)
                + LibXML.textAsXmlEvent("ReceiverEmail", "", indent, lf)
                + LibXML.textAsXmlEvent("UserLogin", getDhUserLogin(), indent, lf)
                + LibXML.textAsXmlEvent("PaymentType", getDhPaymentType(), indent, lf)
                + LibXML.textAsXmlEvent("PaymentDate", getDhPaymentDate(), indent, lf)
                + LibXML.textAsXmlEvent("TotalToPay", LibJava.asString(getTotalToPayGross(), "#0.00"), indent, lf)
                + LibXML.textAsXmlEvent("AlreadyPaid", getDhAlreadyPaid(), indent, lf)
                + LibXML.textAsXmlEvent("DiscountForPaymentOnTime", getDhOnTimeDiscount(), indent, lf)
                + (keyStart ? "</Document>" + lf : "");
    }

    /**
     * Builds "prefix pattern", where the pattern's next-number, year and month tokens are replaced
     * by values. Types 0, stocktaking and unknown codes give "". With updateNum true, the type's
     * own next number is placed in the pattern and also saved as the current document number. With
     * updateNum false, the saved current number is used, so repeated calls give the same number.
     */
    public String getDocIdentifier(boolean updateNum) {
        Calendar cal = LibJava.asDate(getDhDocumentDate());
        // Calendar.MONTH counts from 0, hence the +1: a month index of 2 gives "3", which is
        // padded to "03" below.
        String mm = Integer.toString(cal.get(Calendar.MONTH) + 1);
        String rrrr = Integer.toString(cal.get(Calendar.YEAR));
        String prefix, pattern;
        switch (LibJava.asInteger(getDhDocumentType(), 0)) {
            case DocumentClass.DOC_TYPE_000:
                return "";
            case DocumentClass.DOC_TYPE_BILL_OF_SALE:
                // Each type reads its own prefix, template and next number: the 002 settings for
                // bill of sale, 003 for VAT invoice and 001 for proforma.
                prefix = DocumentSettings.getDoc002IdPrefix(context);
                pattern = DocumentSettings.getDoc002IdTemplate(context);
                if (updateNum) {
                    pattern = pattern.replace(context.getString(R.string.inlet_next_no), DocumentSettings.getDoc002NextNo(context));
                    // Saves the number just placed in the pattern, so a later call with updateNum
                    // false rebuilds the same identifier.
                    DocumentSettings.setDocNumber(context, DocumentSettings.getDoc002NextNo(context));
                }
                break;
            case DocumentClass.DOC_TYPE_VAT_INVOICE:
                prefix = DocumentSettings.getDoc003IdPrefix(context);
                pattern = DocumentSettings.getDoc003IdTemplate(context);
                if (updateNum) {
                    pattern = pattern.replace(context.getString(R.string.inlet_next_no), DocumentSettings.getDoc003NextNo(context));
                    DocumentSettings.setDocNumber(context, DocumentSettings.getDoc003NextNo(context));
                }
                break;
            case DocumentClass.DOC_TYPE_PROFORMA:
                prefix = DocumentSettings.getDoc001IdPrefix(context);
                pattern = DocumentSettings.getDoc001IdTemplate(context);
                if (updateNum) {
                    pattern = pattern.replace(context.getString(R.string.inlet_next_no), DocumentSettings.getDoc001NextNo(context));
                    DocumentSettings.setDocNumber(context, DocumentSettings.getDoc001NextNo(context));
                }
                break;
            default:
                return "";
        }
        // Reached only when updateNum is false, because the cases above have already filled the
        // next-number token when it is true.
        if (!updateNum) pattern = pattern.replace(context.getString(R.string.inlet_next_no), DocumentSettings.getDocNumber(context));
        // The short year is the long year without its first two characters, so a four-digit year
        // yields its last two digits.
        return prefix + " " +
                pattern.replace(context.getString(R.string.inlet_year_long), rrrr).replace(context.getString(R.string.inlet_year_short), rrrr.subSequence(2, rrrr.length()))
                        .replace(context.getString(R.string.inlet_month), mm.length() < 2 ? "0" + mm : mm);
    }

    /**
     * Groups this document's items by tax name, then rebuilds each group's gross or net from its
     * rate according to the price mode. The rounded sums become the totals. In net mode a group
     * with net 100 at rate 23 gets gross 100 × 1.23 = 123 and VAT 23. In gross mode, gross 123 at
     * rate 23 gives net 100. The returned map holds the unrounded group figures.
     */
    public Map<String, VatContent> getItemsStat() {
        Map<String, VatContent> vatStat = new HashMap<>();
        // For a new document the record id is "", so the query is bound to an empty id.
        Cursor doc = context.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, "select * from items where item_doc_id=?", new String[]{getDhRecordID()}, null);
        try {
            // On an empty result the cursor ends up after the last row, so the loop body never
            // runs and all totals become 0.
            doc.moveToFirst();
            while (!doc.isAfterLast()) {
                DocumentItemClass item = new DocumentItemClass(context, doc.getString(doc.getColumnIndex("item_XML")));
                // Sets the item's mode to this document's mode before its gross, net and VAT are
                // read, so every item is valued the same way.
                item.setItemAmountMode(getDhPriceCalcType());
                String taxName = item.getItemTaxName();
                // A rate that cannot be parsed counts as 0, so its group's net equals its gross.
                double taxValue = LibJava.asDouble(item.getItemTaxRate(), 0);

                double grossPrice = item.getItemGross();
                double netPrice = item.getItemNet();
                double itemVAT = item.getItemVAT();

                // The first item with a tax name creates the group; later items with the same name
                // are added into it.
                if (vatStat.get(taxName) == null) {
                    vatStat.put(taxName, new VatContent(grossPrice, netPrice, itemVAT, taxValue));
                } else {
                    vatStat.get(taxName).add(grossPrice, netPrice, itemVAT, taxValue);
                }
                doc.moveToNext();
            }
        } finally {
            // The cursor is closed even if building an item throws.
            doc.close();
        }
        double toPayGross = 0;
        double toPayNet = 0;
        for (Map.Entry<String, VatContent> vatRecord : vatStat.entrySet()) {
            // Net mode keeps the summed net and derives gross; any other value of dhPriceCalcType,
            // including an empty one, keeps the summed gross and derives net.
            if (getDhPriceCalcType().equals(context.getString(R.string.priceCalcType_net)))
                vatRecord.getValue().gross = vatRecord.getValue().net * (1 + vatRecord.getValue().vatRate * 0.01);
            else
                vatRecord.getValue().net = vatRecord.getValue().gross / (1 + vatRecord.getValue().vatRate * 0.01);
            vatRecord.getValue().vat = vatRecord.getValue().gross - vatRecord.getValue().net;
            toPayGross += vatRecord.getValue().gross;
            toPayNet += vatRecord.getValue().net;
        }
        // Only the grand totals are rounded; the VAT total is the difference of the two rounded
        // figures.
        toPayGross = LibJava.asRoundedDouble(toPayGross);
        toPayNet = LibJava.asRoundedDouble(toPayNet);
        setTotalToPayGross(toPayGross);
        setTotalToPayNet(toPayNet);
        setTotalToPayVat(toPayGross - toPayNet);
        return vatStat;
    }

    /**
     * Always returns 14 days (two weeks).
     */
    public int getDeliveryDaysForward() {
        return 2 * 7;
    }

    /**
     * Always returns 1 month.
     */
    public int getDeliveryMonthsForward() {
        return 1;
    }

    public String getDhWarehouseId() {
        return dhWarehouseId;
    }

    public String getDhWarehouseName() {
        return dhWarehouseName;
    }

    public String getDhRecordID() {
        return dhRecordID;
    }

    public String getDhDocumentType() {
        return dhDocumentType;
    }

    public String getDhDocNumber() {
        return dhDocNumber;
    }

    public String getDhDocumentIdent() {
        return dhDocumentIdent;
    }

    public String getDhDocumentConfirmedNumber() {
        return dhDocumentConfirmedNumber;
    }

    public String getDhNotes() {
        return dhNotes;
    }

    public String getDhDocumentDate() {
        return dhDocumentDate;
    }

    public String getDhDeliveryDate() {
        return dhDeliveryDate;
    }

    public String getDhPaymentDate() {
        return dhPaymentDate;
    }

    public String getDhOnTimeDiscount() {
        return dhOnTimeDiscount;
    }

    public String getDhAlreadyPaid() {
        return dhAlreadyPaid;
    }

    public String getDhUserLogin() {
        return dhUserLogin;
    }

    public String getDhCurrency() {
        return dhCurrency;
    }

    public String getDhExchangeRate() {
        return dhExchangeRate;
    }

    public String getDhExchangeDate() {
        return dhExchangeDate;
    }

    public String getDhExchangeTableNumber() {
        return dhExchangeTableNumber;
    }

    public String getDhCarrierName() {
        return dhCarrierName;
    }

    public String getDhPaymentType() {
        return dhPaymentType;
    }

    public String getDhPriceCalcType() {
        return dhPriceCalcType;
    }

    public double getTotalToPayGross() {
        return totalToPayGross;
    }

    public double getTotalToPayNet() {
        return totalToPayNet;
    }

    public double getTotalToPayVat() {
        return totalToPayVat;
    }

    public String getCustomerID() {
        return customerID;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerCountryCode() {
        return customerCountryCode;
    }

    public String getCustomerAddr1() {
        return customerAddr1;
    }

    public String getCustomerAddr2() {
        return customerAddr2;
    }

    public String getCustomerPostCode() {
        return customerPostCode;
    }

    public String getCustomerVATno() {
        return customerVATno;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getCustomerMobile() {
        return customerMobile;
    }

    public void setDeliveryDaysForward(int deliveryDaysForward) {
        this.deliveryDaysForward = deliveryDaysForward;
    }

    public void setDeliveryMonthsForward(int deliveryMonthsForward) {
        this.deliveryMonthsForward = deliveryMonthsForward;
    }

    /**
     * The argument must not be null, since it is trimmed.
     */
    public void setDhWarehouseId(String dhWarehouseId) {
        this.dhWarehouseId = dhWarehouseId.trim();
    }

    public void setDhWarehouseName(String dhWarehouseName) {
        this.dhWarehouseName = dhWarehouseName.trim();
    }

    public void setDhRecordID(String dhRecordID) {
        this.dhRecordID = dhRecordID;
    }

    public void setDhDocumentType(String dhDocumentType) {
        this.dhDocumentType = dhDocumentType;
    }

    public void setDhDocNumber(String dhDocNumber) {
        this.dhDocNumber = dhDocNumber;
    }

    public void setDhDocumentIdent(String dhDocumentIdent) {
        this.dhDocumentIdent = dhDocumentIdent;
    }

    public void setDhDocumentConfirmedNumber(String dhDocumentConfirmedNumber) {
        this.dhDocumentConfirmedNumber = dhDocumentConfirmedNumber;
    }

    public void setDhNotes(String dhNotes) {
        this.dhNotes = dhNotes;
    }

    public void setDhDocumentDate(String dhDocumentDate) {
        this.dhDocumentDate = dhDocumentDate;
    }

    public void setDhDeliveryDate(String dhDeliveryDate) {
        this.dhDeliveryDate = dhDeliveryDate;
    }

    public void setDhPaymentDate(String dhPaymentDate) {
        this.dhPaymentDate = dhPaymentDate;
    }

    /**
     * Trimmed like the warehouse values, so the argument must not be null.
     */
    public void setDhOnTimeDiscount(String onTimeDiscount) {
        this.dhOnTimeDiscount = onTimeDiscount.trim();
    }

    public void setDhAlreadyPaid(String dhAlreadyPaid) {
        this.dhAlreadyPaid = dhAlreadyPaid;
    }

    public void setDhUserLogin(String dhUserLogin) {
        this.dhUserLogin = dhUserLogin;
    }

    public void setDhCurrency(String dhCurrency) {
        this.dhCurrency = dhCurrency;
    }

    public void setDhExchangeRate(String dhExchangeRate) {
        this.dhExchangeRate = dhExchangeRate;
    }

    public void setDhExchangeDate(String dhExchangeDate) {
        this.dhExchangeDate = dhExchangeDate;
    }

    public void setDhExchangeTableNumber(String dhExchangeTableNumber) {
        this.dhExchangeTableNumber = dhExchangeTableNumber;
    }

    public void setDhCarrierName(String dhCarrierName) {
        this.dhCarrierName = dhCarrierName;
    }

    public void setDhPaymentType(String dhPaymentType) {
        this.dhPaymentType = dhPaymentType;
    }

    public void setDhPriceCalcType(String dhPriceCalcType) {
        this.dhPriceCalcType = dhPriceCalcType;
    }

    public void setTotalToPayGross(double totalToPayGross) {
        this.totalToPayGross = totalToPayGross;
    }

    public void setTotalToPayNet(double totalToPayNet) {
        this.totalToPayNet = totalToPayNet;
    }

    public void setTotalToPayVat(double totalToPayVat) {
        this.totalToPayVat = totalToPayVat;
    }

    /**
     * A null customer resets everything to the no-customer state, with id "-1". Otherwise the
     * fields are copied from the customer. Both branches set the country code to empty.
     */
    public void setCustomerFields(CustomerClass customer) {
        if (customer == null) {
            setCustomerID("-1");
            setCustomerCode("");
            setCustomerName("");
            setCustomerVATno("");
            setCustomerCountryCode("");
            setCustomerAddr1("");
            setCustomerAddr2("");
            setCustomerPostCode("");
            setCustomerEmail("");
            setCustomerPhone("");
            setCustomerMobile("");
        } else {
            setCustomerID(customer.getId());
            setCustomerCode(customer.getExtId());
            setCustomerName(customer.getName());
            setCustomerVATno(customer.getVatNo());
            setCustomerCountryCode("");
            setCustomerAddr1(customer.getAddress_1());
            setCustomerAddr2(customer.getAddress_2());
            setCustomerPostCode(customer.getPostCode());
            setCustomerEmail(customer.getEMail());
            setCustomerPhone(customer.getTelephoneNo());
            setCustomerMobile(customer.getMobileNo());
        }
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerCountryCode(String customerCountryCode) {
        this.customerCountryCode = customerCountryCode;
    }

    public void setCustomerAddr1(String customerAddr1) {
        this.customerAddr1 = customerAddr1;
    }

    public void setCustomerAddr2(String customerAddr2) {
        this.customerAddr2 = customerAddr2;
    }

    public void setCustomerPostCode(String customerPostCode) {
        this.customerPostCode = customerPostCode;
    }

    public void setCustomerVATno(String customerVATno) {
        this.customerVATno = customerVATno;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    /**
     * Returns the ids of error strings, and an empty list when the document passes. An amount
     * already paid above the gross total is an error: with a total of 100 and "150" paid,
     * already_paid_error is added. Every type except bill of sale needs a customer id of 0 or
     * more.
     */
    public ArrayList<Integer> validation() {
        ArrayList<Integer> result = new ArrayList<>();
        // The totals come from the last getItemsStat call, so that call must come first or the
        // check compares against stale or zero figures.
        if (getTotalToPayGross() < LibJava.asDouble(getDhAlreadyPaid(), 0))
            result.add(R.string.already_paid_error);
        if (LibJava.asLong(getCustomerID(), -1) < 0 && LibJava.asInteger(getDhDocumentType(), 0) != DOC_TYPE_BILL_OF_SALE)
            result.add(R.string.invoice_customer_error);
        return result;
    }

    /**
     * Copies the fields into whichever listed widgets the view contains; a null view does nothing.
     */
    public void setEditFields(View commonView) {
        if (commonView != null) {
            TextView ed;
            for (int fdId : viewField) {
                ed = commonView.findViewById(fdId);
                if (ed != null)
                    switch (fdId) {
                        // ----- doc header ---------
                        case R.id.doc_header_issue_date_id:
                            ed.setText(getDhDocumentDate());
                            break;
                        case R.id.doc_header_delivery_date_id:
                            ed.setText(getDhDeliveryDate());
                            break;
                        case R.id.doc_header_payment_type_id:
                            ed.setText(getDhPaymentType());
                            break;
                        case R.id.doc_header_payment_date_id:
                            ed.setText(getDhPaymentDate());
                            break;
                        case R.id.doc_header_already_paid_id:
                            // The stored amount is shown with a dot in place of a comma, so
                            // "12,50" appears as "12.50".
                            ed.setText(getDhAlreadyPaid().replace(',', '.'));
                            break;
                        case R.id.doc_header_notes_id:
                            ed.setText(getDhNotes());
                            break;
                        // ----- customer ------------
                        case R.id.doc_customer_name_id:
                            ed.setText(getCustomerName());
                            break;
                        case R.id.doc_customer_vatNo_id:
                            ed.setText(getCustomerVATno());
                            break;
                        case R.id.doc_customer_address_1_id:
                            ed.setText(getCustomerAddr1());
                            break;
                        case R.id.doc_customer_address_2_id:
                            ed.setText(getCustomerAddr2());
                            break;
                        case R.id.doc_customer_postCode_id:
                            ed.setText(getCustomerPostCode());
                            break;
                        case R.id.doc_customer_eMail_id:
                            ed.setText(getCustomerEmail());
                            break;
                        case R.id.doc_customer_telephoneNo_id:
                            ed.setText(getCustomerPhone());
                            break;
                        case R.id.doc_customer_mobileNo_id:
                            ed.setText(getCustomerMobile());
                            break;
                        // ---------------------------
                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Reads the trimmed widget text back into the fields; a null view or a missing widget leaves
     * the field unchanged. With checkIdent set, the identifier is rebuilt from the new issue date
     * using the saved number, so the next number is not used up.
     */
    public void setRecordFields(View commonView, boolean checkIdent) {
        if (commonView != null) {
            TextView ed;
            String edVal;
            for (int fdId : viewField) {
                ed = commonView.findViewById(fdId);
                if (ed != null) {
                    edVal = ed.getText().toString().trim();
                    switch (fdId) {
                        // doc header
                        case R.id.doc_header_issue_date_id:
                            setDhDocumentDate(edVal);
                            // The identifier's year and month come from the date just stored,
                            // which is why this follows setDhDocumentDate.
                            if (checkIdent) setDhDocumentIdent(getDocIdentifier(false));
                            break;
                        case R.id.doc_header_delivery_date_id:
                            setDhDeliveryDate(edVal);
                            break;
                        case R.id.doc_header_payment_type_id:
                            setDhPaymentType(edVal);
                            break;
                        case R.id.doc_header_payment_date_id:
                            setDhPaymentDate(edVal);
                            break;
                        case R.id.doc_header_already_paid_id:
                            // A comma is turned into a dot, so "12,50" is stored as "12.50" and is
                            // in the form validation parses.
                            setDhAlreadyPaid(edVal.replace(',', '.'));
                            break;
                        case R.id.doc_header_notes_id:
                            setDhNotes(edVal);
                            break;
                        // customer
                        case R.id.doc_customer_name_id:
                            setCustomerName(edVal);
                            break;
                        case R.id.doc_customer_vatNo_id:
                            setCustomerVATno(edVal);
                            break;
                        case R.id.doc_customer_address_1_id:
                            setCustomerAddr1(edVal);
                            break;
                        case R.id.doc_customer_address_2_id:
                            setCustomerAddr2(edVal);
                            break;
                        case R.id.doc_customer_postCode_id:
                            setCustomerPostCode(edVal);
                            break;
                        case R.id.doc_customer_eMail_id:
                            setCustomerEmail(edVal);
                            break;
                        case R.id.doc_customer_telephoneNo_id:
                            setCustomerPhone(edVal);
                            break;
                        case R.id.doc_customer_mobileNo_id:
                            setCustomerMobile(edVal);
                            break;
                        // ---------------------------
                        default:
                            break;
                    }
                }
            }
        }
    }
}
