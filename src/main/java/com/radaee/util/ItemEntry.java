/*
 * Holds one entry as a count, an item number and a description, and formats it either as a list
 * line or as a summary string.
 */
package com.radaee.util;

import java.io.Serializable;

public class ItemEntry implements Serializable {
    private Integer amount;
    private String itemNumber;
    private String description;

    /**
     * Constructor
     */
    public ItemEntry(Integer amount, String itemNumber, String description) {
        this.amount = amount;
        this.itemNumber = itemNumber;
        this.description = description;
    }

    /* GETTER */
    public Integer getAmount() { return amount; }
    public String getItemNumber() { return itemNumber; }
    public String getDescription() { return description; }
    /**
     * Two spaces separate the number and the description. A null field prints as "null".
     */
    public String getText() { return itemNumber + "  " + description; }

    /**
     * Amount 3, item "A12" and description "Bolt" give 3 × A12 "Bolt".
     */
    @Override
    public String toString() { return amount + " \u00d7 " + itemNumber + " " + "\"" + description + "\""; }
}
