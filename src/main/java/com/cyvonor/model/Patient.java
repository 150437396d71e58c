/*
 * Carries one patient's profile between screens: being Serializable, UpdatePatientInfoActivity
 * reads it from the "patient" extra, sets fullName and mobile, and returns it under the same key.
 * Only mobile, fullName, pic, memo and doctorAccountNo have setters; the other fields are
 * read-only here.
 */
package com.cyvonor.model;

import java.io.Serializable;

/** 患者 (Gson target and FinalDb entity; fields = JSON keys = columns) */
public class Patient implements Serializable {

	private String accountNo;
	private String mobile;
	private String nickName;
	private String fullName;
	private String pic;
	private String memo;
	private String sex;
	private String marriage;
	/**
	 * Integer rather than int, so a missing age is null and must be checked before unboxing.
	 */
	private Integer age;
	private String cityName;
	/**
	 * Primitive, so a missing value reads as 0.
	 */
	private int guest;
	private String doctorAccountNo;
	private String pingyin;
	private Integer pingyinOrderNo;

	public String getAccountNo() {
		return accountNo;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getSex() {
		return sex;
	}

	public String getMarriage() {
		return marriage;
	}

	public Integer getAge() {
		return age;
	}

	public String getCityName() {
		return cityName;
	}

	public int getGuest() {
		return guest;
	}

	public void setDoctorAccountNo(String doctorAccountNo) {
		this.doctorAccountNo = doctorAccountNo;
	}
}
