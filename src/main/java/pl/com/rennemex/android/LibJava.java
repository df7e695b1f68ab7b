/*
 * Static helpers for formatting and parsing dates and numbers and for checking the device
 * language. Names of months and weekdays use the default locale, while storage formats use
 * Locale.US. Parsing helpers catch every exception and return a default value or the current time
 * instead of throwing. A new formatter is built on each call, so no formatter instance is ever
 * shared between calls.
 */
package pl.com.rennemex.android;

import android.annotation.SuppressLint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class LibJava
{
	public static String getMonthName(final Calendar date)
	{
		SimpleDateFormat month_date_sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
		return(month_date_sdf.format(date.getTime())); 		
	}

	public static String getMonthDay(final Calendar date)
	{
		SimpleDateFormat day_sdf = new SimpleDateFormat("dd", Locale.getDefault());
		return(day_sdf.format(date.getTime()));		
	}

	public static String getYear(final Calendar date)
	{
		SimpleDateFormat year_sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
		return(year_sdf.format(date.getTime()));		
	}
	
	public static String getWeekdayName(final Calendar date)
	{
		SimpleDateFormat weekday_date_sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
		return(weekday_date_sdf.format(date.getTime())); 
	}

	
	// --------------------------------------------------------------------------------------------------------
	// Date
	// --------------------------------------------------------------------------------------------------------
	public static SimpleDateFormat sdf()
	{
		return(sdf("yyyy-MM-dd HH:mm:ss"));
	}
	
	public static SimpleDateFormat sdf(final String format)
	{
		// Locale.US keeps digits and stored formats the same whatever the device language.
		return(new SimpleDateFormat(format, Locale.US));
	}

	public static String getTimeNowAsString()
	{
		return(sdf().format(Calendar.getInstance().getTime()));
	}
	
	public static String getTimeNowAsString(final String format)
	{
		return(sdf(format).format(Calendar.getInstance().getTime()));		
	}
	
	public static final String DATE_FORMAT = "yyyy-MM-dd"; 
	public static String getDateAsString(final Calendar date)
	{
		return(sdf(DATE_FORMAT).format(date.getTime()));		
	}

	public static Calendar asDate(final String dateAsString)
	{
		return(asDate(dateAsString, DATE_FORMAT));
	}
	
	/**
	 * A null or empty format falls back to "yyyy-MM-dd HH:mm:ss"; unparsable input yields the
	 * current time, which callers cannot tell apart from a real result, so isDate is the way to
	 * check validity.
	 */
	public static Calendar asDate(final String dateAsString, final String format)
	{
		Calendar c = Calendar.getInstance();
		
		try
		{
			if (format == null || format.isEmpty())
			{
				c.setTime(sdf().parse(dateAsString));				
			}
			else
			{
				c.setTime(sdf(format).parse(dateAsString));
			}
		}
		catch (Exception e)
		{
			c = Calendar.getInstance();
		}
		
		return(c);
	}

	public static boolean isDate(final String dateAsString)
	{
		return(isDate(dateAsString, DATE_FORMAT));
	}
	
	public static boolean isDate(final String dateAsString, final String format)
	{
		boolean result = false;
		try
		{
			SimpleDateFormat parser;
			
			if (format == null || format.isEmpty())
				parser = sdf();
			else
				parser = sdf(format);
			
			// Non-lenient parsing rejects out-of-range fields such as month 13; parse still reads
			// only a matching prefix, so trailing extra text does not fail.
			parser.setLenient(false);
			parser.parse(dateAsString);
			result = true;
		}
		catch (Exception e)
		{}	
		
		return(result);
	}
	
	
	// --------------------------------------------------------------------------------------------------------
	// RegionalSettings
	// --------------------------------------------------------------------------------------------------------
	@SuppressLint("DefaultLocale")
	public static boolean isLocalePolish()
	{
		final String locale = Locale.getDefault().getLanguage().toLowerCase();
		
		// Accepts both the two-letter and the three-letter ISO language code.
		return (locale.equals("pl") || locale.equals("pol"));
	}

	public static char getLocaleDecimalPoint()
	{
		return (isLocalePolish() ? ',' : '.');
	}

	// --------------------------------------------------------------------------------------------------------
	// asDouble
	// --------------------------------------------------------------------------------------------------------
	public static String asNumber(final String s)
	{
		// Unparsable text is formatted as 0 with two fraction digits.
		return(asNumber(asDouble(s, 0.0)));
	}

	public static String asNumber(final double d)
	{
		return(asNumber(d, 2));
	}
	
	public static String asNumber(final double d, final int fractionDigits)
	{
		// Uses the default locale's separators and grouping; HALF_EVEN rounds ties to even, so
		// 0.125 becomes 0.12.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(fractionDigits);
		nf.setMaximumFractionDigits(fractionDigits);
		nf.setRoundingMode(RoundingMode.HALF_EVEN);
		
		return(nf.format(d));
	}
	
	public static String asString(final double value, final String pattern)
	{
		// Spaces are stripped and commas turned into dots, so pattern "#0.00" with 1.5 under a
		// comma locale gives "1,50" and then "1.50".
		return(new DecimalFormat(pattern).format(value)
		        .replaceAll(" ", "")
		        .replace(',', '.')
			  );
	}
	
	public static int asInteger(final String number, final int defaultValue)
	{
		int result;
		
		try
		{	
			result = Integer.parseInt(number);
		}
		catch (Exception e)
		{
			result = defaultValue;
		}
		
		return(result);
	}

	public static long asLong(final String number, final long defaultValue)
	{
		long result;
		
		try
		{	
			result = Long.parseLong(number);		
		}
		catch (Exception e)
		{
			result = defaultValue;
		}
		
		return(result);
	}

	public static double asDouble(final String number, final double defaultValue)
	{
		double result;
		
		try
		{
			// Whitespace and no-break spaces are removed and a comma is read as the point, so
			// " 1 234,5" gives 1234.5. Null input gives defaultValue.
			result = Double.parseDouble(number.replaceAll("[\\s\\u00A0]", "").replace(',', '.'));
		}
		catch (Exception e)
		{
			result = defaultValue;	
		}
		
		return(result);
	}

	public static double asRoundedDouble(final String number)
	{
		return(asRoundedDouble(number, 0.0, 2));
	}

	public static double asRoundedDouble(final String number, final double defaultValue)
	{
		return(asRoundedDouble(number, defaultValue, 2));
	}

	public static double asRoundedDouble(final double number)
	{
		return(asRoundedDouble(number, 2));
	}

	public static double asRoundedDouble(final double number, final int scale)
	{
		// BigDecimal.valueOf goes through Double.toString, so 2.675 stays 2.675 and HALF_UP gives
		// 2.68.
		return(BigDecimal.valueOf(number).setScale(scale, RoundingMode.HALF_UP).doubleValue());
	}

	public static double asRoundedDouble(final String number, final double defaultValue, final int scale)
	{
		return(BigDecimal.valueOf(asDouble(number, defaultValue)).setScale(scale, RoundingMode.HALF_UP).doubleValue());
	}

	public static String asDoubleForEdit(final double source)
	{
		// 1.5 becomes "1.50" and then "1,50", the comma form shown in edit fields.
		return(asString(source, "#0.00").replace('.', ','));
	}

	public static String asDoubleForEdit(final String source)
	{
		return(asDoubleForEdit(asDouble(source, 0.0)));
	}
	
	public static BigDecimal asBigDecimal(final String s, final BigDecimal defaultValue)
	{
		BigDecimal result;
		
		try
		{
			// Removes whitespace but not no-break spaces, unlike asDouble; null input gives
			// defaultValue.
			result = new BigDecimal(s.replaceAll("\\s", "").replace(',', '.'));
		}
		catch (Exception e)
		{
			result = defaultValue;
		}
		
		return(result);
	}
	
	/**
	 * Returns null when the text parses as a number or is null or empty, otherwise the parser's
	 * error message; whitespace is not removed first, so " 1" gives a message.
	 */
	public static String isNumber(final String s)
	{
		String msg = null;
		if (s != null && !s.isEmpty())
		{
			try
			{
				new BigDecimal(s.replace(',', '.'));
			}
			catch (NumberFormatException e)
			{
				msg = e.getMessage();
			}
		}
		
		return(msg);
	}
}
