/*
 * Shared constants: a server port number, the PDF file name and the bar code separator.
 */
package pl.com.rennemex.android.dgcs;

public final class Commons {
    public static final int MobileInvoiceServerPort = 3388;
    public static final String pdfFileName = "dgcs.mobile.pdf";
    public static final String BAR_CODE_SEPARATOR = "|";
}
