/*
 * One of a user's trainers, as offered in the trainer choosers: the shown name and the user id.
 */
package com.taldarel;

public class Trainer {

    private String name;
    private int id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
