/*
 * On each new push token, stores it and tries to send it to the server, then passes it to Adjust
 * when tracking allows.
 */
package jp.pelleria.support

import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessagingService
import jp.pelleria.App

class FirebaseIIdService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        SendToCrz7ServerManager(this).saveAndSendDeviceToken(token)
        if (EventTracker.canUseAdjust()) {
            Adjust.setPushToken(token, App.getInstance().applicationContext)
        }
    }
}
