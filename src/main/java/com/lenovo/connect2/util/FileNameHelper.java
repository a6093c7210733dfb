/*
 * Static helpers that join path parts, split a file name into base name and suffix, pick a free
 * "name (n).ext" path beside an existing file, and create folders. GetFileSuffix and
 * GetFileNewName build on GetFileName and GetPureFileName. GetFileNewName probes IsFileExist until
 * a candidate is free.
 */
package com.lenovo.connect2.util;

import com.google.common.base.Strings;

import java.io.File;

public class FileNameHelper {
    /**
     * Each part is appended with Path.combine only when non-empty, so null parts are skipped;
     * three empty parts give "".
     */
    public static String rebuildChildrenFullName(String curName, String rootFullName, String ralativepath) {
        String fullpath;
        fullpath = "";
        if (!Strings.isNullOrEmpty(rootFullName)) {
            fullpath = rootFullName;
        }
        if (!Strings.isNullOrEmpty(ralativepath)) {
            fullpath=Path.combine(fullpath,ralativepath);
        }
        if (!Strings.isNullOrEmpty(curName)) {
            fullpath=Path.combine(fullpath,curName);
        }
        return fullpath;
    }

    public static String GetFileName(String path){
        // Checks the last backslash before the last slash; a separator must sit past index 0, e.g.
        // "a/b.txt" gives "b.txt" but "/b.txt" and "b.txt" give null.
        int lidx=path.lastIndexOf("\\");
        if(lidx>0)
            return path.substring(lidx+1);
        lidx=path.lastIndexOf("/");
        if(lidx>0)
            return path.substring(lidx+1);
        return null;
    }

    public static String GetPureFileName(String fileName){
        if(!Strings.isNullOrEmpty(fileName)){
           // Cuts at the last dot past index 0, e.g. "a.tar.gz" becomes "a.tar" while ".profile"
           // stays whole.
           int idx= fileName.lastIndexOf(".");
            if(idx>0)
                return fileName.substring(0,idx);
        }
        return fileName;
    }

    public static String GetFileSuffix(String name){
        // Null when the path has no usable separator or the name has no dot past index 0.
        String fileName= GetFileName(name);
        if(!Strings.isNullOrEmpty(fileName)){
                int idx= fileName.lastIndexOf(".");
                if(idx>0)
                    return fileName.substring(idx+1);
        }
        return null;
    }

    public static String GetFileNewName(String filPath) {
        if(Strings.isNullOrEmpty(filPath))
            throw new IllegalArgumentException();
        File f= new File(filPath);
        // getParentFile returns null for a path without a parent, which makes this line throw
        // NullPointerException.
        String path=f.getParentFile().getPath();
        int iIndex = 0;

        String name=GetPureFileName(GetFileName(filPath));
        String suffix=GetFileSuffix(filPath);
        // Tries 1, 2, 3 in turn; for "/d/a.txt" it returns "/d/a (1).txt" if free, else "/d/a
        // (2).txt", and so on.
        while (true)
        {

            String fn = suffix == null ? String.format("%1$s (%2$s)", name, ++iIndex)
                    : String.format("%1$s (%2$s).%3$s",name, ++iIndex,suffix);
            fn=Path.combine(path,fn);
            if (!IsFileExist(fn))
            {
                return fn;
            }
        }
    }

    public static boolean IsFileExist(String fileName){

        if(!Strings.isNullOrEmpty(fileName)){
                File f=new File(fileName);
                if(f!=null && f.exists())
                    return true;
        }
        return false;
    }



    public static boolean CreateHierarchicalDir(String path)
    {

        if (!Strings.isNullOrEmpty(path))
        {
            File dirs = new File(path);
            // True when the directory already exists or mkdirs creates it along with missing
            // parents.
            return (dirs.isDirectory() || dirs.mkdirs());
        }
        return false;
    }

    public static boolean CreateParentFolderOfFile(String filePath)
    {
        if (!Strings.isNullOrEmpty(filePath))
        {
            File file = new File(filePath);
            // True when the parent already exists, otherwise the result of creating it; a path
            // with no parent throws NullPointerException.
            if (!file.getParentFile().isDirectory())
            {
                return file.getParentFile().mkdirs();
            }
            return true;
        }
        return false;
    }


    public static String TransferWindowsSeparatorToJavaSeparator(String path){

        // Replaces every backslash with the platform separator; null or empty input comes back
        // unchanged.
        return Strings.isNullOrEmpty(path)?path: path.replace("\\", File.separator);
    }
}
