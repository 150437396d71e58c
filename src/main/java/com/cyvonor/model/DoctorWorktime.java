/*
 * Pairs a hospital name with the WorktimeDetail shifts a doctor works there.
 */
package com.cyvonor.model;

import java.util.List;

/** 医生在某医院的排班 */
public class DoctorWorktime {

	private String hospitalName;
	private List<WorktimeDetail> worktimes;

	public String getHospitalName() {
		return hospitalName;
	}

	public List<WorktimeDetail> getWorktimes() {
		return worktimes;
	}
}
