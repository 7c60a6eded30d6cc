/*
 * Base request holding a Lang string, which stays null until setLang is called.
 */
package com.obreno.web.model;

public class BaseRequest {

	private String Lang;

	public BaseRequest() {
		super();
	}

	public String getLang() {
		return Lang;
	}

	public void setLang(String lang) {
		Lang = lang;
	}
}
