/*
 * Lists the log files found under btcontroller/logs on external storage and lets the user tick
 * which ones to email. The same LogFileInfo objects sit in both the logfiles array and the
 * adapter's list, so a tick made through a row click or through the checkbox itself is seen by the
 * send handler. The array is handed back through onRetainNonConfigurationInstance, so ticks
 * survive a rotation. Send builds an ACTION_SEND_MULTIPLE intent with device details in the body
 * and the ticked files as stream URIs, then opens a chooser.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Activity_SendLogs extends Activity
{

	private ListView mainListView;
	/**
	 * Null when no log files were found; the adapter is then never created and the send button
	 * does nothing.
	 */
	private LogFileInfo[] logfiles;
	private ArrayAdapter<LogFileInfo> listAdapter;
	Button btnSubmit;
	Button btnCancel;
	Context context;
	/**
	 * EXTRA_EMAIL takes an array of recipients, hence a one-element array.
	 */
	private static String[] sAddress = {"logs@support.example"};
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.sendlogs);
		context = this;
		mainListView = (ListView) findViewById(R.id.mainListView);
		btnSubmit = (Button) findViewById(R.id.btnSend);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnSubmit.setOnClickListener(mbtnSubmit);
		btnCancel.setOnClickListener(mbtnCancel);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) 
			{
				// A row click flips the model first, then syncs the visible checkbox through the
				// row's view holder.
				LogFileInfo logFileInfo = listAdapter.getItem(position);
				logFileInfo.toggleChecked();
				FileInfoViewHolder viewHolder = (FileInfoViewHolder) item
						.getTag();
				viewHolder.getCheckBox().setChecked(logFileInfo.isChecked());
			}
		});
		// Holds the retained array only after a configuration change, otherwise null, and a fresh
		// scan is done.
		logfiles = (LogFileInfo[]) getLastNonConfigurationInstance();	//the list with its checks, after a rotation
		if (logfiles == null) 
		{
			logfiles = GetLogFileArray();
		}
		if(logfiles != null)
		{
			ArrayList<LogFileInfo> logFileList = new ArrayList<LogFileInfo>();
			// The list is a copy of the array, but its elements are the same objects, which keeps
			// ticks shared between the two.
			logFileList.addAll( Arrays.asList(logfiles) );		
			listAdapter = new FileInfoArrayAdapter(this, logFileList);
			mainListView.setAdapter( listAdapter );
		}
	}
	 @Override
	 public void onDestroy()
	 {
		 Cleanup();
		 super.onDestroy();
	 }
	 private void Cleanup()
	 {
		 mainListView = null;
		 logfiles = null;
		 listAdapter = null;
	 }
	 private View.OnClickListener mbtnSubmit = new View.OnClickListener() 
	 {
		public void onClick(View v) 
		{
			if(logfiles != null)
			{
				// Stays empty if the package lookup fails, so the body then shows a blank version.
				String sVersion ="";
	            try 
				{
					PackageManager manager = context.getPackageManager();
			        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			        sVersion = info.versionName;
				} 
				catch (Exception e) {Log.e("Mailer", "Error getting version");}
	            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);  
	            emailIntent.setType("text/plain");  
	            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sAddress); 
	            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BTController Log File Submission");
	            // The leading marker and blank lines leave room above the device details for the
	            // user to type a message.
	            String strDeviceInfo = "[Log Files Attached]\n\n\n\n\n--------------------\n\n" + "Device info:";
	            	strDeviceInfo += "\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
	            	strDeviceInfo += "\nOS API Level: " + android.os.Build.VERSION.SDK_INT;
	            	strDeviceInfo += "\nDevice: " + android.os.Build.DEVICE;
	            	strDeviceInfo += "\nModel (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")";
	            	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + strDeviceInfo + "\n\nBTController version: " + sVersion + "\n");
				// Needed because startActivity is called through the stored context.
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            //loop through all items in listview, attaching any that are Selected (checked)
				 ArrayList<Uri> uris = new ArrayList<Uri>();
				// The adapter list was built from this array, so both have the same length and
				// order and index i refers to the same file.
				for (int i = 0; i < logfiles.length; i++) 
				{
					 LogFileInfo logFileInfo = listAdapter.getItem(i);
					if (logFileInfo.isChecked()) 
					{
						try
						{
							// Paths are rebuilt from the fixed logs folder plus the file name,
							// because LogFileInfo stores the name only.
							uris.add(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/btcontroller/logs/" + logFileInfo.getName())));
						}
						catch(Exception e)
						{
							Toast.makeText(context,getResources().getString(R.string.error_locating_log_files), Toast.LENGTH_SHORT).show();
						}
					}
				}
				// The intent is sent even when nothing is ticked, with an empty attachment list.
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				context.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_error_report)));
			}
		}
	};
	/**
	 * Cancel clears the fields before finishing; onDestroy then runs the same Cleanup again.
	 */
	private View.OnClickListener mbtnCancel = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			Cleanup();
			finish();
		}
	};
	/**
	 * Returns null when storage is not mounted, the folder is missing, no file passes LogFilter,
	 * or any exception is thrown, so callers never get an empty array.
	 */
	private LogFileInfo[] GetLogFileArray()
	{
		try 
		{ 
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File dir = new File(Environment.getExternalStorageDirectory(), "btcontroller/logs");		
				if (dir.exists() && dir.isDirectory())
				{		
					// The first listing only sizes the array; the loop below lists the folder
					// again to fill it.
					int fCount = dir.listFiles(new LogFilter()).length;
					if(fCount > 0)
					{
						LogFileInfo[] logfiles2 = new LogFileInfo[fCount];
						int i = 0;
						for (File file : dir.listFiles(new LogFilter()))
						{
							logfiles2[i] = new LogFileInfo(file.getName());
							i++;
						}
						return logfiles2;
					}
				}
			}
		}
		catch(Exception e)
		{
			Tools.stat("GetLogFileArray","Error occurred: " + e.toString());
		}
		return null;
	}
	 /**
	  * Rows are recycled, so each row's checkbox is re-tagged with the file it currently shows on
	  * every bind.
	  */
	 static class FileInfoArrayAdapter extends ArrayAdapter<LogFileInfo> 
	 {
			private LayoutInflater inflater;

			public FileInfoArrayAdapter(Context context, List<LogFileInfo> logFileList) 
			{
				super(context, R.layout.simplerow, R.id.rowTextView, logFileList);
				// Cache the LayoutInflate to avoid asking for a new one each time.
				inflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
			// Log file to display
			LogFileInfo logFileInfo = this.getItem(position);
			// The child views in each row.
			CheckBox checkBox;
			TextView textView;
			// Create a new row view
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.simplerow, null);
	  
				// Find the child views.
				textView = (TextView) convertView
						.findViewById(R.id.rowTextView);
				checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);
	  
				// Optimization: Tag the row with it's child views, so we don't
				// have to
				// call findViewById() later when we reuse the row.
				convertView.setTag(new FileInfoViewHolder(textView, checkBox));
	  
				// If CheckBox is toggled, update the log file it is tagged with.
				checkBox.setOnClickListener(new View.OnClickListener() 
				{
	  
					// Set once per new row; it reads the file from the checkbox tag, so after
					// recycling it updates whichever file the row now displays.
					public void onClick(View v) 
					{
						CheckBox cb = (CheckBox) v;
						LogFileInfo logFileInfo = (LogFileInfo) cb.getTag();
						logFileInfo.setChecked(cb.isChecked());
					}
				});
			}
			// Reuse existing row view
			else 
			{
				// Because we use a ViewHolder, we avoid having to call
				// findViewById().
				FileInfoViewHolder viewHolder = (FileInfoViewHolder) convertView
															.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
			}
	  
			// Tag the CheckBox with the log file it is displaying, so that we can
			// access the log file in onClick() when the CheckBox is toggled.
			checkBox.setTag(logFileInfo);
	  
			// Display log file data
			checkBox.setChecked(logFileInfo.isChecked());
			// The checked state is set from the model on every bind, so a recycled row never keeps
			// the tick of the file it showed before.
			textView.setText(logFileInfo.getName());
	  
			return convertView;}}
		/**
		 * Caches a row's child views in the row tag so reused rows skip findViewById.
		 */
		private static class FileInfoViewHolder 
		{
			private CheckBox checkBox;
			private TextView textView;
	  
			public FileInfoViewHolder(TextView textView, CheckBox checkBox) 
			{
				this.checkBox = checkBox;
				this.textView = textView;
			}
	  
			public CheckBox getCheckBox() 
			{
				return checkBox;
			}
	  
			public TextView getTextView() 
			{
				return textView;
			}
		}
	  
		/**
		 * The model for one row: the bare file name plus whether it is ticked for sending.
		 */
		static class LogFileInfo 
		{
			private String name = "";
			private boolean checked = false;
	 
			public LogFileInfo(String name) 
			{
				this.name = name;
			}
	  
			public String getName() 
			{
				return name;
			}
	  
			public boolean isChecked() 
			{
				return checked;
			}
	   
			public void setChecked(boolean checked) 
			{
				this.checked = checked;
			}
	 
			/**
			 * The adapter's default text binding and any string use of the item show the file
			 * name.
			 */
			public String toString() 
			{
				return name;
			}
	  
			public void toggleChecked() 
			{
				checked = !checked;
			}
		}
	    /**
	     * Runs before onDestroy during a configuration change, so the array is handed over before
	     * Cleanup clears the field.
	     */
	    @Override
		public Object onRetainNonConfigurationInstance() 
		{
		    return logfiles;
		}
}
