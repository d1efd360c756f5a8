/*
 * Holds one downloadable controller taken from a line of the web file list. The display name and
 * the three file names are trimmed, and a download link is built from each file name. The
 * existence flags stay false until CheckFilesExist looks for the files in the controller and image
 * cache directories.
 */
package qualavex.btcontrollerfull;

import java.io.File;

public class Class_ControllerInfo 
{
	public String strDisplayName;
	public String strDescription;
	
	public String strXMLFilename;
	public String strControllerImageFilename;
	public String strCompressedFilename;
	
	public String strXMLFileLink;
	public String strControllerImageFileLink;
	public String strCompressedImageLink;
	
	/**
	 * These stay false until CheckFilesExist runs. bIsDownloadingCompressedImage is never set in
	 * this class.
	 */
	public boolean bXMLExists = false;
	public boolean bControllerImageExists = false;
	public boolean bCompressedImageExists = false;
	public boolean bIsDownloadingCompressedImage = false;
	
	/**
	 * One line of the web file list: name,category,xml file,controller image file,compressed image file,description
	 */
	public Class_ControllerInfo(int iPosition, String _strDisplayName, String strCategory, String _strXMLFilename, 
			String _strControllerImageFilename, String _strCompressedFilename, String _strDescription)
	{
		// Every string argument must be non-null, because trim() is called on each one.
		strDisplayName = _strDisplayName.trim();
		strXMLFilename = _strXMLFilename.trim();
		strControllerImageFilename = _strControllerImageFilename.trim();
		strCompressedFilename = _strCompressedFilename.trim();
		strDescription = _strDescription.trim();
		
		// Links are built from the trimmed names, so stray spaces in the list never reach the URL.
		strXMLFileLink = GetLink(strXMLFilename);
		strControllerImageFileLink = GetLink(strControllerImageFilename);
		strCompressedImageLink = GetLink(strCompressedFilename);
	}
	
	private static String GetLink(String strFilename)
	{
		// For example, "pad.xml" gives strDownloadServer +
		// "controllers/btcontroller_attachments/pad.xml?attredirects=0&d=1". The file name goes in
		// as it is, without URL encoding.
		return Tools.strDownloadServer + "controllers/btcontroller_attachments/" + strFilename + "?attredirects=0&d=1";
	}
	
	/**
	 * Check which of the controller's files are already on storage
	 */
	public void CheckFilesExist()
	{
		// The layout and its image are looked for in the controller directory, and the compressed
		// preview in the image cache. Only existence is checked.
		bXMLExists = new File(Tools.strBTControllerDir, strXMLFilename).exists();
		bControllerImageExists = new File(Tools.strBTControllerDir, strControllerImageFilename).exists();
		bCompressedImageExists = new File(Tools.strImageCacheDir, strCompressedFilename).exists();
	}
}
