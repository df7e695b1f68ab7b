package pl.com.rennemex.android.mobile.free;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets the given character appear at most once in the field's text.
 */
public class InputFilterSingular implements InputFilter {
	private final char singularCharacter;
	
    public InputFilterSingular(char singularCharacter){
        this.singularCharacter = singularCharacter;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    	String inlet = source.subSequence(start, end).toString();
    	String outlet = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
    	// Rejects the insert (returns "") only when it contains the character and the text outside
    	// the replaced range, or the insert itself, has it once more; null keeps the input. With '.',
    	// typing '.' into "1.5" is dropped, but replacing the selected "." with "." passes.
    	return (inlet.indexOf(singularCharacter) == -1) ? null : ((outlet + inlet).indexOf(singularCharacter) == (outlet + inlet).lastIndexOf(singularCharacter) ? null : "");
    }
}
