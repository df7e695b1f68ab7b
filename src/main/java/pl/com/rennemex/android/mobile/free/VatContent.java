/*
 * Holds gross, net and VAT sums together with a VAT rate.
 */
package pl.com.rennemex.android.mobile.free;

public class VatContent {

	public double gross;
	public double net;
	public double vat;
	public double vatRate;

	public VatContent(double gross, double net, double vat, double vatRate) {
		this.gross = gross;
		this.net = net;
		this.vat = vat;
		this.vatRate = vatRate;
	}

	/**
	 * Amounts accumulate, but vatRate is replaced. For example, (123, 100, 23) plus (61.5, 50,
	 * 11.5) gives gross 184.5, net 150 and VAT 34.5.
	 */
	public void add(double gross, double net, double vat, double vatRate) {
		this.gross += gross;
		this.net += net;
		this.vat += vat;
		this.vatRate = vatRate;
	}

	public String grossToString() {
		return Double.toString(gross);
	}

	public String netToString() {
		return Double.toString(net);
	}

	public String vatToString() {
		return Double.toString(vat);
	}

	public String vatRateToString() {
		return Double.toString(vatRate);
	}

}
