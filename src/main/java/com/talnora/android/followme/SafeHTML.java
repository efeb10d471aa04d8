/*
 * Converts HTML to styled text with Html.fromHtml, and returns an empty SpannedString for null
 * input.
 */
package com.talnora.android.followme;

import android.text.Html;
import android.text.SpannedString;
import android.text.Spanned;

/**
 * The styled text of an HTML string for a TextView; null gives empty text.
 */
public class SafeHTML {
	public static Spanned fromHtml(String html) {
		return html == null ? new SpannedString("") : Html.fromHtml(html);
	}
}
