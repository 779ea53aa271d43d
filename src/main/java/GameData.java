/**
 * Constant tables of the game: 7 tracks, 6 vehicles, 5 modes.
 * TrackRaceView implements this interface; Sprite and the race classes read it as GameData.x.
 * Resource ids here must exist in the packs written from src/main/res.
 */
public interface GameData {
    /** Vehicle names, by vehicle 0..5 (vehicle v + 1 is unlocked by a career win on track v). */
    String[] vehicleNames = {
        "HATCHBACK", "ROADSTER", "MUSCLE CAR", "RALLY CAR", "SPORTS CAR", "SUPERCAR"
    };

    /** Track names, by track 0..6. */
    String[] trackNames = {
        "HARBOUR LOOP", "DESERT RUN", "CITY CIRCUIT", "ALPINE PASS",
        "CANYON DASH", "FROZEN LAKE", "SUMMIT FINAL"
    };

    /** Per track: 0 the far road fades to black, 1 it fades to white and snow falls. */
    int[] trackWeather = { 0, 0, 0, 1, 0, 1, 1 };

    /** String ids of the titles of modes 0..4 (0 career, 1 arcade, 2 the two-mode menu, 3 and 4 its modes). */
    int[] modeTitleIds = { 570360179, 570360180, 570360181, 570360182, 570360183 };

    /** Vehicle bars 0..100, four a vehicle, read at v * 4 + 0..3: speed, jump jacks, handling, acceleration. */
    int[] vehicleStats = {
        40, 35, 70, 50,
        50, 45, 60, 60,
        60, 55, 50, 65,
        65, 80, 75, 75,
        75, 60, 80, 90,
        90, 85, 65, 95
    };

    /** The career goal of a track, indexed by the place it needs (1..3). */
    String[] goalTexts = { "", "WIN THE RACE", "FINISH 2ND OR BETTER", "FINISH 3RD OR BETTER" };

    /** Per track: the place a career race needs, shown on the results screen; this place or better wins the track. */
    int[] trackGoals = { 3, 3, 2, 2, 2, 1, 1 };

    /** Per track: the vehicle a career win unlocks (state 45 shows it), -1 none. */
    int[] rewardVehicles = { 1, 2, 3, 4, 5, -1, -1 };

    /** Per track: sky colour. */
    int[] SKY_COLORS = { 0x6FB6F0, 0xF0C878, 0x303850, 0xA8C8E8, 0xE89858, 0x1C2840, 0x0C1020 };

    /** Per track: ground colour beside the road. */
    int[] GROUND_COLORS = { 0x3C8C3C, 0xD8B060, 0x505058, 0xE8F0F8, 0xB86838, 0xC8D8E8, 0xD0E0F0 };

    /** Road side walls, by colorIndex (the track's trackWeather value). */
    int[] WALL_COLORS = { 0x8C7058, 0xE8ECF4 };

    /** Road colours, by colorIndex, then the row's stripe value 0..2 (2 marks ramps). */
    int[][] ROAD_COLORS = {
        { 0x585858, 0x686868, 0xC08030 },
        { 0x8898A8, 0x98A8B8, 0x4070C0 }
    };

    /** Image ids of the horizon strip, by weather (the track's trackWeather value). */
    int[] ROAD_TEXTURES = { 570819200, 570819201 };

    /** Per track: MIDI id of the race music. */
    int[] TRACK_MUSIC = { 184549984, 184549985, 184549986, 184549987, 184549988, 184549989, 184549990 };

    /**
     * Image ids an Animation is built from (the Animation's string is an index here).
     * Each image is a strip of square frames: frame count = width / height.
     * 0..5 player cars, 6..10 opponents, 11 boost flame, 12 exhaust, 13 countdown,
     * 14.. track items (tree, sign, pick-up, bush), as the tracks name them.
     */
    int[] SPRITE_IDS = {
        570556812, 570556813, 570556814, 570556815, 570556816, 570556817,
        571212188, 571212189, 571212190, 571212191, 571212192,
        570818867, 570818868, 570818869,
        570819190, 570819191, 570819192, 570819193
    };
}
