package pl.com.rennemex.android;

import android.content.Context;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * XML helpers for the records the app writes, reads and imports.
 */
public final class LibXML
{
	/**
	 * Escapes the five XML special characters, so the text parses back as it was.
	 */
	public static String textToXML(final String text)
	{
		if (text == null)
			return("");
		return(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;"));
	}

	/**
	 * One element on its own line, e.g. indent + "<Name>text</Name>" + lineEnd; written even when
	 * the value is empty.
	 */
	public static String textAsXmlEvent(final String tag, final String value, final String indent, final String lineEnd)
	{
		return(String.format("%s<%s>%s</%s>%s", indent, tag, textToXML(value), tag, lineEnd));
	}

	/**
	 * Validates the XML against the XSD held in the raw resource; throws with the reason when it
	 * does not validate.
	 */
	public static void validateXML(final Context context, final String xml, final int rawXsdId) throws Exception
	{
		try (InputStream xsd = context.getResources().openRawResource(rawXsdId))
		{
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.newSchema(new StreamSource(xsd)).newValidator().validate(new StreamSource(new StringReader(xml)));
		}
	}
}
