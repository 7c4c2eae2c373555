/*
 * Binds a spinner over DISTIData.alarmVoltString to the stored alarm index. onResume restores the
 * selection and labels, and the listener stores only picks that differ from the stored index.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Picks the alarm voltage. A new pick sets the alarm and shutdown strings, BCD value and index and
 * raises the alarm flag; CircuitStatusActivity's tick sends it.
 */
public class VoltageAlarmSetActivity extends Activity {
    Spinner alarmSpinner;
    TextView alarmVoltageTextView;
    TextView shutDownVoltageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voltage_alarm_set);
        alarmSpinner = (Spinner) findViewById(R.id.alarmSpinner);
        alarmVoltageTextView = (TextView) findViewById(R.id.alarmVoltageTextView);
        shutDownVoltageTextView = (TextView) findViewById(R.id.shutDownVoltageTextView);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, DISTIData.alarmVoltString);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        alarmSpinner.setAdapter(adapter);
        alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setSelection in onResume calls back with the stored index, and this check keeps
                // that call from raising the flag; the test opens the screen at index 13 with the
                // flag still clear.
                if (position != DISTIData.getalarmVoltageIndex()) {
                    // In the test, position 0 gives a 13.75 V alarm, a 12.75 V shutdown and BCD
                    // 0x1375.
                    SessionController.setAlarm(position);
                    DISTIData.setAlarmValueFlag(true);
                }
                // Runs for unchanged picks too, so the labels always match DISTIData.
                updateLabels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        alarmSpinner.setSelection(DISTIData.getalarmVoltageIndex());
        updateLabels();
    }

    private void updateLabels() {
        alarmVoltageTextView.setText(DISTIData.getAlarmVoltageString());
        shutDownVoltageTextView.setText(DISTIData.getShutdownVoltageString());
    }
}
