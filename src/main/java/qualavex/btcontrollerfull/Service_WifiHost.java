/*
 * Runs a foreground Android service that accepts TCP clients on Tools.TCP_SERVER_PORT and hands
 * each line they send to a ProcessInput on the thread that created the service. onStartCommand
 * shows the notification, allocates the per-client arrays and opens the server socket, then starts
 * a listen thread. The listen thread accepts clients in a loop and gives each one a slot in
 * sockHost, chosen round-robin over MAXTHREADS slots, plus its own reader thread from startLoop.
 * Reader threads poll their socket with a growing sleep and end after a long idle spell or when
 * stopService clears every slot's continue flag and closes the server socket.
 */
package qualavex.btcontrollerfull;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Service_WifiHost extends Service {

	/**
	 * Set true when a reader thread opens its input stream and false when a reader or the listen
	 * thread fails.
	 */
	boolean bWifiConnected = false;
	/**
	 * Keeps the accept loop running; only stopService clears it.
	 */
	boolean bListening = true;
	ServerSocket serverSocket;
	/**
	 * Holds the socket just returned by accept() until the listen thread copies it into a slot.
	 */
	Socket sockListener;
	/**
	 * One entry per slot, indexed 0 to MAXTHREADS-1, shared by the listen thread and that slot's
	 * reader thread; a slot is reused once the position counter wraps.
	 */
	Socket [] sockHost; 
    BufferedReader [] in;
	/**
	 * Created on whichever thread calls StartListenThread, so the listen thread's log lines run
	 * there.
	 */
	private static Handler mListenThreadHandler;
	/**
	 * Reader threads post each received line to this handler, so ProcessIncomingMsg never runs on
	 * a socket thread.
	 */
	private static Handler mThreadHandler; 
    private final static int MAXTHREADS = 10;
    /**
     * Next slot to hand out; it wraps to 0 after MAXTHREADS-1.
     */
    private int intThreadPos = 0;
    /**
     * Raised for each accepted client and lowered only when a reader hits the idle timeout.
     */
    private int intLiveThreadCount = 0;
    
    /**
     * Per-slot pass counter that cycles 0 to 9 on each reader loop pass.
     */
    int [] iCount = new int [MAXTHREADS];
    
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}
	
	 // #############################################################
	 // Action Taken on Service start
	 // #############################################################
	  @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
          Tools.stat("WifiHost", "onStartCommand");
          // The notification and foreground state come first, so the service is already in the
          // foreground while the listener starts.
          startservice();
          startListener();
	      // The system will not recreate the service after killing it, so the listener only runs
	      // after an explicit start.
	      return START_NOT_STICKY;
	    }
	
	  private void startListener(){
		  Tools.stat("WifiServer", "startListener()");
		  try {
          Tools.stat("WifiServer", "Initializing arrays");
          // The arrays must exist before the listen thread starts, because it and every reader
          // index them by slot.
          sockHost = new Socket [MAXTHREADS];
          in = new BufferedReader [MAXTHREADS];
          bWifiHostLoopContinue = new boolean [MAXTHREADS];
          ResetWifiHostLoopBool();
          
          Tools.stat("WifiServer", "creating serverSocket");
          // If this throws, for example because the port is taken, the error is only logged; the
          // listen thread still starts and tries to create the socket itself.
          serverSocket = new ServerSocket(Tools.TCP_SERVER_PORT);
	      }
	      catch (Exception ex)
	      {
	    	  Tools.stat("WifiServer", "onStart, ex: " + ex.getMessage());
	    	  ex.printStackTrace();
	      }
			 Tools.stat("WifiServer", "Starting listen thread");
             StartListenThread(Tools.processInput);
	  }
	
	  
	// #############################################################
	// Shows the notification and runs the service in the foreground
	// #############################################################
	private void startservice()
	{
	 Tools.stat("WifiHost", "startService, showing notification");

     //show notification
     Notification note = new Notification (R.drawable.app_icon,
    		 getResources().getString(R.string.host_service),
     	    System.currentTimeMillis ());
     Intent i=new Intent(this, BluetoothChat.class);
     // Returns to an existing BluetoothChat instance and clears any activities above it instead of
     // stacking a new one.
     i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
     PendingIntent pi=PendingIntent.getActivity(this, 0,
                       i, 0);
     
     note.setLatestEventInfo(this, getResources().getString(R.string.app_name),
    		 getResources().getString(R.string.host_service_running), pi);
     // The user cannot swipe the notification away while the service runs.
     note.flags|=Notification.FLAG_NO_CLEAR;
     
     Tools.stat("WifiHost", "starting foreground service with notification");
     // The same notification id stays attached until stopForeground(true) removes it.
     startForeground(1337, note);
	}
	
  private void stopNotification(){
	  try{
		  Tools.stat("WifiHost", "stopNotification()");
		  // Passing true also removes the notification shown by startservice.
		  stopForeground(true);
	  }
	  catch(Exception ex){
		  Tools.stat("WIFIHost", "stopping foreground error: " + ex.getMessage());
	  }
  } 

  
  @Override
	public void onCreate() {
		Tools.stat("WifiHost", "onCreate, setting handler");
		mThreadHandler = new Handler(); // instantiated in UI Thread

	}
  
	@Override
	public void onDestroy() {
		Tools.stat("WifiServer", "onDestroy");
       stopService();
	}
	
	public void stopService() {
		Tools.stat("WifiServer", "stopService()");
		// Clearing every slot's flag makes each reader loop exit at its next check, and those
		// threads then close their own sockets.
		ResetWifiHostLoopBool(); 
		bListening = false;
		try {
			if (serverSocket != null) serverSocket.close();	// ends the listen thread's accept()
		} catch (IOException e) {
			e.printStackTrace();
		}
		stopNotification();
		stopSelf();
	}

	
	// #############################################################
    // This starts a thread to listen for new connections and start threads
    // to process it
    // #############################################################
	public void StartListenThread(final ProcessInput pInput)
    {
		// A Handler binds to the calling thread's Looper, so this must be called on a thread that
		// has one, as onStartCommand's thread does.
		mListenThreadHandler = new Handler();
          new Thread(new Runnable() {
                // Posts the log call to mListenThreadHandler so Tools.stat runs on that handler's
                // thread, not on the listen thread.
                public void stat(final String sTag, final String msg) {
              	  mListenThreadHandler.post(new Runnable() {
                    public void run() {
                    	Tools.stat(sTag, msg);
                    }
                	});
                }
                
                @Override 
                public void run() {
                	try
                	{
            		    // The thread gets its own Looper, but loop() is reached only if bListening
            		    // turns false without an exception.
            		    Looper.prepare();
                        while(bListening) {
                            if (serverSocket == null){
                                // Recreates the server socket when startListener failed to open
                                // it.
                                serverSocket = new ServerSocket(Tools.TCP_SERVER_PORT);
                            }
                            stat("ListenThread", "Accepting connections");
                            // Blocks until a client connects; once stopService closes the server
                            // socket this throws, ending the loop through the catch and finally
                            // blocks.
                            sockListener = serverSocket.accept();
                            stat("ListenThread", "Client Connected");
                            
                            // determine thread id
                            stat("ListenThread", "Determining next thread id");
                            // Example: with intThreadPos at 9 the client gets slot 9 and the
                            // position wraps to 0, so the eleventh client reuses slot 0.
                            final int intThreadNumber = intThreadPos;
                            intThreadPos++;
                            intLiveThreadCount++;
                            if (intThreadPos >= MAXTHREADS)
                            	intThreadPos = 0;
                            
                            // spin up a thread to read the input
                            stat("ListenThread", "Passing socket and resetting listener");
                            // If a previous client still holds this slot, its socket is closed
                            // before the slot is overwritten.
                            if (sockHost[intThreadNumber] != null)
                            {
                            	if (sockHost[intThreadNumber].isConnected())
                            		sockHost[intThreadNumber].close();
                            }
                            
                            sockHost[intThreadNumber] = sockListener;
                            // The reader posts to mThreadHandler rather than the listen thread's
                            // handler, so input reaches the service's creating thread.
                            startLoop(pInput, mThreadHandler, intThreadNumber);
                        }
                    	Looper.loop();
                	}
                	catch(final InterruptedIOException iex)
                	{
                		iex.printStackTrace();
                	    bWifiConnected = false;
                	}
                	catch(IOException ex)
                	{
                		ex.printStackTrace();
                	    bWifiConnected = false;
                	}
                	finally
                	{
                    	// Runs whichever way the accept loop ended, so the port is released.
                    	if(serverSocket != null){
                        	try {
                        		serverSocket.close();
                        	} catch (IOException e) {
                        		e.printStackTrace();
                        	}
                    	  }
                	}
                }
            }).start();


	};

    // #############################################################
	// Reads lines from the accepted socket on its own thread and passes them to the input processor
	// #############################################################
	boolean [] bWifiHostLoopContinue;	
	/**
	 * Starts one reader thread for the socket in the given slot; it polls for lines, posts each
	 * one to mtHandler for pInput, and backs off while idle.
	 */
	public void startLoop(final ProcessInput pInput, final Handler mtHandler, final int intThreadNumber)
	{
        // The flag is set before the thread starts, so the loop condition holds on its first
        // check.
        this.ResetWifiHostLoopBoolByThread(intThreadNumber, true);
		new Thread(new Runnable() {
        	
			@Override
		     public void run() {
            	int intSleepCount = 0;
            	boolean bPacketReceived = false;
            	
            	try
            	{
            		iCount[intThreadNumber] = 0;
            		Looper.prepare();
            		Tools.stat("WifiHostThread", "Getting input stream from sockHost");
                    bWifiConnected = true;
            	    in[intThreadNumber]  = new BufferedReader(new InputStreamReader(sockHost[intThreadNumber].getInputStream()));
    				Tools.stat("WifiHostThread", "Starting loop: " + bWifiHostLoopContinue[intThreadNumber]);
            	    // Ends when the idle timeout or stopService clears this slot's flag, or when
            	    // the socket reports not connected.
            	    while (bWifiHostLoopContinue[intThreadNumber] && sockHost[intThreadNumber].isConnected())
            	    {
            	    	iCount[intThreadNumber]++;
            	    	if (iCount[intThreadNumber] >= 10)
                            iCount[intThreadNumber] = 0;

                        // ready() does not block, so the loop can count idle passes; readLine()
                        // may still wait until a full line arrives.
                        if (in[intThreadNumber].ready()){
                        // readLine() drops the line ending, so one is added back and then trimmed
                        // before processing: "LEFT\n" becomes "LEFT" plus the separator and then
                        // "LEFT" again.
                        final String incomingMsg = in[intThreadNumber].readLine() + System.getProperty("line.separator");
                        Tools.stat("Thread", "received: " + incomingMsg);
                        mtHandler.post(new Runnable() {
              		              public void run() {
                  		    Tools.stat("WifiHostThread", "RECEIVED: " + incomingMsg);
                  	        pInput.ProcessIncomingMsg(incomingMsg.trim());
              		              }
              	                });
                        bPacketReceived = true;
                        }
                      // After a line, the idle count restarts at zero and the next poll comes 10
                      // ms later.
                      if (bPacketReceived)
                      {
                        bPacketReceived = false;
            	        SystemClock.sleep(10);
            	        intSleepCount = 0;
                      }
                    else if (intSleepCount < 300){
                        intSleepCount ++;
                        SystemClock.sleep(10);
                    }
                    else if ((intSleepCount >= 300) && (intSleepCount < 400)){
                    	intSleepCount ++;
                        SystemClock.sleep(100);
                    }

                    else if ((intSleepCount >= 400) && (intSleepCount < 1000)){
                    	intSleepCount ++;
                        SystemClock.sleep(200);
                    }
                    else if (intSleepCount >= 1000)
                    {
                    	// after roughly two minutes without input, kill the thread
                    	ResetWifiHostLoopBoolByThread(intThreadNumber, false);
                    	// Only the last live reader to time out marks the HUD disconnected;
                    	// earlier timeouts just lower the count.
                    	intLiveThreadCount--;
                    	if (intLiveThreadCount == 0)
                            mThreadHandler.post(new Runnable() { 		
                            	public void run() {
                    		    Tools.stat("WifiHostThread", "Killing loop, idle timeout expired: " + intThreadNumber);
                            	Service_HUD.SetHUDDisconnected();
                        	}});
                    }
            	    }
                	Looper.myLooper().quit();	//nothing is posted to this thread: let loop() return so the thread ends
                	Looper.loop();
            	}
            	catch (final InterruptedIOException iex){
        			Tools.stat("startLoop", "InteruptedEx: " + iex.getMessage());
        			iex.printStackTrace();
                    bWifiConnected = false;
               }
            	catch (IOException ex)
            	{
        			Tools.stat("startLoop", "IOException: " + ex.getMessage());
        			ex.printStackTrace();
        			bWifiConnected = false;
            	}
            	catch(Exception ex)
            	{
        			Tools.stat("startLoop", "Exception: " + ex.getMessage());
        			ex.printStackTrace();
        			bWifiConnected = false;
            	}
            	finally
            	{
              		if(sockHost[intThreadNumber] != null){
                    	try {
                    		sockHost[intThreadNumber].close();	//this client's socket, the listener goes on
                    	} catch (IOException e) {
                			Tools.stat("startLoop", "IOException: " + e.getMessage());
                    		e.printStackTrace();
                    	}
                	  }
            	}
              }
        }).start();
    
	};
	
	/**
	 * Writes one slot's continue flag; it does nothing if the arrays have not been allocated yet.
	 */
	private void ResetWifiHostLoopBoolByThread(int intThreadNumber, boolean blnValue)
	{
	Tools.stat("WifiHost", "Resetting WifiHostLoopBool for thread: " + intThreadNumber);
	if (bWifiHostLoopContinue != null)
	  	bWifiHostLoopContinue[intThreadNumber] = blnValue;
	};

    /**
     * Sets every slot's flag to false; startListener calls it after allocating the array, and
     * stopService calls it to stop all readers.
     */
    private void ResetWifiHostLoopBool()
	{
	Tools.stat("WifiHost", "Resetting WifiHostLoopBool");

	for (int i = 0; i <MAXTHREADS; i++)
		bWifiHostLoopContinue[i] = false;
	};	};
