/*
 * Static helpers for hex conversion, buffer wiping, currency lookup and formatting, dumping intent
 * extras, random ids, SHA-256 hashing and a sleep that ignores interruption. startHashString
 * passes its digest to the lowercase hex encoder, and the currency formatter depends on the
 * numeric-code lookup, which throws for unknown codes.
 */
package com.velderia.cellfie.entry.util;

import android.content.Intent;
import android.os.BaseBundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class Utils {

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Emits lowercase hex, two characters per byte, and returns null for null or empty input. For
	 * example, byte -1 masks to 255, which gives "0ff", and the last two characters "ff" are kept.
	 */
	public static String byteArrayToHexString(byte[] b) {
		if(b != null && b.length != 0) {
			StringBuilder sb = new StringBuilder(b.length * 2);

			for(int i = 0; i < b.length; ++i) {
				String s = "0" + Integer.toHexString(b[i] & 255);
				s = s.substring(s.length() - 2);
				sb.append(s);
			}

			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Emits uppercase hex from the table; empty input gives "" and null throws
	 * NullPointerException. For example, 0xAB splits into index 10 ('A') and index 11 ('B').
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];

		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static void clearBuffer(byte[] buff) {
		if(buff != null) {
			if(buff.length > 0) {
				// After the three passes the buffer is left all zeros.
				Arrays.fill(buff, (byte)0);
				Arrays.fill(buff, (byte)-1);
				Arrays.fill(buff, (byte)0);
			}
		}
	}

	public static byte[] convertStringBuilderToByteArray(StringBuilder s) {
		byte[] val = new byte[0];
		if(s != null && s.length() != 0) {
			val = new byte[s.length()];

			for(int i = 0; i < val.length; ++i) {
				// Keeps only the low 8 bits of each char, so ASCII is unchanged and a char such as
				// U+D55C becomes 0x5C; null or empty input returns null.
				val[i] = (byte)s.charAt(i);
			}

			return val;
		} else {
			return null;
		}
	}

	public static Currency getCurrencyInstance(final int code) {
		final Set<Currency> availableCurrencies = Currency.getAvailableCurrencies();
		for(final Currency currency : availableCurrencies) {
			// Scans linearly for the ISO 4217 numeric code, so 840 finds USD.
			if(currency.getNumericCode() == code) {
				return currency;
			}
		}
		throw new IllegalArgumentException("Currency with number code " + code + " not found.");
	}

	public static byte[] hexStringToByteArray(String s) {
		if(s == null || s.isEmpty())
			return null;

		// A trailing odd character is dropped, so "0aF" gives the single byte 0x0a; a non-hex pair
		// throws NumberFormatException.
		int len = s.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	public static String printIntentLog(Intent intent) {
		String val = "";
		if(intent != null) {
			BaseBundle bundle = intent.getExtras();
			if(bundle != null) {
				Iterator<String> key = bundle.keySet().iterator();

				while(key.hasNext()) {
					String keyname = key.next();
					Object value = bundle.get(keyname);
					val = val + "<" + keyname + ":" + value + ">";
				}

			}
		}

		return val;
	}

	public static String setDeviceID() {
		String val = UUID.randomUUID().toString();
		val = val.replace("-", "");
		return val;
	}

	public static NumberFormat setNumberFormatCurrency(int amountCode) {
		final Currency currency = Utils.getCurrencyInstance(amountCode);
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.KOREA);
		currencyFormat.setCurrency(currency);
		// The digit count follows the currency's default, for example 2 for USD, so
		// transAmountValue divides by the matching power of ten.
		currencyFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
		currencyFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		return currencyFormat;
	}

	public static void sleep(final long ms) {
		try {
			// Any exception, including an interrupt, is swallowed, so the call may return early
			// with no sign of it.
			Thread.sleep(ms);
		} catch (final Exception e) {}
	}

	public static String startHashString(final String msg) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] rawData = digest.digest(msg.getBytes(StandardCharsets.UTF_8));
			return byteArrayToHexString(rawData);
		} catch(final Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static double transAmountValue(final long amount, final NumberFormat fmt) {
		// Turns minor units into a decimal amount: 12345 with 2 fraction digits gives 123.45, and
		// with 0 digits gives 12345.0.
		return amount / Math.pow(10, fmt.getMaximumFractionDigits());
	}
}
