/*
 * Common base for screens with Mixpanel tracking and the side menu: onCreate points the static
 * mMixpanel at the instance for this context, and the menu callbacks inflate side_menu and route
 * its my_tickets entry to ShowMyTicket.
 */
package me.automove.partner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import me.automove.partner.Ticket.ShowMyTicket;

/**
 * Parent of the partner screen: the Mixpanel instance that trackExperience reports to, and the
 * side menu, whose entry opens the partner's tickets.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * "1" turns the Mixpanel tracking on.
     */
    public static String MIXPANEL_ENABLE = "1";
    public static MixpanelAPI mMixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every subclass's onCreate reassigns the static field, so code reading mMixpanel gets the
        // instance set by the most recently created screen.
        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.side_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.my_tickets) {
            startActivity(new Intent(this, ShowMyTicket.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
