/*
 * Parses object names of the form kind-name-phase, split on "-", into a kind, a name and an
 * integer phase, and precomputes the name joined to its phase by "_". Missing parts fall back to
 * "unknown" for the kind and to -1 for the phase. A phase that is not an integer becomes 0 and is
 * logged. fromNameWithPhase reads only a name and a trailing phase, leaving the kind unknown.
 */
package com.talrotra.lib.ui.explorer.parts.script;

import java.util.logging.Logger;

public final class ObjectName {
    private static final String LOG_TAG = ObjectName.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    public static final String VALUE_UNKNOWN = "unknown";

    public static final String CLIENT_SIDE_DELIMITER = "_";
    public static final String SERVER_SIDE_DELIMITER = "-";
    private static final int TINY_NAME_TOKENS_COUNT = 1;
    private static final int NO_KIND_NAME_TOKENS_COUNT = 2;
    private static final int FULL_NAME_TOKENS_COUNT = 3;

    private static final int FULL_NAME_KIND = 0;
    private static final int FULL_NAME_NAME = 1;
    private static final int FULL_NAME_PHASE = 2;

    /**
     * Marks a name without a phase; makeNameWithPhase then adds no suffix.
     */
    private static final int NO_PHASE = -1;

    private final String kind;
    private final String name;
    private final int objectPhase;
    private final String nameWithPhase;

    /**
     * Shared instance whose name and kind are both "unknown" and which has no phase.
     */
    public static final ObjectName NULL_NAME = new ObjectName(VALUE_UNKNOWN);

    private ObjectName(String name, String kind, int objectPhase) {
        this.name = name;
        this.kind = kind;
        this.objectPhase = objectPhase;
        this.nameWithPhase = makeNameWithPhase();
    }

    /**
     * Everything before the last "-" is the name: "big-door-3" gives name "big-door" and phase 3,
     * while "door" gives name "door" and no phase. split drops trailing empty tokens, so "door-"
     * also counts as a single token.
     */
    static public ObjectName fromNameWithPhase(String rawName) {
        ObjectName result;
        final String[] tokens = rawName.split(SERVER_SIDE_DELIMITER);
        if (TINY_NAME_TOKENS_COUNT >= tokens.length) {
            result = new ObjectName(tokens[0], VALUE_UNKNOWN, NO_PHASE);
        } else {
            final String rawPhase = tokens[tokens.length - 1];
            final int phase = getPhase(rawPhase, rawName);
            final String name = rawName.substring(0, rawName.length() - rawPhase.length() - SERVER_SIDE_DELIMITER.length());
            result = new ObjectName(name, VALUE_UNKNOWN , phase);
        }
        return result;
    }

    public ObjectName(String rawName) {
        if (null == rawName) {
            throw new IllegalArgumentException("'rawName' must be non-null reference");
        }

        final String[] tokens = rawName.split(SERVER_SIDE_DELIMITER);
        // split drops trailing empty strings, so zero tokens occur only when rawName consists of
        // delimiters, such as "-". An empty rawName yields one empty token and the name "".
        switch (tokens.length) {
            case 0:
                LOG.severe(String.format("failed to parse object raw name = %s", rawName));
                kind = VALUE_UNKNOWN;
                name = VALUE_UNKNOWN;
                objectPhase = NO_PHASE;
                break;

            case TINY_NAME_TOKENS_COUNT:
                kind = VALUE_UNKNOWN;
                name = tokens[FULL_NAME_KIND];
                objectPhase = NO_PHASE;
                break;

            // "door-2" gives name "door", phase 2 and kind unknown.
            case NO_KIND_NAME_TOKENS_COUNT:
                kind = VALUE_UNKNOWN;
                name = tokens[FULL_NAME_KIND];
                objectPhase = getPhase(tokens[FULL_NAME_NAME], rawName);
                break;

            // "item-door-2" gives kind "item", name "door" and phase 2.
            case FULL_NAME_TOKENS_COUNT:
                kind = tokens[FULL_NAME_KIND];
                name = tokens[FULL_NAME_NAME];
                objectPhase = getPhase(tokens[FULL_NAME_PHASE], rawName);
                break;

            default:
                // the name itself contains delimiters: take the first token as kind and the last one as phase
                kind = tokens[FULL_NAME_KIND];
                final String rawPhase = tokens[tokens.length - 1];
                objectPhase = getPhase(rawPhase, rawName);
                // "item-big-door-2" gives kind "item", name "big-door" and phase 2; the +1 and -1
                // offsets rely on the delimiter being one character long.
                name = rawName.substring(kind.length() + 1, rawName.length() - rawPhase.length() - 1);
        }

        nameWithPhase = makeNameWithPhase();
    }

    private String makeNameWithPhase() {
        // Name "door" with phase 2 gives "door_2"; with no phase it gives just "door".
        return name + (NO_PHASE == objectPhase ? "" : CLIENT_SIDE_DELIMITER + objectPhase);
    }

    /**
     * rawName is used only in the log message when parsing fails.
     */
    private static int getPhase(String phase, String rawName) {
        int objectPhase;
        try {
            objectPhase = Integer.parseInt(phase);
        } catch (NumberFormatException e) {
            objectPhase = 0;
            LOG.severe(String.format("failed to parse object phase: raw name = %s", rawName));
        }
        return objectPhase;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public int getObjectPhase() {
        return objectPhase;
    }

    public String getNameWithPhase() {
        return nameWithPhase;
    }

    public boolean isKindUnknown() {
        return VALUE_UNKNOWN.equals(kind);
    }
}
