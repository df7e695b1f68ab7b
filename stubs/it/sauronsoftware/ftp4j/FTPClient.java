/*
 * Stand-in for the ftp4j FTP library, which no registry serves: the members the import and export
 * call, handing the work on to commons-net's FTPClient. A host may be given as host:port.
 */
package it.sauronsoftware.ftp4j;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FTPClient {
    public static final int TYPE_TEXTUAL = 1;
    public static final int TYPE_BINARY = 2;
    public static final int MLSD_IF_SUPPORTED = 0;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean passive = true;

    public void connect(String host) throws IOException {
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon)
            ftp.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        else
            ftp.connect(host);
        check(ftp.getReplyCode() < 400);
    }

    public void login(String user, String password) throws IOException {
        check(ftp.login(user, password));
        if (passive)
            ftp.enterLocalPassiveMode();
    }

    public void setType(int type) throws IOException {
        check(ftp.setFileType(type == TYPE_TEXTUAL ? org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE : org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE));
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
        if (passive)
            ftp.enterLocalPassiveMode();
        else
            ftp.enterLocalActiveMode();
    }

    /** MLSD is used whenever the server supports it, the one policy the callers ask for. */
    public void setMLSDPolicy(int policy) {
    }

    public FTPFile[] list() throws IOException {
        return list(null);
    }

    public FTPFile[] list(String mask) throws IOException {
        org.apache.commons.net.ftp.FTPFile[] files = null;
        if (mask == null && ftp.hasFeature("MLST"))
            files = ftp.mlistDir();
        if (files == null)
            files = ftp.listFiles();
        List<FTPFile> result = new ArrayList<FTPFile>();
        String regex = mask == null ? null : mask.replace(".", "\\.").replace("*", ".*").replace("?", ".");
        for (org.apache.commons.net.ftp.FTPFile f : files) {
            if (f == null || (regex != null && !f.getName().matches(regex)))
                continue;
            result.add(new FTPFile(f.getName(), f.isDirectory() ? FTPFile.TYPE_DIRECTORY : f.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE));
        }
        return result.toArray(new FTPFile[0]);
    }

    public void changeDirectory(String path) throws IOException {
        check(ftp.changeWorkingDirectory(path));
    }

    public void rename(String oldPath, String newPath) throws IOException {
        check(ftp.rename(oldPath, newPath));
    }

    public void download(String fileName, OutputStream out, long restartAt, final FTPDataTransferListener listener) throws IOException {
        ftp.setRestartOffset(restartAt);
        if (listener != null)
            listener.started();
        boolean done = ftp.retrieveFile(fileName, new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                if (listener != null)
                    listener.transferred(len);
            }
        });
        finish(done, listener);
    }

    public void upload(String fileName, InputStream in, long restartAt, long streamOffset, final FTPDataTransferListener listener) throws IOException {
        ftp.setRestartOffset(restartAt);
        in.skip(streamOffset);
        if (listener != null)
            listener.started();
        boolean done = ftp.storeFile(fileName, new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0 && listener != null)
                    listener.transferred(n);
                return n;
            }
        });
        finish(done, listener);
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        if (sendQuitCommand)
            ftp.logout();
        ftp.disconnect();
    }

    private void finish(boolean done, FTPDataTransferListener listener) throws IOException {
        if (listener != null) {
            if (done)
                listener.completed();
            else
                listener.failed();
        }
        check(done);
    }

    /**
     * A refused reply here always becomes a plain IOException carrying the server's reply text,
     * whereas ftp4j reports a refused reply with its own FTPException.
     */
    private void check(boolean ok) throws IOException {
        if (!ok)
            throw new IOException(ftp.getReplyString());
    }
}
