package net.lorletix.regions.region;

import java.util.Locale;

import org.bukkit.Location;

/**
 * The six faces a selection can be grown, shrunk or moved towards. North is -z and west is -x.
 */
public enum Direction {
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int dx() {
        return dx;
    }

    public int dy() {
        return dy;
    }

    public int dz() {
        return dz;
    }

    /** False only for UP and DOWN. */
    public boolean horizontal() {
        return dy == 0;
    }

    public Direction opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and surrounding spaces, so " North " gives NORTH. Null or unknown
     * input gives null.
     */
    public static Direction parse(String raw) {
        if (raw == null) {
            return null;
        }
        for (Direction direction : values()) {
            if (direction.lower().equalsIgnoreCase(raw.trim())) {
                return direction;
            }
        }
        return null;
    }

    /**
     * The way a location looks. A pitch steeper than 67.5 degrees gives UP or DOWN (negative
     * pitch looks up); otherwise the yaw picks the nearest side, where yaw 0 faces south, 90 west,
     * 180 north and 270 east.
     */
    public static Direction facing(Location location) {
        float pitch = location.getPitch();
        if (pitch < -67.5f) {
            return UP;
        }
        if (pitch > 67.5f) {
            return DOWN;
        }
        // floorMod keeps negative yaws in range, so yaw -90 counts as 270 and gives EAST.
        int quarter = Math.floorMod(Math.round(location.getYaw() / 90.0f), 4);
        return switch (quarter) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }
}
