/*
 * Shows a grid of controller layouts and stores the chosen one, then moves to the connect step.
 * onCreate wires the buttons and reads "bRememberController" once. Each onResume either rebuilds
 * the grid or, if a controller is remembered, goes straight on. Tapping a cell stores its text as
 * "sControllerXml", along with an image file looked up by Tools, then calls LaunchNextStep. That
 * method saves the remember flag if ticked, and for unlicensed users may show an interstitial ad.
 * It then releases the grid and adapter and starts Wizard4_Connect. onDestroy repeats the release.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;

public class Wizard3_ControllerSelect extends Activity {

	//It has the grid, prompts DL etc.
	
	/// Top Row
	
	  private Button btnDownloadControllers;
	  private Button btnSkipController;
	  private CheckBox cbRememberController;
	  
	  
	  Context context;
	  
	  /**
	   * Read only in onCreate; ticking the box saves the preference in LaunchNextStep, so the skip
	   * takes effect the next time this activity is created.
	   */
	  boolean bControllerRemembered = false;

	  /// Controller Layout
	  private Wizard3_ImageAdapter imgAdapter; 
	  private GridView gridView;
	  
	 
	    //Special section for Ads
	    private StartAppAd startAppAd = new StartAppAd(this);
	
	    
	   
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wizard3controller);
        Tools.stat("Wizard3_ControllerSelect", "------ on CREATE ------");
        
        cbRememberController = (CheckBox)this.findViewById(R.id.cbRememberController);
        cbRememberController.setOnCheckedChangeListener(mcbRememberController);
        
        btnDownloadControllers = (Button)findViewById(R.id.btnDownloadControllers);
        btnSkipController = (Button)findViewById(R.id.btnSkipController);
        
        btnDownloadControllers.setOnClickListener(mbtnDownloadControllers);
        btnSkipController.setOnClickListener(mbtnSkipController);
        
        bControllerRemembered = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("bRememberController", false);
        
        context = this;
        
	
    }
	
	private void SetupGrid() {
		///GRID CELL LAYOUT
        gridView = (GridView)findViewById(R.id.gridView1);
        // Portrait gets one column; any other orientation gets two.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	// portrait
        	gridView.setNumColumns(1);
        } else {
        	gridView.setNumColumns(2);
        }
		
        imgAdapter = new Wizard3_ImageAdapter(this,gridView);
        gridView.setAdapter(imgAdapter);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	// The controller name comes from the tapped cell's text, not from the adapter by
            	// position, so that text must be the XML name Tools looks up for the image.
            	TextView txtCurrent = (TextView) v.findViewById(R.id.grid_item_text);
            	String strControllerName = txtCurrent.getText().toString();
            	
            	Toast.makeText(getApplicationContext(), strControllerName, Toast.LENGTH_SHORT).show();
            	
            	SharedPreferences settings = android.preference.PreferenceManager
    					.getDefaultSharedPreferences(getApplicationContext());
			    SharedPreferences.Editor editor = settings.edit();
			      editor.putString("sControllerXml", strControllerName);
			      			      
			      String strControllerImageFile = Tools.GetControllerImageByXMLName(strControllerName);
			      editor.putString("sControllerImageFile",strControllerImageFile);
			      
			      // commit writes both values before the next screen is launched below.
			      editor.commit();

			      Tools.stat("Wizard3 Controller click","Controller: " + strControllerName + ", ImageFile: " + strControllerImageFile);

            	LaunchNextStep();

            }
        });
	}
	
    
    
  
    
    
    
	 @Override
	   public void onResume() {
		 	super.onResume(); 
		 	
		 	Tools.stat("Wizard3_ControllerSelect", "------ on Resume ------");
		 	
		 	// The grid is rebuilt on every resume, so it reflects changes made on the download
		 	// screen.
		 	if (bControllerRemembered==false) {
		 		Tools.stat("Wizard3_ControllerSelect", "Refreshing grid");
		 		SetupGrid();
		 	} else {
		 		// In the remembered path no grid or adapter is ever built, so LaunchNextStep's
		 		// release finds imgAdapter null and skips Destroy.
		 		LaunchNextStep();
		 	}
		 	if (!Tools.bLicensed) {
	        	Tools.stat("Settings", "startAPpAd.onResume");
	        	startAppAd.onResume();
	      }
		
	 }
	 
	    @Override
		    public void onDestroy() {
		    	Tools.stat("Wizard3_ControllerSelect", "------- ON DESTROY ---------");
		 	
		    		try {
		  			  
		  			gridView = null;
		  			// LaunchNextStep may already have destroyed and nulled the adapter; the null
		  			// check prevents a second Destroy.
		  			if (imgAdapter != null) {imgAdapter.Destroy();} 	 
		  			imgAdapter= null;
		  			context = null;
		  			 
			  		 } catch (Exception ex) {
			  		 Tools.stat("Wizard3_ControllerSelect", "Error in ondestroy: " + ex.getMessage());
			  		 }
		    		super.onDestroy();
		 }

	    
		private CompoundButton.OnCheckedChangeListener mcbRememberController = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					Class_Warning.ShowRememberChoiceMsg(Wizard3_ControllerSelect.this);
				}
			}
		};
		
	    
	    /**
	     * Goes to the chat screen without storing any controller choice.
	     */
	    private OnClickListener mbtnSkipController = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent homeActivity = new Intent(getBaseContext(),BluetoothChat.class);
				startActivity(homeActivity);
			}
	    };
	    
	    
	    private OnClickListener mbtnDownloadControllers = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ControllerDownloadsIntent = new Intent(getBaseContext(),Activity_DownloadControllersWithMenu.class);
				startActivity(ControllerDownloadsIntent);
			}
	    };
	    
	    private void LaunchNextStep() {
	    	Tools.stat("Wizard3_ControllerSelect", "Launching next step");
			if (cbRememberController.isChecked()) {
				Tools.SavePrefBool("bRememberController", true, getApplicationContext());				
			}
			
			if (!Tools.bLicensed) {
              // The interstitial needs both an unlicensed app and BillingTools reporting that
              // enough time has passed.
              if (BillingTools.EnoughTimePassed()) {
              	LoadInterstitual();
              }
			}
			
			
			try {
    			  
    			// Releasing the grid here is safe only because, when not remembered, onResume
    			// rebuilds it with SetupGrid if the user returns.
    			gridView = null;
    			if (imgAdapter != null) {imgAdapter.Destroy();} 	 
    			imgAdapter= null;
    			context = null;
    			 
	  		 } catch (Exception ex) 
	  		 {
	  			Tools.stat("Wizard3", "LaunchNExtStep: Error: " + ex.getMessage());
	  		 }
			
			Intent controllersActivity = new Intent(getBaseContext(),Wizard4_Connect.class);     			
			startActivity(controllersActivity);	 
	    }
	    
	    
		 
		 
		 
			 
		  /**
		   * Shows the ad immediately through showAd.
		   */
		  private void LoadInterstitual() {
          	    Tools.stat("LoadInterstitual", "Loading ad");
          	    startAppAd.showAd();
		  }		 
}
