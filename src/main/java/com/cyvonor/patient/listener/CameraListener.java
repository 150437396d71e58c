/*
 * Callback interface that receives a packet id when a call arrives.
 */
package com.cyvonor.patient.listener;

public interface CameraListener {

    void onCall(String packetId);

}
