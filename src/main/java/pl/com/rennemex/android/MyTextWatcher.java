/*
 * Lets a subclass implement only onAfterTextChanged: the two earlier TextWatcher callbacks do
 * nothing, and afterTextChanged passes the edited text straight through.
 */
package pl.com.rennemex.android;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only needs the text after the change.
 */
public abstract class MyTextWatcher implements TextWatcher
{
	public abstract void onAfterTextChanged(Editable editable);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{}

	@Override
	public void afterTextChanged(Editable editable)
	{
		onAfterTextChanged(editable);
	}
}
