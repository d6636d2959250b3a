/*
 * Handles the confirm button of the change-password dialog by opening UpdatePasswdActivity for
 * result. The extras carry the device key chosen by DeviceAddActivity (the DDNS id or the address,
 * plus AppendUniqueString or the port), its current name and the owner's UPDATE_PASSWORD code. The
 * result is handled in DeviceAddActivity.onActivityResult.
 */
package com.dallatia.rxcam.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class UpdatePasswordClickListener implements DialogInterface.OnClickListener {
    final String sessionId;
    final String uniqueStr;
    final DeviceAddActivity owner;

    UpdatePasswordClickListener(DeviceAddActivity owner, String sessionId, String uniqueStr) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.uniqueStr = uniqueStr;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(owner, UpdatePasswdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ddnsid", sessionId);
        bundle.putString("appendStr", uniqueStr);
        bundle.putInt("pwdReqCode", owner.UPDATE_PASSWORD);
        bundle.putInt("playReqCode", 0);
        bundle.putString("devicename", owner.currDevice.getDeviceName());
        bundle.putInt("channel", 0);
        intent.putExtras(bundle);
        owner.startActivityForResult(intent, owner.UPDATE_PASSWORD);
    }
}
