/*
 * Links a recorded error to the Run it belongs to, with an id; a no-argument constructor leaves
 * both at their defaults.
 */
package com.dorroren.dao.stats;

/**
 * An error recorded for a job run.
 */
public class Runerror {

    private long id;

    private Run run;

    public Runerror() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Run getRun() {
        return run;
    }

    public void setRun(Run run) {
        this.run = run;
    }
}
