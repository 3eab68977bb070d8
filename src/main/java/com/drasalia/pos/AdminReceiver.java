package com.drasalia.pos;

import android.app.admin.DeviceAdminReceiver;

/**
 * Minimalna Device Admin. Receiver nie wykonuje żadnych akcji.
 */
public class AdminReceiver extends DeviceAdminReceiver {

}
