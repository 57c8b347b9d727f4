/*
 * Turns a weather icon's GIF file name into an Android drawable resource ID sized for one of three
 * display contexts. A static initializer fills a two-level map once: the outer key is the GIF
 * name, and the inner map goes from a context key to a PNG file name. Several GIF names share one
 * inner map, so they resolve to the same artwork. getImageIdForName walks both maps, strips
 * ".png", adds "_2x" when RegConfig.use2xImages is set, and passes the base name to
 * SmudgeAndroidHelper.getResourceForName. It returns 0 on any miss, null input or exception.
 */
package nz.co.valdavio.regionals.util;

import java.util.HashMap;

import nz.co.valdavio.regionals.data.model.RegConfig;

public class WeatherImageManager
{
	/**
	 * These three strings are the only keys put into each inner map, so the type a caller passes
	 * must equal one of them or the lookup yields 0.
	 */
	public static String NAVIGATION_BAR = "navigationBar";
	public static String FORECAST = "forecast";
	public static String OBSERVATION = "observation";	
	
	/**
	 * Several GIF names point at the very same inner map instance, so a change to one group's
	 * inner map would show up for every name in that group.
	 */
	private static HashMap<String, HashMap<String, String>> imageMap = new HashMap<String, HashMap<String, String>>(); 
	/**
	 * Runs once when the class loads, so the maps are complete before any call to
	 * getImageIdForName.
	 */
	static
	{
		// A fresh map is assigned before each group, so groups never share an inner map. The names
		// added after that assignment all share it.
		HashMap<String, String> tempMap;
		
		//Type 1
		tempMap = new HashMap<String,String>();
		// File names follow weather_<group>_<size>.png, with 90x44 for the navigation bar, 80x80
		// for a forecast and 140x140 for an observation.
		tempMap.put(NAVIGATION_BAR, "weather_1_90x44.png"); 
		tempMap.put(FORECAST, "weather_1_80x80.png");
		tempMap.put(OBSERVATION, "weather_1_140x140.png");
		imageMap.put("clearing_shower.gif", tempMap);
		imageMap.put("late_shower.gif", tempMap);
		imageMap.put("possible_shower.gif", tempMap);
		imageMap.put("rain_clearing.gif", tempMap);
		// Keys are matched exactly, so an incoming name must carry this space and the ".gif"
		// suffix to hit this group.
		imageMap.put("showers easing.gif", tempMap);
		
		//Type 2
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_2_90x44.png"); 
		tempMap.put(FORECAST, "weather_2_80x80.png");
		tempMap.put(OBSERVATION, "weather_2_140x140.png");
		imageMap.put("cloudy.gif", tempMap);
		imageMap.put("overcast.gif", tempMap);

		//Type 3
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_3_90x44.png"); 
		tempMap.put(FORECAST, "weather_3_80x80.png");
		tempMap.put(OBSERVATION, "weather_3_140x140.png");
		imageMap.put("cloud_and_wind_increasing.gif", tempMap);
		
		//Type 4
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_4_90x44.png"); 
		tempMap.put(FORECAST, "weather_4_80x80.png");
		tempMap.put(OBSERVATION, "weather_4_140x140.png");
		imageMap.put("cloud_increasing.gif", tempMap);
		imageMap.put("mostly_cloudy.gif", tempMap);
		
		//Type 5
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_5_90x44.png"); 
		tempMap.put(FORECAST, "weather_5_80x80.png");
		tempMap.put(OBSERVATION, "weather_5_140x140.png");
		imageMap.put("drizzle.gif", tempMap);
		imageMap.put("drizzle_clearing.gif", tempMap);
		imageMap.put("heavy_rain.gif", tempMap);
		imageMap.put("heavy_showers.gif", tempMap);
		imageMap.put("rain.gif", tempMap);
		imageMap.put("rain_developing.gif", tempMap);
		imageMap.put("showers.gif", tempMap);
		imageMap.put("showers_increasing.gif", tempMap);
		
		//Type 6
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_6_90x44.png"); 
		tempMap.put(FORECAST, "weather_6_80x80.png");
		tempMap.put(OBSERVATION, "weather_6_140x140.png");
		imageMap.put("fog_then_sunny.gif", tempMap);
		imageMap.put("hazy.gif", tempMap);
		
		//Type 7
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_7_90x44.png"); 
		tempMap.put(FORECAST, "weather_7_80x80.png");
		tempMap.put(OBSERVATION, "weather_7_140x140.png");
		imageMap.put("frost_then_sunny.gif", tempMap);
		
		//Type 8
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_8_90x44.png"); 
		tempMap.put(FORECAST, "weather_8_80x80.png");
		tempMap.put(OBSERVATION, "weather_8_140x140.png");
		imageMap.put("mostly_sunny.gif", tempMap);
		imageMap.put("increasing_sunshine.gif", tempMap);
		
		//Type 9
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_9_90x44.png"); 
		tempMap.put(FORECAST, "weather_9_80x80.png");
		tempMap.put(OBSERVATION, "weather_9_140x140.png");
		imageMap.put("sunny.gif", tempMap);
		
		//Type 10
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_10_90x44.png"); 
		tempMap.put(FORECAST, "weather_10_80x80.png");
		tempMap.put(OBSERVATION, "weather_10_140x140.png");
		imageMap.put("rain_and_snow.gif", tempMap);
		imageMap.put("rain_tending_to_snow.gif", tempMap);
		imageMap.put("snow_tending_to_rain.gif", tempMap);
		
		//Type 11
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_11_90x44.png"); 
		tempMap.put(FORECAST, "weather_11_80x80.png");
		tempMap.put(OBSERVATION, "weather_11_140x140.png");
		imageMap.put("snow.gif", tempMap);
		imageMap.put("snow_developing.gif", tempMap);
		imageMap.put("snow_showers.gif", tempMap);
	
		//Type 12
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_12_90x44.png"); 
		tempMap.put(FORECAST, "weather_12_80x80.png");
		tempMap.put(OBSERVATION, "weather_12_140x140.png");
		imageMap.put("late_thunder.gif", tempMap);
		imageMap.put("possible_thunderstorm.gif", tempMap);
		imageMap.put("thunderstorms_clearing.gif", tempMap);
		
		//Type 13
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_13_90x44.png"); 
		tempMap.put(FORECAST, "weather_13_80x80.png");
		tempMap.put(OBSERVATION, "weather_13_140x140.png");
		imageMap.put("thunderstorms.gif", tempMap);

		//Type 14
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_14_90x44.png"); 
		tempMap.put(FORECAST, "weather_14_80x80.png");
		tempMap.put(OBSERVATION, "weather_14_140x140.png");
		imageMap.put("snowfalls_clearing.gif", tempMap);
		
		//Type 15
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_15_90x44.png"); 
		tempMap.put(FORECAST, "weather_15_80x80.png");
		tempMap.put(OBSERVATION, "weather_15_140x140.png");
		imageMap.put("windy_with_rain.gif", tempMap);
		imageMap.put("windy_with_showers.gif", tempMap);
		imageMap.put("wind_and_showers_easing.gif", tempMap);
	
		//Type 16
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_16_90x44.png"); 
		tempMap.put(FORECAST, "weather_16_80x80.png");
		tempMap.put(OBSERVATION, "weather_16_140x140.png");
		imageMap.put("windy_with_snow.gif", tempMap);	
		
		//Type 17
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_17_90x44.png"); 
		tempMap.put(FORECAST, "weather_17_80x80.png");
		tempMap.put(OBSERVATION, "weather_17_140x140.png");
		imageMap.put("wind_and_rain_increasing.gif", tempMap);	
		
		//Type 18
		tempMap = new HashMap<String,String>();
		tempMap.put(NAVIGATION_BAR, "weather_18_90x44.png"); 
		tempMap.put(FORECAST, "weather_18_80x80.png");
		tempMap.put(OBSERVATION, "weather_18_140x140.png");
		imageMap.put("windy.gif", tempMap);	
	}
	
	/**
	 * Example: ("cloudy.gif", FORECAST) finds "weather_2_80x80.png", which is trimmed to
	 * "weather_2_80x80" and, with 2x images on, becomes "weather_2_80x80_2x" before the resource
	 * lookup.
	 */
	public static int getImageIdForName(String imageName, String type)
	{
		// Stays 0 unless every step below succeeds, so 0 is the sole "not found" signal callers
		// get.
		int imageID = 0;
		try
		{
			if(imageName != null && type != null && imageMap != null)
			{
				//get map for image
				HashMap<String, String> typeMap = imageMap.get(imageName);
				if(typeMap != null)
				{
					//get image name for type
					String pureImageName = typeMap.get(type);
					// A value without ".png" is skipped, and the ID stays 0.
					if(pureImageName != null && pureImageName.contains(".png"))
					{
						// Cuts at the first ".png", because resource names are looked up without
						// their file extension.
						pureImageName = pureImageName.substring(0, pureImageName.indexOf(".png"));
						
						// The flag is read on every call, so a change takes effect on the next
						// lookup.
						if (RegConfig.use2xImages)
						{
							pureImageName += "_2x";
						}
						
						imageID = SmudgeAndroidHelper.getResourceForName(pureImageName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The exception is printed and swallowed, so the caller just receives 0.
			e.printStackTrace();
		}
		
		return imageID;
	}
}
