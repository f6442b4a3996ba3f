package app.sun;

import java.util.Calendar;
import java.util.TimeZone;

import com.luckycatlabs.sunrisesunset.dto.Location;

/**
 * Wraps one calculator built for a fixed location. Each pair of methods differs only in the Zenith
 * passed, which sets how far below the horizon the sun must be.
 */
public class SunTimes {
	
	/**
	 * Only read by getLocation. The calculations go through the calculator field.
	 */
	private Location location;
	private com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator calculator;

	public SunTimes(Location location, String date) {
		this.location = location;
		// Built once here and shared by every instance method. Changing the location means
		// building a new SunTimes.
		this.calculator = new com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator(location, date);
	}

	/**
	 * Same as the constructor above, but takes a TimeZone instead of a date string.
	 */
	public SunTimes(Location location, TimeZone timeZone) {
		this.location = location;
		this.calculator = new com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator(location, timeZone);
	}

	/**
	 * Get the sunrise time for the official zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunrise time.
	 * @return The sunrise time.
	 */
	public Calendar getOfficialSunrise(Calendar date) {
		// Every instance method passes one of the four fixed zeniths. Use the static methods below
		// for any other angle.
		return calculator.computeSunriseCalendar(Zenith.OFFICIAL, date);
	}

	/**
	 * Get the sunrise time for the official zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunrise time.
	 * @return The formatted sunrise time.
	 */
	public String getOfficialSunriseString(Calendar date) {
		return calculator.computeSunriseTime(Zenith.OFFICIAL, date);
	}

	/**
	 * Get the sunrise time for the astronomical zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunrise time.
	 * @return The sunrise time.
	 */
	public Calendar getAstronomicalSunrise(Calendar date) {
		return calculator.computeSunriseCalendar(Zenith.ASTRONOMICAL, date);
	}

	/**
	 * Get the sunrise time for the astronomical zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunrise time.
	 * @return The formatted sunrise time.
	 */
	public String getAstronomicalSunriseString(Calendar date) {
		return calculator.computeSunriseTime(Zenith.ASTRONOMICAL, date);
	}

	/**
	 * Get the sunrise time for the nautical zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunrise time.
	 * @return The sunrise time.
	 */
	public Calendar getNauticalSunrise(Calendar date) {
		return calculator.computeSunriseCalendar(Zenith.NAUTICAL, date);
	}

	/**
	 * Get the sunrise time for the nautical zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunrise time.
	 * @return The formatted sunrise time.
	 */
	public String getNauticalSunriseString(Calendar date) {
		return calculator.computeSunriseTime(Zenith.NAUTICAL, date);
	}

	/**
	 * Get the sunrise time for the civil zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunrise time.
	 * @return The sunrise time.
	 */
	public Calendar getCivilSunrise(Calendar date) {
		return calculator.computeSunriseCalendar(Zenith.CIVIL, date);
	}

	/**
	 * Get the sunrise time for the civil zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunrise time.
	 * @return The formatted sunrise time.
	 */
	public String getCivilSunriseString(Calendar date) {
		return calculator.computeSunriseTime(Zenith.CIVIL, date);
	}

	/**
	 * Get the sunset time for the official zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunset time.
	 * @return The sunset time.
	 */
	public Calendar getOfficialSunset(Calendar date) {
		return calculator.computeSunsetCalendar(Zenith.OFFICIAL, date);
	}

	/**
	 * Get the sunset time for the official zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunset time.
	 * @return The formatted sunset time.
	 */
	public String getOfficialSunsetString(Calendar date) {
		return calculator.computeSunsetTime(Zenith.OFFICIAL, date);
	}

	/**
	 * Get the sunset time for the astronomical zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunset time.
	 * @return The sunset time.
	 */
	public Calendar getAstronomicalSunset(Calendar date) {
		return calculator.computeSunsetCalendar(Zenith.ASTRONOMICAL, date);
	}

	/**
	 * Get the sunset time for the astronomical zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunset time.
	 * @return The formatted sunset time.
	 */
	public String getAstronomicalSunsetString(Calendar date) {
		return calculator.computeSunsetTime(Zenith.ASTRONOMICAL, date);
	}

	/**
	 * Get the sunset time for the nautical zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunset time.
	 * @return The sunset time.
	 */
	public Calendar getNauticalSunset(Calendar date) {
		return calculator.computeSunsetCalendar(Zenith.NAUTICAL, date);
	}

	/**
	 * Get the sunset time for the nautical zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunset time.
	 * @return The formatted sunset time.
	 */
	public String getNauticalSunsetString(Calendar date) {
		return calculator.computeSunsetTime(Zenith.NAUTICAL, date);
	}

	/**
	 * Get the sunset time for the civil zenith.
	 * 
	 * @param date
	 *            The date for which to return the calculated sunset time.
	 * @return The sunset time.
	 */
	public Calendar getCivilSunset(Calendar date) {
		return calculator.computeSunsetCalendar(Zenith.CIVIL, date);
	}

	/**
	 * Get the sunset time for the civil zenith as a formatted string.
	 * 
	 * @param date
	 *            The date for which to return the formatted sunset time.
	 * @return The formatted sunset time.
	 */
	public String getCivilSunsetString(Calendar date) {
		return calculator.computeSunsetTime(Zenith.CIVIL, date);
	}

	/**
	 * Get the location.
	 * 
	 * @return The geographical location for which the times are calculated.
	 */
	public Location getLocation() {
		// Returns the reference given to the constructor.
		return location;
	}
	
	/**
	 * Builds a new calculator on every call and keeps nothing between calls. Elevation is the
	 * sun's angle above the horizon, negative below it, and becomes zenith = 90 - elevation. For
	 * example, elevation 0 gives 90.0, elevation -6 gives 96.0 (the same as CIVIL), and elevation
	 * -0.8333 gives 90.8333 (the same as OFFICIAL).
	 */
	public static Calendar calculateSunrise(double latitude, double longitude, TimeZone timeZone, Calendar date, double elevation) {
		com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator calc = new com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator(new Location(latitude, longitude), timeZone);
		return calc.computeSunriseCalendar(new Zenith(90.0 - elevation), date);
	}
	
	/**
	 * Mirrors calculateSunrise, with the same zenith = 90 - elevation conversion. For example,
	 * elevation -12 gives 102.0, the same as NAUTICAL.
	 */
	public static Calendar calculateSunset(double latitude, double longitude, TimeZone timeZone, Calendar date, double elevation) {
		com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator calc = new com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator(new Location(latitude, longitude), timeZone);
		return calc.computeSunsetCalendar(new Zenith(90.0 - elevation), date);
	}
}
