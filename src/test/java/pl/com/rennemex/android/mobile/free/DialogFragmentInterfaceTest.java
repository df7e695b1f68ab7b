/*
 * Drives the import and export dialog from the main dashboard end to end, then checks the exchange
 * folder, the database rows and the info dialog each run ends with. setUp seeds one customer and
 * one product and switches to the full version using the folder medium. The FTP test switches to a
 * local FTP server instead. Each test calls run to pick a table and press a button, then outcome
 * to wait for the info dialog and read it. count and only check what the run left behind.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.RadioGroup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.rennemex.android.Android;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentInterfaceTest {
    /**
     * One customer in import format. The &amp; entity reaches the table as a plain ampersand,
     * which is what the import test queries for.
     */
    private static final String CUSTOMERS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Customers>\n<Customer><CustomerCode>K-1</CustomerCode><CustomerName>Imported &amp; Co</CustomerName><CustomerVATId>3333333333</CustomerVATId></Customer>\n</Customers>\n";
    private Context app;
    private MainActivity main;
    private File dir;
    /**
     * Only the FTP test starts this server. tearDown stops it when it is set, so the other tests
     * leave it null.
     */
    private FtpServer ftp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The exchange folder sits under the shadowed external storage, and medium_dir below names
        // the same folder.
        dir = new File(Environment.getExternalStorageDirectory(), "exchange");
        // mkdirs returns false when the folder already exists, so isDirectory covers storage left
        // over from an earlier run.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // the full version, as an approved authorization leaves it
        Android.storage(app).edit().putBoolean("version_free", false).putString("pref_export_import", "2").putString("medium_dir", "exchange").commit();
        // Acme is the only customer in the table, so a customer export reports 1 record.
        CustomerActivityTest.addCustomer("<Customer><CustomerName>Acme</CustomerName><CustomerVATId>1111111111</CustomerVATId></Customer>");
        ProductActivityTest.addProduct(DocumentActivityTest.BREAD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard is not clicked until the fragment tagged DM has been removed.
        Wait.until(() -> main.getFragmentManager().findFragmentByTag("DM") == null);
    }

    @After
    public void tearDown() throws Exception {
        if (ftp != null)
            ftp.stop();
        Wait.cleanUp(main);
    }

    /** Opens the interface from the dashboard, ticks the table and presses import or export. */
    private void run(int table, int button) throws Exception {
        main.findViewById(R.id.btn_interface).performClick();
        // Lets the click's fragment transaction run, so the dialog can be found by its tag.
        Wait.idle();
        Dialog d = ((DialogFragmentInterface) main.getFragmentManager().findFragmentByTag("DialogFragmentInterface")).getDialog();
        ((RadioGroup) d.findViewById(button == R.id.btn_import_id ? R.id.import_table_group_id : R.id.export_table_group_id)).check(table);
        d.findViewById(button).performClick();
    }

    private String outcome() throws Exception {
        // The info dialog alone is not enough. The progress dialog tagged DialogFragmentHorizontal
        // must also be gone, which means the task has finished.
        Wait.until(() -> main.getFragmentManager().findFragmentByTag("DialogFragmentInfo") instanceof DialogInfoClass
                && main.getFragmentManager().findFragmentByTag("DialogFragmentHorizontal") == null);
        DialogInfoClass info = (DialogInfoClass) main.getFragmentManager().findFragmentByTag("DialogFragmentInfo");
        // Example: exporting one customer gives the export_done title, ": ", then the message,
        // which the export test compares in full.
        return app.getString(info.getTitleInfo()) + ": " + info.getMessageInfo();
    }

    private int count(String sql) {
        // Sends raw SQL through URI_SELECT, with the statement passed as the selection. Callers
        // pass a count(*), so there is always a first row for column 0.
        Cursor c = app.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, sql, null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static String only(File folder, String prefix) throws Exception {
        // listFiles returns null when the folder is missing, so that case fails here before the
        // count check.
        File[] files = folder.listFiles((d, name) -> name.startsWith(prefix));
        // Exactly one match is required, so a leftover file with the same prefix fails the test.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportWritesChangedRecordsToTheFolderAndStampsThem() throws Exception {
        run(R.id.export_table_customer_id, R.id.btn_export_id);
        assertEquals(app.getString(R.string.export_done) + ": " + app.getString(R.string.export_no_of_records) + ": 1", outcome());
        assertTrue(only(dir, "EK_mobile_").contains("<CustomerName>Acme</CustomerName>"));
        // Every exported customer gets cust_exported filled, so no row is left with it null.
        assertEquals(0, count("select count(*) from customers where cust_exported is null"));
    }

    @Test
    public void importTakesValidatedCustomersFromTheFolder() throws Exception {
        // The customer import picks up the IK_mobile_ prefix. A successful folder import removes
        // the file, as checked below.
        Files.write(new File(dir, "IK_mobile_1.xml").toPath(), CUSTOMERS.getBytes(StandardCharsets.UTF_8));
        run(R.id.import_table_customer_id, R.id.btn_import_id);
        // The count part reads "1 z 1" for one good record in a one-record file. startsWith allows
        // more text after it.
        assertTrue(outcome().startsWith(app.getString(R.string.import_done) + ": " + app.getString(R.string.import_no_of_records) + ": 1 z 1"));
        assertEquals(1, count("select count(*) from customers where cust_name='Imported & Co'"));
        assertFalse(new File(dir, "IK_mobile_1.xml").exists());
    }

    @Test
    public void fileThatDoesNotValidateIsReportedAndChangesNothing() throws Exception {
        // A Customers element holding an Item fails the schema check, so the message carries the
        // xsd: prefix.
        Files.write(new File(dir, "IK_mobile_2.xml").toPath(), "<Customers><Item/></Customers>".getBytes(StandardCharsets.UTF_8));
        run(R.id.import_table_customer_id, R.id.btn_import_id);
        assertTrue(outcome().startsWith(app.getString(R.string.import_error) + ": xsd:"));
        // Only Acme from setUp remains, because a rejected file adds no rows.
        assertEquals(1, count("select count(*) from customers"));
    }

    @Test
    public void exportAndImportGoThroughFtp() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        File exchange = new File(home, "exchange");
        // The user's home holds exchange and the two subfolders the FTP import files into. A
        // processed file is expected in zaimportowane afterwards.
        assertTrue(new File(exchange, "zaimportowane").mkdirs() && new File(exchange, "niezaimportowane").mkdirs());
        Files.write(new File(exchange, "IT_mobile_1.xml").toPath(),
                "<Items><Item><ItemCode>T-9</ItemCode><ItemName>Cheese</ItemName><NetPrice>8.00</NetPrice><TaxRate>5</TaxRate></Item></Items>".getBytes(StandardCharsets.UTF_8));
        int port;
        // Port 0 lets the OS pick a free port. The socket closes before the FTP server binds that
        // number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        server.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("mobile");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the export upload its file into the home tree.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        server.getUserManager().save(user);
        ftp = server.createServer();
        ftp.start();
        // Medium "1" with a host:port string, a user and a password points the interface at the
        // local server.
        Android.storage(app).edit().putString("pref_export_import", "1").putString("ftp_host", "127.0.0.1:" + port)
                .putString("ftp_user", "mobile").putString("ftp_password", "secret").commit();

        run(R.id.export_table_customer_id, R.id.btn_export_id);
        assertTrue(outcome().startsWith(app.getString(R.string.export_done)));
        assertTrue(only(exchange, "EK_mobile_").contains("<CustomerName>Acme</CustomerName>"));

        ((DialogInfoClass) main.getFragmentManager().findFragmentByTag("DialogFragmentInfo")).dismiss();
        Wait.idle();
        // The IT_mobile_ file on the server is read by the store table import and becomes one
        // product.
        run(R.id.import_table_store_id, R.id.btn_import_id);
        assertTrue(outcome().startsWith(app.getString(R.string.import_done)));
        // ItemName lands in prod_name and ItemCode in prod_ext_ident.
        assertEquals(1, count("select count(*) from products where prod_name='Cheese' and prod_ext_ident='T-9'"));
        assertTrue(new File(exchange, "zaimportowane/IT_mobile_1.xml").exists());
    }

    @Test
    public void stopButtonCancelsTheRunningTask() throws Exception {
        // Background tasks go to a paused executor, so the export is still queued when the stop
        // button is pressed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            run(R.id.export_table_customer_id, R.id.btn_export_id);
            Wait.idle();
            View stop = ((DialogFragmentHorizontal) main.getFragmentManager().findFragmentByTag("DialogFragmentHorizontal")).getDialog().findViewById(R.id.btn_interface_stop_id);
            stop.performClick();
            // The held task runs only after the stop click. It must then report export_cancelled
            // and write no EK_ file.
            background.runAll();
            assertTrue(outcome().startsWith(app.getString(R.string.export_cancelled)));
            assertEquals(0, dir.list((d, n) -> n.startsWith("EK_")).length);
        } finally {
            // Restores the normal executor even when an assertion fails, so later tests run their
            // tasks again.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void ftpWithoutHostStartsNothing() throws Exception {
        // FTP medium with no ftp_host set. The dialog reports the missing host itself, never shows
        // the progress dialog and stays open.
        Android.storage(app).edit().putString("pref_export_import", "1").commit();
        run(R.id.export_table_customer_id, R.id.btn_export_id);
        Wait.idle();
        DialogInfoClass info = (DialogInfoClass) main.getFragmentManager().findFragmentByTag("DialogFragmentInfo");
        assertEquals(app.getString(R.string.ftp_host_missing), info.getMessageInfo());
        assertNull(main.getFragmentManager().findFragmentByTag("DialogFragmentHorizontal"));
        assertNotNull(main.getFragmentManager().findFragmentByTag("DialogFragmentInterface"));
    }
}
