/*
 * Base for transferable items. It holds identity, local and remote paths, lengths, state and
 * progress, plus parent and root links that form a directory tree. Fields marked @Expose are the
 * ones Gson keeps when told to require that annotation. Byte counts flow upward: an item with a
 * root adds each change to the root's count, and only an item without a root computes its own
 * percentage. Reaching the full length marks the item completed only when it is received;
 * otherwise progress stops at 99.
 */
package com.lenovo.connect2.core;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.util.FileNameHelper;

import java.io.File;

public class Item
{
    public static final int TYPE_FILE = 1;
    public static final int TYPE_DIRECTORY = 2;

    /**
     * STATE_IDLE is set by the constructor. Subclasses move items through the other states.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_TRANSFERRING = 2;
    public static final int STATE_CANCELED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_IOERROR = 5;
    public static final int STATE_SOCKETERROR = 6;

    /**
     * The serial session mark in batch operation
     */
    private long session;

    /**
     * The remote relative full path
     */
    private String remoteFullPath;

    /**
     * The local full path
     */
    @Expose
    private String fullName;

    /**
     * The local relative full path
     */
    @Expose
    private String relativePath;

    @Expose
    private String fileId;
    @Expose
    private String mediastoreid;
    @Expose
    private int type;
    @Expose
    private long length;

    /**
     * The local actual file length as the header indicated before compression
     */
    private long actualLength;

    /**
     * The number of bytes transferred
     */
    @Expose
    private long transferredInBytes;
    private int state;
    private DirectoryItem parent;
    private DirectoryItem root;

    /**
     * Receiver receives
     */
    protected boolean isReceived = false;
    private int progress;
    protected Context context;

    protected Item(Context context, int type, String id, String fullname)
    {
        // Only the application context is kept, so items never pin an activity. A null context
        // throws NullPointerException.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();

        Preconditions.checkArgument(type == TYPE_FILE || type == TYPE_DIRECTORY);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fullname));

        this.type = type;
        fileId = id;
        fullName = fullname;
        state = STATE_IDLE;
    }

    /**
     * Both stored paths are converted in place, so it should run before the paths are used
     * locally.
     */
    public void TranferWindowsSeparatorToJavaSeparator()
    {
        relativePath = FileNameHelper.TransferWindowsSeparatorToJavaSeparator(relativePath);
        fullName = FileNameHelper.TransferWindowsSeparatorToJavaSeparator(fullName);
    }

    public int getType()
    {
        return type;
    }

    public String getId()
    {
        return fileId;
    }

    public String getFullName()
    {
        return fullName;
    }

    public void setFullName(String fullname)
    {
          this.fullName = fullname;
    }

    public String getRemoteFullPath()
    {
        return remoteFullPath;
    }

    public void setRemoteFullPath(String remoteName)
    {
        this.remoteFullPath = remoteName;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    public void setRelativePath(String relativePath)
    {
        this.relativePath = relativePath;
    }

    public String getName()
    {
        // The name is derived from fullName on each call, so it follows setFullName.
        return FileNameHelper.GetFileName(fullName);
    }

    public long getLength()
    {
        return length;
    }

    public void setLength(long length)
    {
        this.length = length;
    }

    public long getSession()
    {
        return session;
    }

    public void setSession(long session)
    {
        this.session = session;
    }

    public DirectoryItem getParent()
    {
        return parent;
    }

    public void setParent(DirectoryItem parent)
    {
        this.parent = parent;
    }

    public DirectoryItem getRoot()
    {
        return root;
    }

    public void setRoot(DirectoryItem root)
    {
        this.root = root;
    }

    public long getActualLength()
    {
        return actualLength;
    }

    public void setActualLength(long actualLength)
    {
        this.actualLength = actualLength;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public long getTransferredInBytes()
    {
        return transferredInBytes;
    }

    /**
     * Calculate the progress
     *
     * @param transferredInBytes The bytes transferred
     */
    public void setTransferredInBytes(long transferredInBytes)
    {
        // Only items with no root compute a percentage: single files, or the top directory of a
        // tree.
        if (root == null)
        {
            if(length>0) {


                // Example with length 1000: an old count of 123 gives 12 and a new count of 130
                // gives 13. The difference is 1, so progress becomes 13. Sub-percent steps leave
                // progress unchanged.
                int lastProgress = (int) (this.transferredInBytes * 100 / length);
                int currentProgress = (int) (transferredInBytes * 100 / length);


                if (currentProgress - lastProgress >= 1) {
                    this.progress = currentProgress;
                }
            }
        }
        else
        {
            // Only the difference is passed up. The root's count therefore grows by the sum of all
            // its descendants' changes, and a lowered count lowers the root too.
            long delta = transferredInBytes - this.transferredInBytes;
            root.setTransferredInBytes(root.getTransferredInBytes() + delta);
        }
        this.transferredInBytes = transferredInBytes;

        // A zero-length item skips the percentage step above but still matches here, since a count
        // of 0 equals length 0.
        if (this.transferredInBytes == this.length) {
            if (isReceived) {
                this.progress = 100;
                // This sets the field directly, bypassing any subclass setState override, so
                // FileItem's close and scan steps do not run from this path.
                this.state = Item.STATE_COMPLETED;
            } else {
                this.progress = 99;
            }

        }
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public boolean exists()
    {
        File file = new File(fullName);
        // Evaluates as (exists and file type) ? isFile : isDirectory. A directory item thus relies
        // on isDirectory alone, which is false for a missing path.
        return file.exists() && type == TYPE_FILE ? file.isFile() : file.isDirectory();
    }

    public boolean isReceived() {
        return isReceived;
    }

    public void setReceived(boolean isReceived) {
        this.isReceived = isReceived;
    }

    public String getMediastoreid() {
        return mediastoreid;
    }

    public void setMediastoreid(String mediastoreid) {
        this.mediastoreid = mediastoreid;
    }

}
