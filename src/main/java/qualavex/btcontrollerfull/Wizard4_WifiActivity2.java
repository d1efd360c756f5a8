/*
 * Shows a list of Wi-Fi hosts as name and IP address pairs, lets the user add, scan for, delete
 * and pick one, then hands the pick to BluetoothChat through the Tools globals. Hosts live in two
 * parallel static lists. They are filled from a comma-separated file in onCreate, appended by the
 * add dialog or the subnet scan, and rewritten to the file on delete. EfficientAdapter draws rows
 * from those lists and starts an AsyncPingTest per row to colour its icon. SubnetLoopTask probes
 * the .0 to .254 addresses of the device's own IPv4 subnet on four threads.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

public class Wizard4_WifiActivity2 extends Activity {
	
	// Variables
	
	private static ArrayList<String> WifiHostNamesArray ;
	/**
	 * Parallel to WifiHostNamesArray: index i in one list and index i in the other describe the
	 * same host, so every add and remove in this class touches both lists at the same position.
	 */
	private static ArrayList<String> WifiHostAddressesArray ;
	public final boolean bScanCompleted = false;
	EfficientAdapter efficientAdapter;
	static NetworkInfo mWifi;
	static WifiManager wifi;
	ConnectivityManager connManager;
	String ipString;
	SubnetLoopTask task;
	CheckBox cbRememberWifiHost;
	float fDpiscale = 1f;
	// Constants
	public static final int DIALOG_SCAN_PROGRESS = 0;
	private ProgressDialog mProgressDialog;
	Button btnAdd;
	Button btnScan;
	Button btnWifiConnectHelp; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard4wifipicker2);
        
        // The lists are static and outlive an activity instance, so they are replaced here before
        // LoadListViewFromFile refills them; otherwise entries from an earlier instance would
        // appear twice.
        Wizard4_WifiActivity2.WifiHostNamesArray = new  ArrayList<String>();
        Wizard4_WifiActivity2.WifiHostAddressesArray  = new ArrayList<String>();
        ListView l1 = (ListView)findViewById(R.id.ListView01);
        efficientAdapter = new EfficientAdapter(this);
		l1.setAdapter(efficientAdapter); 
		l1.setOnItemClickListener(mHostClickListener); 
		l1.setOnItemLongClickListener(mHostLongClickListener); 
		btnAdd = (Button)this.findViewById(R.id.btnAddHost);
		btnScan = (Button)this.findViewById(R.id.btnScanWifi);
		btnWifiConnectHelp = (Button)this.findViewById(R.id.btnWifiConnectHelp);
		btnAdd.setOnClickListener(lbtnAdd);
		btnScan.setOnClickListener(lbtnScan);
		btnWifiConnectHelp.setOnClickListener(lbtnWifiConnectHelp);
		cbRememberWifiHost = (CheckBox)this.findViewById(R.id.cbRememberWifiHost);
		cbRememberWifiHost.setOnCheckedChangeListener(mcbRememberWifiHost);
		
		fDpiscale = this.getApplicationContext().getResources().getDisplayMetrics().density;
		
		// wifi and mWifi are only assigned in this branch, yet getView reads mWifi on every row to
		// decide whether to start a reachability test.
		if (Tools.GetConnectionMethod() == Tools.USEWIFI 
				|| Tools.GetConnectionMethod() == Tools.USEBOTH){
			// Get current wifi state
			wifi = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE); 	
			connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (! wifi.isWifiEnabled()) {
				if (Tools.bAutoWIfi) {
					Tools.stat("Wizard4WifiAct","Wifi not enabled, enabling"); 
					// Enable wireless:
					Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.auto_enabling_wifi),  Toast.LENGTH_SHORT).show();
					wifi.setWifiEnabled(true);
				} else {
					Tools.stat("Wizard4WifiAct","Wifi not enabled, auto disabled");
					Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.please_connect_wifi),  Toast.LENGTH_LONG).show();
				}
			}else {
				Tools.stat("Wizard4WifiAct","wifi already active");
			}
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		String strServerAddress = settings.getString("strServerAddress", ""); 
		String strServerHostName = settings.getString("strServerHostName", ""); 
		int intHostConnectType = settings.getInt("intHostConnectType", 0); // 0 = pick, 1 = auto
    	// A remembered host (saved by mHostClickListener when the checkbox is ticked) skips the
    	// picker and starts BluetoothChat at once; the rest of onCreate still runs behind it.
    	if (intHostConnectType == 1 && !"".equals(strServerAddress)) {
			Tools.WIFIADDRESS = strServerAddress;
			Tools.WIFIHOSTNAME = strServerHostName;
			Tools.WIFICONNECT = true;
			// Open connected activity dialog
			Intent mainActivity = new Intent(getBaseContext(),BluetoothChat.class);
			startActivity(mainActivity);
    	}
		
		// Determine our own IP address for the subnet scan
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		int ipAddress = wifiInfo.getIpAddress();
		
		ipString = String.format(
				"%d.%d.%d.%d",
				(ipAddress & 0xff),
				(ipAddress >> 8 & 0xff),
				(ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
        
		// Fallback walks every interface without breaking out, so the last non-loopback IPv4
		// address seen is the one kept; upper-casing does not change an IPv4 string.
		if (ipString.equals("0.0.0.0") ) {
			try {
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) {
					List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
			    for (InetAddress addr : addrs) {
			        if (!addr.isLoopbackAddress()) {
			            String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
			            if (InetAddressUtils.isIPv4Address(sAddr)) {
			                ipString = sAddr;
			            }
			        }
			    }
				}
			} catch (Exception ex) {
				Tools.stat("Service_HUD","Eth0 error: " + ex.getMessage());
			}
			// Still unresolved: the warning is shown, and a later scan would then probe 0.0.0.x.
			if (ipString.equals("0.0.0.0")) {
				Class_Warning.Show(this, getResources().getString(R.string.please_make_sure_you_are_connected));
			
			}
		}
		
		LoadListViewFromFile();
		
	}
	
	/// Remember host checkbox listener
	private CompoundButton.OnCheckedChangeListener mcbRememberWifiHost = new CompoundButton.OnCheckedChangeListener (){

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			// Only ticking the box shows the message; unticking does nothing.
			if (isChecked) {
				Class_Warning.ShowRememberChoiceMsg(Wizard4_WifiActivity2.this);
			}
		}
		
	};
	
	private OnClickListener lbtnAdd = new OnClickListener() {
		public void onClick(View v) {
			Tools.stat("Wizard4Wifi","Creating add host dialog");
			
			final Dialog dAddWifiHostMenu = new Dialog(Wizard4_WifiActivity2.this);
			dAddWifiHostMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dAddWifiHostMenu.setContentView(R.layout.addwifihost); 
			Tools.stat("Wizard4Wifi","Getting buttons and text fields");
			Button btnSaveWifiHost  = (Button)dAddWifiHostMenu.findViewById(R.id.btnSaveWifiHost);
			Button btnCancelWifiHost  = (Button)dAddWifiHostMenu.findViewById(R.id.btnCancelWifiHost);
			final EditText etHostName = (EditText)dAddWifiHostMenu.findViewById(R.id.etHostName) ; 
			final EditText etHostIPAddress = (EditText)dAddWifiHostMenu.findViewById(R.id.etHostIPAddress) ; 
			btnSaveWifiHost.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// No validation: a name or address containing a comma produces a file line
					// with more than two fields, which LoadListViewFromFile skips on the next
					// load.
					Wizard4_WifiActivity2.WifiHostNamesArray.add(etHostName.getText().toString()) ; 
					Wizard4_WifiActivity2.WifiHostAddressesArray.add(etHostIPAddress.getText().toString()) ;
					Tools.WriteToSDAppend(Tools.strBTControllerDir,Tools.strWifiHostListFilename,etHostName.getText().toString() + "," +  etHostIPAddress.getText().toString());
					dAddWifiHostMenu.dismiss();
					// The click handler already runs on the UI thread, so this refresh runs there
					// directly.
					runOnUiThread(new Runnable(){
						public void run() {
							efficientAdapter.notifyDataSetChanged();
							
						} 
			        	});
				}

            });
			btnCancelWifiHost.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					dAddWifiHostMenu.dismiss(); 
				}

            });
			dAddWifiHostMenu.show();
		}		
	}; 
	
	private OnClickListener lbtnWifiConnectHelp = new OnClickListener() {
		public void onClick(View v) {
			Class_Warning.Show(Wizard4_WifiActivity2.this,getResources().getString(R.string.wifi_connect_help_text),getResources().getString(R.string.help)); 
		}
	}; 
	
	private OnClickListener lbtnScan = new OnClickListener() {
		public void onClick(View v) {
			// A new task is needed per scan because an AsyncTask runs only once; its constructor
			// shows the progress bar and disables the Scan button until onPostExecute.
			task = new SubnetLoopTask(getApplicationContext());
			task.execute(""); 
		}
	}; 
	
	private AdapterView.OnItemLongClickListener mHostLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> av, View v, int intPosition, long arg3) {
			try {
				// Copied into a final local so the dialog callback, which runs later, can use the
				// clicked position.
				final int iPos = intPosition;
				String strIPAddress = WifiHostAddressesArray.get(intPosition);
				String strHostName =  WifiHostNamesArray.get(intPosition);
				Tools.stat("WifiHostLongClick","deleteHost: " + strHostName + ", wifiAddress: " + strIPAddress);
					
				AlertDialog.Builder alert = new AlertDialog.Builder(Wizard4_WifiActivity2.this);
				
				alert.setTitle(getResources().getString(R.string.delete));
				alert.setMessage(getResources().getString(R.string.delete_host) + "" + strHostName + " [" + strIPAddress + "] ?");
	
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both lists drop the same index, then the file is deleted and rewritten from
					// the remaining pairs, so file order keeps matching list order.
					WifiHostAddressesArray.remove(iPos);
					WifiHostNamesArray.remove(iPos);
					Tools.DeleteRecursive(new File(Tools.strBTControllerDir, Tools.strWifiHostListFilename));
					for (int i = 0; i < WifiHostAddressesArray.size(); i ++) {
						// add each item to text
						Tools.WriteToSDAppend(Tools.strBTControllerDir,Tools.strWifiHostListFilename, WifiHostNamesArray.get(i) + "," + WifiHostAddressesArray.get(i));
					}
					//	After data update, notify the listview
    				runOnUiThread(new Runnable(){
						public void run() {
							efficientAdapter.notifyDataSetChanged();
						} 
					});
				}
				});
				
				alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
				});
	
				alert.show();
			}catch (Exception ex) {
				Tools.stat("WifiHost LongClick","Error: " + ex.getMessage());
			}
			// Returning true consumes the long press, so mHostClickListener is not also fired for
			// it.
			return true;
		}
	}; 
	
	private AdapterView.OnItemClickListener mHostClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int intPosition, long arg3) {
        	try {
        		if (WifiHostNamesArray.size() > 0) {
        			String strIPAddress = WifiHostAddressesArray.get(intPosition);
        			String strHostName = WifiHostNamesArray.get(intPosition);
    				Tools.stat("WifiHostClick","wifiHost: " + strHostName + ", wifiAddress: " + strIPAddress);
    				Tools.WIFIADDRESS = strIPAddress;
    		    	Tools.WIFIHOSTNAME = strHostName;
    		    	Tools.WIFICONNECT = true;
    		    	// Saving intHostConnectType 1 with the address and name makes the next
    		    	// onCreate connect to this host without showing the list.
    		    	if (cbRememberWifiHost.isChecked()) {
    		    		Tools.SavePrefInt("intHostConnectType",1,Wizard4_WifiActivity2.this.getApplicationContext()); 
    		    		Tools.SavePrefString("strServerAddress",strIPAddress,Wizard4_WifiActivity2.this.getApplicationContext()); 
    		    		Tools.SavePrefString("strServerHostName",strHostName,Wizard4_WifiActivity2.this.getApplicationContext()); 
    		    	}
				}else {
					Tools.stat("Wizard4WifiConnect","Host string invalid");
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.host_address_error), Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception ex) { 
				// Address malformed
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.host_address_error), Toast.LENGTH_LONG).show();
				Tools.stat("WifiHostClick","Exception : " + ex.getLocalizedMessage());
				ex.printStackTrace();
				Tools.WIFICONNECT = false;
			}

			// BluetoothChat is started on every path, including the error path where WIFICONNECT
			// was just set to false.
			Intent mainActivity = new Intent(getBaseContext(),BluetoothChat.class);
			startActivity(mainActivity);
        }
    };
    
    // variables that are local to the class but created and selected by findviewbyid (we do this to speed up the process)
	public static class ViewHolder {

	    public TextView tvHostName;
	    public TextView tvIPAddress;
	    public TextView tvIcon;
	    
	}
	
	
	
    // A custom Adapter that is used to speed up the loading of our list - uses ViewHolder class to store 'fast callbacks' in an object in the class
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			// Row count comes from the names list only and relies on the two lists having equal
			// length.
			return WifiHostNamesArray.size(); 
		}
		
		public Object getItem(int position) {
			// Position doubles as the item; callers index the static lists themselves.
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its TextViews are looked up once, then kept in the tag so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview, null); 
				holder = new ViewHolder();
				holder.tvIcon = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tvHostName = (TextView) convertView.findViewById(R.id.TextView02);
				holder.tvIPAddress = (TextView) convertView.findViewById(R.id.tvWIFIHostIPAddress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (WifiHostAddressesArray.size() > 0) {
				holder.tvIPAddress.setText(WifiHostAddressesArray.get(position));
				holder.tvHostName.setText(WifiHostNamesArray.get(position));
			}
			// set default icon to dead
			holder.tvIcon.setBackgroundResource(R.drawable.host_dead);
			// Test wifi host
			if (mWifi.isConnected()) {
				// A fresh test starts on each getView call, so scrolling and every
				// notifyDataSetChanged launch new connection attempts.
				AsyncPingTest pingtask = new AsyncPingTest();
				pingtask.execute(holder);
			}else {
				Tools.stat("Asyncping","Skipping ping, no wifi connected");
			}
			
			return convertView;
		}
	}
	
	private class SubnetLoopTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Pool size for the probes; with 255 addresses at a 250 ms timeout each, unanswered probes
		 * alone take about 255 × 0.25 / 4 ≈ 16 seconds.
		 */
		private final int NB_THREADS = 4 ;
		private boolean bHostFound = false;
		private ProgressBar progress2;
		private Button btnScan; 
		public SubnetLoopTask(Context _context) {
			progress2 = (ProgressBar)findViewById(R.id.progress2);
			progress2.setVisibility(View.VISIBLE); 
			btnScan = (Button)findViewById(R.id.btnScanWifi);
			btnScan.setEnabled(false); 
		}
	
		@Override
		protected void onPreExecute() {
			btnScan.setText("Scanning..."); 
			// The first call builds the dialog via onCreateDialog; later calls reuse the managed
			// dialog, which onProgressUpdate reaches through mProgressDialog.
			showDialog(DIALOG_SCAN_PROGRESS);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			 // Values reach at most 49 (dest 254 gives 254 / 255 × 50 = 49.8, truncated), so the
			 // bar fills only about halfway, and it reflects queuing rather than finished probes.
			 mProgressDialog.setProgress(progress[0]);
		}
	
		@Override
		protected Boolean doInBackground(String... sIpStartAddress) {
			try {
				Tools.stat("SubnetLoopTask","doInBackground");
				bHostFound = false;
				// Only the first three octets of the address found in onCreate are used; the
				// fourth is replaced by the loop counter.
				String [] sip = ipString.split("\\.");
				int intScanip1 = Integer.parseInt(sip[0]);
				int intScanip2 = Integer.parseInt(sip[1]);
				int intScanip3 = Integer.parseInt(sip[2]);
				

				Tools.stat("doScan","Start scanning, myip = " + ipString);
		
				ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);
				for (int dest = 0; dest < 255; dest++) {
					String host = String.valueOf(intScanip1) + "." + String.valueOf(intScanip2)
							+ "." + String.valueOf(intScanip3) + "." + String.valueOf(dest);
					// execute only queues work, so this loop ends almost at once while the four
					// threads work through the queue.
					executor.execute(pingRunnable(host));

					publishProgress((int) (((dest / 255.0f) * 50))); 
					// Update our host number
				}
				Tools.stat("doScan", "Waiting for executor to terminate...");
				// shutdown stops new submissions but lets queued probes run; if the 15 second wait
				// runs out, onPostExecute follows while remaining probes continue and can still
				// add hosts afterwards.
				executor.shutdown();
				try {
					executor.awaitTermination(15000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
		
			}catch (Exception ex) {
				Tools.stat("doInBackground","Ex: " + ex.getMessage());
			}
			// The result is never used; onPostExecute checks bHostFound instead.
			return false;
		}
		private Runnable pingRunnable(final String host) {
			return new Runnable() {
				public void run() {
					Tools.stat("pingRunnable","Pinging " + host + "...");
					try {
						// ICMP-style reachability with a 250 ms timeout; this differs from
						// AsyncPingTest, which needs the TCP server port to accept.
						boolean reachable = InetAddress.getByName(host).isReachable(250);
						if (reachable) {
							Tools.stat("pingRunnable","Found host: " + host);
							runOnUiThread(new Runnable(){	//the list is read on the UI thread, add to it there, one host at a time
								public void run() {
									// A found host is stored with its IP as both name and address,
									// and nothing checks for an existing entry, so repeating a
									// scan adds the same host again.
									WifiHostNamesArray.add(host) ; 
									WifiHostAddressesArray.add(host) ;
									Tools.WriteToSDAppend(Tools.strBTControllerDir,Tools.strWifiHostListFilename,host + "," +  host);
									efficientAdapter.notifyDataSetChanged();
								}
							});
							// Written from pool threads and read by onPostExecute; any single
							// reachable address sets it.
							bHostFound = true;
						}
					} catch (UnknownHostException e) {
						// network problem
						Tools.stat("pingRunnable","Not found: " + e.getMessage());
					} catch (IOException e) {
						// network problem
						Tools.stat("pingRunnable","IO Error: " + e.getMessage());
					}			
				}
			};
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			 Tools.stat("onPostExecute","Finished task");
			 Tools.stat("doScan","Scan finished");
			 progress2.setVisibility(View.INVISIBLE);
			 btnScan.setEnabled(true);
			 btnScan.setText("Scan"); 
			 // onPostExecute runs on the UI thread, so the refresh below could run directly as
			 // well.
			 dismissDialog(DIALOG_SCAN_PROGRESS);
			 
			 if (bHostFound){
				 Tools.stat("doScan","Hosts found, updating list");
					runOnUiThread(new Runnable(){
						public void run() {
							efficientAdapter.notifyDataSetChanged();
							
						} 
		        	});
			}
		}
	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	  switch (id) {
	  case DIALOG_SCAN_PROGRESS: // we set this to 0
		  // The dialog is shown here as well as returned; setCancelable(false) keeps the user from
		  // dismissing it during the scan.
		  mProgressDialog = new ProgressDialog(this);
		  mProgressDialog.setMessage(getResources().getString(R.string.hostscan));
		  mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		  mProgressDialog.setCancelable(false);
		  mProgressDialog.show();
		  return mProgressDialog;
	  default: 
	   return null;
	  }
	 }

	
	/**
	 * Checks whether a host accepts a TCP connection on Tools.TCP_SERVER_PORT within 250 ms, and
	 * marks the row icon alive on success. The address is read from the row's TextView, and
	 * _holder records which row to update when the result arrives.
	 */
	public static class AsyncPingTest extends AsyncTask<ViewHolder, String, Boolean> {
		ViewHolder _holder ;
		@Override
		public Boolean doInBackground(ViewHolder... holder) {
			Tools.stat("AsyncPingTest","doInBackground");
			boolean bReachable = false;
				Socket socket = null ;
				String sIP = holder[0].tvIPAddress.getText().toString();
				_holder = holder[0];
				Tools.stat("AsyncPingTest","Testing: " + sIP + ":" + Tools.TCP_SERVER_PORT);
				try {
					socket = new Socket();
					// Success requires a listener accepting on that port; unknown hosts, refusals
					// and timeouts all fall through to the catches and leave bReachable false.
					socket.connect(new InetSocketAddress(sIP, Tools.TCP_SERVER_PORT), 250);
					bReachable = true;
					Tools.stat("AsyncPingTest","Succeeded: " + sIP + ":" + Tools.TCP_SERVER_PORT);
					return bReachable;
				} catch (UnknownHostException ex) {
					Tools.stat("AsyncPingTest","unknownhostexception: " + ex.getMessage());
					ex.printStackTrace();
				} catch (IOException ex) {
					Tools.stat("AsyncPingTest","IOException: " + ex.getMessage());
					ex.printStackTrace();
				} catch (Exception ex) {
					Tools.stat("AsyncPingTest","Exception: " + ex.getMessage());
					ex.printStackTrace();
				}finally {
					// Runs after the early return too, so the socket is closed on both success and
					// failure.
					if (socket != null) {
						// close the socket
						try {
							Tools.stat("AsyncPingTest","Closing socket");
							if (socket.isConnected()) {
								socket.shutdownInput();
								socket.shutdownOutput();
							}
							socket.close();
						} catch (Exception ex) {
							Tools.stat("AsyncPingTest","DoInBackground - closing socket ex: " + ex.getMessage());
						}
					}
				}		
			return bReachable;
		}
	
		@Override
		protected void onPostExecute(Boolean bResult) {
			// Failure needs no action because getView already set the dead icon.
			if ( bResult == true ) {
				_holder.tvIcon.setBackgroundResource(R.drawable.host_alive);
			}
		}
	}
    
    @Override
    public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// cancel(true) interrupts the scan thread; awaitTermination then throws an
			// InterruptedException that is ignored. A cancelled AsyncTask skips onPostExecute, so
			// the button, progress bar and dialog reset there do not happen.
			task.cancel(true);
		}

    }

    @Override
    public void onPause() {
    	super.onPause();
		if (task != null) {
			// Same cancellation as onDestroy, so a scan stops as soon as the activity leaves the
			// foreground.
			task.cancel(true);
		}
    }

    @Override
    public void onStop() {
    	super.onStop();
		if (task != null) {
			task.cancel(true);
		}

    }
    
    private void LoadListViewFromFile() {
		InputStream instream = null;
		try {
			// Open the hosts file
			instream = new FileInputStream (Tools.strBTControllerDir + Tools.strWifiHostListFilename);
		}catch (FileNotFoundException e1) {
			Log.e("LoadListViewFromFile", e1.getMessage().toString());
		}
		if (instream != null) {
			// Convert the raw bytes to a string
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader,1024*8);
			String line;
			
			try {
				while (( line = buffreader.readLine()) != null) {
					// do a CSV split on data to assign to objects
					String[] strWifiDetails = line.split(","); // 0 name, 1 ipaddress
					if (strWifiDetails.length == 2) {
						// We have valid details
						Wizard4_WifiActivity2.WifiHostNamesArray.add(strWifiDetails[0]) ; 
						Wizard4_WifiActivity2.WifiHostAddressesArray.add(strWifiDetails[1]) ;
					}
				}
				instream.close();
				// Called from onCreate, which is already on the UI thread, so the refresh runs
				// there directly.
				runOnUiThread(new Runnable(){
						public void run() {
							efficientAdapter.notifyDataSetChanged();
						} 
				   });
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}
			
		
		}
    }
}
