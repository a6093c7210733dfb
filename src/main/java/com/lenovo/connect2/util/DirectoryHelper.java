/*
 * Computes the total byte size of a file, or recursively of every file below a directory; null
 * input gives 0.
 */
package com.lenovo.connect2.util;

import java.io.File;

public class DirectoryHelper
{
	public static long Length(final File rootDirectory)
	{
		long dl = 0;

		if (rootDirectory == null)
			return 0;

		if (rootDirectory.isFile())
			return rootDirectory.length();

		// listFiles returns null for a directory that cannot be read, so such a directory adds
		// nothing to the total.
		File[] subFiles = rootDirectory.listFiles(new HandleFileFilter(false));

		File[] subDires = rootDirectory.listFiles(new HandleFileFilter(true));

		if (subFiles != null)
		{
			for (File sub : subFiles)
				dl += sub.length();
		}

		if (subDires != null)
		{
			for (File sub : subDires)
			{
				dl += Length(sub);
			}
		}

		return dl;
	}
}
