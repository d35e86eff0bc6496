/*
 * Shows a thermometer screen whose reading comes either from the phone's battery sensor or from a
 * weather service queried for the device's location. Battery temperature arrives through a
 * broadcast receiver and is shown when the inside button is tapped. The outside button starts a
 * background task that locates the device, fetches the forecast value and stores it in the shared
 * temperatura field. Sentinel values in that field (-500, -1000, -2000) carry a failure or a user
 * abort to the task's result handler. RefreshView then writes the Celsius and Fahrenheit text and
 * resizes the bar image to match the reading.
 */
package com.belveto.thermometer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity {

	Appnext appnext;
	ImageView ivRtec = null;
	ImageView ivTermo = null;
    ImageView ivBckgrImg = null;
    
    int temperatura  = 0;
    int batteryTemp = 0;
	TextView textViewTemperature = null;
	RadioButton rbInside = null;
	RadioButton rbOutside = null;
	
	/**
	 * Set by the download task's worker thread, and read and cleared by the UI thread in
	 * onBackPressed; volatile makes each side see the other's writes.
	 */
	private volatile Thread downloadThread;
	
	/**
	 * Created when an outside download starts and dismissed by the lifecycle methods and
	 * onPostExecute; it stays non-null after the first download.
	 */
	private ProgressDialog dialog;
	
	public static final String MY_PREFERENCES = "ThermoPref";
	
	private SharedPreferences preferences;
    
	/**
	 * Index into mImages read from preferences; -1 means no choice is stored, which leaves the
	 * layout's own background in place.
	 */
	int backgroundSelected = -1;
	
	private HttpConnectHelper m_ConnectHelper = null;
	
	private View.OnClickListener rbInside_handle = new View.OnClickListener() { 
        @Override 
        public void onClick(View view){ 
        		rbInside.setChecked(true);
        		rbOutside.setChecked(false);
        		// Shows the last battery reading, which is 0 until the first battery broadcast has
        		// been received.
        		RefreshView(batteryTemp);
        }
	};
	
	private View.OnClickListener rbOutside_handle = new View.OnClickListener() { 
        @Override 
        public void onClick(View view){ 

        	if (isOnline())
        	{
        		rbInside.setChecked(false);
        		rbOutside.setChecked(true);

        		dialog = ProgressDialog.show(MainActivity.this, "Download", 
        				"Downloading temperature data, please wait!");
        		dialog.setCancelable(true);

        		new DownloadData().execute("");
        		
        	}else
        	{
        		// The tap itself has checked rbOutside: give it back the state the choice implies.
        		rbOutside.setChecked(!rbInside.isChecked());
        		Toast.makeText(MainActivity.this, "Internet connection needed for this action!",Toast.LENGTH_SHORT).show();
        	}
        }
	}; 
	
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so integer division gives whole
	      // degrees and truncates: 312 becomes 31. A missing extra gives 0.
	      batteryTemp  = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0)/10;
	    }
	  };	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public void onBackPressed() 
    {
    	// Closes any progress dialog first. If a download is running, the -2000 sentinel and the
    	// cleared downloadThread tell doInBackground not to overwrite temperatura, so
    	// onPostExecute shows the abort toast. With no download running, the activity finishes.
    	if (dialog != null)
    	{
    		dialog.dismiss();
    	}else 
    	{
    		finish();
    	}
    	
    	Thread thread = downloadThread;
    	if (thread != null)
    	{
    		temperatura = -2000;
    		downloadThread = null;
    		if (thread.isAlive())
    		{
    			// Whether or not the interrupt cuts short the blocking location and network calls,
    			// the cleared field alone decides that the abort result is reported.
    			thread.interrupt();
    		}
    	}else
    	{
    		finish();
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemSettings: 
                // Opens the background picker; onResume reapplies the stored background when this
                // activity comes back to the foreground.
                startActivity(new Intent(MainActivity.this, SetBackgroungGallery.class));
                break;
            case R.id.itemInfo:
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Help");
                alertDialog.setMessage("Let me explain to you how you can use Thermometer HD. \n\nIf you select 'Outside' option application will try to download actual temperature for you position (longitude and latitude)- it is very accurate. Be sure that you have internet connection while choosing this option. \n\nIf you select 'Battery' option application will give you temperature of the sensor placed on battery inside your phone. It can measuretemperature of the room you are in, but it is still inaccurate as the battery has bigger temperature than temperature of the air.\n\nWhen clicking 'Menu' button on your phone you can select 'Settings' option - there you will be able to change background and customize the Thermometer this way!\n");
                alertDialog.show();
                break;
            default:
               
                break;
        }
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        ivRtec = (ImageView) findViewById(R.id.ivRtec);
        ivTermo = (ImageView) findViewById(R.id.ivTermo);
        ivTermo.setImageDrawable(getResources().getDrawable(R.drawable.termo));
        
        ivBckgrImg = (ImageView) findViewById(R.id.ivBackground);
      
        textViewTemperature = (TextView) findViewById(R.id.tvTemp);
        
        m_ConnectHelper = new HttpConnectHelper();
        
        rbInside = (RadioButton) findViewById(R.id.rbIn);
        rbOutside = (RadioButton) findViewById(R.id.rbOut);
        
        rbInside.setOnClickListener(rbInside_handle);
        rbOutside.setOnClickListener(rbOutside_handle);
        
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state at once instead of waiting for the next change.
        registerReceiver(batteryInfoReceiver, new IntentFilter(
     		    Intent.ACTION_BATTERY_CHANGED));
        
        Toast.makeText(this, "Press 'Menu' for more options", Toast.LENGTH_LONG).show();
        
        SetBackground();
        
		AppRater.app_launched(this);
		
        appnext = new Appnext(this);
        appnext.setAppID("YOUR_APPNEXT_APP_ID");
        
        appnext.showBubble();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (dialog != null)
    	{
    		dialog.dismiss();
    	}
        
        SetBackground();
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	try
    	{
    		// unregisterReceiver throws IllegalArgumentException when the receiver is not
    		// registered, as happens when onStop runs after onPause; the empty catch absorbs that.
    		unregisterReceiver(batteryInfoReceiver);
    	}catch(Exception ex)
    	{
    		
    	}
    	
    	if (dialog != null)
    	{
    		dialog.dismiss();
    	}
    	
    	SetBackground();
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	try
    	{
    		unregisterReceiver(batteryInfoReceiver);
    	}catch(Exception ex)
    	{
    		
    	}
    	if (dialog != null)
    	{
    		dialog.dismiss();
    	}
    }
    
  		 /**
  		  * Background drawables indexed by the stored backgroundSelected value. A stored index is
  		  * a position in this array, so the order matters; valid indexes are 0 to 13.
  		  */
  		 static final Integer[] mImages = {
  				R.drawable.daisies,
  				R.drawable.grasslight,
  				R.drawable.leaflight,
  				R.drawable.paintballs,
  				R.drawable.paintballslight,
  				R.drawable.snowflakes,
  				R.drawable.slant,
  				R.drawable.snowflakes1,
  				R.drawable.sparkleslight,
  				R.drawable.snowflakeslight,
  				R.drawable.sunlight,
  				R.drawable.wood,
  				R.drawable.woodlight,
  				R.drawable.blackbgd
  			};
  				
    /**
     * Reads the stored background index on create, resume and pause, so a choice saved while away
     * shows on return. An index outside 0 to 13 throws ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings("deprecation")
	private void SetBackground() 
  	{
  		preferences = getSharedPreferences(MY_PREFERENCES,
  				Context.MODE_PRIVATE);

  		backgroundSelected = preferences.getInt("backgroundSelected", -1);
  		    		
  		if (backgroundSelected != -1)
  		{
  			ivBckgrImg.setImageDrawable(getResources().getDrawable(mImages[backgroundSelected]));
  		}
  	}
    
    public boolean isOnline() 
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService
        		(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also treats a network that is still being set up as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
	private void RefreshView(int temperature)
    {
    	Display display = getWindowManager().getDefaultDisplay();
        Point size = getDisplaySize(display);
        
        textViewTemperature.setText(temperature + " \u00b0C" + " / " + celsiusToF(temperature) + " \u00b0F");
        
        temperatura = getLayerTop(temperature);
        
        int mLayerTop = getLayerTop(temperature);
        
        // Layout values are designed for an 800 px high screen and scaled to the real height
        double frame = size.y * 565 / 800;
        
        // Example on a 1600 px tall screen at 20 °C: the layer top is 269, scaled to 538, and the
        // frame is 1130, so the bar starts 538 px down and is 592 px tall. Both products are int
        // arithmetic, so fractions are dropped before widening.
        double mainH = mLayerTop * size.y / 800;
        int ivMainTop = (int) mainH;
        
        int mainHeight = (int) frame - ivMainTop;
        
        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.relativeLayout1);
        ivRtec.setImageResource(R.drawable.rtec1);
                		
        RelativeLayout.LayoutParams lp  = 
        		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 	mainHeight
            );

        lp.topMargin = ivMainTop;
        lp.leftMargin = 0;
        
        // Removing and re-adding the view applies the new layout parameters, and topMargin fixes
        // where the bar starts.
        rlMain.removeView(ivRtec);
        rlMain.addView(ivRtec, lp);
    }

    private int celsiusToF (int temperature)
    {
    	// The 5f divisor makes the division floating point after the integer multiply: 20 °C gives
    	// 180 / 5 + 32 = 68 °F, and Math.round returns the nearest int.
    	return Math.round((temperature * 9 / 5f) + 32);
    }
    
    private int getLatLongTemp()
    {
    	// -1000 reports a missing location and is kept when there is no fix or the geocoder lookup
    	// throws or returns no address. -500 is set once an address is found, so a failed weather
    	// request leaves -500.
    	int temp = -1000;
    	
    	double lat = 0;
    	double lng = 0;
        
		LocationManager locationManager = (LocationManager)
        getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();										
		// Criteria with no requirements and enabledOnly false names a provider even if it is
		// disabled, so its last location can be null; the network provider below is the fallback.
		String bestProvider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(bestProvider);

		if (location == null)
			location = locationManager.getLastKnownLocation(
					LocationManager.NETWORK_PROVIDER);
	

		if (location == null)
		{
			temp = -1000;
		}else
		{
			Geocoder geocoder = new Geocoder(getApplicationContext());
			try {
			    // Reverse geocoding asks for at most one address, and the forecast is then
			    // requested for that address's coordinates rather than the raw fix.
			    List<Address> addresses = geocoder.getFromLocation(
			          location.getLatitude(), location.getLongitude(), 1);
			  
			    lat = addresses.get(0).getLatitude();
			    lng = addresses.get(0).getLongitude();
			   	    
			    temp = -500;
			    
			    temp = (int) Math.round(getWeatherInfo(String.valueOf(lat), String.valueOf(lng)));
		    } catch (Exception e) 
			{
			    e.printStackTrace();
			}
		}
		
		return temp;
    }
    
    private double getWeatherInfo(String latitude, String longtitude) 
    		throws XmlPullParserException, IOException
    {
    	String strRegURL = "http://api.met.no/weatherapi/locationforecast/1.9/?lat="+ 
    			latitude+";lon="+longtitude;

		// Turns any comma in the query into a dot, so both coordinates reach the service with dot
		// decimals.
		strRegURL = strRegURL.replace(',', '.');
		
		strRegURL = m_ConnectHelper.getStringFromURL(strRegURL);
		
		// The helper's response is parsed as a number. A non-numeric answer throws
		// NumberFormatException, which getLatLongTemp catches, leaving -500.
		return Double.parseDouble(strRegURL);
    }
    
    
    
    private static int getLayerTop(int temperature) 
    {
        // Maps degrees to the bar's top offset on the 800 px design grid: 0 °C gives 385, each
        // degree raises the top by 5.8 px, and 20 °C gives 385 - 116 = 269.
        return 385 - (int) (temperature * 5.8);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySize(final Display display) {

        final Point point = new Point();

        // getSize exists from API 13; older devices fall back to the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            display.getSize(point);

        } else {

            point.x = display.getWidth();
            point.y = display.getHeight();

        }

        return point;
    }

    
    private class DownloadData extends AsyncTask<String, Void, String>
   	{
   		@Override
   		protected void onProgressUpdate(Void... values){
   			
   		}
   		
   		@Override
   		protected String doInBackground(String... params) 
        {
   			// Recorded so that onBackPressed can find and interrupt this worker while the lookup
   			// runs.
   			downloadThread = Thread.currentThread();
   			int temp = getLatLongTemp();
   			// A back press during the download clears downloadThread and sets the abort sentinel.
   			if (downloadThread != null)
   				temperatura = temp;
   			downloadThread = null;
        	
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) 
        {
        	dialog.dismiss();

        	// Any value below -100 is read as a sentinel, and each error toast matches exactly one
        	// of the three codes. Readings of -100 or above are drawn.
        	if (temperatura < -100)
        	{
        		if (temperatura == -500)
        		{
            		Toast.makeText(getApplicationContext(), "Error, please check internet connection!", Toast.LENGTH_LONG).show();
        		}
        		if (temperatura == -1000)
        		{
        			Toast.makeText(getApplicationContext(), "Error, problem with getting current location!", Toast.LENGTH_LONG).show();
        		}
        		if (temperatura == -2000)
        		{
        			Toast.makeText(getApplicationContext(), "Action aborted by user!", Toast.LENGTH_LONG).show();
        		}
        	}else
        	{
        		RefreshView(temperatura);
        	}
        } 

        @Override
        protected void onPreExecute() 
        {
        	
        }
   	}
}
