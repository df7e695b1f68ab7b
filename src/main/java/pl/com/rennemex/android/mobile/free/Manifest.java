/*
 * Names the app's own permissions for reading and writing its database, kept as string constants.
 */
package pl.com.rennemex.android.mobile.free;

public final class Manifest {
    public static final class permission {
        public static final String READ_DATABASE  = "pl.com.rennemex.android.mobile.free.READ_DATABASE";
        public static final String WRITE_DATABASE = "pl.com.rennemex.android.mobile.free.WRITE_DATABASE";
    }
}
