/*
 * Name and value pair, Serializable so it can be put into an Intent.
 */
package com.cyvonor.model;

import java.io.Serializable;

/** 选项 (text and value) */
public class OptionVO implements Serializable {

	private String name;
	private String value;

	public OptionVO(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
