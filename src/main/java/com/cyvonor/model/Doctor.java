package com.cyvonor.model;

/** 医生 (Gson target and FinalDb entity) */
public class Doctor {

	private String accountNo;
	private String name;
	private String patientAccountNo;

	public String getAccountNo() {
		return accountNo;
	}

	public String getName() {
		return name;
	}
}
