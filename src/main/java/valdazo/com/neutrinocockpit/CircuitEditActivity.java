/*
 * Main settings screen for the circuit chosen in DISTIData: an editable name, plus buttons that
 * show the current breaker, off-delay and auto-temperature settings and open the screens that
 * change them. onResume reloads every label, because those screens change DISTIData while this one
 * is paused. It then disables the auto and timer rows while the breaker is OFF. The name is saved
 * on every text change.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CircuitEditActivity extends Activity {
	
	EditText circuitNameEditText;
	private int ckt;
	String [] delayArray;
	Button autoCircuitButton;
	Button circuitBreakerButton;
	Button circuitTimerButton;
	LinearLayout autoCircuit;
	LinearLayout offTimer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_edit);
		circuitBreakerButton = (Button)findViewById(R.id.circuitBreakerSettingButton);
		circuitTimerButton = (Button)findViewById(R.id.OffTimerSettingButton);
		autoCircuitButton = (Button)findViewById(R.id.autoCircuitButton);
		circuitNameEditText = (EditText)findViewById(R.id.circuitNameEditText);
		autoCircuit = (LinearLayout)findViewById(R.id.autoCircuit);
		offTimer = (LinearLayout)findViewById(R.id.offTimer);
		// Set before the callback, which also runs when a recreated screen restores typed text.
		ckt = DISTIData.getSwitchState();
		// register Callback
		circuitNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setCircuitNameOnChange(); 
			}
		});
	}

	private void setCircuitNameOnStart() {
		ckt = DISTIData.getSwitchState();
		int index = DISTIData.getDelayValueIndex(ckt-1);
		delayArray = getResources().getStringArray(R.array.delay_array);
		// and finally set text and hint attributes on fields
		circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt-1));
		circuitBreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String
				(DISTIData.getCurrentLimitBCD(ckt-1)));
		// Delay index 26 makes the button show the shutdown voltage string instead of a
		// delay_array entry.
		if (index == 26) {
			circuitTimerButton.setText(DISTIData.getShutdownVoltageString());
		} else {
			circuitTimerButton.setText(delayArray[index]);
		}
		// Only the low six bits of the set point hold the temperature index; the polarity and PWM
		// bits are masked off before the value indexes the temperature tables.
		index = DISTIData.getTemperatureIndexSetPoint(ckt - 1) & 0x003F;
		autoCircuitButton.setText
			(DISTIData.istempFahrenheit() ?
					DISTIData.tempArrayF[index]
					: DISTIData.tempArrayC[index]);
	}

	private void setCircuitNameOnChange() {
		String newName = circuitNameEditText.getText().toString();

		// A name over 16 characters is shown in red and not stored. Anything up to 16, including
		// an empty field, is saved at once and flagged.
		if (newName.length() > 16) {
			circuitNameEditText.setTextColor(getResources().getColor(R.color.Red));
		}
		else {
			// save new name to DISTIData
			circuitNameEditText.setTextColor(getResources().getColor(R.color.Gold));
			DISTIData.setCircuitNameSettingString(ckt - 1, newName);
			circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt - 1));
			DISTIData.setCircuitNameFlag(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setCircuitNameOnStart();
		breakerCheck();
	}

	private void breakerCheck() {
		// 0x0000 is the OFF entry of the breaker table. While the breaker is OFF, both each button
		// and its surrounding row are made unclickable and half transparent, so neither takes
		// clicks.
		if (DISTIData.getCurrentLimitBCD(ckt-1) == 0x0000) {
			autoCircuitButton.setClickable(false);
			autoCircuit.setClickable(false);
			autoCircuit.setAlpha(0.5f);
			circuitTimerButton.setClickable(false);
			offTimer.setClickable(false);
			offTimer.setAlpha(0.5f);
			// make all other buttons not active
			// make all other buttons translucent
		} else {
			autoCircuitButton.setClickable(true);
			autoCircuit.setClickable(true);
			autoCircuit.setAlpha(1.0f);
			circuitTimerButton.setClickable(true);
			offTimer.setClickable(true);
			offTimer.setAlpha(1.0f);
		}
	}	

	/**
	 * Each of these public methods takes a View, as a layout click handler does, and opens one
	 * settings screen, which reads the circuit from DISTIData itself.
	 */
	public void goToAppPreferences(View v) {
		Intent intent = new Intent(this, EnvironmentalSettingsActivity.class);
		startActivity(intent);
	}

	public void goToCircuitBreakerSettingView(View v) {
		Intent intent = new Intent(this, CircuitBreakerSetActivity.class);
		startActivity(intent);
	}

	public void goToCircuitTimerSettingView(View v) {
		Intent intent = new Intent(this, CircuitTimerDelaySetActivity.class);
		startActivity(intent);
	}

	public void goToAutoSettingView(View v) {
		Intent intent = new Intent(this, AutoSetActivity.class);
		startActivity(intent);
	}
}
