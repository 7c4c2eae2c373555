/*
 * Application-wide hub that decodes framed byte messages from the device into the static DISTIData
 * store and turns GPS fixes into elevation, speed and sunrise/sunset values. onCreate stores the
 * singleton behind context(), starts location updates and requests a sun-time calculation on the
 * next fix. processInputData checks the two sync bytes, dispatches on the command byte at offset
 * 3, reads fixed-offset fields for status, circuit settings, version or temperature set points,
 * and then marks an update as received. The location listener writes each reading into DISTIData;
 * when a calculation is flagged, it packs sunrise and sunset as hour<<8|minute and formats them
 * through sunSet2String.
 */
package valdazo.com.neutrinocockpit;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

public class SessionController extends Application {

    private static final String TAG = "Neutrino Session";


    /**
     * Assigned in onCreate; context() dereferences it, so it can only be used once the Application
     * has been created.
     */
    private static SessionController sessionController = null;
    LocationManager lm;
    LocationListener locationListener;
    /**
     * Counts fixes since the last forced recalculation; because of the post-increment comparison,
     * a recalculation is forced on every 2501st fix.
     */
    int locationCount = 0;

    /**
     * A frame is only processed when these two bytes sit at offsets 0 and 1.
     */
    public static final byte SYNC_BYTE_1 = (byte)0xbd;
    public static final byte SYNC_BYTE_2 = (byte)0xdb;
    public static final byte EOM = (byte)0xfe;
    /**
     * Each constant carries its wire byte; the per-circuit groups step by one per circuit, for
     * example CKT1NAMEUPDATECMD 0xB0 through CKT6NAMEUPDATECMD 0xB5.
     */
    public static enum CommandState {

        CIRCUITNAMECMD((byte)0xA0),
        STATUSREQCMD((byte)0xA1),
        CKTNAMESREQCMD((byte)0xA2),
        CKTMEMFLAGSCMD((byte)0xA3),
        TEMPCFLAGCMD((byte)0xA4),
        CKTPWMFLAGSCMD((byte)0xA5),
        ALARMUPDATECMD((byte)0xA6),
        VERSIONREQCMD((byte)0xA7),
        TEMPCTLSAVEREQCMD((byte)0xA8),
        TEMPCTLSENDREQCMD((byte)0xA9),
        CKT1NAMEUPDATECMD((byte)0xB0),
        CKT2NAMEUPDATECMD((byte)0xB1),
        CKT3NAMEUPDATECMD((byte)0xB2),
        CKT4NAMEUPDATECMD((byte)0xB3),
        CKT5NAMEUPDATECMD((byte)0xB4),
        CKT6NAMEUPDATECMD((byte)0xB5),
        P1TSETCMD((byte)0xB8),
        P2TSETCMD((byte)0xB9),
        P3TSETCMD((byte)0xBA),
        P4TSETCMD((byte)0xBB),
        P5TSETCMD((byte)0xBC),
        P6TSETCMD((byte)0xBD),
        P1VSETCMD((byte)0xC0),
        P2VSETCMD((byte)0xC1),
        P3VSETCMD((byte)0xC2),
        P4VSETCMD((byte)0xC3),
        P5VSETCMD((byte)0xC4),
        P6VSETCMD((byte)0xC5),
        P1CSETCMD((byte)0xC8),
        P2CSETCMD((byte)0xC9),
        P3CSETCMD((byte)0xCA),
        P4CSETCMD((byte)0xCB),
        P5CSETCMD((byte)0xCC),
        P6CSETCMD((byte)0xCD);

        private final byte value;

        CommandState(byte value) {this.value = value;}

        public byte getVal() {return this.value;}

        /**
         * Returns the CommandState that given value represents
         *
         * @param value The byte for which an CommandState should be constructed.
         * @return the matching CommandState; unknown values throw a RuntimeException.
         */
        public static CommandState getCommandState (byte value) {
            // Only four codes decode here; any other byte, including the other constants' own
            // values, throws, and processInputData does not catch it, so the exception reaches
            // that method's caller.
            switch (value) {
                case (byte)0xA1:
                    return STATUSREQCMD;
                case (byte)0xA2:
                    return CKTNAMESREQCMD;
                case (byte)0xA7:
                    return VERSIONREQCMD;
                case (byte)0xA9:
                    return TEMPCTLSENDREQCMD;
                default:
                    throw new RuntimeException("Unknown value:" + value);
            }
        }
    }



    public static Context context(){
        return sessionController.getApplicationContext();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        sessionController = this;
        // Setting the flag means the first fix that arrives computes sunrise and sunset without
        // waiting for the fix counter to wrap.
        setupGps();
        DISTIData.setCalculateSunSet(true);
    }

    public static void grabCircuitName(byte[] byte_name, int ckt) {

        // The bytes are decoded as US-ASCII with no trimming, so any padding within the 16-byte
        // field stays part of the stored name.
        DISTIData.setCircuitNameSettingString(ckt, new String(byte_name, StandardCharsets.US_ASCII));
    }

    /**
     * Reverse of grabCircuitName; no padding is added, so the array is exactly as long as the
     * stored name.
     */
    public static byte[] circuitNameToByteArray(int index) {
        /*
         * Encode a Java String into bytes with the US-ASCII character set.
         */
         return DISTIData.getCircuitNameSettingString(index).getBytes(Charset.forName("US-ASCII"));
    }


    public static void processInputData(byte[] data) {

        int i, j, x, alarmIndex, cktMemIndex, cktPWMIndex;
        // Ten-byte template whose first six bytes are kept; VERSIONREQCMD overwrites positions 6
        // to 9 with the four version bytes from the frame.
        byte[] ascii_ver = {68, 73, 83, 84, 73, 32, 48, 46, 48, 48}; //  template string

        // Four bytes is the minimum that covers both sync bytes and the command at offset 3;
        // offset 2 is never read.
        if (data == null || data.length < 4)
            return;

        if (data[0] == SYNC_BYTE_1 && data[1] == SYNC_BYTE_2) {
            switch (CommandState.getCommandState(data[3])) {
                case STATUSREQCMD:

                    // The 71-byte minimum covers voltage at 4-9, temperature at 11-20 (offset 10
                    // is skipped), six current fields of seven bytes plus one padding byte
                    // starting at 21, and the two fault-status bytes.
                    if (data.length < 71)
                        return;

                    i = 4;

                    byte[] volts = new byte[6];
                    for (int k = 0; k < 6; k++ ) {
                        volts[k] = data[i++]; //  set voltage value
                    }

                    DISTIData.setVoltageValueString(new String(volts, StandardCharsets.US_ASCII));



                    byte[] temp = new byte[10];
                    short tempBCD = 0;
                    boolean belowZero = false;

                    i = 11;
                    for (int k = 0; k < 10; k++ ) {

                        // A '-' resets the BCD value to 0 and blocks every later digit, so any
                        // negative reading is stored as BCD 0 while the text keeps the sign.
                        if (data[i] == '-') {
                            belowZero = true;
                            tempBCD = 0;
                        } else {
                            if ((data[i] >= '0') && (data[i] <= '9') && !belowZero) {
                                // Each digit is packed into four bits, most significant first, and
                                // non-digits are skipped: "23.5" gives 0x0235. A short holds four
                                // digits, so a fifth digit shifts the first one out.
                                tempBCD = (short) (tempBCD << 4);
                                tempBCD = (short) (tempBCD | (data[i] - 48));
                            }
                        }

                        temp[k] = data[i++]; //  set temperature value
                    }

                    DISTIData.temperatureBCD = tempBCD;
                    DISTIData.setTemperatureValueString(new String(temp));

                    byte[] current = new byte[7];

                    i = 21;

                    for (x = 0; x < 6; x++) { // grab current readings

                        for (j = 0; j < 7; j++ ) {
                            current[j] = data[i++];

                            // When the next frame byte is 'A', a space is stored before it, so the
                            // bytes '2','.','5','A' give the text "2.5 A"; the j + 1 check keeps
                            // the inserted byte inside the seven-byte buffer.
                            if(data[i] == 'A' && j + 1 < current.length) {
                                current[++j] = (byte) 0x20;
                            }
                        }

                        i++; // skip padding

                        DISTIData.setCircuitCurrentValuesString(x, new String(current, StandardCharsets.US_ASCII));
                    }
                    // Big-endian with the high byte first; the & 0xFF masks stop sign extension,
                    // so bytes 0x81, 0x02 give 0x8102 rather than a negative int.
                    DISTIData.setFaultStatus((short) ((((data[i] & 0xFF) << 8) | (data[i+1] & 0xFF))));

                    break;

                case CKTNAMESREQCMD:

                    // Six 20-byte records from offset 4 (16-byte name, slider byte, two
                    // current-limit bytes, delay index) end at 123, followed by the memory-flags
                    // byte at 124, the PWM-flags byte at 125 and the alarm bytes at 126-127, hence
                    // the 128-byte minimum.
                    if (data.length < 128)
                        return;

                    i = 4;
                    byte[] cktName = new byte[16];
                    byte[] cktSet = new byte[4];

                    for (x = 0; x < 6; x++) {  //  read byte array, convert to strings for names

                        for (j = 0; j < 16; j++)
                            cktName[j] = data[i++];

                        for (j = 0; j < 4; j++)
                            cktSet[j] = data[i++];

                        grabCircuitName(cktName, x);  //  set circuit name strings
                        DISTIData.setSliderValue(x, cktSet[0]);
                        DISTIData.setCurrentLimitBCD(x, (short) ((((cktSet[1] & 0xFF) << 8) | (cktSet[2] & 0xFF))));
                        DISTIData.setDelayValueIndex(x, cktSet[3]);
                    }

                    cktMemIndex = i++;  //  circuit memory flags byte
                    cktPWMIndex = i++;  //  circuit PWM flags byte
                    // Bit x of each flags byte, from 0x01 for circuit 0 up to 0x20 for circuit 5,
                    // holds that circuit's flag; bits 6 and 7 carry the unit settings decoded
                    // below.
                    int circuitBit = 1;
                    for (x = 0; x < 6; x++) {

                        if ((data[cktMemIndex] & circuitBit) == circuitBit)
                            DISTIData.setCircuitMemoryFlag(x, true);
                        else
                            DISTIData.setCircuitMemoryFlag(x, false);

                        if ((data[cktPWMIndex] & circuitBit) == circuitBit)
                            DISTIData.setCircuitPWMFlag(x, true);
                        else
                            DISTIData.setCircuitPWMFlag(x, false);

                        circuitBit = circuitBit << 1;
                    }

                    if ((data[cktMemIndex] & 0x40) == 0x40) { //  24 hour clock
                        DISTIData.setClock24mode(true);
                    } else {
                        DISTIData.setClock24mode(false);
                    }

                    if ((data[cktMemIndex] & 0x80) == 0x80) { //  celsius
                        DISTIData.settempFahrenheit(false);
                    } else {
                        DISTIData.settempFahrenheit(true);
                    }

                    if ((data[cktPWMIndex] & 0x40) == 0x40) {
                        DISTIData.setElevationMode(true);
                    } else {
                        DISTIData.setElevationMode(false);
                    }

                    if ((data[cktPWMIndex] & 0x80) == 0x80) { //  miles per hour
                        DISTIData.setMilesPerHour(true);
                    } else {
                        DISTIData.setMilesPerHour(false);
                    }

                    alarmIndex = i++;
                    // The two alarm bytes form a big-endian BCD value that DISTIData maps to a
                    // table index; setAlarm then loads the alarm and shutdown strings for that
                    // index.
                    setAlarm(DISTIData.getAlarmValBCDindex((short) ((((data[alarmIndex] & 0xFF) << 8) | (data[alarmIndex + 1] & 0xFF)))));
                    DISTIData.setSendNameReceivedFlag(true);
                    break;

                case VERSIONREQCMD:

                    if (data.length < 8)
                        return;

                    for (i = 0; i < 4; i++) //  parse version string
                        ascii_ver[i + 6] = data[i + 4];

                    DISTIData.setDISTIVersion(new String(ascii_ver, StandardCharsets.US_ASCII));
                    DISTIData.setVersionReceivedFlag(true);
                    break;

                case TEMPCTLSENDREQCMD:

                    // Six two-byte set points starting at offset 4 end at offset 15, hence the
                    // 16-byte minimum.
                    if (data.length < 16)
                        return;

                    i = 4;

                    for (x = 0; x < 6; x++) {

                        // Both bytes form the index set point, while the PWM lookup uses only the
                        // low six bits of the first byte (0 to 63): bytes 0x45, 0x10 give set
                        // point 0x4510 and PWM table entry 5. The i++ in the lookup and the one
                        // below together advance two bytes per circuit.
                        DISTIData.setTemperatureIndexSetPoint(x, (short) ((((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF))));
                        DISTIData.setTemperaturePwmSetPoint(x, DISTIData.pwmValuesArray[data[i++] & 0x3f]);
                        i++;
                    }

                    DISTIData.setTemperatureReceivedFlag(true);
                    break;

            }

            // Reached only after a handled command; frames that fail a length check return earlier
            // and leave these untouched.
            DISTIData.allReadySentCnt = 0;
            DISTIData.setUpdateReceivedFlag(true);

        }
    }

    /**
     * index must lie inside the alarm tables; it is stored together with its BCD value so the
     * string, BCD and index settings stay consistent.
     */
    public static void setAlarm(int index) {    //voltage alarm threshold string set
        DISTIData.setAlarmVoltageString(DISTIData.alarmVoltString[index]);
        DISTIData.setShutdownVoltageString(DISTIData.shutDownVoltString[index]);
        DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(index));
        DISTIData.setalarmVoltageIndex(index);
    }

    /**
     * Requests the best enabled provider with coarse accuracy and altitude, with a 1000 ms minimum
     * interval and a 3 m minimum distance between updates.
     */
    public void setupGps() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(true);
        String provider = lm.getBestProvider(criteria, true);

        // With no enabled provider, or no location permission yet, the app starts without GPS
        // readings instead of failing.
        if (provider != null) {
            try {
                lm.requestLocationUpdates(provider, 1000, 3, locationListener);
            } catch (SecurityException e) {
                // Speed and elevation keep their -NA- and 0.0 defaults.
            }
        }
    }


    /**
     * Non-static inner class so it can reach getApplicationContext and the locationCount field of
     * the Application instance.
     */
    public class MyLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location loc)
        {

            // The unit setting is read at each fix, so a change made in settings shows in the
            // elevation and speed strings from the next fix on.
            if (DISTIData.isElevationMode())
                DISTIData.setElevationString(Long.toString(Math.round(loc.getAltitude())) + " M");
            else {
                double alt = loc.getAltitude() * DISTIData.meterToFoot;
                DISTIData.setElevationString(Long.toString(Math.round(alt)) + " FT");
            }

            // getSpeed is in metres per second, so it is scaled by the matching conversion factor
            // before formatting.
            if (DISTIData.isMilesPerHour())
                DISTIData.SpeedString = DISTIData.speedFormat.format(loc.getSpeed() * DISTIData.metersPerSecondToMilesPerHour);
            else
                DISTIData.SpeedString = DISTIData.speedFormat.format(loc.getSpeed() * DISTIData.metersPerSecondToKilometersPerHour);

            DISTIData.SpeedCounter = 0;
            DISTIData.Latitude = loc.getLatitude();
            DISTIData.Longitude = loc.getLongitude();

            // Clearing the flag before the calculation means a later fix recalculates only when
            // this counter or another caller sets the flag again.
            if (locationCount++ >= 2500) {
                locationCount = 0;
                DISTIData.setCalculateSunSet(true);
            }

            if (DISTIData.isCalculateSunSet()) {

                Calendar calendar = Calendar.getInstance();
                DISTIData.setCalculateSunSet(false);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);
                // ZONE_OFFSET is in milliseconds; dividing by 3600000.0 keeps fractional hours, so
                // a +5:30 zone gives 5.5, while the DST offset uses integer division and yields
                // whole hours.
                double tZone = (calendar.get(Calendar.ZONE_OFFSET)/3600000.0);
                int tDaySaving = (calendar.get(Calendar.DST_OFFSET)/3600000);

                // Adding 24 before fmod brings a raw result into 0 to 24: -1.5 becomes 22.5 and
                // 25.2 becomes 1.2.
                double localT = fmod((calculateSunrise(year, month, day, DISTIData.Latitude, DISTIData.Longitude, tZone, tDaySaving, false) + 24), 24);
                int hours = (int) localT;
                // Minutes are truncated, not rounded: 6.99 h gives 6:59.
                int minutes = (int) ((localT - hours) * 60);
                // The hour goes into the high byte and the minute into the low byte, so 6:59 is
                // stored as 0x063B; sunSet2String unpacks the same layout.
                short tempTime = (short) ((hours << 8) & 0xFF00);
                tempTime |= (short) (minutes & 0xFF);
                DISTIData.setSunTime(0, tempTime);

                localT = fmod((calculateSunrise(year, month, day, DISTIData.Latitude, DISTIData.Longitude, tZone, tDaySaving, true) + 24), 24);
                hours = (int) localT;
                minutes = (int) ((localT - hours) * 60);
                tempTime = (short) ((hours << 8) & 0xFF00);
                tempTime |= (short) (minutes & 0xFF);
                DISTIData.setSunTime(1, tempTime);

                // Date slots are 0 for day, 1 for month (already made 1-based above) and 2 for
                // year.
                DISTIData.setSunDate(0, day);
                DISTIData.setSunDate(1, month);
                DISTIData.setSunDate(2, year);
                DISTIData.setSunSetFlag(true);
                DISTIData.tickCount = 0;
                sunSet2String();
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Toast.makeText(getApplicationContext(), "GPS Disabled", Toast.LENGTH_SHORT ).show();
        }


        @Override
        public void onProviderEnabled(String provider)
        {
            Toast.makeText( getApplicationContext(), "GPS Enabled", Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    }

    /**
     * Public entry point so the settings screen can rebuild the strings after a clock-mode change
     * without waiting for a new fix.
     */
    public static void setSunString() {
        sunSet2String();
    }

    private static void sunSet2String(){

        boolean ampm = false;
        // Unpacks the hour<<8|minute value written by the location listener.
        int hours = (DISTIData.getSunTime(0) >> 8) & 0xFF;
        int minutes = DISTIData.getSunTime(0) & 0xFF;

        String sunString;

        if (DISTIData.isClock24mode()) {
            sunString = "Sunrise " + String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        }
        else {

            // In 12-hour mode, hour 12 keeps its number with PM and hours 13-23 drop 12, so 18:05
            // becomes "6:05 PM".
            if (hours >= 12) {
                ampm = true;
                if (hours >= 13)
                    hours = hours - 12;
            }

            sunString = "Sunrise " + String.format("%d", hours) + ':' + String.format("%02d", minutes) + (ampm ? " PM" : " AM");
        }

        DISTIData.setSunRiseStrings(0, sunString);

        ampm = false;

        hours = (DISTIData.getSunTime(1) >> 8) & 0xFF;
        minutes = DISTIData.getSunTime(1) & 0xFF;

        if (DISTIData.isClock24mode()) {
            sunString = "Sunset " + String.format("%02d", hours) +":" + String.format("%02d", minutes);
        }
        else {

            if (hours >= 12) {
                ampm = true;
                if (hours >= 13)
                    hours = hours - 12;
            }

            sunString = "Sunset " + String.format("%d", hours) + ':' + String.format("%02d", minutes) + (ampm ? " PM" : " AM");
        }

        DISTIData.setSunRiseStrings(2, sunString);

        // The clock mode also sets the date order: day/month/year in 24-hour mode, otherwise
        // month/day/year, so day 9 of month 4 reads 9/4/year or 4/9/year.
        if(DISTIData.isClock24mode()) {
            sunString = Integer.toString(DISTIData.getSunDate(0)) + "/" + Integer.toString(DISTIData.getSunDate(1)) + "/" + Integer.toString(DISTIData.getSunDate(2));
        }
        else {
            sunString = Integer.toString(DISTIData.getSunDate(1)) + "/" + Integer.toString(DISTIData.getSunDate(0)) + "/" + Integer.toString(DISTIData.getSunDate(2));
        }

        DISTIData.setSunRiseStrings(1, sunString);

    }

    // Sunrise/sunset time calculation; returns the local time in hours.

    double calculateSunrise(int year, int month, int day, double lat, double lng, double localOffset, int daylightSavings, boolean sunset) {

        //1. first calculate the day of the year

        double N1 = Math.floor(275.0 * month / 9.0);
        double N2 = Math.floor((month + 9.0)/12.0);
        // N3 is 1 in leap years and 2 otherwise, the correction for days after February; year / 4
        // is integer division, so the inner expression is year modulo 4.
        double N3 = (1.0 + Math.floor((year - 4.0 * Math.floor(year / 4) + 2.0) / 3.0));
        // Worked example for March 1 in a non-leap year: N1 = 91, N2 = 1, N3 = 2, so N = 91 - 2 +
        // 1 - 30 = 60.
        double N = N1 - (N2 * N3) + day - 30.0;

        //2. convert the longitude to hour value and calculate an approximate time

        double lngHour = lng / 15.0;
        double t;

        // 6 h and 18 h are the rough local solar times of rising and setting, shifted by the
        // longitude in hours.
        if (sunset)
            t = (N + ((18.0 - lngHour) / 24.0)); //if setting time:
        else
            t = (N + ((6.0 - lngHour) / 24.0));

        //3. calculate the suns mean anomaly

        double M = (0.9856 * t) - 3.289;

        //4. calculate the suns true longitude

        double L = fmod(M + (1.916 * sin((Math.PI / 180) * M)) + (0.020 * sin((Math.PI / 90) * M)) + 282.634, 360.0);

        //5a. calculate the suns right ascension

        double RA = fmod(180 / Math.PI * (Math.atan(0.91764 * tan((Math.PI / 180) * L))), 360.0);

        //5b. right ascension value needs to be in the same quadrant as L

        double Lquadrant = (Math.floor(L / 90.0)) * 90.0;
        // atan only returns -90 to 90 degrees, so RA is moved into L's 90-degree band and then
        // divided by 15 to give hours: L = 200 gives atan 18.47, shifted by 180 to 198.47, which
        // is 13.23 h.
        double RAquadrant = (Math.floor(RA / 90.0)) * 90.0;
        RA = (RA + (Lquadrant - RAquadrant)) / 15.0;

        //5c. calculate the suns declination

        double sinDec = 0.39782 * sin((Math.PI / 180) * L);
        // Using cos(asin(x)) keeps cosDec non-negative, which matches a declination that always
        // lies within plus or minus 90 degrees.
        double cosDec = cos(asin(sinDec));

        //5e. calculate suns local hour angle

        double sunZenith = -0.83 * (Math.PI / 180);   // radians

        // Its numerator uses the sun's altitude of -0.83 degrees, whose sine equals the cosine of
        // the usual 90.83-degree zenith. If cosH falls outside -1 to 1, the sun does not cross
        // that altitude on that day at this latitude, and Math.acos returns NaN, which carries
        // through to the result.
        double cosH = (sin(sunZenith) - (sin((Math.PI / 180) * lat) * sinDec)) / (cos((Math.PI / 180) * lat) * cosDec);

        double H;

        // Rising uses 360 minus the angle, which puts the hour angle on the morning side of the
        // meridian.
        if(sunset)
            H = 180.0 / Math.PI * acos(cosH);
        else
            H = 360.0 - (180.0 / Math.PI * acos(cosH));

        // Divides by 15 degrees per hour to convert the angle to hours, the same unit as RA.
        H /= 15.0;

        //6. calculate local mean time of rising/setting

        double T = H + RA - (0.06571 * t) - 6.622;

        //7a. adjust back to UTC

        double UT = fmod(T - lngHour, 24.0);

        //7b. convert UT to local time zone of latitude/longitude

        return localOffset + UT + daylightSavings;
    }

    /**
     * Truncates toward zero like C fmod, so the result keeps the sign of x: fmod(-1.5, 24) = -1.5
     * and fmod(25.5, 24) = 1.5. This is why calculateSunrise can return values outside 0 to 24 and
     * its caller adds 24 first.
     */
    private static double fmod(double x, double y) {
        return x - (int) (x / y) * y;
    }

}
