/*
 * Shows one controller's image, name and description in a dialog and lets the user select it,
 * download it or cancel. The caller sets the name, image and description through the setters
 * before the view is built, because onCreateView reads them once to fill the title, image and
 * text. Which of the select or download button is shown depends on whether
 * Class_ControllerDownload reports both the image and the XML as present. Select saves the XML
 * name and image path to the default shared preferences, download starts Activity_DownloadItem
 * with the file links and target paths, and every button dismisses the dialog.
 */
package qualavex.btcontrollerfull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Fragment_DownloadOptions extends DialogFragment {

	ImageView ivController, ivSelect, ivDownload, ivCancel;
	private String strControllerName;
	private TextView tvControllerDescription;
	/**
	 * Starts as an empty string, so setText receives an empty string rather than null when no
	 * description was set.
	 */
	public String strDescription = "";
	protected static final int SUB_ACTIVITY_REQUEST_CODE = 1337;
	private Bitmap bmControllerImage;

	
	/**
	 * Puts the image back when the dialog resumes; the description is reapplied only when a bitmap
	 * exists and the view has been built.
	 */
	public void onResume()
	{
		Tools.stat("onResume","is drawable null : " + (bmControllerImage == null));
		if (bmControllerImage != null && ivController != null) { 
			Tools.stat("Set image","Setting background image");
			ivController.setImageBitmap(bmControllerImage);
			tvControllerDescription.setText(strDescription);
		}
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragmentdialog_downloadoptions, container);
			
			// Any exception here, such as a missing dialog or view, is only logged, and the view
			// is still returned with whatever wiring was done.
			try { 
			    // The title is the controller name, so SetFragTitle must run before the dialog is
			    // shown or the title is null.
			    getDialog().setTitle(strControllerName);
				
				ivController =(ImageView)view.findViewById(R.id.ivOptionsController);
				ivSelect =(ImageView)view.findViewById(R.id.ivSelectController);
				ivDownload =(ImageView)view.findViewById(R.id.ivDownloadController);
				ivCancel =(ImageView)view.findViewById(R.id.ivCancel);
				tvControllerDescription =(TextView)view.findViewById(R.id.tvControllerDescription);
				
				ivSelect.setOnClickListener(mivSelect);
				ivDownload.setOnClickListener(mivDownload);
			    ivCancel.setOnClickListener(mivCancel);
				
				Tools.stat("ControllerOptions","drawable is null : " + (bmControllerImage == null));
				if (bmControllerImage != null) { 
					Tools.stat("Set image","Setting background image");
					ivController.setImageBitmap(bmControllerImage);
				}
				tvControllerDescription.setText(strDescription);
				// Runs after the views are found because it changes the visibility of their
				// parents.
				EnableButtonsBasedOnData();
				
			} catch (Exception ex) {
				Tools.stat("DownloadOptions","Ex: " + ex.getMessage());
			}
		
		
		return view;
	}
	
	/**
	 * Each button's parent view is toggled, so the whole container holding the button is hidden;
	 * GONE also frees its layout space, so exactly one of select or download is offered.
	 */
	private void EnableButtonsBasedOnData() {
		if (ControllerFilesExist()) //Image and XML exists.
		{
			//Hide download button, show select button
			((View) ivDownload.getParent()).setVisibility(View.GONE);
			((View) ivSelect.getParent()).setVisibility(View.VISIBLE);
		} else {
			//Hide select button, show download button
			((View) ivDownload.getParent()).setVisibility(View.VISIBLE);
			((View) ivSelect.getParent()).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both flags must be true; if only the image or only the XML exists, the download button is
	 * offered.
	 */
	private boolean ControllerFilesExist() {
		Class_ControllerInfo controller = Class_ControllerDownload.GetControllerInfo(strControllerName);
		return (controller.bControllerImageExists && controller.bXMLExists);
	}
	
	private View.OnClickListener mivSelect = new View.OnClickListener() {

		public void onClick(View v) {
			String strControllerImageFile = "";
			Tools.stat("DownloadOptions.ivSelect","Selecting: " + strControllerName);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			// Stores the XML name without its extension, for example "pad.xml" becomes "pad".
			editor.putString("sControllerXml", Class_ControllerDownload.GetControllerXMLByControllerName(strControllerName).replace(".xml", ""));
			strControllerImageFile = Class_ControllerDownload.GetControllerImageByControllerName(strControllerName);
			// Stores a full path under the external storage root, for example
			// "<root>/btcontroller/pad.png".
			editor.putString("sControllerImageFile", Environment.getExternalStorageDirectory() + "/btcontroller/" + strControllerImageFile);
			// commit writes synchronously, so the preferences are saved before the toast and the
			// dismiss.
			editor.commit();
			Tools.stat("DownloadOptions.ivSelect","ImageFile: " + strControllerImageFile);
			// The name and the resource string are joined with no separator between them.
			Toast.makeText(getActivity().getApplicationContext(), strControllerName + getResources().getString(R.string.will_now_be_used), Toast.LENGTH_SHORT).show();
			getDialog().dismiss();
			
		}
		
	};
	
	private View.OnClickListener mivDownload =  new View.OnClickListener() {

		public void onClick(View v) { 
			Class_ControllerInfo controllerInfo = Class_ControllerDownload.GetControllerInfo(strControllerName);
			
			// Passes three remote links and three local targets; the XML and the image go to
			// Tools.strBTControllerDir, while the compressed file goes to
			// Tools.strBTControllerDataDir.
			Intent iIntent = new Intent(getActivity(),Activity_DownloadItem.class);
			
			iIntent.putExtra("xmllink",controllerInfo.strXMLFileLink);
			iIntent.putExtra("compressedimagelink",controllerInfo.strCompressedImageLink);
			iIntent.putExtra("controllerimagelink",controllerInfo.strControllerImageFileLink);

			iIntent.putExtra("xmlfile",Tools.strBTControllerDir + controllerInfo.strXMLFilename);
			iIntent.putExtra("compressedfile",Tools.strBTControllerDataDir + controllerInfo.strCompressedFilename);
			iIntent.putExtra("controllerimagefile",Tools.strBTControllerDir + controllerInfo.strControllerImageFilename);

			Tools.stat("mbtnDownloadListener","[" + strControllerName + 
					"] strXMLFileLink: " + controllerInfo.strXMLFileLink + 
					", strControllerImageFileLink: " + controllerInfo.strControllerImageFileLink + 
					", strCompressedImageLink: " + controllerInfo.strCompressedImageLink);
			startActivity(iIntent);
			// The dialog closes right after the download activity starts and does not wait for its
			// result.
			getDialog().dismiss();
		}
		
	};
	
	private View.OnClickListener mivCancel =  new View.OnClickListener() {

		public void onClick(View v) { 
			getDialog().dismiss();
		}
	};

	/**
	 * Holds the name that is used both as the dialog title and as the lookup key for every
	 * Class_ControllerDownload call.
	 */
	public void SetFragTitle(String _strControllerName) { 
		this.strControllerName = _strControllerName; 
	}
	
	public void setFragImage(Bitmap bmController) { 
		this.bmControllerImage = bmController;
	}
	
	public void setDescription(String strDes) {
		strDescription = strDes;	
	}
	


}
