/*
 * Holds a link's title, page number and color string; the getter checks and normalizes the color
 * on each read.
 */
package de.ralsaria.bls_katalog;

public class Link {

    private String title;
    private int page;
    private String color;

    public Link(String title, int page, String color) {
        this.title = title;
        this.page = page;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }

    public String getColor() {
        // Null, "FFF" or an 8-char value gives gray, and "FF0000" becomes "#FF0000"; a value
        // already containing "#" is returned unchanged.
        if(color==null || color.length() < 6 || color.length() > 7) return "#999999";
        if(!color.contains("#")) return "#"+color;
        return color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
