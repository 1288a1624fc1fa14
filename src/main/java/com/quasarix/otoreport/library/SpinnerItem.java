package com.quasarix.otoreport.library;

/**
 * One spinner entry: an id and the name that the spinner shows.
 */
public class SpinnerItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Null until setName has run.
        return name;
    }
}
