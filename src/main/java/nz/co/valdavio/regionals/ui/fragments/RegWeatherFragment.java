/*
 * Shows today's weather and a forecast for up to three following days in a panel that starts
 * hidden. onCreateView binds the views and hides the panel. setup() must then be called while the
 * fragment is attached to an activity. It registers for weather-update notifications, renders any
 * weather already held by RegManager and asks the application to refresh. Each notification
 * re-reads the latest weather: empty data triggers another refresh while fewer than three attempts
 * have been made, otherwise the fields are filled. onDestroy removes the observer.
 */
package nz.co.valdavio.regionals.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.Strings;
import nz.co.valdavio.regionals.util.WeatherImageManager;

public class RegWeatherFragment extends Fragment implements SmudgeAndroidNotificationCenter.NotificationCenterObserver
{
	// Components
	private LinearLayout           mMainView; 

	/**
	 * Today's summary: current temperature, minimum, maximum and rain chance, all taken from days
	 * index 0 except the current temperature.
	 */
	private TextView               mTxtTodaysTemperature, mTxtTodaysMin, mTxtTodaysMax, mTxtTodaysRain;
	private TextView               mTxtDay1Day, mTxtDay1Rain, mTxtDay1Temp;
	private TextView               mTxtDay2Day, mTxtDay2Rain, mTxtDay2Temp;
	private TextView               mTxtDay3Day, mTxtDay3Rain, mTxtDay3Temp;

	private ImageView              mImgTodaysImage, mImgDay1Image, mImgDay2Image, mImgDay3Image;

	// State / Setup
	private int                    weatherAttempts;
	
	// -------------------------------------------------------------------------------------
	// ---- LIFE CYCLE
	// -------------------------------------------------------------------------------------
	
	@Override
	public void onDestroy()
	{
		// Unregisters so later notifications no longer reach this fragment; the callback's
		// updateWeather dereferences getActivity(), which is null once detached.
		SmudgeAndroidNotificationCenter.removeObserver(this);

		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // Each new view gets a fresh retry budget for the empty-weather retries in setup's
        // callback.
        weatherAttempts = 0;
		// Inflated with no parent, so the layout parameters on the XML root are not applied; the
		// fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.reg_weather_fragment, null);

		// Main Layout
		mMainView = (LinearLayout) view.findViewById(R.id.mainView);
		// The empty listener makes the panel clickable, so taps on it are consumed rather than
		// reaching views behind it.
		mMainView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
			}
		});
		
		// Title, Icon
		mImgTodaysImage    = (ImageView) view.findViewById(R.id.todaysWeatherImage);

		mTxtTodaysTemperature = (TextView) view.findViewById(R.id.todaysTemperature);
		mTxtTodaysMin         = (TextView) view.findViewById(R.id.todaysMin);
		mTxtTodaysMax         = (TextView) view.findViewById(R.id.todaysMax);
		mTxtTodaysRain        = (TextView) view.findViewById(R.id.todaysRain);
		
		// Rows 1 to 3 show forecast days at list indexes 1 to 3.
		mTxtDay1Day           = (TextView) view.findViewById(R.id.day1Text);
		mTxtDay1Temp          = (TextView) view.findViewById(R.id.day1Temperature);
		mTxtDay1Rain          = (TextView) view.findViewById(R.id.day1Rain);
		mImgDay1Image         = (ImageView) view.findViewById(R.id.day1Image);
		
		mTxtDay2Day           = (TextView) view.findViewById(R.id.day2Text);
		mTxtDay2Temp          = (TextView) view.findViewById(R.id.day2Temperature);
		mTxtDay2Rain          = (TextView) view.findViewById(R.id.day2Rain);
		mImgDay2Image         = (ImageView) view.findViewById(R.id.day2Image);
		
		mTxtDay3Day           = (TextView) view.findViewById(R.id.day3Text);
		mTxtDay3Temp          = (TextView) view.findViewById(R.id.day3Temperature);
		mTxtDay3Rain          = (TextView) view.findViewById(R.id.day3Rain);
		mImgDay3Image         = (ImageView) view.findViewById(R.id.day3Image);
	
		// Setup (initial)
		hide();
		
		// Return
		return view;
	}
	
	// -------------------------------------------------------------------------------------
	// ---- SETUP
	// -------------------------------------------------------------------------------------

	public void setup()
	{
		// Notifications
		SmudgeAndroidNotificationCenter.MethodToRun weatherMethod = new SmudgeAndroidNotificationCenter.MethodToRun()
		{
			// The notification payload is ignored; the current weather is always re-read from
			// RegManager.
			public void run(String notificationName, Object notificationData)
			{
				RegAPIManager.WeatherObject thisWeather = RegManager.getLatestWeather();
				if (thisWeather == null ||
				    thisWeather.days == null ||
				    thisWeather.days.size() == 0) 
				{
					// Counter trace from setup with no data: this call makes it 1, setup's own
					// updateWeather makes it 2, the next empty notification makes it 3, and later
					// empty notifications stop retrying.
					if (weatherAttempts < 3)
						updateWeather();
				}
				else
				{
					fillInFields(thisWeather);						
				}
			}
		};
		// Registered before the refresh below is requested, so the update notification it leads to
		// is not missed.
		SmudgeAndroidNotificationCenter.addObserver(this, RegManager.WEATHER_UPDATE_NOTIFICATION, weatherMethod);

		// Check for status
		weatherMethod.run(RegManager.WEATHER_UPDATE_NOTIFICATION, null);
		
		// And update manager
		updateWeather();
	}


	
	// -------------------------------------------------------------------------------------
	// ---- UPDATE VIEW
	// -------------------------------------------------------------------------------------

	private void fillInFields(RegAPIManager.WeatherObject weather)
	{
		// A notification can arrive after the fragment has left its activity; getString and the
		// views need it attached.
		if (weather != null &&
			    !isDetached() && 
				isAdded() &&
				getActivity() != null)
		{
		    // An empty or null current temperature leaves the previous text unchanged.
		    if (weather.currentTemp != null && 
                !weather.currentTemp.equals("") &&
                mTxtTodaysTemperature != null) 
            {
                  mTxtTodaysTemperature.setText(Strings.nullToEmpty(weather.currentTemp) + this.getString(R.string.degrees) + "C");
            }
			// Non-empty days is guaranteed by the caller's check, so index 0 (today) exists.
			RegAPIManager.WeatherDay todayWeather = weather.days.get(0);
			// A failed image lookup is swallowed and the previous image stays.
			try {
			  if (todayWeather.imageName != null) {
			      mImgTodaysImage.setImageResource(WeatherImageManager.getImageIdForName(todayWeather.imageName, WeatherImageManager.FORECAST));
			  }
			} catch (Exception e) {
			}
			// Min and max get the degrees string without "C"; rain reads like "40% Chance of
			// rain".
			mTxtTodaysMin.setText(Strings.nullToEmpty(todayWeather.min) + this.getString(R.string.degrees));
			mTxtTodaysMax.setText(Strings.nullToEmpty(todayWeather.max) + this.getString(R.string.degrees));
			mTxtTodaysRain.setText(Strings.nullToEmpty(todayWeather.precipitationChance) + "% Chance of rain");
			// Each forecast day has its own try block, so an exception (for example a null
			// dayName) skips only the rest of that day and the later days still render.
			try {
  			    if (weather.days.size() > 1) {
    				RegAPIManager.WeatherDay day1Weather  = weather.days.get(1);
    				// Abbreviates to at most three characters: "Wednesday" becomes "Wed", "Mo"
    				// stays "Mo".
    				mTxtDay1Day.setText(Strings.nullToEmpty( day1Weather.dayName.substring(0, day1Weather.dayName.length() >= 3 ? 3 : day1Weather.dayName.length()) ));
    				mTxtDay1Rain.setText(Strings.nullToEmpty(day1Weather.precipitationChance) + "%");
    				mTxtDay1Temp.setText(Strings.nullToEmpty(day1Weather.max) + this.getString(R.string.degrees) + "C");
    				mImgDay1Image.setImageResource(WeatherImageManager.getImageIdForName(day1Weather.imageName, WeatherImageManager.FORECAST));
    			}
			} catch (Exception e) {
			}

			try {
			    if (weather.days.size() > 2) {
			        RegAPIManager.WeatherDay day2Weather  = weather.days.get(2);
			        mTxtDay2Day.setText(Strings.nullToEmpty( day2Weather.dayName.substring(0, day2Weather.dayName.length() >= 3 ? 3 : day2Weather.dayName.length()) ));
			        mTxtDay2Rain.setText(Strings.nullToEmpty(day2Weather.precipitationChance) + "%");
			        mTxtDay2Temp.setText(Strings.nullToEmpty(day2Weather.max) + this.getString(R.string.degrees) + "C");
			        mImgDay2Image.setImageResource(WeatherImageManager.getImageIdForName(day2Weather.imageName, WeatherImageManager.FORECAST));
			    }
            } catch (Exception e) {
            }

            try {
                if (weather.days.size() > 3) {
                    RegAPIManager.WeatherDay day3Weather  = weather.days.get(3);
                    // Same three-character clamp as the earlier rows, with the condition written
                    // the other way round.
                    mTxtDay3Day.setText(Strings.nullToEmpty( day3Weather.dayName.substring(0, day3Weather.dayName.length() < 3 ? day3Weather.dayName.length() : 3) ));
                    mTxtDay3Rain.setText(Strings.nullToEmpty(day3Weather.precipitationChance) + "%");
                    mTxtDay3Temp.setText(Strings.nullToEmpty(day3Weather.max) + this.getString(R.string.degrees) + "C");
                    mImgDay3Image.setImageResource(WeatherImageManager.getImageIdForName(day3Weather.imageName, WeatherImageManager.FORECAST));
                }
            } catch (Exception e) {
            }		    
			
		}
	}
	
	
	// -------------------------------------------------------------------------------------
	// ---- UPDATE MANAGER
	// -------------------------------------------------------------------------------------

	private void updateWeather()
	{
		// Increment the attempts
		weatherAttempts++;
		
		// Check for weather update (app)
		RegApplication application = (RegApplication) getActivity().getApplication();
		// getActivity() must be non-null here, so this may only run while attached.
		application.updateWeather();
	}
		
	// -------------------------------------------------------------------------------------
	// ---- VISIBILITY
	// -------------------------------------------------------------------------------------

	public void show()
	{
		// mMainView is null until onCreateView has run, so show, hide and isShowing fail before
		// that.
		mMainView.setVisibility(View.VISIBLE);
	}
	
	public void hide()
	{
		// GONE, not INVISIBLE, so the hidden panel takes no layout space.
		mMainView.setVisibility(View.GONE);
	}
		
	public boolean isShowing()
	{
		return (mMainView.getVisibility() == View.VISIBLE);
	}
}
