package com.lge.upnp2.dcp.ra.cmnutils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class RAFile
{
	private String description, url, name;
	private int txCount;
	private File file;
	private boolean bIsDir;
	private FileWriter writer;
	private FileReader reader;
	
	public RAFile()
	{
		description = null;
		url = null;
		name = null;
		txCount = 0;
		bIsDir = false;
	}
	
	/**
	 * name is assigned before SetFileName, which sets it again along with the file and streams.
	 */
	public RAFile(String desc, String filename, boolean isDir, boolean append)
	{
		description = desc;
		url = null;
		name = filename;
		txCount = 0;
		SetFileName(filename, isDir, append);
	}
	
	public void SetDescription(String desc)
	{
		if(description == null)
			description = desc;
		else
			description += desc;
	}
	
	public String GetDescription()
	{
		return description;
	}
	
	public void SetUrl(String ul)
	{
		url = ul;
	}
	
	public String GetUrl()
	{
		return url;
	}
	
	public void SetFileName(String filename, boolean isDir, boolean append)
	{	
		name = filename;
		bIsDir = isDir;
		file = new File(name);
		try 
		{
			// Parent directories are created first because createNewFile fails when they are
			// missing.
			if (file.exists() == false)
			{
				if(isDir == true)
					file.mkdirs();
				else
				{
					int pos = -1;
					pos = filename.lastIndexOf('/');
					if (pos == -1)
						pos = filename.lastIndexOf('\\');
					if(pos != -1)
					{
						String parent = filename.substring(0, pos);
						File dir = new File(parent);
						if (dir.exists() == false)
							dir.mkdirs();
					}
					file.createNewFile();
				}
			}
			if(isDir == false)
			{
				reader = new FileReader(file);
				// FileWriter's second argument is the append flag, so passing append keeps the
				// existing data when append is true and truncates the file when it is false.
				writer = new FileWriter(file, append);
			}
		} 
		catch (Exception e) 
		{
			// On failure, reader and writer may stay null, so later read and write calls return
			// -1.
			return;
		}
	}
	
	public String GetFileName()
	{
		return name;
	}
	
	public int read(char[] arr, int offset)
	{
		if(file == null || reader == null || arr == null)
			return -1;
		
		if(file.isFile() == false || file.exists() == false)
			return -1;	
		
		if(file.canRead() == false) return -1;
		
		// offset is used as the character count to read into arr starting at index 0.
		if(offset == 0) return 0;
		
		try {			
			return reader.read(arr, 0, offset);
		} catch (Exception e) {
			return -1;
		}	
		
	}
	
	public int write(char[] arr, int offset)
	{
		return write(arr, 0, offset);
	}
	
	public int write(char[] arr, int stPoint, int offset)
	{
		if(file == null || writer == null || arr == null)
			return -1;
		
		if(file.isFile() == false) return -1;
		
		try {
			if(file.exists() == false)
			{
				if(file.createNewFile() == false)
					return -1;
			}
			
			if(file.canWrite() == false) return -1;	
			
			if(offset == 0) return 0;
			
			// offset is a length here, so stPoint plus offset must fit inside arr.
			if(offset + stPoint > arr.length) return -1;
			
			writer.write(arr, stPoint, offset);				
			
		} catch (Exception e) {
			return -1;
		}
		
		// Returns 0 when the write succeeded.
		return 0;
	}
	
	public int flush()
	{
		if(writer != null)
		{
			try {
				writer.flush();
			} catch (Exception e) {
				return -1;
			}
		}
			
		else
			return -1;
		
		return 0;
	}
	
	
	public int close()
	{
		try 
		{
			if(writer != null)
			{
				writer.flush();
				writer.close();
				writer = null;
			}
			if(reader != null)
			{
				reader.close();
				reader = null;
			}
		} 
		catch (Exception e) 
		{
			return -1;
		}
		return 0;
	}
	
	public int truncate()
	{
		if(file == null || file.isFile() == false) return -1;		
		
		try
		{
			if(writer != null)
			{
				writer.flush();
				writer.close();
				writer = null;
			}
			if(reader != null)
			{
				reader.close();
				reader = null;
			}
			reader = new FileReader(file);
			writer = new FileWriter(file, false);			
		}
		catch(Exception e)
		{
			
		}
		// Returns 0 even if reopening failed, leaving reader or writer possibly null.
		return 0;
	}
	
	public int remove()
	{
		if(file == null) return -1;
		
		try
		{
			// Streams are closed but not nulled, so the object must not be reused after remove.
			if(writer != null)
			{
				writer.flush();
				writer.close();				
			}
			if(reader != null)
				reader.close();
			
			if(file.delete() == true)
				return 0;
		}
		catch(Exception e){	}	
		
		return -1;
	}
	
	public void IncreaseTxCount()
	{
		txCount++;
	}
	
	public void DecreaseTxCount()
	{
		if(txCount > 0)
			txCount--;
	}
	
	public void SetTxCount(int count)
	{
		txCount = count;
	}
	
	public int GetTxCount()
	{
		return txCount;
	}
	
	public long length()
	{
		// Throws if file is null, which only happens with the no-argument constructor.
		return file.length();
	}
	
	public String GetParentName()
	{
		return file.getParent();
	}
	
	public int RenameWithFullPath(String newName)
	{
		if(file == null || newName == null) return -1;
		File nFile = null;
		nFile = new File(newName);
		if(file.renameTo(nFile))
			return 0;
		return -1;
	}
	
	public int RenameOnlyWithName(String newName)
	{
		if(file == null || newName == null)
			return -1;
		String newStr;
		newStr = file.getParent();
		// A '/' separator is appended to the parent; when the file has no parent, the result
		// begins with "null/".
		newStr += "/" + newName;
		File nFile = null;
		nFile = new File(newStr);
		
		if(file.renameTo(nFile))
			return 0;
		return -1;
	}
	
	public boolean IsDir()
	{
		return bIsDir;
	}

	public int resetReader()
	{
		if(file == null || file.isFile() == false) return -1;
		
		try
		{
			if(reader != null)
			{
				reader.close();
				reader = null;
			}
			reader = new FileReader(file);
		}
		catch(Exception e)
		{
			
		}
		return 0;
	}
}
