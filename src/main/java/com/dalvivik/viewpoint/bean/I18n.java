/*
 * A lazily created singleton over one resource bundle that is loaded when the instance is built.
 * Lookups fall back to the key itself. The language and country come from the JVM's default locale
 * at call time, not from the bundle that was loaded.
 */
package com.dalvivik.viewpoint.bean;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The programs' texts, from the bundle com/dalvivik/viewpoint/bean/viewpoint.properties.
 */
public class I18n {
	/**
	 * getBundle picks the variant for the default locale at construction; a missing bundle makes
	 * construction, and so getReference, throw MissingResourceException.
	 */
	private ResourceBundle m_bundle = ResourceBundle.getBundle("com.dalvivik.viewpoint.bean.viewpoint");

	/** The text of key; a key the bundle lacks gives itself. */
	public String getString(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	private static I18n m_objReference = null;

	public static synchronized I18n getReference() {
		if (m_objReference == null) {
			m_objReference = new I18n();
		}
		return m_objReference;
	}

	/** The language of the texts: this JVM's locale's. */
	public String getLanguageCode() {
		return java.util.Locale.getDefault().getLanguage();
	}

	public String getCountryCode() {
		return java.util.Locale.getDefault().getCountry();
	}
}
