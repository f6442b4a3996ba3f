/*
 * Zenith angles in degrees for the sunrise and sunset calculations, with four preset angles and
 * any custom angle, each also kept as a BigDecimal.
 */
package app.sun;

import java.math.BigDecimal;

public class Zenith extends com.luckycatlabs.sunrisesunset.Zenith {

	/**
	 * Astronomical zenith.
	 */
	public static final Zenith ASTRONOMICAL = new Zenith(108.0);
	
	/**
	 * Nautical zenith.
	 */
	public static final Zenith NAUTICAL = new Zenith(102.0);

	/**
	 * Civil zenith.
	 */
	public static final Zenith CIVIL = new Zenith(96.0);

	/**
	 * Official zenith.
	 */
	public static final Zenith OFFICIAL = new Zenith(90.8333);
	
	private final BigDecimal degrees;
	
	
	public Zenith(double degrees) {
		super(degrees);
		// valueOf uses the double's decimal text, so 90.8333 is kept as 90.8333.
		this.degrees = BigDecimal.valueOf(degrees);
	}
	
	
	public BigDecimal getDegrees() {
		return degrees;
	}
	
}
