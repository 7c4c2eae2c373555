/*
 * Lets the user set, for the circuit chosen in DISTIData, the temperature at which it switches,
 * the PWM level it runs at, and whether it turns on or off below that temperature. All three
 * choices are packed into one short set point, laid out as noted in setSpinner. onResume reads
 * that word and moves both spinners and the switch to match it. Each later spinner or switch
 * change rewrites only its own bits, and saveAll stores the whole word back with its flag raised.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class AutoSetActivity extends Activity {
	private static final String TAG = "Neutrino Auto Circuit Set";
	Spinner autoControlSpinner;
	Spinner pwmSetSpinner;
	Switch circuitPolarity;

	TextView circuitNameTextView;
	TextView autoValueTextView;
	TextView circuitOnOff;
	TextView circuitPWM;

	ArrayAdapter<CharSequence> autoArrayAdapter;
	ArrayAdapter<CharSequence> pwmArrayAdapter;
	
	String[] temperatureArray;
	String[] pwmArray;
	
	int ckt;
	int temp_ptr;
	boolean blockUpdate;
	short setPoint;
	/**
	 * When the circuit's PWM flag is set, any non-zero temperature forces PWM index 19 (see
	 * updatePWM).
	 */
	boolean switched;
	int pwm_ptr;
	/**
	 * Mirrors bit 6 of setPoint; updateTemperature uses it to put that bit back after it clears
	 * the low byte.
	 */
	boolean circuitPolarityOff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_set);
		autoControlSpinner = (Spinner) findViewById(R.id.autoSpinner);
		pwmSetSpinner = (Spinner) findViewById(R.id.pwmSpinner);
		circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
		autoValueTextView = (TextView) findViewById(R.id.autoSelectionTextView);
		circuitPWM = (TextView) findViewById(R.id.PWMsettingTextView);
		circuitOnOff = (TextView) findViewById(R.id.circuitActivity);
		circuitPolarity = (Switch) findViewById(R.id.circuitActivityPolarity);


		autoControlSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						updateTemperature(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
		pwmSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// skip selections made by updatePWM itself
						if (!blockUpdate) {
							updatePWM(position);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
		circuitPolarity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (circuitPolarity.isChecked()) {
					setPolarityOn();
					// Checked means the on-below polarity, so bit 6 is cleared; unchecked sets it.
					// The setChecked call in setSpinner can also land here, so opening the screen
					// may store the set point.
					setPoint = (short) (setPoint & 0xFFBF);
					saveAll();
				}
				else {
					setPolarityOff();
					setPoint = (short) (setPoint | 0x0040);
					saveAll();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setName();
		// setName must run first because setSpinner reads the set point of ckt, and the adapters
		// must exist before setSpinner selects positions.
		populateSpinner();
		setSpinner();
	}

	private void populateSpinner() {
		if (DISTIData.istempFahrenheit()) {
			temperatureArray = getResources().getStringArray(R.array.temperature_array_f);
			autoArrayAdapter = ArrayAdapter.createFromResource(this,
					R.array.temperature_array_f, R.layout.spinner_item);
		} else {
			temperatureArray = getResources().getStringArray(R.array.temperature_array_c);
			autoArrayAdapter = ArrayAdapter.createFromResource(this,
					R.array.temperature_array_c, R.layout.spinner_item);
		}
		autoArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		autoControlSpinner.setAdapter(autoArrayAdapter);

		pwmArray = getResources().getStringArray(R.array.pwm_set_array);
		pwmArrayAdapter = ArrayAdapter.createFromResource(this,
				R.array.pwm_set_array, R.layout.spinner_item);
		pwmArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		pwmSetSpinner.setAdapter(pwmArrayAdapter);
	}


	private void setName() {
		ckt = DISTIData.getSwitchState();
		switched = DISTIData.isCircuitPWMFlag(ckt - 1);
		circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
	}

	private void setSpinner() {
		setPoint = DISTIData.getTemperatureIndexSetPoint(ckt - 1);
		// bit 6 holds the polarity, bits 0-5 the temperature index, bits 8-12 the PWM index
		if ((setPoint & 0x0040) == 0) {
			setPolarityOn();
		}
		else {
			setPolarityOff();
		}
		// Example: a set point of 0x0545 gives temperature index 5, polarity off (bit 6 set) and
		// PWM index 5.
		temp_ptr = 0x003F & setPoint;
		pwm_ptr = 0x001F & ((setPoint & 0x1F00) >> 8);
		autoControlSpinner.setSelection(temp_ptr);
		pwmSetSpinner.setSelection(pwm_ptr);
		circuitPolarity.setChecked (!circuitPolarityOff);
	}

	private void setPolarityOn() {
		circuitPolarityOff = false;
		circuitOnOff.setText("Circuit will turn ON when\ntemperature drops below");
	}

	private void setPolarityOff() {
		circuitPolarityOff = true;
		circuitOnOff.setText("Circuit will turn OFF when\ntemperature drops below");
	}

	private void updateTemperature(int temp) {
		int pwm;
		autoValueTextView.setText(temperatureArray[temp]);
		// Keeps the PWM byte and rebuilds the low byte from the new index; the mask also drops bit
		// 6, so it is restored from circuitPolarityOff.
		setPoint = (short) (setPoint & 0xFF00);
		setPoint = (short) (setPoint | (temp & 0x003F));
		if (circuitPolarityOff) {
			setPoint = (short) (setPoint | 0x0040);
		}
		// Index 0 turns PWM off, and a switched circuit always gets 19; otherwise the last PWM
		// pick is kept, with 1 in place of 0. For example, temp 3 on a circuit that is not
		// switched, with pwm_ptr 0, gives 1.
		if (temp == 0) {
			pwm = 0;
		} else if (switched){
			pwm = 19;
		} else if (pwm_ptr == 0) {
			pwm = 1;
		} else {
			pwm = pwm_ptr;
		}
		updatePWM(pwm);
	}

	private void updatePWM(int pwm) {
		// These overrides also apply to picks from the PWM spinner, so a switched circuit with a
		// temperature set cannot leave 19, and a zero temperature always forces 0.
		if (switched && ((setPoint & 0x003F) >= 1) && (pwm != 19)) {
			pwm = 19;
		}
		if ((setPoint & 0x003F) == 0) {
			pwm = 0;
		}
		// Kept, so that a later temperature pick keeps the PWM picked here.
		pwm_ptr = pwm;
		circuitPWM.setText(pwmArray[pwm]);
		// The low byte (temperature and polarity) is kept, and the PWM index goes into the high
		// byte.
		setPoint = (short) (setPoint & 0x00FF);
		setPoint = (short) (setPoint | ((pwm & 0x003F) << 8));
		blockUpdate = true;
		pwmSetSpinner.setSelection(pwm);
		blockUpdate = false;
		// The index is also converted through pwmValuesArray into the PWM value stored for the
		// circuit, before the packed word itself is saved.
		DISTIData.setTemperaturePwmSetPoint(ckt - 1,
				DISTIData.pwmValuesArray[pwm]);
		saveAll();
	}

	/**
	 * Stores the whole packed word for the circuit and raises the temperature set-point flag.
	 */
	private void saveAll() {
		DISTIData.setTemperatureIndexSetPoint(ckt - 1, setPoint);
		DISTIData.setTemperatureSetPointFlag(true);
	}
}
