/*
 * A file transfer item that moves bytes through one RandomAccessFile, opened for reading when
 * sending or for writing when receiving. openRead and openWrite act only in the pending state and
 * move the item to transferring. read and write then move data and update the transferred count
 * held in Item. Setting completed, socket error or canceled through setState closes whichever side
 * is open. Completion also triggers a media scan and, for a written file, registers it with the
 * system download manager.
 */
package com.lenovo.connect2.core;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.common.base.Preconditions;
import com.lenovo.connect2.util.FileNameHelper;
import com.lenovo.connect2.util.PhoneInfoHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class FileItem extends Item
{
    private static final String TAG = "FileItem";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    /**
     * One handle serves both directions. The reading and writing flags record which open call owns
     * it.
     */
    private RandomAccessFile randomAccessFile;

    private boolean reading = false;
    private boolean writing = false;

    public FileItem(Context context, String id, String fullname)
    {
        super(context, Item.TYPE_FILE, id, fullname);
    }

    public FileItem(Context context, String fullname)
    {
        this(context, UUID.randomUUID().toString().replace("-",""), fullname);
    }

    @Override
    public void setState(int state)
    {
        super.setState(state);
        if (state == STATE_COMPLETED)
        {
            // The scan runs on every completion, sent or received, so the media store learns the
            // current path.
            MediaScannerConnection.scanFile(context, new String[] { getFullName() }, null, null);
            // Only a receiving item, one opened by openWrite, is registered as a finished
            // download.
            if (writing)
            {
                DownloadManager downloadMgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadMgr != null )
                {
                    // The MIME type is looked up from the file suffix. An unknown suffix yields
                    // null and falls back to application/octet-stream.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileNameHelper.GetFileSuffix(getFullName()));
                    downloadMgr.addCompletedDownload(getName(), "Connect2 download", true,
                            mimeType == null ? DEFAULT_MIME_TYPE : mimeType,
                            getFullName(), getLength(), true);
                }
            }
        }
        // These three end states release the handle. The close methods clear the handle and flag,
        // so a later reopen can pass the null check.
        if (state == STATE_COMPLETED || state == STATE_SOCKETERROR || state == STATE_CANCELED)
        {
            if (reading)
            {
                closeRead();
            }
            if (writing)
            {
                closeWrite();
            }
        }
    }

    public void openRead(long position) throws IOException
    {
        // Calls made while already reading, or outside the pending state, do nothing and return
        // silently.
        if (!reading && super.getState() == STATE_PENDING)
        {
            Preconditions.checkState(randomAccessFile == null);
            // The position must lie in 0..length. With length 1000 and position 400, the file
            // seeks to 400 and 400 bytes count as already sent.
            Preconditions.checkArgument(position >= 0 && position <= getLength());
            randomAccessFile = new RandomAccessFile(getFullName(), "r");
            if (position > 0)
            {
                randomAccessFile.seek(position);
                setTransferredInBytes(position);
            }
            setState(STATE_TRANSFERRING);
            reading = true;
        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int ret;
        // A return of -1 means the item is not transferring, for example after cancel or
        // completion.
        if (getState() != STATE_TRANSFERRING)
        {
            ret = -1;
        }
        else
        {
            ret =randomAccessFile.read(buffer, offset, length);
            // At end of file the handle is closed and cleared, and 0 is returned rather than -1.
            if (ret == -1)
            {
                randomAccessFile.close();
                randomAccessFile =  null;
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Creates parent folders and checks for an existing file before opening. A file of the same
     * name and length is kept and counts as received: the item ends completed, nothing opened.
     * Ends in the IO error state when folders cannot be made or free external space is below the
     * item length.
     */
    public void openWrite(long position) throws IOException
    {
        // Only a pending item that is not already writing is opened.
        if (!writing && super.getState() == STATE_PENDING)
        {
            // The opening steps run only when no handle is held. An existing handle is only
            // repositioned below.
            if (randomAccessFile == null)
            {
                if (!FileNameHelper.CreateParentFolderOfFile(getFullName()))
                {
                    setState(STATE_IOERROR);
                    return;
                }

                if (IsExistSameFile(getLength()))
                {
                   setState(STATE_COMPLETED);
                   // its bytes count, so that a folder holding it completes too
                   setTransferredInBytes(getLength());
                   return;
                }
                else
                {
                    File file = new File(getFullName());
                    if (file.exists())
                    {
                        // A file with the same name but a different length gets a new name.
                        // fullName is changed, so the later scan and download registration use the
                        // new path.
                        String newFileName = FileNameHelper.GetFileNewName(getFullName());
                        setFullName(newFileName);
                    }
                }

                long availableSize = PhoneInfoHelper.getAvailableExternalMemorySize();
                // Free space is checked against the full length, even when resuming part way.
                if(availableSize < getLength())
                {
                    setState(STATE_IOERROR);
                    return;
                }

                randomAccessFile = new RandomAccessFile(getFullName(), "rw");
                // Sizing the file to its full length up front means a seek to any resume position
                // lands inside the file.
                randomAccessFile.setLength(getLength());
                setState(STATE_TRANSFERRING);
                writing = true;
            }
            // Resume support. With length 1000 and position 600, the file seeks to 600 and counts
            // 600 bytes, and 400 more written bytes complete it.
            if (position > 0)
            {
                randomAccessFile.seek(position);
                setTransferredInBytes(position);
            }
        }
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        // write needs a successful openWrite first. Otherwise it throws IllegalStateException.
        Preconditions.checkState(randomAccessFile != null);
        Preconditions.checkState(getState() == STATE_TRANSFERRING);
        randomAccessFile.write(buffer, offset, length);
        // The count is raised before the completion check, and the check is for exact equality
        // with length.
        setTransferredInBytes(getTransferredInBytes() + length);
        Log.i(TAG, getFullName() + ", Transferred size :" +
                String.valueOf(getTransferredInBytes()) + ", total size: " + String.valueOf(getLength()));
        if (getTransferredInBytes() == getLength())
        {
            // setState then runs closeWrite, which closes the handle again and clears the field
            // and flag. Closing an already closed RandomAccessFile has no effect.
            randomAccessFile.close();
            setState(STATE_COMPLETED);
        }
    }

    private boolean IsExistSameFile(long transferredFileLength)
    {
        File file = new File(getFullName());
        // Files count as the same when they share a path and a byte length. Contents are not
        // compared.
        return file.exists() && file.length() == transferredFileLength;
    }

    public void closeRead()
    {
        // Close errors are printed and swallowed. The handle and flag are cleared regardless.
        if (reading)
        {
            try
            {
                if (randomAccessFile != null)
                {
                    randomAccessFile.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            randomAccessFile = null;
            reading = false;
        }
    }

    public void closeWrite()
    {
        // Mirrors closeRead for the writing side. It does nothing unless openWrite set the flag.
        if (writing)
        {
            try
            {
                if (randomAccessFile != null)
                {
                    randomAccessFile.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            randomAccessFile = null;
            writing = false;
        }
    }
}
