/*
 * Lets the user choose the breaker current for the circuit chosen in DISTIData, and refuses any
 * choice that would push the combined breakers of the six circuits above 60 A. Breaker values are
 * BCD shorts. currentValuesBCD lists the allowed ones from 20.00 A down to 2.00 A in 0.50 A steps,
 * then OFF, and each circuit's spinner is a window into that table starting at offset. onResume
 * copies all six limits into localBreakerBCD, builds the spinner, shows the circuit's name and
 * value, and selects its stored limit. Each later selection is totalled against the others and is
 * written to DISTIData only if it fits.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class CircuitBreakerSetActivity extends Activity {
	private static final String TAG = "Neutrino Circuit Breaker Set";
	Spinner circuitBreakerSpinner;
	TextView circuitNameTextView;
	TextView circuitAmperageTextView;
	ArrayAdapter<CharSequence> spinnerArrayAdapter;
	String[] amperageArray;
	int ckt;
	short offset;
	/**
	 * Order matters: spinner position plus offset indexes this table, and the last entry (index
	 * 37) is OFF.
	 */
	public static final short currentValuesBCD[] = new short[38];
	/**
	 * Working copy of the limits for all six circuits, so a candidate value can be totalled with
	 * the others before DISTIData is changed. It is static, so all instances share it.
	 */
	private static short[] localBreakerBCD = new short[6];
	TextView overCurrentTV;
	/**
	 * Result of the last calcCurrentTotal; updateLabels reads it to decide whether to commit a
	 * value.
	 */
	boolean overCurrent = false;

	public static int getBreakerValBCDindex(short ValBCD) {
		int index;

		// Linear search; for example, 0x1250 is found at index 15.
		for (index = 0; index < currentValuesBCD.length; index++) {
			if (ValBCD == currentValuesBCD[index]) {
				return (index);
			} 
		}
		// unknown values map to the last entry (OFF)
		return currentValuesBCD.length - 1;
	}

	static {
		int i = 0;
		currentValuesBCD[i++] = (short) 0x2000; // 20.00 A
		currentValuesBCD[i++] = (short) 0x1950; // 19.50 A
		currentValuesBCD[i++] = (short) 0x1900; // 19.00 A
		currentValuesBCD[i++] = (short) 0x1850; // 18.50 A
		currentValuesBCD[i++] = (short) 0x1800; // 18.00 A
		currentValuesBCD[i++] = (short) 0x1750; // 17.50 A
		currentValuesBCD[i++] = (short) 0x1700; // 17.00 A
		currentValuesBCD[i++] = (short) 0x1650; // 16.50 A
		currentValuesBCD[i++] = (short) 0x1600; // 16.00 A
		currentValuesBCD[i++] = (short) 0x1550; // 15.50 A
		currentValuesBCD[i++] = (short) 0x1500; // 15.00 A
		currentValuesBCD[i++] = (short) 0x1450; // 14.50 A
		currentValuesBCD[i++] = (short) 0x1400; // 14.00 A
		currentValuesBCD[i++] = (short) 0x1350; // 13.50 A
		currentValuesBCD[i++] = (short) 0x1300; // 13.00 A
		currentValuesBCD[i++] = (short) 0x1250; // 12.50 A
		currentValuesBCD[i++] = (short) 0x1200; // 12.00 A
		currentValuesBCD[i++] = (short) 0x1150; // 11.50 A
		currentValuesBCD[i++] = (short) 0x1100; // 11.00 A
		currentValuesBCD[i++] = (short) 0x1050; // 10.50 A
		currentValuesBCD[i++] = (short) 0x1000; // 10.00 A
		currentValuesBCD[i++] = (short) 0x0950; // 9.50 A
		currentValuesBCD[i++] = (short) 0x0900; // 9.00 A
		currentValuesBCD[i++] = (short) 0x0850; // 8.50 A
		currentValuesBCD[i++] = (short) 0x0800; // 8.00 A
		currentValuesBCD[i++] = (short) 0x0750; // 7.50 A
		currentValuesBCD[i++] = (short) 0x0700; // 7.00 A
		currentValuesBCD[i++] = (short) 0x0650; // 6.50 A
		currentValuesBCD[i++] = (short) 0x0600; // 6.00 A
		currentValuesBCD[i++] = (short) 0x0550; // 5.50 A
		currentValuesBCD[i++] = (short) 0x0500; // 5.00 A
		currentValuesBCD[i++] = (short) 0x0450; // 4.50 A
		currentValuesBCD[i++] = (short) 0x0400; // 4.00 A
		currentValuesBCD[i++] = (short) 0x0350; // 3.50 A
		currentValuesBCD[i++] = (short) 0x0300; // 3.00 A
		currentValuesBCD[i++] = (short) 0x0250; // 2.50 A
		currentValuesBCD[i++] = (short) 0x0200; // 2.00 A
		currentValuesBCD[i++] = (short) 0x0000; // OFF
	}

	/**
	 * Makes the display string ("00.00 A" or "OFF") of a BCD breaker value.
	 */
	public static String breakerBCD2String(short bcdVal) {
		// Each BCD nibble is ORed onto an ASCII '0' placeholder, which turns it into its digit;
		// for example, 0x1250 fills in 1, 2, 5 and 0 to give "12.50 A".
		byte[] array = {0x30, 0x30, 0x2e, 0x30, 0x30, 0x20, 0x41};
		String value;
		if (bcdVal != 0) {
			array[0] |= (byte)((bcdVal  >> 12)  & 0xf);
			array[1] |= (byte)((bcdVal >> 8) & 0xf);
			array[3] |= (byte)((bcdVal >> 4) & 0xf);
			array[4] |= (byte)(bcdVal & 0xf);
			value = new String(array, StandardCharsets.US_ASCII);
		} else {
			value = "OFF";
		}
		return value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_breaker_set);
		circuitBreakerSpinner = (Spinner) findViewById(R.id.amperageSpinner);
		circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
		circuitAmperageTextView = (TextView) findViewById(R.id.circuitAmperageTextView);
		overCurrentTV = (TextView) findViewById(R.id.OverCurrentWarningTV);

		circuitBreakerSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						updateLabels(position);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void populateSpinner() {
		ckt = DISTIData.getSwitchState();
		// offset is the currentValuesBCD index of the first entry in each circuit group's list: 0
		// (20.00 A) for circuit 2, 10 (15.00 A) for circuits 4 and 6, and 16 (12.00 A) for
		// circuits 1, 3 and 5.
		switch (ckt) {
		case 1:
		case 3:
		case 5:
			amperageArray = getResources().getStringArray(R.array.amperage_array12);
			spinnerArrayAdapter = ArrayAdapter.createFromResource(this,
					R.array.amperage_array12, R.layout.spinner_item);
			offset = 16;
			break;
		case 2:
			amperageArray = getResources().getStringArray(R.array.amperage_array20);
			spinnerArrayAdapter = ArrayAdapter.createFromResource(this,
					R.array.amperage_array20, R.layout.spinner_item);
			offset = 0;
			break;
		case 4:
		case 6:
			amperageArray = getResources().getStringArray(R.array.amperage_array15);
			spinnerArrayAdapter = ArrayAdapter.createFromResource(this,
					R.array.amperage_array15, R.layout.spinner_item);
			offset = 10;
			break;
		// Any other circuit number leaves the array, adapter and offset as they were.
		default:
			break;
		}
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		circuitBreakerSpinner.setAdapter(spinnerArrayAdapter);
	}

	private void setName() {
		circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
		circuitAmperageTextView.setText(breakerBCD2String(getLocalBreakerBCD(ckt - 1)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// grabBreakerSetting runs first so the totals see the stored limits. populateSpinner sets
		// ckt and offset, which setName and setSpinner then use.
		grabBreakerSetting();
		populateSpinner();
		setName();
		setSpinner();
	}

	private void updateLabels(int position) {
		circuitAmperageTextView.setText(amperageArray[position]);
		// The position maps into the table through offset; for example, circuit 4 at position 2
		// gives index 12, which is 14.00 A. At this point the value is stored only in the local
		// copy.
		setLocalBreakerBCD(ckt - 1, currentValuesBCD[offset + position]);
		if (getLocalBreakerBCD(ckt - 1) != DISTIData.getCurrentLimitBCD(ckt - 1)) {
			// A changed value is committed only if the six-circuit total stays at or below 60 A,
			// and the change flag is raised only when BLE is ready. A pick over the limit clears
			// the flag and stays in the local copy until the next onResume reloads it.
			calcCurrentTotal();
			if (!overCurrent) {
				DISTIData.setCurrentLimitBCD(ckt - 1, getLocalBreakerBCD(ckt - 1));
				if (DISTIData.isBleReadyFlag()) {
					DISTIData.setCurrentLimitFlag(true);
				}
			} else {
				DISTIData.setCurrentLimitFlag(false);
			}
		}
		// Runs again so the colour and warning also match when the value was unchanged and the
		// branch above was skipped.
		calcCurrentTotal();
	}

	private void calcCurrentTotal() {
		// Each BCD limit is turned into a table index and then into a number by
		// DISTIData.getBreakerVal; values not in the table count as the OFF entry.
		double localCurrentVal = 
				(DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(0)))
						+ DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(1)))
						+ DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(2)))
						+ DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(3)))
						+ DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(4)))
						+ DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(5))));
		if (localCurrentVal > 60.0) { // Limit is 60 amps
			circuitAmperageTextView.setTextColor(this.getResources().getColor(R.color.Red));
			overCurrentTV.setVisibility(View.VISIBLE);
			overCurrent = true;
		} else {
			circuitAmperageTextView.setTextColor(this.getResources().getColor(R.color.Gold));
			overCurrentTV.setVisibility(View.INVISIBLE);
			overCurrent = false;
		}
	}

	private void setSpinner() {
		// Inverse of the mapping in updateLabels: table index minus offset. For example, 0x1000 on
		// circuit 1 is index 20, which is position 4.
		circuitBreakerSpinner.setSelection(
				getBreakerValBCDindex(
						DISTIData.getCurrentLimitBCD(ckt - 1)) - offset);
	}

	private static void grabBreakerSetting() {
		// Slots 0-5 hold circuits 1-6, matching the ckt - 1 used elsewhere.
		for (int i = 0; i < 6; i++) {
			localBreakerBCD[i] = DISTIData.getCurrentLimitBCD(i);
		}
	}

	private static short getLocalBreakerBCD(int index) {
		return (localBreakerBCD[index]);
	}
	private static void setLocalBreakerBCD(int index, short arg) {
		localBreakerBCD[index] = arg;
	}
}
