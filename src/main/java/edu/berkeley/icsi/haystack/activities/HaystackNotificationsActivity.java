/*
 * Lists the active notification events from HaystackNotificationManager. The list is read once in
 * onCreate, so events arriving later appear only when the screen is opened again. The clear button
 * opens MainActivity and finishes this activity.
 */
package edu.berkeley.icsi.haystack.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.notifications.HaystackNotificationManager;
import edu.berkeley.icsi.haystack.arrayadapters.HaystackNotificationsArrayAdapter;

public class HaystackNotificationsActivity extends AppCompatActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_haystacknotifications);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView eventsList = (ListView) findViewById(R.id.notificationList);

		HaystackNotificationsArrayAdapter adapter = 
				new HaystackNotificationsArrayAdapter(getBaseContext(),
						HaystackNotificationManager.getActiveEventsList(getBaseContext()));

		eventsList.setAdapter(adapter);




		Button clearNotificationsButton = (Button) findViewById(R.id.clearNotifications);

		clearNotificationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), MainActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back from MainActivity
				// does not return here.
				finish();
			}
		});
	}
}
