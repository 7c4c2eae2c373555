/*
 * Shows and edits four display preferences kept in the static DISTIData store, along with two
 * version labels and a sunrise/sunset panel. onCreate binds the views and gives each switch a
 * listener that writes its new state to DISTIData and raises an update flag. onResume copies the
 * stored values back into the switches, fills the version labels and refreshes the sun panel, so
 * the screen shows values changed elsewhere, such as settings parsed from device frames in
 * SessionController.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class EnvironmentalSettingsActivity extends Activity {
    /**
     * Each switch mirrors one boolean in DISTIData; the listeners in onCreate define which switch
     * position maps to true.
     */
    private Switch tempUnitSettingSwitch;
    private Switch heightUnitSettingSwitch;
    private Switch speedUnitSettingSwitch;
    private Switch clockTypeSettingSwitch;

    private TextView appVersionTextView;
    private TextView distiVersionTextView;
    private TextView sunRiseTextView;
    private TextView sunSetTextView;
    private TextView dateTextView;
    private LinearLayout sunViewLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environmental_settings);
        tempUnitSettingSwitch = (Switch) findViewById(R.id.tempUnitSettingSwitch);
        heightUnitSettingSwitch = (Switch) findViewById(R.id.heightUnitSettingSwitch);
        speedUnitSettingSwitch = (Switch) findViewById(R.id.speedUnitSettingSwitch);
        clockTypeSettingSwitch = (Switch) findViewById(R.id.clockTypeSettingSwitch);

        appVersionTextView = (TextView) findViewById(R.id.Version_APP);
        distiVersionTextView = (TextView) findViewById(R.id.Version_DISTI);
        sunRiseTextView = (TextView) findViewById(R.id.sunriseTV);
        dateTextView = (TextView) findViewById(R.id.dateTV);
        sunSetTextView = (TextView) findViewById(R.id.sunsetTV);
        sunViewLayout = (LinearLayout) findViewById(R.id.sunViewLayout);

        // Height and speed changes raise the PWM update flag, while temperature and clock changes
        // raise the memory update flag; this is the same grouping SessionController uses when it
        // reads these settings from bits 6 and 7 of the PWM-flags and memory-flags bytes.
        heightUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()   //  listen to change of Feet/Meters switch
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (heightUnitSettingSwitch.isChecked()) {
                    DISTIData.setElevationMode(true);
                } else {
                    DISTIData.setElevationMode(false);
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        speedUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()   //  listen to change of Miles/KM per hour unit of measure switch
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Polarity is inverted here: checked stores milesPerHour = false, and unchecked
                // stores true.
                if (speedUnitSettingSwitch.isChecked()) {
                    DISTIData.setMilesPerHour(false);
                } else {
                    DISTIData.setMilesPerHour(true);
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        tempUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()   //  listen to change of centigrade/fahrenheit switch
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Also inverted: checked stores tempFahrenheit = false, so a checked switch means
                // centigrade.
                if (tempUnitSettingSwitch.isChecked()) {
                    DISTIData.settempFahrenheit(false);
                } else {
                    DISTIData.settempFahrenheit(true);
                }
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        clockTypeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()   //  listen to change of 12/24 hour clock switch
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (clockTypeSettingSwitch.isChecked()) {
                    DISTIData.setClock24mode(true);
                } else {
                    DISTIData.setClock24mode(false);
                }
                DISTIData.setCktMemoryUpdateFlag(true);
                // Rebuilds the sun strings right away so the panel switches between 12- and
                // 24-hour text without waiting for a new GPS fix.
                checkSunset();
            }
        });
    }

    @Override
    public void onResume() // called on return to activity
    {
        super.onResume();
        // setChecked only fires the listeners above when a switch's state actually changes, so a
        // resume after DISTIData was changed elsewhere also writes those values back and raises
        // the matching update flags.
        switchInit();
        setVersions();
        checkSunset();
    }

    private void switchInit()
    {
        heightUnitSettingSwitch.setChecked(DISTIData.isElevationMode()); //  alter visual components to reflect changed data
        speedUnitSettingSwitch.setChecked(!DISTIData.isMilesPerHour());
        tempUnitSettingSwitch.setChecked(!DISTIData.istempFahrenheit());
        clockTypeSettingSwitch.setChecked(DISTIData.isClock24mode());
    }

    private void setVersions()
    {
        appVersionTextView.setText(DISTIData.getAPPVersion());
        distiVersionTextView.setText(DISTIData.getDISTIVersion());
    }

    private void checkSunset()
    {
        // The flag stays false until the location listener has computed sun times, so the panel is
        // hidden before the first fix; INVISIBLE rather than GONE keeps its space in the layout.
        if (DISTIData.isSunSetFlag()) {
            SessionController.setSunString();
            // Index 0 holds the sunrise text, 1 the date and 2 the sunset text, as filled by
            // sunSet2String.
            sunRiseTextView.setText(DISTIData.getSunRiseStrings(0));
            dateTextView.setText(DISTIData.getSunRiseStrings(1));
            sunSetTextView.setText(DISTIData.getSunRiseStrings(2));
            sunViewLayout.setVisibility(View.VISIBLE);
        }
        else
            sunViewLayout.setVisibility(View.INVISIBLE);
    }

}
