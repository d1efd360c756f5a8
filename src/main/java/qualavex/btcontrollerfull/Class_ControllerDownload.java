package qualavex.btcontrollerfull;

import java.util.ArrayList;

public class Class_ControllerDownload 
{
	//the controllers of the category shown in the download grid
	public static ArrayList<Class_ControllerInfo> lControllers = new ArrayList<Class_ControllerInfo>();
	
	/**
	 * Returns the controller with this display name, null if it is not listed
	 */
	public static Class_ControllerInfo GetControllerInfo(String strControllerName)
	{
		// Names compare exactly, case included. If two controllers share a display name, the first
		// match wins.
		for (Class_ControllerInfo cinfo : lControllers)
		{
			if (cinfo.strDisplayName.equals(strControllerName))
			{
				return cinfo;
			}
		}
		Tools.stat("Class_ControllerDownload", "Controller not found: " + strControllerName);
		return null;
	}
	
	public static String GetControllerXMLByControllerName(String strControllerName)
	{
		// The name must be listed, because GetControllerInfo returns null otherwise.
		return GetControllerInfo(strControllerName).strXMLFilename;
	}
	
	public static String GetControllerImageByControllerName(String strControllerName)
	{
		return GetControllerInfo(strControllerName).strControllerImageFilename;
	}
}
