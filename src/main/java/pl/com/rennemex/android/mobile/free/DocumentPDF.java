/*
 * Provides shared PDF layout helpers: the constructor fills static Helvetica fonts, and columns
 * turns a string array into a one-row PdfPTable using the static width, alignment and border
 * presets. Widths are rescaled by normalize before each table is built. Because the fonts are
 * static, a DocumentPDF or subclass must be constructed before columns runs without a font array,
 * or its default font8Normal is still null.
 */
package pl.com.rennemex.android.mobile.free;

import android.util.Log;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import harmony.java.awt.Color;

public class DocumentPDF {

	/**
	 * Every constructor call replaces all six fonts for every user of this class.
	 */
	public static Font font5Normal;
	public static Font font8Italic;
	public static Font font8Normal;
	public static Font font8Bold;
	public static Font font10Bold;
	public static Font font16BoldItalic;

	/**
	 * Width arrays are relative and need one entry per cell passed with them; normalize rescales
	 * these shared arrays in place on each use.
	 */
	final static float[] customerColWidth = new float[] {5f, 1f, 5f};
	final static int[] customerColAlignment = new int[] {Element.ALIGN_LEFT, Element.ALIGN_CENTER, Element.ALIGN_LEFT};
	final static float[] threeColWidth = new float[] {10f, 1f, 50f};
	final static int[] threeColAlignment = new int[] {Element.ALIGN_RIGHT, Element.ALIGN_CENTER, Element.ALIGN_LEFT};
	final static int[] threeBorder = new int[] {0, 0, 0};
	final static float[] sixColWidth = new float[] {14.6f, 0.5f, 2.2f, 1.2f, 1.8f, 2.7f};
	final static int[] sixColAlignment = new int[] {Element.ALIGN_RIGHT, Element.ALIGN_LEFT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT};
	final static int[] sixBorder = new int[] {0, 0, Rectangle.BOX, Rectangle.BOX, Rectangle.BOX, Rectangle.BOX};
	// sum of sixColWidth == sum of tenColWidth
	final static float[] tenColWidth = new float[] {0.8f, 6.2f, 1.5f, 1.0f, 2.5f, 1.9f, 1.2f, 2.2f, 1.2f, 1.8f, 2.7f};
	final static int[] tenColAlignment = new int[] {Element.ALIGN_RIGHT, Element.ALIGN_LEFT, Element.ALIGN_RIGHT,
		Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT,
		Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT};

	/*
	 * populate static fonts
	 */
	public DocumentPDF() {
		try {
			// Cp1250 is the Central European code page, so Polish letters can be drawn; if this
			// throws, the fonts keep their earlier values, which are null before the first
			// successful call.
			BaseFont helvetica = BaseFont.createFont("Helvetica", "Cp1250", true);
			font5Normal = new Font(helvetica, 5, Font.NORMAL);
			font8Normal = new Font(helvetica, 8, Font.NORMAL);
			font8Bold = new Font(helvetica, 8, Font.BOLD);
			font10Bold = new Font(helvetica, 10, Font.BOLD);
			font8Italic = new Font(helvetica, 8, Font.ITALIC);
			font16BoldItalic = new Font(helvetica, 16, Font.BOLDITALIC);
		}
		catch (Exception e) {
			Log.e("PDF - DocumentPDFClass", e.getMessage());
		}
	}

	/*
	 * scale widths in place so their sum (truncated to int) maps to pageWidth
	 */
	private static float[] normalize(float[] widths, float pageWidth) {
		// sum is an int, so each += casts the running total back to int; {5, 1, 5} sums to 11 and
		// the first width becomes 5 / 11 * pageWidth. The caller's array is overwritten.
		int sum = 0;
		for (int j = 0; j < widths.length; j++) {
			sum += widths[j];
		}
		for (int j = 0; j < widths.length; j++) {
			widths[j] = widths[j] / sum * pageWidth;
		}
		return widths;
	}

	/*
	 * create the columns from data row or header row (use the same format)
	 */
	static PdfPTable columns(float pageWidth, float[] widths, String[] content,
		String[] header, int[] widthsAlign) {
		return columns(pageWidth, widths, content, header, widthsAlign, null, null);
	}

	static PdfPTable columns(float pageWidth, float[] widths, String[] content,
		String[] header, int[] widthsAlign, int[] border) {
		return columns(pageWidth, widths, content, header, widthsAlign, border, null);
	}

	static PdfPTable columns(float pageWidth, float[] widths, String[] content,
		String[] header, int[] widthsAlign, int[] border, Font[] font) {
		// Empty content selects header mode, with one grey cell per header string; new String[0]
		// with 11 headers gives an 11-column table.
		int cols = (content.length == 0) ? header.length : content.length;
		PdfPTable table = new PdfPTable(cols);
		try {
			// A failure here is only logged, and the table is still filled and returned.
			table.setWidths(normalize(widths, pageWidth));
		}
		catch (Exception e) {
			Log.e("PDF-columns", e.getMessage());
		}
		// The table spans the full text width, so only the proportions of the scaled widths
		// matter.
		table.setWidthPercentage(100);
		if (content.length == 0) {
			Font cellFont;
			for (int i = 0; i < header.length; i++) {
				// font and widthsAlign, and border in content mode, are indexed per column, so
				// each needs at least cols entries.
				if (font == null)
					cellFont = font8Normal;
				else
					cellFont = font[i];
				PdfPCell cell = new PdfPCell(new Paragraph(header[i], cellFont));
				cell.setBackgroundColor(new Color(192, 192, 192));
				if (widthsAlign != null) {
					cell.setHorizontalAlignment(widthsAlign[i]);
				}
				table.addCell(cell);
			}
		}
		else {
			Font cellFont;
			for (int i = 0; i < content.length; i++) {
				if (font == null)
					cellFont = font8Normal;
				else
					cellFont = font[i];
				Paragraph paragraph;
				// A null content entry stacks every header string in that one cell, each on its
				// own line, so header must not be null in that case.
				if (content[i] == null) {
					paragraph = new Paragraph("", cellFont);
					for (int j = 0; j < header.length; j++) {
						if (j > 0) {
							paragraph.add(Chunk.NEWLINE);
						}
						paragraph.add(new Paragraph(header[j], cellFont));
					}
				}
				else {
					paragraph = new Paragraph(content[i], cellFont);
				}
				PdfPCell cell = new PdfPCell(paragraph);
				if (border != null) {
					cell.setBorder(border[i]);
				}
				// Bottom alignment keeps short cells level with a taller stacked cell in the same
				// row.
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				if (widthsAlign != null) {
					cell.setHorizontalAlignment(widthsAlign[i]);
				}
				table.addCell(cell);
			}
		}
		return table;
	}

}
