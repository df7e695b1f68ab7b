/*
 * Stand-in for the maker's licence service, which is not here: it refuses every tax id, so the app
 * stays in its free version.
 */
package pl.com.rennemex.licence;

import android.content.Context;

public class LicenceServer {

    public boolean authorize(Context context, String taxId) {
        return false;
    }
}
