/*
 * Static helpers for the dialer: array and string utilities, checks for and call launches through
 * Viber and Skype using intents, dp-to-pixel conversion, sending the user to the home screen, and
 * classifying a phone number with libphonenumber. The call launchers turn a missing target
 * activity into a short toast rather than an exception.
 */
package me.dialer.DialerOne.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.Locale;

public final class Utils {

	/**
	 * Returns a new array holding all of first followed by all of second; neither input is
	 * changed. Lengths 2 and 3 give 5 elements, with second starting at index 2.
	 */
	public static String[] combine(String[] first, String[] second) {
		String[] output = new String[first.length + second.length];
		System.arraycopy(first, 0, output, 0, first.length);
		System.arraycopy(second, 0, output, first.length, second.length);
		return output;	
	}
	
	/**
	 * Returns def when s is null, empty or the literal text "null", and s otherwise; for example
	 * nvl("null", "x") and nvl("", "x") both give "x".
	 */
	public static String nvl(String s, String def) {
		if (TextUtils.isEmpty(s) || "null".equals(s)) return def;
		else return s;
	}
	

	public static boolean isViberInstalled(Context context) {
		try {
		    // getApplicationInfo throws NameNotFoundException when no such package is installed,
		    // so the catch maps absence to false.
		    context.getPackageManager().getApplicationInfo("com.viber.voip", 0);
		    return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static boolean isSkypeInstalled(Context context)
	{
	    Intent filterSkypeIntent = new Intent(Intent.ACTION_VIEW);
	    // Skype counts as present when any activity resolves a VIEW intent for a skype: URI;
	    // MATCH_DEFAULT_ONLY keeps only activities that accept default-category intents.
	    filterSkypeIntent.setData(Uri.parse("skype:+100500"));
	    List<ResolveInfo> rList = context.getPackageManager().queryIntentActivities(filterSkypeIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
	    return rList.size() > 0;
	}
	    
	public static void callViaViber(Context context, String number, long contact_id) {
		Intent viber = new Intent("com.viber.voip.action.CALL", Uri.fromParts("tel", number, null));
		viber.putExtra("contact_id", contact_id);
        // NEW_TASK is required when the context is not an Activity, since Android refuses to start
        // activities from such contexts without it.
        viber.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
	    try { 
	    	context.startActivity(viber);
	    } catch(ActivityNotFoundException e){
	        Toast.makeText(context, "Viber not installed", Toast.LENGTH_SHORT).show();
	    }
	}
	
	public static void callViaSkype(Context context, String number) {
		Intent sky = new Intent(Intent.ACTION_CALL);
		// The number is appended to the skype: scheme as given, with no encoding.
		sky.setData(Uri.parse("skype:" + number));
		sky.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			context.startActivity(sky);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Skype not installed", Toast.LENGTH_SHORT).show();
		}
	}
	
	public static int convertDipToPix(Context context, int dip) {
		// applyDimension returns a float and the cast truncates: 10 dip at density 1.5 gives 15,
		// while at density 1.33 it gives 13.3, which becomes 13.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
			dip, context.getResources().getDisplayMetrics());
	}
	
	public static void pressHomeButton(Context context) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	public static PhoneNumberUtil.PhoneNumberType getPhoneNumberType(String phone) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PhoneNumberUtil.PhoneNumberType type = null;
		try {
		    // Numbers without a leading plus are read as local to the default locale's country; on
		    // a parse failure type stays null and null is returned.
		    Phonenumber.PhoneNumber pNumber = phoneUtil.parse(phone, Locale.getDefault().getCountry());
		    type = phoneUtil.getNumberType(pNumber);
		} catch (NumberParseException e) {
		}
        
        return type;
	}
	
	/**     
	 * Compares two objects for equality, where either one or both objects
	 * may be null.
	 */
	public static boolean equal(Object o1, Object o2) {
		return (o1 == o2) || (o1 != null && o1.equals(o2));
	}
	
	/**
	 * Rejects null or empty input and the exact texts "-1", "-2", "-3" and "null"; any other value
	 * is treated as callable.
	 */
	public static boolean canPlaceCallsTo(CharSequence number) {
		return !TextUtils.isEmpty(number) && !number.equals("-1") && !number.equals("-2") && 
				!number.equals("-3") && !number.equals("null");
	}
}
