package pl.com.rennemex.android;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits how many digits may follow the decimal point. Comma and dot both count as the point.
 */
public class InputFilterAfterDecimalPoint implements InputFilter
{
	final char comma = ',';
	final char dot = '.';
	private int digits = 2;
	
	public InputFilterAfterDecimalPoint(final int digits)
	{
		super();
		this.digits = digits;
	}
	
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        String inlet = source.toString().replace(comma, dot);
        String result = null;

        if (!inlet.isEmpty())
        {
        	int index1 = inlet.indexOf(dot);
        	int index2 = dest.toString().replace(comma, dot).indexOf(dot);

        	if (index1 == -1 && index2 == -1)
        	{
        		// Returning null accepts the input unchanged.
        		;
        	}
        	else if (index1 != -1 && index2 != -1)
        	{
        		// Rejects a second decimal point.
        		result = "";
        	}
        	else if (index2 != -1 && index2 < dstart && (dest.length() - (dend - dstart) - (index2 + 1)) + (end-start) > this.digits)
        	{
        		result = "";
        	}
        	else if (index1 != -1 && index1 < end && start <= index1 && (dest.length() - dend + (end-(index1+1)) > this.digits))
        	{
        		result = "";
        	}
        }
        return(result);
    }
}
