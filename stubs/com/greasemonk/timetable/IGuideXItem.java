package com.greasemonk.timetable;

/**
 * Stand-in for the time-table library's column (time-line) item contract, which no registry
 * serves: only the members the project's EPG items implement.
 */
public interface IGuideXItem {
    String getDateString();

    String getDayString();
}
