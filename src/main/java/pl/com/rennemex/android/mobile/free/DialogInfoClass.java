package pl.com.rennemex.android.mobile.free;

/**
 * The info dialog with its title and message set by the caller.
 */
public class DialogInfoClass extends DialogFragmentInfo {
    private int title = R.string.app_name;
    private String message = "";

    public void setTitle(int title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int getTitleInfo() {
        return title;
    }

    @Override
    public String getMessageInfo() {
        return message;
    }
}
