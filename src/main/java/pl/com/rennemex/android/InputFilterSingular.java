/*
 * Rejects any insertion that would leave the given character in the field more than once, such as
 * a second decimal separator.
 */
package pl.com.rennemex.android;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterSingular implements InputFilter
{
	private final char c;
	
	public InputFilterSingular(char c)
	{
		super();
		this.c = c;
	}
	
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
    	final String new_value_string = source.subSequence(start, end).toString();
    	final String old_value_string = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
    	
    	final String value_string = old_value_string + new_value_string;
    	String ret_val = null;
    	
        // Checks only insertions that contain the character; differing first and last indexes mean
        // two or more copies. The remaining text is put before the new text, which changes order
        // but not the count.
        if (new_value_string.indexOf(c) != -1 && value_string.indexOf(c) != value_string.lastIndexOf(c))
        {
        	ret_val = "";
        }
        return(ret_val);
    }
}
