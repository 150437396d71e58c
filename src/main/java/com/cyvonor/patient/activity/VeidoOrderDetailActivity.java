/*
 * Activity with no members of its own; it inherits everything from BaseActivity.
 */
package com.cyvonor.patient.activity;

public class VeidoOrderDetailActivity extends BaseActivity {
}
