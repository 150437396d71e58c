/*
 * Activity with no members of its own; it inherits everything from BaseActivity.
 */
package com.cyvonor.thirdparty.zoomimage;

import com.cyvonor.patient.activity.BaseActivity;

public class PictureShowActivity extends BaseActivity {
}
