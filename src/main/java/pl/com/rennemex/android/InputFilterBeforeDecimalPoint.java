/*
 * Limits how many characters may come before the decimal separator, treating a comma the same as a
 * dot. The filter builds the text the edit would produce and measures it. It returns null to
 * accept the insertion and an empty string to reject it.
 */
package pl.com.rennemex.android;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterBeforeDecimalPoint implements InputFilter
{
	final char comma = ',';
	final char dot = '.';
	private int digits = 2;
	
	public InputFilterBeforeDecimalPoint(final int digits)
	{
		super();
		this.digits = digits;
	}
	
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
    	final String new_value_string = source.subSequence(start, end).toString().replace(comma, dot);
    	// The field's text with the replaced range dend..dstart removed, so an existing separator
    	// being overwritten does not count.
    	final String old_value_string = (dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString()).replace(comma, dot);
    	String ret_val = null;

    	if (new_value_string.indexOf(dot) != -1 && old_value_string.indexOf(dot) != -1)
    	{
    		// Rejects a second separator.
    		ret_val = "";
    	}
    	else
    	{
	    	final String value_string = (dest.subSequence(0, dstart).toString() + new_value_string + dest.subSequence(dend, dest.length()).toString()).replace(comma, dot);
	    	int position = value_string.indexOf(dot);
	    	
	    	if (position == -1)
	    	{
	    		// Without a separator the whole value counts as the integer part; digits 2, "12"
	    		// plus an inserted "3" gives "123", length 3 > 2, rejected.
	    		position = value_string.length();
	    	}
	    	
	        if (position > this.digits)
	        {
	        	ret_val = "";
	        }
    	}
    	
        return(ret_val);
    }
}
