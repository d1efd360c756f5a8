/*
 * First step of a setup wizard where the user picks Wi-Fi or Bluetooth. The choice goes into the
 * shared Tools.intConnectionMethod, then Wizard2_HostOrController is started. If a method is
 * already set when the activity is created, it jumps straight to that next step. The remember
 * checkbox decides whether the choice is also stored as the "intConnectionMethod" int preference.
 * Skip resets the method to UNKOWN and opens BluetoothChat instead.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

public class Wizard1_ConnectionMethod extends Activity
{

    Button btnSkip;
    Button btnHelp;
    ImageButton imgBtnWifi;
    ImageButton imgBtnBluetooth;
    CheckBox cbRememberConnectionMethod;
    Context context;

    final String TAG = "Wizard1_ConnectionMethod";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set the layout for this activity
        requestWindowFeature(Window.FEATURE_NO_TITLE); //remove the title bar
        // This must stay after requestWindowFeature, because Android throws if a window feature is
        // requested once content is set.
        setContentView(R.layout.wizard1method);

        Tools.stat(TAG, "onCreate");

        imgBtnWifi = (ImageButton) findViewById(R.id.imgBtnWifi);
        imgBtnBluetooth = (ImageButton) findViewById(R.id.imgBtnBluetooth);

        btnHelp = (Button) findViewById(R.id.btnWiz1Help);
        btnSkip = (Button) findViewById(R.id.btnSkipConnection);

        //Add click listeners
        btnSkip.setOnClickListener(mbtnSkip);
        imgBtnWifi.setOnClickListener(mbtnWifi);
        imgBtnBluetooth.setOnClickListener(mbtnBluetooth);
        btnHelp.setOnClickListener(mbtnHelp);

        cbRememberConnectionMethod = (CheckBox) findViewById(R.id.cbRememberConnectionMethod);
        cbRememberConnectionMethod.setOnCheckedChangeListener(mcbRememberConnectionMethod);

        context = this;

        Tools.stat(TAG, "intConnectionMethod: " + Tools.intConnectionMethod);
        // This must stay after the checkbox lookup, since LaunchNextStep reads
        // cbRememberConnectionMethod and would hit a null field if run earlier.
        if (Tools.intConnectionMethod != Tools.UNKOWN) LaunchNextStep();
    }

    private View.OnClickListener mbtnSkip = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Resetting to UNKOWN means the next time this activity is created it shows the
            // choices rather than skipping ahead.
            Tools.SetConnectionMethod(Tools.UNKOWN);
            Intent homeActivity = new Intent(getBaseContext(), BluetoothChat.class);
            startActivity(homeActivity);
        }

    };

    private CompoundButton.OnCheckedChangeListener mcbRememberConnectionMethod = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(isChecked)
            {
                // Only checking the box shows the notice; unchecking does nothing here.
                Class_Warning.ShowRememberChoiceMsg(Wizard1_ConnectionMethod.this);
            }

        }
    };

    private View.OnClickListener mbtnHelp = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            Class_Warning.Show(Wizard1_ConnectionMethod.this, getResources().getString(R.string.wizard1help), getResources()
                    .getString(R.string.help));

        }
    };

    private View.OnClickListener mbtnWifi = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The method is set before LaunchNextStep, which logs it and may save it through
            // GetConnectionMethod.
            Tools.SetConnectionMethod(Tools.USEWIFI);
            LaunchNextStep();
        }
    };

    private View.OnClickListener mbtnBluetooth = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Tools.SetConnectionMethod(Tools.USEBT);
            LaunchNextStep();
        }
    };

    /*************************************************
     Description: Launch the next wizard step (host or controller)
     Function: LaunchNextStep
     Parameters: None
     Return: None
    *************************************************/
    private void LaunchNextStep()
    {
        Tools.stat(TAG, "LaunchNextStep->intConnectionMethod: " + Tools.intConnectionMethod);

        // The checkbox is read when a step is launched, not when it is toggled, so the stored
        // value is 1 for Wi-Fi or 2 for Bluetooth.
        if(cbRememberConnectionMethod.isChecked())
        {
            //Save the connection method as the default
            Tools.SavePrefInt("intConnectionMethod", Tools.GetConnectionMethod(), getApplicationContext());
        }

        // finish is not called, so this activity stays on the back stack behind the next step.
        Intent controllersActivity = new Intent(getBaseContext(), Wizard2_HostOrController.class);
        startActivity(controllersActivity);
    }

}
