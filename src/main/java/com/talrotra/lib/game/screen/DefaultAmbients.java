package com.talrotra.lib.game.screen;

import java.util.ArrayList;
import java.util.Date;

/**
 * Defines default ambient objects sounds which
 * must be played between startTime and endTime periods.  
 * 
 * @see Ambient
 */
public final class DefaultAmbients {
    private final ArrayList<Ambient> ambientObjects = new ArrayList<Ambient>();

    private final Date startTime;
    private final Date endTime;
    private final Date tmp;

    /**
     * Creates new default ambients descriptor.
     * 
     * @param start string formatted as HH:mm:ss where
     * start must be before end
     * @param end string formatted as HH:mm:ss
     */
    public DefaultAmbients(final String start, final String end) {
        // Reused by mustBePlayed so that no Date is allocated per check; calls therefore must not
        // overlap.
        this.tmp = new Date(0L);
        this.startTime = parse(start);
        this.endTime = parse(end);
    }

    private static enum Token {
        HOUR,
        MINUTE,
        SECOND
    }

    private static int extract(Token token, String[] tokens) {
        return Integer.parseInt(tokens[token.ordinal()]);
    }

    /**
     * "07:30:05" gives hours 7, minutes 30, seconds 5 on a fixed date. Fewer than three fields
     * throws ArrayIndexOutOfBoundsException, a non-numeric field throws NumberFormatException, and
     * fields after the third are ignored.
     */
    private static Date parse(final String packed) {
        final String[] tokens = packed.split(":");

        return new Date(0, 0, 0,
                        extract(Token.HOUR, tokens),
                        extract(Token.MINUTE, tokens),
                        extract(Token.SECOND, tokens));
    }

    /**
     * Add new default ambient to internal list.
     * 
     * @param ambient ambient object with is being added, 
     * may be null
     */
    public void addAmbientObject(final Ambient ambient) {
        if (ambient != null) {
            this.ambientObjects.add(ambient);
        }
    }

    /**
     * Returns default ambient objects added via 
     * {@link DefaultAmbients#addAmbientObject(Ambient)}.
     * 
     * @return default ambient objects
     */
    public ArrayList<Ambient> getAmbientObjects() {
        return this.ambientObjects;
    }

    /**
     * Checks whether or not specified date represent time
     * within time period described by this default ambients. 
     * 
     * @param inTime date to be checked to be within time period 
     * @return true if the time of day lies within the period, bounds included
     */
    public boolean mustBePlayed(Date inTime) {
        if (inTime == null) {
            throw new IllegalArgumentException("'inTime' must be non-null reference");
        }

        // Uses the same year, month and day values as parse(), so the comparison depends only on
        // the time of day in the default time zone.
        this.tmp.setYear(0);
        this.tmp.setMonth(0);
        this.tmp.setDate(0);
        this.tmp.setHours(inTime.getHours());
        this.tmp.setMinutes(inTime.getMinutes());
        this.tmp.setSeconds(inTime.getSeconds());

        // Both bounds inclusive; a period running past midnight, such as 22:00:00 to 06:00:00,
        // matches no time.
        return this.tmp.compareTo(startTime) >= 0 && this.tmp.compareTo(endTime) <= 0;
    }
}
