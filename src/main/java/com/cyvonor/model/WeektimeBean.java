/*
 * One cell for WorktimeGridAdapter; workTimeType stays null until setWorkTimeType is called, and
 * the adapter then shows the cell's own text.
 */
package com.cyvonor.model;

/** 排班表格的一格: type "week"/"ampm"/"" , workTimeType "expert"/"normal" */
public class WeektimeBean {

	private String type;
	private String text;
	private String workTimeType;

	public WeektimeBean(String type, String text) {
		this.type = type;
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String getWorkTimeType() {
		return workTimeType;
	}

	public void setWorkTimeType(String workTimeType) {
		this.workTimeType = workTimeType;
	}
}
