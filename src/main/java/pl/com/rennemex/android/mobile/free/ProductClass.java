/*
 * Holds one product record as trimmed strings and moves it between three forms: an Item XML record
 * (read by the constructor, written by toXML), the editor and preview views named in
 * recordFieldIDs (filled by setEditFields, read back by setRecordFields), and error reports
 * (validation for the whole record, editFieldValidation for one view). Values are stored with a
 * dot as decimal separator, and views whose input type is numeric show a comma, so each direction
 * swaps the two. recalculatePrice derives one price from the other through the VAT rate, and is
 * meant to run after setRecordFields has stored the edited price and rate.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.LibXML;

public class ProductClass {
    public final static String XML_TAG = "STORE_XML";
    /**
     * Editor and preview view IDs that callers pass as the field_id list; the unit spinner ID is
     * special in both directions: setEditFields skips it and setRecordFields reads its selected
     * item.
     */
    public final int[] recordFieldIDs = new int[] {
            R.id.store_outOfStore_toggle_id,
            R.id.store_name_id,
            R.id.store_symbol_id,
            R.id.store_notes_id,
            R.id.store_pkwiu_id,
            R.id.store_unitMeasure_spinner_id,
            R.id.store_net_price_id,
            R.id.store_gross_price_id,
            R.id.store_vat_rate_id,
            R.id.store_vat_name_id,
            R.id.store_vat_fiscal_id,
            R.id.store_barCodes_id,
            R.id.store_ext_id,
            R.id.store_symbol_preview_id,
            R.id.store_notes_preview_id,
            R.id.store_pkwiu_preview_id,
            R.id.store_unitMeasure_preview_id,
            R.id.store_net_price_preview_id,
            R.id.store_gross_price_preview_id,
            R.id.store_vat_rate_preview_id,
            R.id.store_vat_name_preview_id,
            R.id.store_vat_fiscal_preview_id,
            R.id.store_barCodes_preview_id,
            R.id.store_ext_preview_id
    };
    private final Context context;
    private String id;
    private String extId;
    private String classification; // pkwiu klasyfikacja usługi / towaru
    private String name;
    private String symbol;
    private String notes;
    private String service; // usługa / towar
    private String unitMeasure;
    private String numberOfUnits;
    private String netPrice;
    private String grossPrice;
    private String vatRate;
    private String vatName;
    private String vatFiscalName;
    private String barCodes;

    /**
     * Every field starts as an empty string, and every setter trims, so getters never return null;
     * a null or empty xml gives a new record with only the service and VAT name defaults from
     * resources.
     */
    public ProductClass(Context context, String xml) {
        String value = "";
        this.context = context;
        id = "";
        extId = "";
        classification = "";
        name = "";
        symbol = "";
        notes = "";
        service = "";
        unitMeasure = "";
        numberOfUnits = "";
        netPrice = "";
        grossPrice = "";
        vatRate = "";
        vatName = "";
        vatFiscalName = "";
        barCodes = "";

        // Unknown elements are ignored, and a repeated element keeps its last value.
        if ((xml != null) && (!xml.isEmpty())) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xml));

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // Text is collected from the start tag to the end tag because the
                            // parser may split one element's text into several TEXT events;
                            // resetting here keeps whitespace between elements out of the next
                            // value.
                            value = "";
                            break;
                        case XmlPullParser.TEXT:
                            value += xpp.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            // Only the innermost element's text reaches a setter; for a wrapping
                            // element such as Item the collected value is just the whitespace
                            // after its last child, and no branch matches its name.
                            if (xpp.getName().equals("ItemId")) setId(value);
                            if (xpp.getName().equals("ItemCode")) setExtId(value);
                            if (xpp.getName().equals("ItemName")) setName(value);
                            if (xpp.getName().equals("Symbol")) setSymbol(value);
                            if (xpp.getName().equals("Description")) setNotes(value);
                            if (xpp.getName().equals("Service")) setService(value);
                            if (xpp.getName().equals("ItemClassification")) setClassification(value);
                            if (xpp.getName().equals("ItemUM")) setUnitMeasure(value);
                            if (xpp.getName().equals("QuantityOnStock")) setNumberOfUnits(value);
                            if (xpp.getName().equals("NetPrice")) setNetPrice(value);
                            if (xpp.getName().equals("GrossPrice")) setGrossPrice(value);
                            if (xpp.getName().equals("TaxRate")) setVatRate(value);
                            if (xpp.getName().equals("TaxName")) setVatName(value);
                            // ItemVATName also fills the VAT name when TaxName has not supplied
                            // one yet; toXML writes TaxName after ItemVATName, so on read-back the
                            // fiscal name fills vatName first and TaxName then overwrites it.
                            if (xpp.getName().equals("ItemVATName")) {
                                setVatFiscalName(value);
                                if (getVatName().isEmpty()) setVatName(value);
                            }
                            if (xpp.getName().equals("ExtraBarcodes")) setBarCodes(value);
                            value = "";
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
                // Detaches the reader from the parser once the document end is reached.
                xpp.setInput(null);
            } catch (Exception exception) {
                // Fields set before the failure keep their values and the rest stay empty; the log
                // line carries the partly collected text and the whole input.
                Log.e("Store:xmlpull", exception.getMessage() + " : " + value + " : " + xml);
            }
        } else {
            // Applied only when there is no XML; a non-empty record without a Service element
            // leaves the service empty.
            setService(context.getString(R.string.outOfStore_default));
            setVatName(context.getString(R.string.vatName_default));
        }
    }

    /**
     * Writes the element names the constructor reads, so a record survives a round trip; each line
     * comes from LibXML.textAsXmlEvent with a four-space indent and a newline, in a fixed order
     * unrelated to the parse order.
     */
    public String toXML() {
        final String insert = "    ";
        return "<Item>\n" +
                LibXML.textAsXmlEvent("ItemId", getId(), insert, "\n") +
                LibXML.textAsXmlEvent("ItemName", getName(), insert, "\n") +
                LibXML.textAsXmlEvent("ItemVATName", getVatFiscalName(), insert, "\n") +
                LibXML.textAsXmlEvent("TaxRate", getVatRate(), insert, "\n") +
                LibXML.textAsXmlEvent("ItemUM", getUnitMeasure(), insert, "\n") +
                LibXML.textAsXmlEvent("ItemClassification", getClassification(), insert, "\n") +
                LibXML.textAsXmlEvent("ItemCode", getExtId(), insert, "\n") +
                LibXML.textAsXmlEvent("NetPrice", getNetPrice(), insert, "\n") +
                LibXML.textAsXmlEvent("GrossPrice", getGrossPrice(), insert, "\n") +
                LibXML.textAsXmlEvent("Service", getService(), insert, "\n") +
                LibXML.textAsXmlEvent("Symbol", getSymbol(), insert, "\n") +
                LibXML.textAsXmlEvent("Description", getNotes(), insert, "\n") +
                LibXML.textAsXmlEvent("ExtraBarcodes", getBarCodes(), insert, "\n") +
                LibXML.textAsXmlEvent("QuantityOnStock", getNumberOfUnits(), insert, "\n") +
                LibXML.textAsXmlEvent("TaxName", getVatName(), insert, "\n") +
                "</Item>\n";
    }

    public String getId() {
        return id;
    }

    public String getExtId() {
        return extId;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getNotes() {
        return notes;
    }

    public String getService() {
        return service;
    }

    public String getClassification() {
        return classification;
    }

    public String getUnitMeasure() {
        return unitMeasure;
    }

    public String getNumberOfUnits() {
        return numberOfUnits;
    }

    public String getNetPrice() {
        return netPrice;
    }

    public String getGrossPrice() {
        return grossPrice;
    }

    public String getVatRate() {
        return vatRate;
    }

    public String getVatName() {
        return vatName;
    }

    public String getVatFiscalName() {
        return vatFiscalName;
    }

    public String getBarCodes() {
        return barCodes;
    }

    /**
     * Like every setter below, trims its argument, so passing null throws NullPointerException.
     */
    public void setId(String id) {
        this.id = id.trim();
    }

    public void setExtId(String extId) {
        this.extId = extId.trim();
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol.trim();
    }

    public void setNotes(String notes) {
        this.notes = notes.trim();
    }

    public void setService(String service) {
        this.service = service.trim();
    }

    public void setClassification(String clasification) {
        this.classification = clasification.trim();
    }

    public void setUnitMeasure(String unitMeasure) {
        this.unitMeasure = unitMeasure.trim();
    }

    public void setNumberOfUnits(String numberOfUnits) {
        this.numberOfUnits = numberOfUnits.trim();
    }

    public void setNetPrice(String netPrice) {
        this.netPrice = netPrice.trim();
    }

    public void setGrossPrice(String grossPrice) {
        this.grossPrice = grossPrice.trim();
    }

    public void setVatRate(String vatRate) {
        this.vatRate = vatRate.trim();
    }

    public void setVatName(String vatName) {
        this.vatName = vatName.trim();
    }

    public void setVatFiscalName(String vatFiscalName) {
        this.vatFiscalName = vatFiscalName.trim();
    }

    public void setBarCodes(String barCodes) {
        this.barCodes = barCodes.trim();
    }

    /**
     * A cause of -1 means the net price changed and the gross price is derived; any other value
     * derives the net price from the gross; e.g. rate "25" gives factor 1.25, so net "80" becomes
     * gross "100.0" and gross "100" becomes net "80.0".
     */
    public void recalculatePrice(int cause) {
        try {
            // The rate is a percentage read through LibJava.asDouble with 0 as fallback argument;
            // the result is stored unrounded through Double.toString, and rounding to two decimals
            // happens only when setEditFields fills an editor.
            final double vatPercentage = 1d + LibJava.asDouble(getVatRate(), 0) / 100d;

            if (cause == -1) {
                setGrossPrice(Double.toString(LibJava.asDouble(getNetPrice(), 0) * vatPercentage));
            } else {
                setNetPrice(Double.toString(LibJava.asDouble(getGrossPrice(), 0) / vatPercentage));
            }
        } catch (Exception e) {
            // Any exception clears only the price that was being derived, leaving the source price
            // as it was.
            if (cause == -1) {
                setGrossPrice("");
            } else {
                setNetPrice("");
            }
        }
    }

    /**
     * IDs not found under parent give null and are skipped; value is declared outside the loop, so
     * each case that sets it decides what the view receives.
     */
    public void setEditFields(View parent, final int[] field_id) {
        if (parent != null) {
            String value = "";
            for (int i : field_id) {
                TextView ed = null;

                // The unit spinner is not a TextView, so it is neither looked up nor set here.
                if (i != R.id.store_unitMeasure_spinner_id) {
                    ed = parent.findViewById(i);
                }
                if (ed != null) {
                    switch (i) {
                        // The toggle is on when the service equals the default resource string;
                        // ToggleButton is a TextView subclass, so it passes the null check above,
                        // and its label is kept by the check before setText.
                        case R.id.store_outOfStore_toggle_id:
                            (((ToggleButton) parent.findViewById(R.id.store_outOfStore_toggle_id)))
                                    .setChecked(getService().equals(context.getString(R.string.outOfStore_default)));
                            break;
                        case R.id.store_name_id:
                            value = getName();
                            break;
                        case R.id.store_symbol_id:
                        case R.id.store_symbol_preview_id:
                            value = getSymbol();
                            break;
                        case R.id.store_notes_id:
                        case R.id.store_notes_preview_id:
                            value = getNotes();
                            break;
                        case R.id.store_pkwiu_id:
                        case R.id.store_pkwiu_preview_id:
                            value = getClassification();
                            break;
                        case R.id.store_net_price_id:
                            // Editors get the stored number formatted with the pattern "#0.00", so
                            // "100.0" shows as "100.00", and then becomes "100,00" if the view's
                            // input type is numeric.
                            value = LibJava.asString(LibJava.asDouble(getNetPrice(), 0), "#0.00");
                            break;
                        case R.id.store_net_price_preview_id:
                            // Previews go through LibJava.asNumber instead of the fixed
                            // two-decimal pattern used by the editors.
                            value = LibJava.asNumber(getNetPrice());
                            break;
                        case R.id.store_gross_price_id:
                            value = LibJava.asString(LibJava.asDouble(getGrossPrice(), 0), "#0.00");
                            break;
                        case R.id.store_unitMeasure_preview_id:
                            value = getUnitMeasure();
                            break;
                        case R.id.store_gross_price_preview_id:
                            value = LibJava.asNumber(getGrossPrice());
                            break;
                        case R.id.store_vat_rate_id:
                        case R.id.store_vat_rate_preview_id:
                            value = getVatRate();
                            break;
                        case R.id.store_vat_name_id:
                        case R.id.store_vat_name_preview_id:
                            value = getVatName();
                            break;
                        case R.id.store_vat_fiscal_id:
                        case R.id.store_vat_fiscal_preview_id:
                            value = getVatFiscalName();
                            break;
                        case R.id.store_barCodes_id:
                        case R.id.store_barCodes_preview_id:
                            value = getBarCodes();
                            break;
                        case R.id.store_ext_id:
                        case R.id.store_ext_preview_id:
                            value = getExtId();
                            break;
                        default:
                            ;
                    }
                    // numeric fields show a comma as decimal separator
                    if ((ed.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0) {
                        value = value.replace('.', ',');
                    }
                    // Leaves the toggle's on/off label untouched; its state was set through
                    // setChecked.
                    if (i != R.id.store_outOfStore_toggle_id) {
                        ed.setText(value);
                    }
                }
            }
        }
    }

    /**
     * Reverse of setEditFields: reads views back into the record; only editor IDs have cases, so
     * preview IDs in the list are read but never stored.
     */
    public void setRecordFields(View parent, final int[] field_id) {
        if (parent != null) {
            for (int i : field_id) {
                TextView ed = null;
                Spinner sp = null;

                // When the spinner ID is in the list, parent must contain the spinner and it must
                // have a String selected, because the item goes straight into setUnitMeasure,
                // which trims it.
                if (i == R.id.store_unitMeasure_spinner_id) {
                    sp = ((Spinner) parent.findViewById(R.id.store_unitMeasure_spinner_id));
                    setUnitMeasure((String) sp.getSelectedItem());
                } else {
                    ed = parent.findViewById(i);
                }
                if (ed != null) {
                    String value = ed.getText().toString().trim();
                    // Numeric views are stored with a dot so LibJava.asDouble and toXML see one
                    // format; e.g. "12,50" is stored as "12.50".
                    if ((ed.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0) {
                        value = value.replace(',', '.');
                    }
                    switch (i) {
                        case R.id.store_outOfStore_toggle_id:
                            // The toggle's state chooses between the two service resource strings;
                            // its typed text is not used.
                            if (((ToggleButton) parent.findViewById(R.id.store_outOfStore_toggle_id)).isChecked()) {
                                setService(context.getString(R.string.outOfStore_default));
                            } else {
                                setService(context.getString(R.string.outOfStore_alternative));
                            }
                            break;
                        case R.id.store_name_id:
                            setName(value);
                            break;
                        case R.id.store_symbol_id:
                            setSymbol(value);
                            break;
                        case R.id.store_notes_id:
                            setNotes(value);
                            break;
                        case R.id.store_pkwiu_id:
                            setClassification(value);
                            break;
                        case R.id.store_vat_rate_id:
                            setVatRate(value);
                            break;
                        case R.id.store_vat_name_id:
                            setVatName(value);
                            break;
                        case R.id.store_vat_fiscal_id:
                            setVatFiscalName(value);
                            break;
                        case R.id.store_net_price_id:
                            setNetPrice(value);
                            break;
                        case R.id.store_gross_price_id:
                            setGrossPrice(value);
                            break;
                        case R.id.store_barCodes_id:
                            setBarCodes(value);
                            break;
                        case R.id.store_ext_id:
                            setExtId(value);
                            break;
                        default:
                            ;
                    }
                }
            }
        }
    }

    /**
     * Returns the string resource IDs of the messages for the record as stored, in a fixed order;
     * an empty list means the record passes.
     */
    public ArrayList<Integer> validation() {
        ArrayList<Integer> result = new ArrayList<>();

        if (getName().isEmpty()) result.add(R.string.store_name_empty_error);
        if (getVatRate().isEmpty()) result.add(R.string.store_vat_rate_error);
        if (getUnitMeasure().isEmpty()) result.add(R.string.store_unitMeasure_error);
        // A single price message covers a missing net price, a missing gross price or both.
        if ((getNetPrice().isEmpty()) || (getGrossPrice().isEmpty()))
            result.add(R.string.store_price_error);

        return result;
    }

    /**
     * Checks one view as the user edits it and marks it through setError, so it reads the view's
     * text, not the stored record, except that the VAT rate check also consults the stored VAT
     * name.
     */
    public void editFieldValidation(View view, final int field_id) {
        if (view != null) {
            if (field_id == R.id.store_unitMeasure_spinner_id) {
                Spinner sp = ((Spinner) view.findViewById(R.id.store_unitMeasure_spinner_id));
                // The spinner is marked only when nothing is selected, and only if it supplies a
                // selected view to carry the error.
                if (sp.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    TextView selected = (TextView) sp.getSelectedView();
                    if (selected != null) {
                        selected.setError(context.getString(R.string.error_empty_value));
                    }
                }

            } else {
                TextView et = view.findViewById(field_id);
                if (et != null) {
                    // Clears any earlier marker first, so a corrected field loses its error; field
                    // IDs with no case below end up with no error.
                    et.setError(null);
                    String text = et.getText().toString().trim();
                    if ((et.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0) {
                        // Numeric text is converted to the dot form before LibJava.isNumber checks
                        // it, matching what setRecordFields will store.
                        text = text.replace(',', '.');
                    }
                    switch (field_id) {
                        case R.id.store_name_id:
                            if (text.isEmpty()) {
                                et.setError(context.getString(R.string.error_empty_value));
                            }
                            break;
                        case R.id.store_vat_rate_id: {
                            final String vatRate = text;
                            // the rate only has to be a number when the VAT name is a percentage
                            if (vatRate.isEmpty() || (!getVatName().contains("%"))) text = "0";
                            // LibJava.isNumber is treated as returning a message for text that is
                            // not a number and null otherwise.
                            final String test = LibJava.isNumber(text);
                            if (test != null) {
                                et.setError(test);
                            }
                        }
                        break;
                        case R.id.store_vat_name_id:
                            if (text.isEmpty()) {
                                et.setError(context.getString(R.string.error_empty_value));
                            }
                            break;
                        case R.id.store_net_price_id:
                        case R.id.store_gross_price_id: {
                            // Both prices must be numbers; an empty price field is checked as an
                            // empty string by LibJava.isNumber.
                            final String test = LibJava.isNumber(text);
                            if (test != null) {
                                et.setError(test);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
}
