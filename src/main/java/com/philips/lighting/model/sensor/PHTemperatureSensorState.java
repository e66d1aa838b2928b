package com.philips.lighting.model.sensor;

/**
 * Sensor state.
 */
public class PHTemperatureSensorState extends PHSensorState {

	private Integer temperature;

	/**
	 * Sets the temperature.
	 * @param temperature temperature
	 */
	public void setTemperature(Integer temperature) {
		this.temperature = temperature;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		// The parent check covers null, class and date, so object is non-null past this point.
		if (!super.equals(object)) {
			return false;
		}

		// Repeats the exact-class rule at this level, so a further subclass never equals this one.
		if (PHTemperatureSensorState.class != object.getClass()) {
			return false;
		}

		PHTemperatureSensorState otherState = (PHTemperatureSensorState) object;

		// Null temperatures match each other only; Integer.equals compares values, not boxes.
		if (temperature == null) {
			if (otherState.temperature != null) {
				return false;
			}
		} else if (!temperature.equals(otherState.temperature)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;

		int result;

		// Folds in the parent hash so date and temperature both count; with both null the result
		// is 31 * 31 = 961.
		result = super.hashCode() * prime;

		result = result + ((temperature == null) ? 0 : temperature.hashCode());

		return result;
	}
}
