package com.greasemonk.timetable;

/**
 * Stand-in for the time-table library's row (channel) item contract, which no registry serves:
 * only the member the project's EPG channel item implements.
 */
public interface IGuideYItem {
    String getName();
}
