package valdazo.com.neutrinocockpit;

import java.text.DecimalFormat;

/**
 * Static class to hold global data values.
 * Currently holds data exchanged over Bluetooth
 */
class DISTIData {
	
	/**
	 * The standard Bluetooth Client Characteristic Configuration descriptor, 0x2902 on the
	 * Bluetooth base UUID. A client writes this descriptor to turn on notifications or indications
	 * for a characteristic.
	 */
	public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public final static String SERVICE_UUID = "aeed3e24-b0e6-41ef-b19b-095a0f804c67";
    public final static String CHARACTERISTIC_UUID = "cd286d24-3e7c-485b-8741-9d0a4c07c2b8";
    
    public static final int sentCount = 10;
    public static int allReadySentCnt = 0;
    
    private final static String appVersionString = "APP 1.05";
    private static String distiVersionString = "DISTI -NA-";
    public static final DecimalFormat speedFormat = new DecimalFormat("0.0");
    /**
     * Equals 3600 / 1609.344, the number of seconds per hour over metres per mile. For example 10
     * m/s is about 22.4 mph.
     */
    public static final double metersPerSecondToMilesPerHour = 2.236936;
    /**
     * Equals 3600 / 1000, so 10 m/s is 36 km/h.
     */
    public static final double metersPerSecondToKilometersPerHour = 3.6;
    /**
     * Equals 1 / 0.3048, so 100 m is about 328.1 ft.
     */
    public static final double meterToFoot = 3.28084;
    /**
     * The reciprocal of mileToMeter, 1 / 1609.344, so 5000 m is about 3.11 mi.
     */
    public static final double meterToMile = 0.0006213712;
    public static final double mileToMeter = 1609.344;	// mile to meter
    
    public static double Latitude;		// current latitude
    public static double Longitude;	// current longitude
    
    private static String voltageValueString = "-NA-";		// string to hold sent voltage value
    private static String temperatureValueString = "-NA-";		// string to hold sent temperature value
    /**
     * "09.50 V" is entry 13 of shutDownVoltString, the same index as the alarm default.
     */
    private static String shutdownVoltageString = "09.50 V";
    private static String alarmVoltageString = "10.50 V";
    
    private static String currentTotalString = "00.00 A";
    private static String breakerTotalString = "60.00 A";
    
    public static int SpeedCounter = 0;
    public static String SpeedString = "0.0";
    
    private static String headingString = "-NA-";
    private static String elevationString = "-NA-";
    
    /**
     * Every per-circuit array here holds six entries, indexed 0 to 5. The accessors below do no
     * range check, so any other index throws ArrayIndexOutOfBoundsException.
     */
    private static String[] circuitNameSettingString = {"Port 1111","Port 2222","Port 3333","Port 4444","Port 5555","Port 6666"};
    private static String[] circuitCurrentValuesString = {"00.00 A","00.00 A","00.00 A","00.00 A","00.00 A","00.00 A"};
    private static short[] currentLimitBCD =  {0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000};
    private static short[] currentBCD = {0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000};
    
    /**
     * Three entries holding sunrise text at 0, date text at 1 and sunset text at 2, going by their
     * initial values.
     */
    private static String[] sunRiseStrings = {"Sunrise 12:34 AM","12/34/2015","Sunset 12:34 PM"};
    /**
     * Two entries only, so the valid index is 0 or 1.
     */
    private static short[] sunTime = {0,0};		// sunrise and sunset times
    /**
     * 01 and 02 are octal literals because of the leading zero. They equal 1 and 2, but a value
     * written the same way as 08 or 09 would not compile.
     */
    private static int[] sunDate = {01,02,3456};
    private static short[] TemperatureIndexSetPoint = {0,0,0,0,0,0};	// temperature set point index
    private static byte[] TemperaturePwmSetPoint = {0,0,0,0,0,0};		// temperature set point PWM value
    public static short temperatureBCD = 0;
    
    public static byte autoMask = 0x01;
    public static byte autoON = 0x00;
    public static byte autoOFF = 0x00;
    
    public static int tickCount = 0;
    
    private static byte[] delayValueIndex = {0,0,0,0,0,0};	// delay values indexes as programmed on DISTi
    private static short faultStatus = 0x0000;							// fault and sunset status bits
    
    private static byte[] sliderValue = {0,0,0,0,0,0};
    private static boolean sendNameFlag = false;
    private static boolean sendNameReceivedFlag = false;
    private static boolean circuitNameFlag = false;
    private static boolean currentLimitFlag = false;
    private static boolean milesPerHour = true;
    private static boolean tempFahrenheit = true;
    private static boolean overCurrentFlag = false;
    private static boolean delayTimeFlag = false;
    private static boolean cktMemoryUpdateFlag = false;
    private static boolean cktPWMUpdateFlag = false;
    private static boolean alarmValueFlag = false;
    private static boolean clock24mode = false;	// switch between 12 and 24 hr mode
    private static boolean elevationMode = false;
    
    private static boolean updateReceivedFlag = false;
    private static boolean bleReadyFlag = false;
    
    private static boolean versionReceivedFlag = false;
    private static boolean versionReqSentFlag = false;
    private static boolean sendVersionReqFlag = true;
    private static boolean voltageValueUpdateFlag = false;
    
    private static boolean temperatureReceivedFlag = false;
    private static boolean temperatureSetPointFlag = false;
    private static boolean temperatureSetPointSentFlag = false;
    private static boolean sendTemperatureReqFlag = true;
    
    private static boolean calculateSunSetFlag = false;
    private static boolean sunSetFlag = false;
    
    private static boolean[] circuitPWMFlags = {false, false, false, false, false, false};
    private static boolean[] circuitMemoryFlags = {false, false, false, false, false, false};
    
    private static int switchState = 0x01;
    
    /**
     * Values step by 0.5 from 20.0 at index 0 to 2.0 at index 36, so index i there is 20.0 - 0.5 x
     * i. The last entry, index 37, drops straight to 0.0.
     */
    private static final double [] breakerVal = {20.0, 19.5, 19.0, 18.5, 18.0, 17.5, 17.0, 16.5, 16.0, 15.5, 15.0, 14.5, 14.0, 13.5, 13.0, 12.5, 12.0, 11.5, 11.0, 10.5, 10.0, 9.5, 9.0, 8.5, 8.0, 7.5, 7.0, 6.5, 6.0, 5.5, 5.0, 4.5, 4.0, 3.5, 3.0, 2.5, 2.0, 0.0};
    
    /**
     * The defaults agree with each other: index 13 is 0x1050 in alarmValuesBCD and "10.50 V" in
     * alarmVoltString, and alarmVoltageString starts as that same text. Changing one alone leaves
     * them out of step.
     */
    private static int alarmVoltageIndex = 13;
    /**
     * Equals alarmValuesBCD[13], the entry for the default alarmVoltageIndex. getAlarmValBCDindex
     * maps it back to 13.
     */
    private static short alarmValueBCD = (short) 0x1050;
    
    public static boolean BleScanning = false;
    public static boolean BleScanOn = false;
    public static int     scanLoopCount = 0;
    
    /**
     * Each hex digit holds one decimal digit, so 0x1375 reads 13.75 V. Entries fall by 0.25 V per
     * index, from 13.75 V at 0 to 8.00 V at 23. The index matches alarmVoltString one to one.
     */
    private static final short [] alarmValuesBCD =
    {
    	(short)0x1375, 	// 13.75 V
    	(short)0x1350,	// 13.50 V
    	(short)0x1325,	// 13.25 V
    	(short)0x1300, 	// 13.00 V
    	(short)0x1275,	// 12.75 V
    	(short)0x1250,	// 12.50 V
    	(short)0x1225,	// 12.25 V
    	(short)0x1200,	// 12.00 V
    	(short)0x1175,	// 11.75 V
    	(short)0x1150,	// 11.50 V
    	(short)0x1125,	// 11.25 V
    	(short)0x1100,	// 11.00 V
    	(short)0x1075,	// 10.75 V
    	(short)0x1050,	// 10.50 V
    	(short)0x1025,	// 10.25 V
    	(short)0x1000,	// 10.00 V
    	
    	(short)0x0975,	// 09.75 V
    	(short)0x0950,	// 09.50 V
    	(short)0x0925,	// 09.25 V
    	(short)0x0900,	// 09.00 V
    	(short)0x0875,	// 08.75 V
    	(short)0x0850,	// 08.50 V
    	(short)0x0825,	// 08.25 V
    	(short)0x0800,	// 08.00 V
    		
    };
    
    /**
     * Display text for alarmValuesBCD at the same index. Both tables must keep 24 entries in the
     * same order.
     */
    public static final String [] alarmVoltString =
    	{
    			"13.75 V",
    			"13.50 V",
    			"13.25 V",
    			"13.00 V",
    			
    			"12.75 V",
    			"12.50 V",
    			"12.25 V",
    			"12.00 V",
    			
    			"11.75 V",
    			"11.50 V",
    			"11.25 V",
    			"11.00 V",
    			
    			"10.75 V",
    			"10.50 V",
    			"10.25 V",
    			"10.00 V",
    			
    			"09.75 V",
    			"09.50 V",
    			"09.25 V",
    			"09.00 V",
    			
    			"08.75 V",
    			"08.50 V",
    			"08.25 V",
    			"08.00 V"    			
    	};
    
    /**
     * Also 24 entries, each exactly 1.00 V below the alarmVoltString entry of the same index,
     * running from 12.75 V down to 7.00 V.
     */
    public static final String [] shutDownVoltString =
    	{
    			"12.75 V",
    			"12.50 V",
    			"12.25 V",
    			"12.00 V",
    			
    			"11.75 V",
    			"11.50 V",
    			"11.25 V",
    			"11.00 V",
    			            			
        		"10.75 V",
        	    "10.50 V",
        	    "10.25 V",
        	    "10.00 V",
    			
    			"09.75 V",
    			"09.50 V",
    			"09.25 V",
    			"09.00 V",
		
        		"08.75 V",
        	    "08.50 V",
        	    "08.25 V",
        	    "08.00 V",
    			"07.75 V",
    			"07.50 V",
    			"07.25 V",
    			"07.00 V",
    	
    			
    	};
    
    /**
     * Labels for the Celsius tables. Every temperature table here holds 47 entries and shares one
     * index, with OFF at 0.
     */
    public static final String[] tempArrayC = 
    	{
	    	"OFF",
			"0.0\u02daC",
			"1.0\u02daC",
			"2.0\u02daC",
			"3.0\u02daC",
			"4.0\u02daC",
			"5.0\u02daC",
			"6.0\u02daC",
			"7.0\u02daC",
			"8.0\u02daC",
			"9.0\u02daC",
			"10.0\u02daC",
			"11.0\u02daC",
			"12.0\u02daC",
			"13.0\u02daC",
			"14.0\u02daC",
			"15.0\u02daC",
			"16.0\u02daC",
			"17.0\u02daC",
			"18.0\u02daC",
			"19.0\u02daC",
			"20.0\u02daC",
			"21.0\u02daC",
			"22.0\u02daC",
			"23.0\u02daC",
			"24.0\u02daC",
			"25.0\u02daC",
			"26.0\u02daC",
			"27.0\u02daC",
			"28.0\u02daC",
			"29.0\u02daC",
			"30.0\u02daC",
			"31.0\u02daC",
			"32.0\u02daC",
			"33.0\u02daC",
			"34.0\u02daC",
			"35.0\u02daC",
			"36.0\u02daC",
			"37.0\u02daC",
			"38.0\u02daC",
			"39.0\u02daC",
			"40.0\u02daC",
			"41.0\u02daC",
			"42.0\u02daC",
			"43.0\u02daC",
			"44.0\u02daC",
			"45.0\u02daC"
    	};
    
    /**
     * Celsius set points in tenths of a degree, one decimal digit per hex digit, so 0x0250 reads
     * 025.0, which is 25.0 C. Index 0 is OFF, and index i from 1 to 46 is i - 1 degrees. Entry 1
     * is 0x0002 rather than 0x0000, so OFF is the only zero entry.
     */
    public static final short[] tempArrayBCDc =
    	{
    		(short)0x0000,	// OFF
    		(short)0x0002,	// 0.0 C
    		(short)0x0010,	// 1.0 C
    		(short)0x0020,	// 2.0 C
    		(short)0x0030,	// 3.0 C
    		(short)0x0040,	// 4.0 C
    		(short)0x0050,	// 5.0 C
    		(short)0x0060,	// 6.0 C
    		(short)0x0070,	// 7.0 C
    		(short)0x0080,	// 8.0 C
    		(short)0x0090,	// 9.0 C
    		(short)0x0100,	// 10 C
    		(short)0x0110,	// 11 C
    		(short)0x0120,	// 12 C
    		(short)0x0130,	// 13 C
    		(short)0x0140,	// 14 C
    		(short)0x0150,	// 15 C
    		(short)0x0160,	// 16 C
    		(short)0x0170,	// 17 C
    		(short)0x0180,	// 18 C
    		(short)0x0190,	// 19 C
    		(short)0x0200,	// 20 C
    		(short)0x0210,	// 21 C
    		(short)0x0220,	// 22 C
    		(short)0x0230,	// 23 C
    		(short)0x0240,	// 24 C
    		(short)0x0250,	// 25 C
    		(short)0x0260,	// 26 C
    		(short)0x0270,	// 27 C
    		(short)0x0280,	// 28 C
    		(short)0x0290,	// 29 C
    		(short)0x0300,	// 30 C
    		(short)0x0310,	// 31 C
    		(short)0x0320,	// 32 C
    		(short)0x0330,	// 33 C
    		(short)0x0340,	// 34 C
    		(short)0x0350,	// 35 C
    		(short)0x0360,	// 36 C
    		(short)0x0370,	// 37 C
    		(short)0x0380,	// 38 C
    		(short)0x0390,	// 39 C
    		(short)0x0400,	// 40 C
    		(short)0x0410,	// 41 C
    		(short)0x0420,	// 42 C
    		(short)0x0430,	// 43 C
    		(short)0x0440,	// 44 C
    		(short)0x0450,	// 45 C
    	};
    
    /**
     * Same index as tempArrayBCDc, each value half a degree higher in tenths. For example 0x0015
     * sits against 0x0010 for 1.0 C, and 0x0005 against 0x0002 for 0.0 C.
     */
    public static final short[] tempArrayBCDoc =
    	{
    		(short)0x0000,	// OFF
    		(short)0x0005,	// 0.0 C
    		(short)0x0015,	// 1.0 C
    		(short)0x0025,	// 2.0 C
    		(short)0x0035,	// 3.0 C
    		(short)0x0045,	// 4.0 C
    		(short)0x0055,	// 5.0 C
    		(short)0x0065,	// 6.0 C
    		(short)0x0075,	// 7.0 C
    		(short)0x0085,	// 8.0 C
    		(short)0x0095,	// 9.0 C
    		(short)0x0105,	// 10 C
    		(short)0x0115,	// 11 C
    		(short)0x0125,	// 12 C
    		(short)0x0135,	// 13 C
    		(short)0x0145,	// 14 C
    		(short)0x0155,	// 15 C
    		(short)0x0165,	// 16 C
    		(short)0x0175,	// 17 C
    		(short)0x0185,	// 18 C
    		(short)0x0195,	// 19 C
    		(short)0x0205,	// 20 C
    		(short)0x0215,	// 21 C
    		(short)0x0225,	// 22 C
    		(short)0x0235,	// 23 C
    		(short)0x0245,	// 24 C
    		(short)0x0255,	// 25 C
    		(short)0x0265,	// 26 C
    		(short)0x0275,	// 27 C
    		(short)0x0285,	// 28 C
    		(short)0x0295,	// 29 C
    		(short)0x0305,	// 30 C
    		(short)0x0315,	// 31 C
    		(short)0x0325,	// 32 C
    		(short)0x0335,	// 33 C
    		(short)0x0345,	// 34 C
    		(short)0x0355,	// 35 C
    		(short)0x0365,	// 36 C
    		(short)0x0375,	// 37 C
    		(short)0x0385,	// 38 C
    		(short)0x0395,	// 39 C
    		(short)0x0405,	// 40 C
    		(short)0x0415,	// 41 C
    		(short)0x0425,	// 42 C
    		(short)0x0435,	// 43 C
    		(short)0x0445,	// 44 C
    		(short)0x0455,	// 45 C
    	};

/**
 * Same index as tempArrayC, converted as F = C x 1.8 + 32. For example index 38 is 37 C, shown as
 * 98.6 F.
 */
public static final String[] tempArrayF = 
	{
		"OFF",
		"32.0\u02daF",
		"33.8\u02daF",
		"35.6\u02daF",
		"37.4\u02daF",
		"39.2\u02daF",
		"41.0\u02daF",
		"42.8\u02daF",
		"44.6\u02daF",
		"46.4\u02daF",
		"48.2\u02daF",
		"50.0\u02daF",
		"51.8\u02daF",
		"53.6\u02daF",
		"55.4\u02daF",
		"57.2\u02daF",
		"59.0\u02daF",
		"60.8\u02daF",
		"62.6\u02daF",
		"64.4\u02daF",
		"66.2\u02daF",
		"68.0\u02daF",
		"69.8\u02daF",
		"71.6\u02daF",
		"73.4\u02daF",
		"75.2\u02daF",
		"77.0\u02daF",
		"78.8\u02daF",
		"80.6\u02daF",
		"82.4\u02daF",
		"84.2\u02daF",
		"86.0\u02daF",
		"87.8\u02daF",
		"89.6\u02daF",
		"91.4\u02daF",
		"93.2\u02daF",
		"95.0\u02daF",
		"96.8\u02daF",
		"98.6\u02daF",
		"100.4\u02daF",
		"102.2\u02daF",
		"104.0\u02daF",
		"105.8\u02daF",
		"107.6\u02daF",
		"109.4\u02daF",
		"111.2\u02daF",
		"113.0\u02daF"
	};

/**
 * Fahrenheit in tenths, one decimal digit per hex digit, so 0x0986 is 98.6 F. Index 0 is OFF.
 */
public static final short[] tempArrayBCDf =
	{
		(short)0x0000,	// OFF
		(short)0x0320,	// 32.0 F
		(short)0x0338,	// 33.8 F
		(short)0x0356,	// 35.6 F
		(short)0x0374,	// 37.4 F
		(short)0x0392,	// 39.2 F
		(short)0x0410,	// 41.0 F
		(short)0x0428,	// 42.8 F
		(short)0x0446,	// 44.6 F
		(short)0x0464,	// 46.4 F
		(short)0x0482,	// 48.2 F
		(short)0x0500,	// 50.0 F
		(short)0x0518,	// 51.8 F
		(short)0x0536,	// 53.6 F
		(short)0x0554,	// 55.4 F
		(short)0x0572,	// 57.2 F
		(short)0x0590,	// 59.0 F
		(short)0x0608,	// 60.8 F
		(short)0x0626,	// 62.6 F
		(short)0x0644,	// 64.4 F
		(short)0x0662,	// 66.2 F
		(short)0x0680,	// 68.0 F
		(short)0x0698,	// 69.8 F
		(short)0x0716,	// 71.6 F
		(short)0x0734,	// 73.4 F
		(short)0x0752,	// 75.2 F
		(short)0x0770,	// 77.0 F
		(short)0x0788,	// 78.8 F
		(short)0x0806,	// 80.6 F
		(short)0x0824,	// 82.4 F
		(short)0x0842,	// 84.2 F
		(short)0x0860,	// 86.0 F
		(short)0x0878,	// 87.8 F
		(short)0x0896,	// 89.6 F
		(short)0x0914,	// 91.4 F
		(short)0x0932,	// 93.2 F
		(short)0x0950,	// 95.0 F
		(short)0x0968,	// 96.8 F
		(short)0x0986,	// 98.6 F
		(short)0x1004,	// 100.4 F
		(short)0x1022,	// 102.2 F
		(short)0x1040,	// 104.0 F
		(short)0x1058,	// 105.8 F
		(short)0x1076,	// 107.6 F
		(short)0x1094,	// 109.4 F
		(short)0x1112,	// 111.2 F
		(short)0x1130,	// 113.0 F
	};

/**
 * Each entry is 0.9 F above tempArrayBCDf at the same index, which matches the 0.5 C step of
 * tempArrayBCDoc. For example 0x0320 becomes 0x0329, and 0x0986 becomes 0x0995.
 */
public static final short[] tempArrayBCDof =
	{
		(short)0x0000,	// OFF
		(short)0x0329,	// 32.0 F
		(short)0x0347,	// 33.8 F
		(short)0x0365,	// 35.6 F
		(short)0x0383,	// 37.4 F
		(short)0x0401,	// 39.2 F
		(short)0x0419,	// 41.0 F
		(short)0x0437,	// 42.8 F
		(short)0x0455,	// 44.6 F
		(short)0x0473,	// 46.4 F
		(short)0x0491,	// 48.2 F
		(short)0x0509,	// 50.0 F
		(short)0x0527,	// 51.8 F
		(short)0x0545,	// 53.6 F
		(short)0x0563,	// 55.4 F
		(short)0x0581,	// 57.2 F
		(short)0x0599,	// 59.0 F
		(short)0x0617,	// 60.8 F
		(short)0x0635,	// 62.6 F
		(short)0x0653,	// 64.4 F
		(short)0x0671,	// 66.2 F
		(short)0x0689,	// 68.0 F
		(short)0x0707,	// 69.8 F
		(short)0x0725,	// 71.6 F
		(short)0x0743,	// 73.4 F
		(short)0x0761,	// 75.2 F
		(short)0x0779,	// 77.0 F
		(short)0x0797,	// 78.8 F
		(short)0x0815,	// 80.6 F
		(short)0x0833,	// 82.4 F
		(short)0x0851,	// 84.2 F
		(short)0x0869,	// 86.0 F
		(short)0x0887,	// 87.8 F
		(short)0x0905,	// 89.6 F
		(short)0x0923,	// 91.4 F
		(short)0x0941,	// 93.2 F
		(short)0x0959,	// 95.0 F
		(short)0x0977,	// 96.8 F
		(short)0x0995,	// 98.6 F
		(short)0x1013,	// 100.4 F
		(short)0x1031,	// 102.2 F
		(short)0x1049,	// 104.0 F
		(short)0x1067,	// 105.8 F
		(short)0x1085,	// 107.6 F
		(short)0x1103,	// 109.4 F
		(short)0x1121,	// 111.2 F
		(short)0x1139,	// 113.0 F
	};

/**
 * Each byte holds the percent as a plain binary number, not BCD, so 0x32 is 50. After 0 the steps
 * are 5 percent starting at 10, with no 5 percent entry. So index i above 0 is (i + 1) x 5
 * percent, and index 19 is 100.
 */
public static final byte[] pwmValuesArray = 
{
	//	PWM duty cycle values in percent
	//
	(byte)0x00, // 0%
	(byte)0x0A, // 10%
	(byte)0x0F, // 15%
	(byte)0x14, // 20%
	
	(byte)0x19, // 25%
	(byte)0x1E, // 30%
	(byte)0x23, // 35%
	(byte)0x28,	// 40%
	
	(byte)0x2D, // 45%
	(byte)0x32,	// 50%
	(byte)0x37,	// 55%
	(byte)0x3C,	// 60%
	
	(byte)0x41,	// 65%
	(byte)0x46,	// 70%
	(byte)0x4B,	// 75%
	(byte)0x50,	// 80%
	
	(byte)0x55,	// 85%
	(byte)0x5A,	// 90%
	(byte)0x5F,	// 95%
	(byte)0x64	// 100%
};

public static final byte[] nameMatchArray = {0x4E,0x65,0x75,0x74,0x72,0x69,0x6E,0x6F};

    /** Returns the current APP version.
    *
    * @return String containing the APP version.
    */
   public static String getAPPVersion()
   {
       return appVersionString;
   }
   
   /**
    * Set the current DISTi version.
    * 
    * @param distiVersion String containing the DISTi version.
    */
   public static void setDISTIVersion(String distiVersion)
   {
   	distiVersionString = distiVersion;
   }

   /** Returns the current DISTi version.
    *
    * @return String containing the DISTi version.
    */
   public static String getDISTIVersion()
   {
       return distiVersionString;
   }
   
   /**
    * Stores the reference as given, so a null name is kept and later returned as null.
    */
   public static void setCircuitNameSettingString(int index,String circuitName)
   {
      circuitNameSettingString[index] = circuitName;   
   }
   
   public static String getCircuitNameSettingString(int index)
   {
   	return circuitNameSettingString[index];
   }
   
   public static void setCircuitCurrentValuesString(int index,String circuitCurrentValues)
   {
      circuitCurrentValuesString[index] = circuitCurrentValues;    
   }
   
   public static String getCircuitCurrentValuesString(int index)
   {
   	return circuitCurrentValuesString[index];
   }
   
   public static void setCurrentLimitBCD(int index,short limit)
   {
   	 currentLimitBCD[index]= limit; 
   }
   
   public static short getCurrentLimitBCD(int index)
   {
   	 return currentLimitBCD[index]; 
   }
   
   public static void setCurrentBCD(int index,short value)
   {
   	 currentBCD[index]= value; 
   }
   
   public static short getCurrentBCD(int index)
   {
   	 return currentBCD[index]; 
   }
   
   public static void setSunRiseStrings(int index,String value)
   {
   	sunRiseStrings[index] = value;
   }
   
   public static String getSunRiseStrings(int index)
   {
   	return sunRiseStrings[index];
   }

   protected static boolean isCalculateSunSet(){ return calculateSunSetFlag; }
   protected static void setCalculateSunSet(boolean flag){ calculateSunSetFlag = flag; }
   
   protected static boolean isSunSetFlag() { return sunSetFlag; }
	protected static void setSunSetFlag(boolean sunSetFlag) { DISTIData.sunSetFlag = sunSetFlag; }
	
	public static void setSunTime(int index,short value)
   {
   	sunTime[index] = value;
   }
   
   public static short getSunTime(int index)
   {
   	return sunTime[index];
   }
   
   /**
    * Valid index is 0 to 2, and the stored value is not checked.
    */
   public static void setSunDate(int index,int value)
   {
   	sunDate[index] = value;
   }
   
   public static int getSunDate(int index)
   {
   	return sunDate[index];
   }
   
   public static void setTemperatureIndexSetPoint(int index, short value)
   {
   	TemperatureIndexSetPoint[index] = value;
   }
   
   public static short getTemperatureIndexSetPoint(int index)
   {
   	return TemperatureIndexSetPoint[index];
   }
   
   public static void setTemperaturePwmSetPoint(int index, byte value)
   {
   	TemperaturePwmSetPoint[index] = value;
   }
   
   public static byte getTemperaturePwmSetPoint(int index)
   {
   	return TemperaturePwmSetPoint[index];
   }
   
   public static void setDelayValueIndex(int index,byte value)
   {
   	 delayValueIndex[index]= value; 
   }
   
   public static byte getDelayValueIndex(int index)
   {
   	 return delayValueIndex[index]; 
   }
   
   public static void setFaultStatus(short status)
   {
   	 faultStatus= status; 
   }
   
   public static short getFaultStatus()
   {
   	 return faultStatus; 
   }
   
   public static void setSliderValue(int index,byte value)
   {
   	 sliderValue[index]= value; 
   }
   
   public static byte getSliderValue(int index)
   {
   	 return sliderValue[index]; 
   }
   
   public static void setCircuitPWMFlag(int circuitNumber, boolean flag)
   {
   	circuitPWMFlags[circuitNumber] = flag;
   }
   
   public static boolean isCircuitPWMFlag(int circuitNumber)
   {
   	return circuitPWMFlags[circuitNumber];
   }
   
   public static void setCircuitMemoryFlag(int circuitNumber, boolean flag)
   {
   	circuitMemoryFlags[circuitNumber] = flag;
   }
   
   public static boolean isCircuitMemoryFlag(int circuitNumber)
   {
   	return circuitMemoryFlags[circuitNumber];
   }
	/**
    * @return the switchState
    */
   protected static int getSwitchState() {
       return switchState;
   }
   
   /**
    * @param switchState the switchState to set
    */
   protected static void setSwitchState(int switchState) {
       DISTIData.switchState = switchState;
   }
   
   /**
    * @return the voltageValue
    */
   protected static String getVoltageValueString() {
       return voltageValueString;
   }

   /**
    * @param voltageValue the voltageValue to set
    */
   protected static void setVoltageValueString(String voltageValue) {
       voltageValueString = voltageValue;
   }

   /**
    * @return temperatureValue String value
    */
   protected static String getTemperatureValueString() { return temperatureValueString; }

   /**
    * @param temperatureValue String value to set
    */
   protected static void setTemperatureValueString(String temperatureValue) {
       temperatureValueString = temperatureValue;
   }
   
   /**
    * @return shutdownVoltageString
    */
   protected static String getShutdownVoltageString() {
       return shutdownVoltageString;
   }
   
   /**
   * @param shutdownVoltageString the shutdownVoltageString to set
   */
	protected static void setShutdownVoltageString(String shutdownVoltageString) {
		DISTIData.shutdownVoltageString = shutdownVoltageString;
	}
	
	
	/**
	    * @return currentTotalString
	    */
	   protected static String getCurrentTotalString() {
	       return currentTotalString;
	   }
	   
	   /**
	   * @param currentTotalString the currentTotalString to set
	   */
		protected static void setCurrentTotalString(String currentTotalString) {
			DISTIData.currentTotalString = currentTotalString;
		}

		
	/**
	    * @return breakerTotalString
	    */
	   protected static String getBreakerTotalString() {
	       return breakerTotalString;
	   }
	   
	   /**
	   * @param breakerTotalString the breakerTotalString to set
	   */
		protected static void setBreakerTotalString(String breakerTotalString) {
			DISTIData.breakerTotalString = breakerTotalString;
		}


	
   /**
    * @return the sendNameFlag
    */
   protected static boolean isSendNameFlag() {
       return sendNameFlag;
   }
   
   /**
    * @param sendNameFlag the sendNameFlag to set
    */
   protected static void setSendNameFlag(boolean sendNameFlag) {
       DISTIData.sendNameFlag = sendNameFlag;
   }
   
   /**
    * @return the bleReadyFlag
    */
   protected static boolean isBleReadyFlag() {
       return bleReadyFlag;
   }
   
   /**
    * @param bleReadyFlag the bleReadyFlag to set
    */
   protected static void setBleReadyFlag(boolean bleReadyFlag) {
       DISTIData.bleReadyFlag = bleReadyFlag;
   }
   
   /**
    * @return the versionReceivedFlag
    */
   protected static boolean isVersionReceivedFlag() {
       return versionReceivedFlag;
   }
   
   /**
    * @param versionReceivedFlag the versionReceivedFlag to set
    */
   protected static void setVersionReceivedFlag(boolean versionReceivedFlag) {
       DISTIData.versionReceivedFlag = versionReceivedFlag;
   }
   
   /**
    * @return the versionReqSentFlag
    */
   protected static boolean isVersionReqSentFlag() {
       return versionReqSentFlag;
   }
   
   /**
    * @param versionReqSentFlag the versionReqSentFlag to set
    */
   protected static void setVersionReqSentFlag(boolean versionReqSentFlag) {
       DISTIData.versionReqSentFlag = versionReqSentFlag;
   }
   
   /**
    * @return the sendVersionReqFlag
    */
   protected static boolean isSendVersionReqFlag() {
       return sendVersionReqFlag;
   }
   
   /**
    * @param sendVersionReqFlag the sendVersionReqFlag to set
    */
   protected static void setSendVersionReqFlag(boolean sendVersionReqFlag) {
       DISTIData.sendVersionReqFlag = sendVersionReqFlag;
   }
   
   /**
    * @return the voltageValueUpdateFlag
    */
   protected static boolean isVoltageValueUpdateFlag() {
       return voltageValueUpdateFlag;
   }
   
   /**
    * @param voltageValueUpdateFlag the voltageValueUpdateFlag to set
    */
   protected static void setVoltageValueUpdateFlag(boolean voltageValueUpdateFlag) {
       DISTIData.voltageValueUpdateFlag = voltageValueUpdateFlag;
   }
   
   /**
    * @return the sendNameReceivedFlag
    */
   protected static boolean isSendNameReceivedFlag() {
       return sendNameReceivedFlag;
   }
   
   /**
    * @param sendNameReceivedFlag the sendNameReceivedFlag to set
    */
   protected static void setSendNameReceivedFlag(boolean sendNameReceivedFlag) {
       DISTIData.sendNameReceivedFlag = sendNameReceivedFlag;
   }
   
   /**
    * @return the circuitNameFlag
    */
   protected static boolean isCircuitNameFlag() {
       return circuitNameFlag;
   }
   
   /**
    * @param circuitNameFlag the circuitNameFlag to set
    */
   protected static void setCircuitNameFlag(boolean circuitNameFlag) {
       DISTIData.circuitNameFlag = circuitNameFlag;
   }
   
   /**
    * @return the currentLimitFlag
    */
   protected static boolean isCurrentLimitFlag() {
       return currentLimitFlag;
   }
   
   /**
    * @param currentLimitFlag the currentLimitFlag to set
    */
   protected static void setCurrentLimitFlag(boolean currentLimitFlag) {
       DISTIData.currentLimitFlag = currentLimitFlag;
   }
   
   /**
    * @return the milesPerHour
    */
   protected static boolean isMilesPerHour() {
       return milesPerHour;
   }
   
   /**
    * @param milesPerHour the milesPerHour to set
    */
   protected static void setMilesPerHour(boolean milesPerHour) {
       DISTIData.milesPerHour = milesPerHour;
   }
   
   /**
    * @return the tempFahrenheit
    */
   protected static boolean istempFahrenheit() {
       return tempFahrenheit;
   }
   
   /**
    * @param tempFahrenheit the tempFahrenheit to set
    */
   protected static void settempFahrenheit(boolean tempFahrenheit) {
       DISTIData.tempFahrenheit = tempFahrenheit;
   }

	/**
    * @return the overCurrentFlag
    */
   protected static boolean isOverCurrentFlag() {
       return overCurrentFlag;
   }
   
   /**
    * @param overCurrentFlag the overCurrentFlag to set
    */
   protected static void setOverCurrentFlag(boolean overCurrentFlag) {
       DISTIData.overCurrentFlag = overCurrentFlag;
   }
   
   /**
    * @return the delayTimeFlag
    */
   protected static boolean isDelayTimeFlag() {
       return delayTimeFlag;
   }
   
   /**
    * @param delayTimeFlag the delayTimeFlag to set
    */
   protected static void setDelayTimeFlag(boolean delayTimeFlag) {
       DISTIData.delayTimeFlag = delayTimeFlag;
   }
   
   /**
    * @return the cktMemoryUpdateFlag
    */
   protected static boolean isCktMemoryUpdateFlag() {
       return cktMemoryUpdateFlag;
   }
   
   /**
    * @param cktMemoryUpdateFlag the cktMemoryUpdateFlag to set
    */
   protected static void setCktMemoryUpdateFlag(boolean cktMemoryUpdateFlag) {
       DISTIData.cktMemoryUpdateFlag = cktMemoryUpdateFlag;
   }
   
   /**
    * @return the cktPWMUpdateFlag
    */
   protected static boolean isCktPWMUpdateFlag() {
       return cktPWMUpdateFlag;
   }
   
   /**
    * @param cktPWMUpdateFlag the cktPWMUpdateFlag to set
    */
   protected static void setCktPWMUpdateFlag(boolean cktPWMUpdateFlag) {
       DISTIData.cktPWMUpdateFlag = cktPWMUpdateFlag;
   }
   
   /**
    * @return the alarmValueFlag
    */
   protected static boolean isAlarmValueFlag() {
       return alarmValueFlag;
   }
   
   /**
    * @param alarmValueFlag the alarmValueFlag to set
    */
   protected static void setAlarmValueFlag(boolean alarmValueFlag) {
       DISTIData.alarmValueFlag = alarmValueFlag;
   }
   

   /**
    * @return the clock24mode
    */
   protected static boolean isClock24mode() {
       return clock24mode;
   }
   
   /**
    * @param clock24mode the clock24mode to set
    */
   protected static void setClock24mode(boolean clock24mode) {
       DISTIData.clock24mode = clock24mode;
   }
   protected static boolean isElevationMode() {
       return elevationMode;
   }
   
   /**
    * @param elevationMode the elevationMode to set
    */
   protected static void setElevationMode(boolean elevationMode) {
       DISTIData.elevationMode = elevationMode;
   }
   
   /**
    * @return the temperatureReceivedFlag
    */
   protected static boolean isTemperatureReceivedFlag() {
       return temperatureReceivedFlag;
   }
   
   /**
    * @param temperatureReceivedFlag the temperatureReceivedFlag to set
    */
   protected static void setTemperatureReceivedFlag(boolean temperatureReceivedFlag) {
       DISTIData.temperatureReceivedFlag = temperatureReceivedFlag;
   }
   
   /**
    * @return the temperatureSetPointFlag 
    */
   protected static boolean isTemperatureSetPointFlag() {
       return temperatureSetPointFlag;
   }
   
   /**
    * @param temperatureSetPointFlag  to set
    */
   protected static void setTemperatureSetPointFlag(boolean temperatureSetPointFlag) {
       DISTIData.temperatureSetPointFlag = temperatureSetPointFlag;
   }
   
   /**
    * @return the temperatureSetPointSentFlag 
    */
   protected static boolean isTemperatureSetPointSentFlag() {
       return temperatureSetPointSentFlag;
   }
   
   /**
    * @param temperatureSetPointSentFlag  to set
    */
   protected static void setTemperatureSetPointSentFlag(boolean temperatureSetPointSentFlag) {
       DISTIData.temperatureSetPointSentFlag = temperatureSetPointSentFlag;
   }

   /**
    * @return the sendTemperatureReqFlag
    */
   protected static boolean isSendTemperatureReqFlag() {
       return sendTemperatureReqFlag;
   }
   
   /**
    * @param sendTemperatureReqFlag the sendTemperatureReqFlag to set
    */
   protected static void setSendTemperatureReqFlag(boolean sendTemperatureReqFlag) {
       DISTIData.sendTemperatureReqFlag = sendTemperatureReqFlag;
   }
   
   /**
    * @return the updateReceivedFlag
    */
   protected static boolean isUpdateReceivedFlag() {
       return updateReceivedFlag;
   }
   
   /**
    * @param updateReceivedFlag the updateReceivedFlag to set
    */
   protected static void setUpdateReceivedFlag(boolean updateReceivedFlag) {
       DISTIData.updateReceivedFlag = updateReceivedFlag;
   }
   
   public static String getHeadingString()
   {
   	return headingString;
   }
   
   public static void setHeadingString(String value)
   {
   	headingString= value;
   }
   public static String getElevationString()
   {
   	return elevationString;
   }
   
   public static void setElevationString(String value)
   {
   	elevationString= value;
   }
   /**
    * Valid indexes are 0 to 37. Any other index throws ArrayIndexOutOfBoundsException.
    */
   public static double  getBreakerVal(int index){
	   return breakerVal[index];
   }
   
   protected static String getAlarmVoltageString() {
       return alarmVoltageString;
   }
   
   /**
   * @param val the alarmVoltageString to set
   */
	protected static void setAlarmVoltageString(String val) 
	{
		alarmVoltageString = val;
	}
   /**
    * No range check here. getAlarmValBCD and the voltage string tables accept only 0 to 23.
    */
   public static void setalarmVoltageIndex(int index)
   {
	   alarmVoltageIndex = index;
   }
   public static int  getalarmVoltageIndex(){
	   return alarmVoltageIndex;
   }
   /**
    * Independent of alarmVoltageIndex and alarmVoltageString; setting one of the three never
    * changes the others.
    */
   public static short  getAlarmValueBCD(){
	   return alarmValueBCD;
   }
   public static void  setAlarmValueBCD(short val){
	    alarmValueBCD = val;
   }
   /**
    * Valid index is 0 to 23. Any other index throws ArrayIndexOutOfBoundsException.
    */
   public static short  getAlarmValBCD(int index){
	   return alarmValuesBCD[index];
   }
   
   /**
    * Linear search of alarmValuesBCD for an exact match. It returns the index, 0 to 23, or -1 when
    * the value is not in the table. For example 0x1050 gives 13, and 0x1060 gives -1.
    */
   public static int getAlarmValBCDindex(short alarmValBCD){
	   int index;
	   for(index=0; index < alarmValuesBCD.length; index++){
		   if(alarmValBCD == alarmValuesBCD[index]){
			   break;
		   }
	   }
	   // Index only reaches the table length when no entry matched, so this test tells a match
	   // from a miss.
	   if(index < alarmValuesBCD.length){
		   return index;   
	   } else {
		   return (-1);
	   }
   }

}
// end class DISTIData
