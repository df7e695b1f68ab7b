/*
 * Holds the import settings read from Android.storage: the external system, the medium (FTP or
 * external storage), the working directory and the FTP credentials. All values are read once in
 * the constructor, so later changes to the stored preferences are not seen by an existing
 * instance. The import reads them through the getters to choose the transfer path and the
 * conversions applied to records.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;

import java.io.File;

import pl.com.rennemex.android.Android;

public class InterfaceParameters {

	public static final int INTERFACE_FTP = 0;
	public static final int INTERFACE_HD = 1;

	public static final int SYSTEM_INFOR = 0;
	public static final int SYSTEM_DGCS_BIZNESMEN = 1;

	/**
	 * Subdirectories that must both exist in the FTP working directory; imported files are moved
	 * into the accepted one.
	 */
	public final String INTERFACE_FTP_DIR_ACCEPTED = "zaimportowane";
	public final String INTERFACE_FTP_DIR_REJECTED = "niezaimportowane";

	private int extSystem;
	private int medium;
	private String mediumDir;
	private String ftpHost;
	private String ftpUser;
	private String ftpPassword;

	public InterfaceParameters(Context context) {
		// Falls back to SYSTEM_INFOR when no system is stored.
		setExtSystem(Android.storage(context).getInt(context.getString(R.string.interface_system_key), SYSTEM_INFOR));
		setMedium(getInterfaceMedium(context));
		// Path separators and spaces become underscores, so the value names a single directory
		// level: "my dir/x" becomes "my_dir_x".
		setMediumDir(Android.storage(context).getString(context.getString(R.string.medium_dir_key), "").replaceAll(File.separator, "_").replaceAll(" ", "_").trim());
		setFtpHost(Android.storage(context).getString(context.getString(R.string.ftp_host_key), ""));
		setFtpUser(Android.storage(context).getString(context.getString(R.string.ftp_user_key), ""));
		setFtpPassword(Android.storage(context).getString(context.getString(R.string.ftp_password_key), ""));
	}

	public boolean ftpHostIsEmpty() {
		// True only for the FTP medium with an empty host; the storage medium needs no host.
		return getMedium() == INTERFACE_FTP && getFtpHost().isEmpty();
	}
	
	public int getExtSystem() {
		return extSystem;
	}

	public int getMedium() {
		return medium;
	}

	public String getMediumDir() {
		return mediumDir;
	}

	public String getFtpHost() {
		return ftpHost;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setExtSystem(int extSystem) {
		this.extSystem = extSystem;
	}

	public void setMedium(int medium) {
		this.medium = medium;
	}

	public void setMediumDir(String mediumDir) {
		this.mediumDir = mediumDir;
	}

	public void setFtpHost(String ftpHost) {
		this.ftpHost = ftpHost;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public static int getInterfaceMedium(Context ctx) {
		String medium = Android.storage(ctx).getString(ctx.getString(R.string.pref_export_import_key), ctx.getString(R.string.pref_export_import_default));
		// Only the stored value "2" selects external storage; every other value selects FTP.
		if (!medium.equals("1"))
			if (medium.equals("2")) // "2" - HD
				return INTERFACE_HD;
			else
				return INTERFACE_FTP;
		return INTERFACE_FTP;
	}
}
