/*
 * Stand-in for the ftp4j FTP library, which no registry serves: the listener told of a transfer.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

    void started();

    void transferred(int length);

    void completed();

    void failed();
}
