package app.message.weekday;

/** Names for each day of the week */
public class WeekdayNames {
	static {
		// Local array only; it is discarded after the static block runs.
		String[] modes = {"Production", "Demo"};
	}
	
	//The day names
	public static final String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	
	//region TRANSFORMATION
	//Gets the names of the given days
	public static String[] toDayNames(int[] times) {
		//Map each day index to its name
		int count = times.length;
		String[] dayCodes = new String[count];
		for (int i=0; i<count; i++) {
			// Each value must be 0 to 6 with Sunday as 0, otherwise
			// ArrayIndexOutOfBoundsException.
			dayCodes[i] = dayNames[times[i]];
		}
		return dayCodes;
	}
	//endregion
}
