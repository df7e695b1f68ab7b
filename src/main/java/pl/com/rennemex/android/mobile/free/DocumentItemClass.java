/*
 * Holds one document item as trimmed strings and converts it to and from a DocumentItem XML
 * fragment. The constructor sets defaults, then overlays each value found in the XML using a pull
 * parser. toXML writes the fields plus computed discounted prices. getItemNet and getItemGross
 * compute line totals according to the amount mode. In net mode gross is derived from net; in any
 * other mode net is derived from gross, and getItemVAT is their difference.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.LibXML;

public class DocumentItemClass
{
	/**
	 * Used to read the priceCalcType_net string, which both the default amount mode and the
	 * net/gross branch choice compare against.
	 */
	final Context					context;
	private String					itemId;
	private String					itemCode;
	private String					itemName;
	private String					itemService;
	private String					itemUnits;
	private String					itemReservedUnits;
	private String					itemUM;
	private String					itemClassification;
	private String					itemPriceNet;
	private String					itemPriceGross;
	private String					itemTaxName;
	private String					itemTaxRate;
	private String					itemDiscount;
	private String					itemAmountMode;

	public DocumentItemClass(Context context, String xml)
	{
		super();
		this.context = context;

		String text = "";

		this.itemId = "";
		this.itemCode = "";
		this.itemName = "";
		this.itemService = "";
		// Defaults that remain when a tag is absent: quantity 1, reserved quantity 0, net amount
		// mode.
		this.itemUnits = "1";
		this.itemReservedUnits = "0";
		this.itemUM = "";
		this.itemClassification = "";
		this.itemPriceNet = "";
		this.itemPriceGross = "";
		this.itemTaxName = "";
		this.itemTaxRate = "";
		this.itemDiscount = "";
		this.itemAmountMode = context.getString(R.string.priceCalcType_net);

		// Null or empty XML leaves every default in place.
		if ((xml != null) && !xml.isEmpty())
		{
			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					switch (eventType)
					{
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Text is reset at each start and end tag, so an element gets only the
							// text directly before its closing tag. For example,
							// <Quantity>2</Quantity> yields "2". Tags are matched by name at their
							// end whatever their depth, and unknown names are ignored.
							text = "";
							break;
						case XmlPullParser.END_TAG:
							if (xpp.getName().equals("ItemId"))
							{
								setItemId(text);
							}
							if (xpp.getName().equals("ItemCode"))
							{
								setItemCode(text);
							}
							if (xpp.getName().equals("ItemName"))
							{
								setItemName(text);
							}
							if (xpp.getName().equals("Service"))
							{
								setItemService(text);
							}
							if (xpp.getName().equals("Quantity"))
							{
								setItemUnits(text);
							}
							if (xpp.getName().equals("ReservedQuantity"))
							{
								setItemReservedUnits(text);
							}
							if (xpp.getName().equals("ItemUnit"))
							{
								setItemUM(text);
							}
							if (xpp.getName().equals("ItemClassification"))
							{
								setItemClassification(text);
							}
							if (xpp.getName().equals("NetPrice"))
							{
								setItemPriceNet(text);
							}
							if (xpp.getName().equals("GrossPrice"))
							{
								setItemPriceGross(text);
							}
							if (xpp.getName().equals("TaxRate"))
							{
								setItemTaxRate(text);
							}
							if (xpp.getName().equals("Discount"))
							{
								setItemDiscount(text);
							}
							if (xpp.getName().equals("TaxName"))
							{
								setItemTaxName(text);
							}
							if (xpp.getName().equals("AmountMode"))
							{
								setItemAmountMode(text);
							}
							text = "";
							break;
						case XmlPullParser.TEXT:
							// Appending lets several TEXT events before one closing tag count as
							// one value.
							text = text + xpp.getText();
							break;
					}
					eventType = xpp.next();
				}
				xpp.setInput(null);
			}
			catch (Exception e)
			{
				// After a parse error, fields set before it keep their parsed values and the rest
				// keep defaults.
				Log.e("Document Items:xmlpull", e.getMessage() + " : " + text
						+ " : " + xml);
			}
		}
	}

	/**
	 * The flag adds AmountMode and is also passed to the discounted-price getters, where it
	 * selects how Discount is scaled. Discounted prices are written with format "#0.00".
	 */
	public String toXML(final boolean writeAmountMode)
	{
		String indent = "      ";
		return ("  <DocumentItem>\n"
				+ LibXML.textAsXmlEvent("ItemId", this.getItemId(), indent, "\n")
				+ LibXML.textAsXmlEvent("ItemCode", this.getItemCode(), indent, "\n")
				+ LibXML.textAsXmlEvent("ItemName", this.getItemName(), indent, "\n")
				+ LibXML.textAsXmlEvent("Service", this.getItemService(), indent, "\n")
				+ LibXML.textAsXmlEvent("ItemUnit", this.getItemUM(), indent, "\n")
				+ LibXML.textAsXmlEvent("Quantity", this.getItemUnits(), indent, "\n")
				+ LibXML.textAsXmlEvent("ReservedQuantity", this.getItemReservedUnits(), indent, "\n")
				+ LibXML.textAsXmlEvent("NetPrice", this.getItemPriceNet(), indent, "\n")
				+ LibXML.textAsXmlEvent("GrossPrice", this.getItemPriceGross(), indent, "\n")
				+ LibXML.textAsXmlEvent("Discount", this.getItemDiscount(), indent, "\n")
				+ LibXML.textAsXmlEvent("NetPriceAfterDiscount", LibJava.asString(this.getItemNetPriceDiscounted(writeAmountMode), "#0.00"), indent, "\n")
				+ LibXML.textAsXmlEvent("GrossPriceAfterDiscount", LibJava.asString(this.getItemGrossPriceDiscounted(writeAmountMode), "#0.00"), indent, "\n")
				+ LibXML.textAsXmlEvent("TaxRate", this.getItemTaxRate(), indent, "\n")
				+ LibXML.textAsXmlEvent("TaxName", this.getItemTaxName(), indent, "\n")
				+ LibXML.textAsXmlEvent("ItemClassification", this.getItemClassification(), indent, "\n")
				+ (writeAmountMode ? LibXML.textAsXmlEvent("AmountMode", this.getItemAmountMode(), indent, "\n") : "")
				+ "  " + "</DocumentItem>\n");
	}

	public String getItemId()
	{
		return this.itemId;
	}

	public String getItemCode()
	{
		return this.itemCode;
	}

	public String getItemName()
	{
		return this.itemName;
	}

	public String getItemService()
	{
		return this.itemService;
	}

	public String getItemUnits()
	{
		return this.itemUnits;
	}

	public String getItemReservedUnits()
	{
		return this.itemReservedUnits;
	}

	public String getItemUM()
	{
		return this.itemUM;
	}

	public String getItemClassification()
	{
		return this.itemClassification;
	}

	public String getItemPriceNet()
	{
		return this.itemPriceNet;
	}

	public String getItemPriceGross()
	{
		return this.itemPriceGross;
	}

	public String getItemTaxName()
	{
		return this.itemTaxName;
	}

	public String getItemTaxRate()
	{
		return this.itemTaxRate;
	}

	public String getItemDiscount()
	{
		return this.itemDiscount;
	}

	public String getItemAmountMode()
	{
		return this.itemAmountMode;
	}

	/**
	 * Quantity and reserved quantity are reset to 1 and 0; discount and amount mode keep their
	 * values, and store values are not trimmed.
	 */
	public void copyFromStore(ProductClass store)
	{
		this.itemId = store.getId();
		this.itemCode = store.getExtId();
		this.itemName = store.getName();
		this.itemService = store.getService();
		this.itemUnits = "1";
		this.itemReservedUnits = "0";
		this.itemUM = store.getUnitMeasure();
		this.itemClassification = store.getClassification();
		this.itemPriceNet = store.getNetPrice();
		this.itemPriceGross = store.getGrossPrice();
		this.itemTaxRate = store.getVatRate();
		this.itemTaxName = store.getVatName();
	}

	/**
	 * Every setter trims its input, so a null argument throws NullPointerException.
	 */
	public void setItemId(String itemId)
	{
		this.itemId = itemId.trim();
	}

	public void setItemCode(String itemCode)
	{
		this.itemCode = itemCode.trim();
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName.trim();
	}

	public void setItemService(String itemService)
	{
		this.itemService = itemService.trim();
	}

	public void setItemUnits(String itemUnits)
	{
		this.itemUnits = itemUnits.trim();
	}

	public void setItemReservedUnits(String itemReservedUnits)
	{
		this.itemReservedUnits = itemReservedUnits.trim();
	}

	public void setItemUM(String itemUM)
	{
		this.itemUM = itemUM.trim();
	}

	public void setItemClassification(String itemClassification)
	{
		this.itemClassification = itemClassification.trim();
	}

	public void setItemPriceNet(String itemPriceNet)
	{
		this.itemPriceNet = itemPriceNet.trim();
	}

	public void setItemPriceGross(String itemPriceGross)
	{
		this.itemPriceGross = itemPriceGross.trim();
	}

	public void setItemTaxName(String itemTaxName)
	{
		this.itemTaxName = itemTaxName.trim();
	}
	
	public void setItemTaxRate(String itemVATrate)
	{
		this.itemTaxRate = itemVATrate.trim();
	}

	public void setItemDiscount(String itemDiscount)
	{
		this.itemDiscount = itemDiscount.trim();
	}

	public void setItemAmountMode(String itemAmountMode)
	{
		this.itemAmountMode = itemAmountMode.trim();
	}

	/**
	 * With the flag true the discount is a percentage: price 200 and discount 15 give 200 × (1 −
	 * 15 × 0.01) = 170. With false it is taken as a fraction, so 0.15 also gives 170. Unparseable
	 * price or discount count as zero.
	 */
	private BigDecimal getItemPriceDiscounted(final Boolean useBigDecimal, final String price)
	{
		BigDecimal discount = BigDecimal.ONE;
		if (useBigDecimal)
		{
			discount = discount.divide(new BigDecimal("100.0"));
		}
		return (LibJava.asBigDecimal(price, BigDecimal.ZERO).multiply(BigDecimal.ONE.subtract(LibJava.asBigDecimal(this.getItemDiscount(), BigDecimal.ZERO).multiply(discount))));
	}

	public double getItemNetPriceDiscounted(final Boolean useBigDecimal)
	{
		return LibJava.asRoundedDouble(getItemPriceDiscounted(useBigDecimal, this.getItemPriceNet()).doubleValue());
	}

	public double getItemGrossPriceDiscounted(final Boolean useBigDecimal)
	{
		return LibJava.asRoundedDouble(getItemPriceDiscounted(useBigDecimal, this.getItemPriceGross()).doubleValue());
	}

	/**
	 * Net mode: discounted net × quantity (1.0 when unparseable). Otherwise gross ÷ (1 +
	 * rate/100). No call cycle arises, because in each mode one of getItemNet and getItemGross
	 * calls the other, which does not call back. For example, in net mode net 10, quantity 3 and
	 * rate 23 give net 30 and gross 36.9.
	 */
	public double getItemNet()
	{
		return (this.getItemAmountMode().equals(context.getString(R.string.priceCalcType_net)) ? this.getItemNetPriceDiscounted(true)
					* LibJava.asDouble(this.getItemUnits(), 1.0) : this.getItemGross()
					/ (1 + LibJava.asDouble(this.getItemTaxRate(), 0.0) * 0.01));
	}

	public double getItemGross()
	{
		return (this.getItemAmountMode().equals(context.getString(R.string.priceCalcType_net)) ? (this.getItemNet()
				* (1 + LibJava.asDouble(this.getItemTaxRate(), 0.0) * 0.01))
				: this.getItemGrossPriceDiscounted(true)
					* LibJava.asDouble(this.getItemUnits(), 1.0));
	}

	/**
	 * In the example above this gives 36.9 − 30 = 6.9.
	 */
	public double getItemVAT()
	{
		return this.getItemGross() - this.getItemNet();
	}
}
