/*
 * Re-registers scheduled work on broadcasts: time-zone changes call Queue.timezone, all others
 * Queue.arm, and any exception is logged.
 */
package kr.beldanex.care;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Reschedule extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent i) {
        try { if(Intent.ACTION_TIMEZONE_CHANGED.equals(i.getAction()))Queue.timezone(context);else Queue.arm(context); }
        catch(Exception e){Queue.log(context,"예약 재등록 실패 · 알람 권한을 확인해 주세요.");}
    }
}
