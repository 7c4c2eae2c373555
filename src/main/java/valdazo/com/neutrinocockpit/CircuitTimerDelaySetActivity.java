/*
 * Lets the user pick the off-delay for the circuit chosen in DISTIData from the delay_array list.
 * onResume re-reads the circuit and its stored delay index, shows the name and label, fills the
 * spinner and selects that index. Each selection saves the index with its flag raised and updates
 * the label.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CircuitTimerDelaySetActivity extends Activity {
		Spinner circuitTimerSpinner;
		TextView circuitNameTextView;
		TextView circuitDelayTextView;
        private int ckt;
        private int index;
		String [] delayArray;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_timer_delay_set);
		circuitTimerSpinner = (Spinner) findViewById(R.id.delaySpinner);
		circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
		circuitDelayTextView = (TextView)findViewById(R.id.circuitDelayTextView);
		getIndex();

		circuitTimerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			            saveSelection(position);
						updateLabels(position);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}
	@Override
	public void onResume() {
		super.onResume();
		// getIndex must run first, because the label lookup in setName needs delayArray and index,
		// and the final selection uses index.
		getIndex();
		setName();
		populateSpinner();
		circuitTimerSpinner.setSelection(index);
	}

	private void setName() {
		circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));
		updateLabels(index);
	}

	private void getIndex() {
		ckt = DISTIData.getSwitchState();
		index = DISTIData.getDelayValueIndex(ckt-1);
		delayArray = getResources().getStringArray(R.array.delay_array);
	}

	private void populateSpinner() {
		ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.delay_array, R.layout.spinner_item);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		circuitTimerSpinner.setAdapter(spinnerArrayAdapter);
	}

	private void saveSelection(int position) {
        // The position is cast to a byte before it is stored.
        DISTIData.setDelayValueIndex(ckt-1, (byte)position );
        DISTIData.setDelayTimeFlag(true);
	}
	
	private void updateLabels(int position) {
        // entry 26 shows the shutdown voltage instead of a delay
        if (position == 26) {
            circuitDelayTextView.setText (DISTIData.getShutdownVoltageString());
        }
        else {
            circuitDelayTextView.setText(delayArray[position]);
        }
	}
}
