/*
 * Deletes files and whole directory trees by path. removeFiles walks a list and sends directories
 * to removeDirectory. removeDirectory empties a folder by recursing back into removeFiles, then
 * deletes the folder itself. Each method stops at the first failure and returns false, and
 * anything already deleted stays deleted.
 */
package com.lenovo.connect2.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileOperationHelper {

	/**
	 * Delete the files with the specified full paths
	 */
	public static boolean removeFilesByPath(List<String> entries)
    {
        Preconditions.checkNotNull(entries);

		List<File> files = new ArrayList<File>();
		for (String entry : entries)
			files.add(new File(entry));

        return removeFiles(files);

    }
	
	private static boolean removeFiles(List<File> files)
	{
		// Null entries are skipped; the first failed deletion ends the loop, leaving later entries
		// in place.
		for (File file : files) {
			if (file == null)
				continue;

			if (file.isDirectory())
			{
				if (!removeDirectory(file))
					return false;
			} else {
				if (!removeFile(file))
					return false;
			}
		}

		return true;
	}
	
	public static boolean removeFileByPath(String path)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path));

		return removeFile(new File(path));
	}
	
	/**
	 * Delete the file.
	 */
	private static boolean removeFile(File file)
	{
		Preconditions.checkNotNull(file);

		// A path that no longer exists counts as removed.
		if (file.exists())
			return file.delete();

		return true;
	}

	/**
	 * Delete all the files under the directory as well as the directory itself.
	 */
    private static boolean removeDirectory(File directory)
    {
    	Preconditions.checkNotNull(directory);

    	if (directory.exists()) {
    		File[] subFiles = directory.listFiles();
    		// null when the folder cannot be listed
    		if (subFiles == null)
    			return false;
    		List<File> subFileList = Arrays.asList(subFiles);
    		if (subFileList.size() > 0) {
            	if (!removeFiles(subFileList))
            		return false;
    		}
    		
    		// Runs only after the contents are gone, because delete fails on a non-empty
    		// directory.
    		return directory.delete();
        }

        return true;
    }
    
}
