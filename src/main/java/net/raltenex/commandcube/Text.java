/*
 * Mutable holder pairing a text string with a boolean json flag, both set by the constructor and
 * changeable later through setters.
 */
package net.raltenex.commandcube;

public class Text
{

    private boolean json;
    private String text;

    public boolean isJson()
    {
        return this.json;
    }

    public String getText()
    {
        return this.text;
    }

    public void setJson(boolean json)
    {
        this.json = json;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Stores both arguments as given without checking them, so text may be null.
     */
    public Text(boolean json, String text)
    {
        this.json = json;
        this.text = text;
    }

}
