/*
 * Holds the element names and literal markup for three XML formats: a product list under Items, a
 * customer list under Customers, and documents with their items under Documents. Most constants
 * are bare element names, while the _open and _close constants are complete tags ending in a
 * newline. Many names are shared across formats, so the same element text can mean a product
 * field, a customer field or a document field depending on its parent element.
 */
package pl.com.rennemex.android.dgcs;

public final class XML {
    /**
     * These are product element names. PROD_Item is the per-product element and PROD_Items its
     * root, matching PROD_open and PROD_close.
     */
    public static final String PROD_ID                             = "ItemId";
    public static final String PROD_Symbol                         = "Symbol";           // Item symbol
    public static final String PROD_Code                           = "ItemCode";         // Barcode (if any)
    public static final String PROD_ExtraBarcodes                  = "ExtraBarcodes";
    public static final String PROD_ItemClassification             = "ItemClassification";
    public static final String PROD_Name                           = "ItemName";
    /**
     * The product unit element is ItemUM, while the matching document item element,
     * DOC_ITEM_ItemUM, is ItemUnit, so the two are not interchangeable.
     */
    public static final String PROD_ItemUM                         = "ItemUM";
    public static final String PROD_Description                    = "Description"; //0..n
    public static final String PROD_QuantityOnStock                = "QuantityOnStock"; //0..1
    public static final String PROD_Service                        = "Service"; //1..1
    public static final String PROD_Item                           = "Item";
    public static final String PROD_Items                          = "Items";
    /**
     * ItemId, ItemName, ItemCode, ExtraBarcodes, ItemClassification, Service, TaxRate, TaxName,
     * NetPrice and GrossPrice are spelled the same for products and document items, so both kinds
     * of element share these child names.
     */
    public static final String PROD_TaxRate                        = "TaxRate";
    public static final String PROD_ItemVATName                    = "ItemVATName";
    public static final String PROD_NetPrice                       = "NetPrice";
    public static final String PROD_GrossPrice                     = "GrossPrice";
    public static final String PROD_TaxName                        = "TaxName";

    /**
     * The XML declaration is part of this opener, so it can be written only once, at the very
     * start of the file, and PROD_close then ends the Items root.
     */
    public static final String PROD_open                           = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Items>\n";
    public static final String PROD_close                          = "</Items>\n";

    //<?xml version="1.0" encoding="utf-8"?>
    //<Customers>
    public static final String CUST_open                           = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Customers>\n";
    /**
     * These are customer element names. Each customer is a Customer element inside the Customers
     * root that CUST_open starts and CUST_close ends.
     */
    public static final String CUST_Customer                       = "Customer";
    public static final String CUST_Customers                      = "Customers";
    public static final String CUST_Id                             = "CustomerId"; // GUID
    public static final String CUST_Code                           = "CustomerCode"; // short name
    public static final String CUST_Name                           = "CustomerName"; // full name
    public static final String CUST_Street                         = "CustomerStreet";
    public static final String CUST_City                           = "CustomerCity";
    public static final String CUST_ZIPCode                        = "CustomerZIPCode";
    public static final String CUST_Phone                          = "CustomerPhone"; //0..1
    public static final String CUST_Mobile                         = "CustomerMobile"; //0..1
    public static final String CUST_EMail                          = "CustomerEmail"; //0..1
    public static final String CUST_VATId                          = "CustomerVATId"; //0..1
    public static final String CUST_Description                    = "CustomerDescription"; //0..n
    public static final String CUST_Discount                       = "CustomerDiscount"; //0..n
    /**
     * This closes the Customers root, so nothing else belongs in a customer file after it.
     */
    public static final String CUST_close                          = "</Customers>\n";

    //<?xml version="1.0" encoding="utf-8"?>
    //<Documents>
    //<FileVersion>1</FileVersion>
    //<Document>
    public static final String DOCS_Name                           = "Documents";
    /**
     * Per the sample above, the FileVersion line follows this opener and comes before the first
     * Document element.
     */
    public static final String DOCS_open                           = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Documents>\n";
    public static final String DOCS_SourceSystem                   = "System";
    public static final String DOCS_SourceFileVersion              = "FileVersion";
    /**
     * This is concatenated from DOCS_SourceFileVersion into the single line
     * <FileVersion>1</FileVersion> plus a newline. The version 1 is fixed in the string, and
     * renaming the element changes both tags at once.
     */
    public static final String DOCS_SourceFileVersion_line         = "<" + DOCS_SourceFileVersion + ">" + "1" + "</" + DOCS_SourceFileVersion + ">\n";


    /**
     * These are document header element names. A document's own ID element is DocumentId, distinct
     * from the confirmed and plain number elements below.
     */
    public static final String DOC_RecordID                        = "DocumentId";
    public static final String DOC_DocumentConfirmedNumber         = "DocumentConfirmedNumber"; //1..1
    public static final String DOC_DocumentNumber                  = "DocumentNumber";          //0..1
    public static final String DOC_ExchangeTableNumber             = "ExchangeTableNumber"; //0..1
    public static final String DOC_ExchangeDate                    = "ExchangeDate"; //0..1
    public static final String DOC_ExchangeRate                    = "ExchangeRate"; //0..1
    public static final String DOC_Currency                        = "Currency"; //0..1
    public static final String DOC_PriceCalcType                   = "VATCalculationType"; //net, or gross
    public static final String DOC_DocumentDate                    = "DocumentDate"; //0..1
    public static final String DOC_PaymentDate                     = "PaymentDate"; //0..1

    /**
     * The document's customer fields reuse the exact customer element names, such as
     * CustomerVATId, CustomerName, CustomerStreet, CustomerCity, CustomerZIPCode, CustomerId and
     * CustomerCode, so these names appear under both Customer and Document.
     */
    public static final String DOC_CustomerVATno                   = "CustomerVATId";
    public static final String DOC_CustomerName                    = "CustomerName";
    public static final String DOC_CustomerAddr1                   = "CustomerStreet";
    public static final String DOC_CustomerAddr2                   = "CustomerCity";
    public static final String DOC_CustomerPostCode                = "CustomerZIPCode";
    public static final String DOC_CustomerID                      = "CustomerId";
    public static final String DOC_CustomerCode                    = "CustomerCode";
    public static final String DOC_CustomerCountryCode             = "CustomerCountryCode"; //0..1
    public static final String DOC_CustomerPhone                   = "CustomerPhone"; //0..1
    public static final String DOC_CustomerMobile                  = "CustomerMobile"; //0..1
    public static final String DOC_CustomerEmail                   = "CustomerEmail"; //0..1

    /**
     * The Buyer constants map to Receiver element names and follow the customer set: VAT ID, name,
     * street, city, country code, ZIP code, ID, phone, mobile and e-mail.
     */
    public static final String DOC_BuyerVATno                      = "ReceiverVATId";
    public static final String DOC_BuyerName                       = "ReceiverName";
    public static final String DOC_BuyerAddr1                      = "ReceiverStreet";
    public static final String DOC_BuyerAddr2                      = "ReceiverCity";
    public static final String DOC_BuyerCountryCode                = "ReceiverCountryCode"; //0..1
    public static final String DOC_BuyerPostCode                   = "ReceiverZIPCode";
    public static final String DOC_BuyerID                         = "ReceiverId";
    public static final String DOC_BuyerPhone                      = "ReceiverPhone"; //0..1
    public static final String DOC_BuyerMobile                     = "ReceiverMobile"; //0..1
    public static final String DOC_BuyerEmail                      = "ReceiverEmail"; //0..1

    public static final String DOC_DocumentType                    = "DocumentType"; //0..1
    public static final String DOC_AlreadyPaid                     = "AlreadyPaid"; //0..1
    public static final String DOC_UserLogin                       = "UserLogin";
    public static final String DOC_Notes                           = "Notes"; //0..1
    public static final String DOC_PaymentType                     = "PaymentType"; //0..n
    public static final String DOC_OnTimeDiscount                  = "DiscountForPaymentOnTime"; //0..1
    public static final String DOC_DeliveryDate                    = "DeliveryDate";
    public static final String DOC_CarrierName                     = "CarrierName"; //0..1
    /**
     * The constant name says gross, but the element it writes is plain TotalToPay.
     */
    public static final String DOC_TotalToPayGross                 = "TotalToPay";
    public static final String DOC_AutoNumber                      = "DocAutoNumber";
    public static final String DOC_WarehouseId                     = "WarehouseId";
    public static final String DOC_WarehouseName                   = "WarehouseName";

    /**
     * This is the per-document wrapper; each document sits between DOC_open and DOC_close inside
     * the Documents root.
     */
    public static final String DOC_open                            = "<Document>\n";
    public static final String DOC_Document                        = "Document";
    public static final String DOC_close                           = "</Document>\n";


    //    Items
    public static final String DOC_ITEM_open                       = "<DocumentItem>\n";
    /**
     * These are document item element names. Each item is a DocumentItem element written between
     * DOC_ITEM_open and DOC_ITEM_close inside its Document.
     */
    public static final String DOC_ITEM_Item                       = "DocumentItem";
    public static final String DOC_ITEM_ItemId                     = "ItemId";
    public static final String DOC_ITEM_ItemNo                     = "ItemNo";
    public static final String DOC_ITEM_ExtraBarcodes              = "ExtraBarcodes"; //0..n
    public static final String DOC_ITEM_ItemName                   = "ItemName";
    public static final String DOC_ITEM_ItemCode                   = "ItemCode";
    public static final String DOC_ITEM_ItemUM                     = "ItemUnit";
    /**
     * The quantity elements are Quantity and ReservedQuantity, although the constant names say
     * Units.
     */
    public static final String DOC_ITEM_ItemUnits                  = "Quantity";
    public static final String DOC_ITEM_ItemReservedUnits          = "ReservedQuantity";
    public static final String DOC_ITEM_ItemGrossPrice             = "GrossPrice";
    public static final String DOC_ITEM_ItemNetPrice               = "NetPrice";
    public static final String DOC_ITEM_ItemService                = "Service";
    public static final String DOC_ITEM_AmountMode                 = "AmountMode"; // it is Net, or Gross price mode
    public static final String DOC_ITEM_ItemClassification         = "ItemClassification";
    public static final String DOC_ITEM_ItemTaxName                = "TaxName";
    public static final String DOC_ITEM_ItemTaxRate                = "TaxRate";
    /**
     * Prices after discount have their own elements, NetPriceAfterDiscount and
     * GrossPriceAfterDiscount, alongside the list prices and the Discount element.
     */
    public static final String DOC_ITEM_ItemDiscountedNetPrice     = "NetPriceAfterDiscount";
    public static final String DOC_ITEM_ItemDiscountedGrossPrice   = "GrossPriceAfterDiscount";
    public static final String DOC_ITEM_ItemDiscount               = "Discount";
    /**
     * This ends a document item, and it must come before the DOC_close of the enclosing document
     * for the XML to stay well-formed.
     */
    public static final String DOC_ITEM_close                      = "</DocumentItem>\n";
}
