package com.philips.lighting.model.sensor;

import java.util.Date;

/**
 * sensor state
 */
public class PHSensorState {

    private Date date = null;

    /**
     * Sets the date.
     * @param date date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (object == null)
            return false;

        // Exact class match, not instanceof, so a PHSensorState never equals a subclass instance
        // even when dates match; subclasses rely on this.
        if (getClass() != object.getClass())
            return false;

        PHSensorState otherState = (PHSensorState) object;

        // Two null dates count as equal; a null date never equals a set one.
        if (date == null) {
            if (otherState.date != null)
                return false;
        } else if (!date.equals(otherState.date))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result;

        result = 1;

        // Must use the same field as equals so equal states hash alike; a null date hashes as 31.
        result = prime * result + ((date == null) ? 0 : date.hashCode());

        return result;
    }
}
