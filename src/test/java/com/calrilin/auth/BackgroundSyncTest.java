/*
 * Checks that signing in leaves a sync request, and that running it through Phone.runRequestedSync
 * fills the local tables from the stub server. It then checks that firing the scheduled alarm
 * requests another sync. Two server users are made, and the other user's touts mention the
 * signed-in user so that notifications appear.
 */
package com.calrilin.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;

import com.calrilin.StubServers;
import com.calrilin.receiver.SyncAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the sync that signing in starts (SyncManager.syncAll) runs ToutSyncAdapter through the
 * sync service and fills the User, Tout and UserNotification tables; the periodic alarm that
 * SyncAlarmReceiver answers runs the same sync.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
	@Test
	public void theSyncFillsTheTablesFromTheServerAndThePeriodicAlarmRunsItAgain() throws Exception {
		StubServers.start();
		String name = Phone.unique("sync");
		String mine = Phone.serverUser(name + "@example.com", "secret1");
		String other = Phone.serverUser(Phone.unique("other") + "@example.com", "secret1");
		Phone.call("POST", "api/v1/touts", mine, "tout[url]=http://127.0.0.1:18080/v/1.mp4&tout[text]=mine");
		Phone.call("POST", "api/v1/touts", other, "tout[url]=http://127.0.0.1:18080/v/2.mp4&tout[text]=hi+@" + name);

		// Signs in through the app's screens, then stops the main screen as happens when the user
		// leaves it.
		Phone.enter(false, name + "@example.com").pause().stop(); // the user leaves the app
		Account account = AccountManager.get(Phone.app()).getAccountsByType(ToutAuthenticator.ACCOUNT_TYPE)[0];
		assertTrue(Phone.runRequestedSync(account));
		// Expected after one sync: one tout, one notification for the mention, and two users,
		// namely the signed-in one and the author of the mention.
		Phone.waitFor(() -> Phone.rows("Tout") == 1 && Phone.rows("UserNotification") == 1 && Phone.rows("User") == 2);

		Phone.call("POST", "api/v1/touts", other, "tout[url]=http://127.0.0.1:18080/v/3.mp4&tout[text]=again+@" + name);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
		// The earliest scheduled alarm must be the one aimed at SyncAlarmReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(SyncAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarm.operation.send();
		// runRequestedSync set the request count back to zero after the first sync, so here it
		// returns true only once the alarm's receiver has requested a new sync.
		Phone.waitFor(() -> Phone.runRequestedSync(account));
		Phone.waitFor(() -> Phone.rows("UserNotification") == 2);
	}
}
