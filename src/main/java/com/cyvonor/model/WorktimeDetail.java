package com.cyvonor.model;

/** 排班明细: week 1=周日..7=周六, ampm 1=上午 2=下午 3=晚上, export 1=专家 */
public class WorktimeDetail {

	private Integer week;
	private Integer ampm;
	private Integer export;

	public Integer getWeek() {
		return week;
	}

	public Integer getAmpm() {
		return ampm;
	}

	public Integer getExport() {
		return export;
	}
}
