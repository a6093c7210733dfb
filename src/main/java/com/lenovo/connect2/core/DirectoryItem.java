/*
 * A directory node in the item tree. Its children are built lazily from the file system on the
 * first getChildren call and cached afterwards. Each child is linked to its parent and to the
 * tree's root.
 */
package com.lenovo.connect2.core;

import android.content.Context;

import com.lenovo.connect2.util.Path;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DirectoryItem extends Item
{
    private static final String TAG = "DirectoryItem";
    private List<Item> children;

    public DirectoryItem(Context context, String fullpath)
    {
        // The id is a random UUID with its dashes stripped, giving 32 hex characters.
        this(context, UUID.randomUUID().toString().replace("-",""), fullpath);
    }

    public DirectoryItem(Context context, String id, String fullpath)
    {
        super(context, Item.TYPE_DIRECTORY, id, fullpath);
    }

    public List<Item> getChildren()
    {
        // Built once. Later changes on disk are not seen unless setChildren replaces the list.
        if (children == null)
        {
            children = new LinkedList<Item>();
            File self = new File(getFullName());
            File[] subs = self.listFiles();
            // listFiles gives null when the path is not a readable directory, which leaves an
            // empty child list.
            if (subs != null)
            {
                for (File f : subs)
                {
                    Item item;
                    if (f.isDirectory())
                    {
                        // Children reuse this directory's id rather than getting fresh ones.
                        item = new DirectoryItem(context, getId(), f.getAbsolutePath());
                    }
                    else
                    {
                        item = new FileItem(context, getId(), f.getAbsolutePath());
                    }
                    item.setParent(this);
                    // A top-level directory has no root, so it becomes the root of its whole
                    // subtree.
                    item.setRoot(getRoot() == null ? this : getRoot());
                    // Direct children of a top-level directory get "". Deeper items get the
                    // parent's relative path plus the parent's name. For example, root/a/f gets
                    // combine("", "a").
                    item.setRelativePath(getParent() != null && getRoot() != null ? Path.combine(getRelativePath(), getName()) : "");
                    item.setLength(f.length());
                    children.add(item);
                }
            }
        }
        return children;
    }

    public void setChildren(List<Item> children)
    {
        this.children = children;
    }
}
