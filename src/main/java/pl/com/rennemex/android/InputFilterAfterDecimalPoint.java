/*
 * Limits how many characters may follow the decimal separator in an edited field, treating a comma
 * the same as a dot. Following the InputFilter contract, null accepts the insertion unchanged and
 * an empty string rejects all of it.
 */
package pl.com.rennemex.android;

import android.text.InputFilter;
import android.text.Spanned;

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
        	int sourcePoint = inlet.indexOf(dot);
        	int destPoint = dest.toString().replace(comma, dot).indexOf(dot);

        	// Neither the inserted text nor the field holds a separator, so nothing is limited
        	// yet.
        	if (sourcePoint == -1 && destPoint == -1)
        	{
        		;
        	}
        	else if (sourcePoint != -1 && destPoint != -1)
        	{
        		// Rejects a second separator when the field already has one.
        		result = "";
        	}
        	else if (destPoint != -1 && destPoint < dstart && (dest.length() - (dend - dstart) - (destPoint + 1)) + (end-start) > this.digits)
        	{
        		result = "";
        	}
        	else if (sourcePoint != -1 && sourcePoint < end && start <= sourcePoint && (dest.length() - dend + (end-(sourcePoint+1)) > this.digits))
        	{
        		result = "";
        	}
        }
        return(result);
    }
}
