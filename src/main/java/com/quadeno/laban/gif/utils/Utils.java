/*
 * String helpers for display and search: compact number formatting with k/m/b/t suffixes,
 * whitespace word splitting, accent stripping, replacing characters outside a letter-and-digit
 * whitelist, and a SpannableString that bolds and colors each keyword occurrence. boldKeyWord
 * chains the splitting and accent-stripping helpers so its matching ignores case and accents.
 */
package com.quadeno.laban.gif.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.text.DecimalFormat;
import java.util.Locale;

public class Utils {
	/**
	 * Negated character class: any character that is not one of the listed plain or accented
	 * letters or digits matches, so removeSpecialCharacter turns it into a space.
	 */
	private static final String sSpecialCharacters="[^AÄÁÀẠẢÃĂẮẰẲẶẴÂẤẦẨẬẪÄÆBCÇDĐEÈÉẼẺẸÊỀẾỂỄỆËFGHIÍÌỊỈĨÎÏJKLMNOÒỎÓỌÕÔỒỘỐỔỖƠỜỚỞỢỠŒPQRSTUÙÚỦỤŨƯỬỪỨỰỮÛÜVWXYÝỲỸỴỶŸZaáàạảãăắằẳặẵâấầẩậẫäæbcçdđeèéẽẻẹêềếểễệëfghiíìịỉĩîïjklmnoòỏóọõôồộốổỗơờớởợỡœpqrstuùúủụũưửừứựữûüvwxyýỳỹỵỷÿz0123456789]";

	public static String formatValue(long value) {
		if (value <= 0) return "0";
		if (value < 1000) return String.valueOf(value);
		final String suffixes = " kmbt";
		final int power = (int) StrictMath.log10(value);
		// power/3 picks the thousands group: 123456 has power 5, divides by 10^3 to 123.456,
		// formats as "123.5" plus 'k'; "123.5k" exceeds 4 characters so the separator and its
		// digits are stripped, giving "123k", while 1500 stays "1.5k".
		final double result = value / Math.pow(10, power / 3 * 3);
		final String formatValue = new DecimalFormat("#,###.#").format(result);
		final char suffix = suffixes.charAt(power / 3);
		String formattedAmount = formatValue + suffix;
		if (formattedAmount.length() > 4) {
			formattedAmount = formattedAmount.replaceAll("[.,][0-9]+", "");
		}
		return formattedAmount;
	}

	public static String[] getWordsInString(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		// Collapsing whitespace runs first keeps split from producing empty words between them,
		// though leading whitespace still gives an empty first element.
		text = text.replaceAll("\\s+", " ");
		return text.split(" ");
	}

	/**
	 * Same vowel mapping as SearchHistory.getStringWithoutAccent, but static; null or empty input
	 * comes back unchanged.
	 */
	public static String getStringWithoutAccent(String str) {
		String strResult = str;
		if (!TextUtils.isEmpty(str)) {
			strResult = strResult.replaceAll("[áàảãạăằẳẵắặâầẩẫấậ]", "a");
			strResult = strResult.replaceAll("[đ]", "d");
			strResult = strResult.replaceAll("[èẻẽéẹêềểễếệ]", "e");
			strResult = strResult.replaceAll("[ìỉĩíị]", "i");
			strResult = strResult.replaceAll("[òỏõóọôồổỗốộơờởỡớợ]", "o");
			strResult = strResult.replaceAll("[ỳỷỹýỵ]", "y");
			strResult = strResult.replaceAll("[ùủũúụưừửữứự]", "u");
		}
		return strResult;
	}

	public static String removeSpecialCharacter(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		key = key.replaceAll(sSpecialCharacters, " ");
		return key;
	}

	public static SpannableString boldKeyWord(Context context, String keyWord, String textToStyled) {
		SpannableString spanText = new SpannableString(textToStyled);
		if (TextUtils.isEmpty(keyWord) || TextUtils.isEmpty(textToStyled)) {
			return spanText;
		}
		String[] splittedStrs = getWordsInString(getStringWithoutAccent(keyWord).toLowerCase(Locale.getDefault()));
		int textLength = textToStyled.length();
		textToStyled = textToStyled.toLowerCase(Locale.getDefault());
		textToStyled = getStringWithoutAccent(textToStyled);
		int index;
		for (String str : splittedStrs) {
			if (!TextUtils.isEmpty(str)) {
				int splittedLength = str.length(),strLength=0;
				index = 0;
				// strLength is the search start and each hit moves it to the hit's end, so matches
				// never overlap: "an" in "Bàn an", normalized to "ban an", marks 1-3 and 4-6, then
				// stops. Offsets found in the normalized copy are applied to the original text.
				while (strLength <= textLength - splittedLength && index >= 0) {
					index = textToStyled.indexOf(str, strLength);
					if (index > -1) {
						strLength = index + splittedLength;
						spanText.setSpan(new StyleSpan(Typeface.BOLD), index, strLength, 0);
						spanText.setSpan(new ForegroundColorSpan(
										context.getResources().getColor(
												android.R.color.holo_blue_dark)),
								index, strLength, 0);
					} else {
						break;
					}
				}
			}
		}
		return spanText;
	}
}
