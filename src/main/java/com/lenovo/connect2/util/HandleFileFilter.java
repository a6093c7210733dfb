/*
 * Accepts only directories or only regular files, as chosen by the constructor flag.
 */
package com.lenovo.connect2.util;

import java.io.File;
import java.io.FileFilter;

public class HandleFileFilter implements  FileFilter
{

	private boolean isDir = false;

	public HandleFileFilter(boolean isdir){
		isDir=isdir;
	}
	@Override
	public boolean accept(File pathname)
	{	
		return isDir?pathname.isDirectory():pathname.isFile();
	}
	


}
