/*
 * Maps an integer network type code to a short generation label for display.
 */
package com.calrilin.core.util;

public class NetworkUtils
{
	public static String getHumanReadableNetworkType(int type)
	{
		// Any code not matched below, such as 0 or 16, keeps this default.
		String typeString = "Unknown";
		
		switch(type)
		{
			case 1:
			case 2:
			case 4:
			case 7:
			case 11:
				typeString = "2G";
				break;
			
			case 3:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
				typeString = "3G";
				break;
				
			case 13:
				typeString = "4G";
				break;
		}
		
		return typeString;

	}
}
