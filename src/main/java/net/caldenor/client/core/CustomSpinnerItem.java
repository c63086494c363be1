/*
 * Pairs an id with a display name for dropdown adapters.
 */
package net.caldenor.client.core;

/**
 * One entry of a dropdown: the id that is sent, the name that is shown.
 */
public class CustomSpinnerItem {
    private final String id;
    private final String name;

    public CustomSpinnerItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String get_id() {
        return id;
    }

    public String get_name() {
        return name;
    }

    /**
     * ArrayAdapter renders items by toString, so the name is what the list shows.
     */
    @Override
    public String toString() {
        return name;
    }
}
