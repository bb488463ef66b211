/*
 * Whatever broadcast arrives, starts MessagingService through an explicit intent built on the
 * application context, ignoring the received intent's contents.
 */
package com.ixbetor.ixbetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartMessageServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {

        context.startService( new Intent( context.getApplicationContext(), MessagingService.class ) );
    }
}
