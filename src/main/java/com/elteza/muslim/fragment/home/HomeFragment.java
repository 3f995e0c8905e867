/*
 * Shows the home screen: a running clock, today's Hijri and Gregorian dates, the saved location,
 * and the next prayer with its time, plus buttons that open social profiles. onActivityCreated
 * fills in the location, sets up the toolbar and clock, wires the buttons, and starts a Handler
 * loop that refreshes the next-prayer text. onStart refreshes the dates and the next prayer each
 * time the fragment becomes visible. Because the instance is retained across rotation,
 * onActivityCreated can run again on the same object; it clears the old Handler first, and
 * onDestroy clears the last one. Each profile opener tries the native app first, falls back to a
 * web address, and shows an error message if neither can start.
 */
package com.elteza.muslim.fragment.home;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.myclock.MyClock;
import com.elteza.muslim.others.CustomTypefaceSpan;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.EventTime;
import com.elteza.muslim.service.MyPrayerEventManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import org.joda.time.DateTime;

public class HomeFragment extends Fragment {
	
    /**
     * Profile identifiers that the three button listeners pass to openFB, openGPlus and openTwtr.
     */
    private static final String FACEBOOK_ID = "100000000000000";
    private static final String GOOGLE_PLUS_ID = "100000000000000000000";
    private static final String TWITTER_ID = "ExampleUser";
  
	private View lay;
	
	/**
	 * Created in onActivityCreated on the main thread, so its posted runnables run there and may
	 * touch views.
	 */
	private Handler handler;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// Every other method finds its views through this field, so onCreateView must run before
		// any of them.
		lay = inflater.inflate(R.layout.home, container, false);
		
		return lay;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOG.e("HomeFragment","onActivityCreated ");
		// to keep this frag on the rotation changes

		setRetainInstance(true);


	}
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		LOG.e("HomeFragment","onActivityCreated");
		
		setLocation();

		MainActivity.instance.toolbar.setBackgroundColorTransparent();
		MainActivity.instance.toolbar.setMainNavigationIcon(R.drawable.ic_drawer_dark);

		MainActivity.instance.toolbar.removeMenu();
		MainActivity.instance.toolbar.getToolbar().setTitle("");
		
		
	
		MyClock c=(MyClock)lay.findViewById(R.id.clock);
		c.setColor(getResources().getColor(R.color.puce));
		// The preference picks 12-hour AM/PM mode or 24-hour mode, both with seconds; when it is
		// unset, the default false gives 24-hour.
		c.start(Utils.getPrefs().getBoolean(getString(R.string.pref_clock_am_mode_id), false)?MyClock.MODE_HOUR_MINUTE_AM_PM_WITH_SEC:MyClock.MODE_HOUR_MINUTE_24H_WITH_SEC);
		
		 lay.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                openFB(FACEBOOK_ID);
	            }
	        });
		 
		 lay.findViewById(R.id.googleplus).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                openGPlus(GOOGLE_PLUS_ID);

	            }
	        });
		 
		 lay.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	               openTwtr(TWITTER_ID);

	            }
	        });
		 
		  // First run after 1 s, then every 60 s. The finally block reposts even when the fragment
		  // is detached or setRemain throws, so only onDestroy, or the next run of this method
		  // for the retained fragment, ends the loop.
		  if(handler!=null)
			  handler.removeCallbacksAndMessages( null );
		  handler = new Handler();

		  handler.postDelayed(new Runnable() {

		       public void run() {
		    	   
			     
			       try {
			    	   // getString and getResources in setRemain need an attached fragment, so a
			    	   // detached fragment skips the refresh while the finally block keeps the
			    	   // loop alive.
			    	   if(!isAdded()){
			    		   //not added
			    	   return ;
			       }
			    
			          setRemain();

			       
			          LOG.e("HomeFragment","handle");
			       }        
			       finally{
			         //also call the same runnable to call it at regular interval
			           handler.postDelayed(this, 60000);
			       } 

		       }

		  }, 1000);
		  
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.e("HomeFragment","onDestroy");
		if(handler!=null)
			handler.removeCallbacksAndMessages( null );
		
	}
	@Override
	public void onStart() {
		super.onStart();
		 EasyTracker.getInstance(MainActivity.instance).set(Fields.SCREEN_NAME, getClass().getSimpleName());
		 EasyTracker.getInstance(MainActivity.instance).send(MapBuilder.createAppView().build());

		// Recomputed on every start, so the dates are current when the screen returns after
		// midnight.
		setDate();

		setRemain();
	}
	private void setDate() 
	{

		DateTime date=new DateTime() ;

		TextView dayar=(TextView)lay.findViewById(R.id.dayar);

		TextView monthar=(TextView)lay.findViewById(R.id.monthar);

		TextView yearar=(TextView)lay.findViewById(R.id.yearar);

		TextView day=(TextView)lay.findViewById(R.id.day);

		TextView month=(TextView)lay.findViewById(R.id.month);

		TextView year=(TextView)lay.findViewById(R.id.year);
		
		// Only when this preference is true do the day and year fields get Utils.tf; the Hijri
		// month always gets it.
		boolean arabicDigits=Utils.getPrefs().getBoolean(getString(R.string.pref_number_id),false);

		
			if(arabicDigits){
				day.setTypeface(Utils.tf);
				year.setTypeface(Utils.tf);
				yearar.setTypeface(Utils.tf);
				dayar.setTypeface(Utils.tf);
			}

			monthar.setTypeface(Utils.tf);
			
		// Both date helpers return three strings in the order day, month, year.
		String[]s=Utils.getHijriDate2(MainActivity.instance, date);

		dayar.setText(s[0]);// day
		monthar.setText(s[1]);// month
		yearar.setText(s[2]);// year

		s=Utils.getISODate2(MainActivity.instance,date);

		day.setText(s[0]);// day
		month.setText(s[1]);// month
		year.setText(s[2]);// year
	}
	private void setLocation()
	{

		MyLocation loc=MyLocation.loadFromPrefs(Utils.getPrefs(), getResources().getString(R.string.pref_loc_id));
		if(loc==null){

			((TextView)lay.findViewById(R.id.loc)).setText("---");

		}
		else{

			((TextView)lay.findViewById(R.id.loc)).setText(loc.getCountryName()+"-"+loc.getPlaceName());

		}
	}
	

	

	
	
	private void setRemain() 
	{
		
		LOG.e("HomeFragment","setRemain");
		EventTime et=MyPrayerEventManager.getNextPrayer();
		
		if(et==null) {

			// INVISIBLE rather than GONE keeps the layout space, so the rest of the screen does
			// not shift when a prayer time appears.
			lay.findViewById(R.id.nptime).setVisibility(View.INVISIBLE);
			lay.findViewById(R.id.nplabel).setVisibility(View.INVISIBLE);

		}

		else 
		{
			lay.findViewById(R.id.nptime).setVisibility(View.VISIBLE);
			lay.findViewById(R.id.nplabel).setVisibility(View.VISIBLE);
			
			
			int res=0;

			// The prefix chooses a set of string resources by name at run time. With the default
			// "df", the fajr label is looked up as df_fajr and the connecting word as df_in.
			String prefix=Utils.getPrefs().getString(getString(R.string.pref_sura_name_id),"df");
			// prayer codes: 0 fajr, 1 shuruq, 2 dhuhr, 3 asr, 4 maghrib, 5 isha
			switch(et.code){
			case 0:
				res=getResources().getIdentifier(prefix+"_fajr", "string", MainActivity.instance.getPackageName());
				break;
			case 1:
				res=getResources().getIdentifier(prefix+"_shuruq", "string", MainActivity.instance.getPackageName());
				break;
			case 2:
				res=getResources().getIdentifier(prefix+"_dhuhr", "string", MainActivity.instance.getPackageName());
				break;
			case 3:
				res=getResources().getIdentifier(prefix+"_asr", "string", MainActivity.instance.getPackageName());
				break;
			case 4:
				res=getResources().getIdentifier(prefix+"_maghrib", "string", MainActivity.instance.getPackageName());
				break;
			case 5:
				res=getResources().getIdentifier(prefix+"_isha", "string", MainActivity.instance.getPackageName());
				break;

			}
			int in=getResources().getIdentifier(prefix+"_in", "string", MainActivity.instance.getPackageName());

			final TextView tv=((TextView)lay.findViewById(R.id.nptime));
			final TextView tv2=((TextView)lay.findViewById(R.id.nplabel));

			// Label text is the prayer name, a space, the connecting word, and a trailing space.
			final String tt=getString(res)+" "+getString(in)+" ";
			
			// et.time is in seconds. Example: 5430 gives hour 1 and 5430 % 3600 = 1830, then 1830
			// / 60 = 30 minutes, shown as "01:30".
			final int hour=(int)( et.time/3600);
			final int min=(int)((et.time%3600)/60);
			tv2.setText(tt);
			boolean arabicDigits=Utils.getPrefs().getBoolean(getString(R.string.pref_number_id),false);
			if(arabicDigits){
				
			// The span renders the digits with Utils.tf; the first argument is the family name
			// passed to CustomTypefaceSpan.
			CustomTypefaceSpan tfs1=new CustomTypefaceSpan("", Utils.tf);
			
			SpannableStringBuilder text = new SpannableStringBuilder();

			text.append(String.format("%02d:%02d", hour, min));

			// The span covers the five characters of "HH:MM".
			text.setSpan(tfs1, 0, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			tv.setText(text);
			}
			
			else{
				tv.setText(String.format("%02d:%02d", hour, min));
				
				
			}
		

		}





	}
	public void openFB(String facebookId) {
    	try {
            try {
                String facebookScheme = "fb://profile/"+facebookId;
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
                startActivity(facebookIntent);
            } catch (ActivityNotFoundException e) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/profile.php?id="+facebookId));
                startActivity(facebookIntent);
            }
        } catch (Exception e) {
        	Utils.showMsg(R.string.cantperform, Utils.error);
          
        }
    }
    
    public void openTwtr(String twtrName) {
    	try {
            try {
                startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+twtrName)));

                
            } catch (ActivityNotFoundException e) {
            	  startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/"+twtrName)));

               
            }
        } catch (Exception e) {
        	Utils.showMsg(R.string.cantperform, Utils.error);
          
        }
    }
    
    /**
     * Targets a fixed activity class inside the Google+ app and passes the profile as an extra. If
     * that activity is not installed, it falls back to the profile's posts page on the web.
     */
    public void openGPlus(String profile) {
    	 try {
             try {
                 Intent intent = new Intent(Intent.ACTION_VIEW);
                 intent.setClassName("com.google.android.apps.plus", "com.google.android.apps.plus.phone.UrlGatewayActivity");
                 intent.putExtra("customAppUri", profile);
                 startActivity(intent);

                 
             } catch (ActivityNotFoundException e) {
                  startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/"+profile+"/posts")));

             }
         } catch (Exception e) {
         	Utils.showMsg(R.string.cantperform, Utils.error);
       
         }
    }
	
	
	

}
