/*
 * Empty abstract Service base with no members of its own.
 */
package com.cyvonor.patient.service;

import android.app.Service;

public abstract class IMChatServicek extends Service {


	
}
