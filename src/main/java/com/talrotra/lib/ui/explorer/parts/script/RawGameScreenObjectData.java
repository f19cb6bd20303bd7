/*
 * Holds one object found on a game screen. Gson fills rawName from the JSON key "name", along with
 * id, x, y and the optional fields, and ObjectName parses the name. Gson sets fields after the
 * no-argument constructor has already parsed an empty name, so setup() must run afterwards to
 * reparse it, as JavaScriptBridge does.
 */
package com.talrotra.lib.ui.explorer.parts.script;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public final class RawGameScreenObjectData {
    @SerializedName("name")
    private String rawName;
    private String id;

    private ObjectName parsedName;
    private int x, y;

    private String randomAnimation;
    /**
     * Stays Integer.MIN_VALUE unless the JSON supplies "objectPhase"; there is no setter, and it
     * is separate from the phase parsed into ObjectName.
     */
    private int objectPhase = Integer.MIN_VALUE;
    /**
     * Getters & Setters Section
     */
    public String getId(){
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Construction Section
     */
    public RawGameScreenObjectData() {
        rawName = null;
        // Parsing "" gives an empty name with unknown kind and no phase, until setRawName or setup
        // replaces it.
        parsedName = new ObjectName("");
    }

    public RawGameScreenObjectData(String rawName) {
        this.rawName = rawName;
        parsedName = new ObjectName(rawName);
    }

    /**
     * Access Section
     */
    public ObjectName getFullName() {
        return parsedName;
    }

    public String getRawName() {
        return rawName;
    }
    public void setRawName(String name) {
        this.rawName = name;
        this.parsedName = new ObjectName(rawName);
    }

    public int getX() {
        return x;
    }
    /**
     * Setters take floats so scaled values are rounded here: 4.5 becomes 5.
     */
    public void setX(float scaledX) {
        x = Math.round(scaledX);
    }

    public int getY() {
        return y;
    }
    public void setY(float scaledY) {
        y = Math.round(scaledY);
    }

    /**
     * A missing name throws JsonSyntaxException, so objectsFound treats it like malformed JSON and
     * drops the batch.
     */
    public RawGameScreenObjectData setup() {
        if (rawName == null) {
            throw new JsonSyntaxException("rawName is null");
        } else {
            parsedName = new ObjectName(rawName);
            return this;
        }
    }

    public String getRandomAnimation() {
        return randomAnimation;
    }

    public int getObjectPhase(){ return objectPhase; }
}
