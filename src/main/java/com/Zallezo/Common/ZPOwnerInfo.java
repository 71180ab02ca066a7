package com.Zallezo.Common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static lookups of owner details from device accounts and telephony. Nothing is cached, so every
 * call queries the system again.
 */
public class ZPOwnerInfo {

	/**
	 * Attempts to get the phone number linked to a WhatsApp account in the system.
	 * @return A string with the user's phone number, or <code>null</code> if none is found.
	 */
	protected static String getWhatsAppAccountPhoneNumber() {
		try {
			// Try to get phone account from WhatsApp
			// NOTE: Assuming the account name for WhatsApp is the phone number
			AccountManager accountManager = AccountManager.get(ZPApplication.getContext());
			Account[] accounts = accountManager.getAccountsByType("com.whatsapp");

			if (accounts == null) return null;

			// Returns the first account name that passes ZPUtils.isPhoneNumber. Any exception
			// gives null.
			for( Account user : accounts) {
				if(user != null && user.name != null && ZPUtils.isPhoneNumber(user.name)) {
					return user.name;
				}
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * Determines if the device has any registered email account.
	 * @return <code>true</code> if there's at least one email account registered to the device, <code>false</code> otherwise.
	 */
	@SuppressWarnings("unused")
	public static boolean hasDeviceRegisteredEmails() {
		// Relies on getDeviceRegisteredEmails returning null, never an empty list, when nothing is
		// found.
		return  ZPOwnerInfo.getDeviceRegisteredEmails() != null &&
				!ZPOwnerInfo.getDeviceRegisteredEmails().isEmpty();
	}

	/**
	 * Returns the number of emails registered in the device.
	 * @return The number of emails registered in the device, <code>0</code> if there's none.
	 */
	@SuppressWarnings("unused")
	public static int getDeviceRegisteredEmailsCount() {
		List<String> emails = ZPOwnerInfo.getDeviceRegisteredEmails();
		return emails != null ? emails.size() : 0;
	}

	/**
	 * Returns all registered emails in the device. Use account manager to fetch emails.
	 * @return A list of emails registered in the device, <code>null</code> if none is found.
	 */
	@SuppressWarnings("ConstantConditions")
	public static List<String> getDeviceRegisteredEmails() {

		try {

			AccountManager accountManager = AccountManager.get(ZPApplication.getContext());
	        Account[] accounts = accountManager.getAccounts();

	        List<String> emails = new ArrayList<>();

	        for (Account users : accounts) {
	        	String name = users.name;

	        	if (ZPUtils.isEmail(name)) {
	        		// Accounts of different types can share a name, so only the first occurrence
	        		// is kept, in account manager order. Names that differ only in case are both
	        		// kept.
	        		boolean add = !emails.contains(name);

	        		if (add) {
	        			emails.add(name);
					}
	        	}
	        }

	        // Never returns an empty list. Null means none were found, and any exception also
	        // gives null.
	        return !emails.isEmpty() ? emails : null;
	        
		} catch (Exception e) {
			return null;
		}
	}

	//NOTE: execute isDeviceRegisteredEmail after evaluating if email is valid format
	/**
	 * Determines if the provided email string is registered with the device.
	 * IMPORTANT NOTE: this check is case sensitive!
	 * @param email The email to be checked.
	 * @return <code>true</code> if the email is registered with the device, <code>false</code> otherwise.
	 */
	@SuppressWarnings("ConstantConditions")
	public static boolean isDeviceRegisteredEmail(String email) {
		List<String> emails = getDeviceRegisteredEmails();
		// List.contains uses equals, so the match is case sensitive.
		return emails != null && emails.contains(email);
	}

	/**
	 * Returns the first registered email from the device.
	 * @return A string with the email address, <code>null</code> if there's none.
	 */
	public static String getOneDeviceRegisteredEmail() {
		List<String> emails = getDeviceRegisteredEmails();
		return emails != null && !emails.isEmpty() ? emails.get(0) : null;
	}

	/**
	 * Returns the current user phone number without the international properties like country code etc.
	 * @return A string with the phone number wihtout country code, or <code>null</code> if none is found.
	 */
	@SuppressWarnings("unused")
	public static String getPhoneNumberWithoutPrefix() {
		String phoneNumber = ZPOwnerInfo.getPhoneNumberWithPrefix();
		String countryCode = getCountryCode();

		if (phoneNumber != null && countryCode != null) {
			String prefix = ZPUtils.CountryInfo.get(ZPApplication.getContext(), 1, 0, countryCode);
			if (prefix != null && !TextUtils.isEmpty(prefix)) {
				// The leading "+" is removed before matching. For example, prefix "+12" and number
				// "12345678" give "345678".
				if (prefix.startsWith("+")) {
					prefix = prefix.substring(1);
				}

				if (!TextUtils.isEmpty(prefix) && phoneNumber.startsWith(prefix)) {
					return phoneNumber.substring(prefix.length());
				}
			}
		}
		// Null if the number or country is unknown, the prefix lookup is empty, or the number does
		// not start with the prefix.
		return null;
	}

	/**
	 * Returns the current user phone number with the international properties like country code etc.
	 * @return A string with the phone number, or <code>null</code> if none is found.
	 */
	public static String getPhoneNumberWithPrefix() {

		// The account-derived number is tried first. The fallback currently always returns null.
		String phoneNumber = getWhatsAppAccountPhoneNumber();
		if (phoneNumber != null) {
			return phoneNumber;
		}

		phoneNumber = getFallbackPhoneNumber();
		if (phoneNumber != null) {
			return phoneNumber;
		} else {
			return null;
		}
	}

	/**
	 * Returns the current "name" of the user owner.
	 * @return Currently always an empty string.
	 */
	@SuppressWarnings("unused")
	public static String getDisplayName() {
		return "";
	}

	/**
	 * Gets the country code the owner is based in.
	 * @return A string with the country code.
	 */
	@SuppressWarnings("unused")
	public static String getCountryCode() { return resolveCountryCode(); }

	/**
	 * Gets the country ISO code for the user SIM.
	 * @return A string with the country ISO code for SIM.
	 */
	protected static String getSimCountryIso() {
		TelephonyManager telephonyManager = ((TelephonyManager) ZPApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null) {
			// Uppercased so the SIM value has the same form as the default code, e.g. "in" becomes
			// "IN".
			return telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
		}

		return null;
	}

	/**
	 * Resolves the user's country code from the SIM country first, then the default value.
	 * @return The SIM country code, or the default country code if the SIM one is unavailable.
	 */
	protected static String resolveCountryCode() {

		String countryCode = getSimCountryIso();
		// With no SIM country available the value is empty, so the default code is used.
		if (countryCode == null || TextUtils.isEmpty(countryCode)) {
			countryCode = getDefaultCountryCode();
		}

		return countryCode;
	}

	/**
	 * Fallback source for the phone number; currently none.
	 * @return Always <code>null</code>.
	 */
	@SuppressWarnings("SameReturnValue")
	protected static String getFallbackPhoneNumber() {
		return null;
	}

	/**
	 * Default country code used when the SIM country is unavailable.
	 * @return The default country code to be used.
	 */
	protected static String getDefaultCountryCode() {
		return "IN";
	}
}
