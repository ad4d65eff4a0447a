package com.solsatra.android.GAND.GloftGATP.S800x480;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The world and its rules: the isometric tile map and its coordinates, the camera, the sprite
 * sheets and texts, the tables, the buildings, the player's goods, input, the screens and the
 * hooks that Actor calls. Everything is static; GameCore extends it.
 */
class Level {
    // ---- fixed point and small maths

    /** Fixed point has 8 bits of fraction, as GLLib's. */
    static int toFixed(int value) {
        return value << 8;
    }

    static int fromFixed(int value) {
        return value >> 8;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /** A bonus amount as it is shown and added: whole coins, as the integer division left it. */
    static int roundValue(int value) {
        return value;
    }

    static boolean contains(int value, int[] values) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    static boolean isInBox(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    static boolean isInRect(int x, int y, int[] rect) {
        return isInBox(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    /** Shared out-buffer of rectangles and points; callees write only their out argument. */
    static int[] tmp = new int[8];
    static int frameCounter;
    static boolean dirty;

    // ---- the tile map: one byte per tile. Bit 1 blocks units and paths, bits 0 and 2 block
    // wandering creatures; 3 is a building footprint, 13 a cell that units cross and creatures
    // do not, 0 is free. Off the map every tile reads as 3.

    static final int TILE_W = 48, TILE_H = 24;
    static byte[] tiles = new byte[1];
    /** The tiles as the area file gives them, before any building footprint is marked. */
    static byte[] terrain = new byte[1];
    static int mapW = 1, mapH = 1;
    static PathFinder pathFinder;

    static int mapWidth() {
        return mapW;
    }

    static int mapHeight() {
        return mapH;
    }

    /** Columns and rows of 4 by 4 tile cells of map layer 1. */
    static int getLayerColumns(int layer) {
        return mapW >> 2;
    }

    static int getLayerRows(int layer) {
        return mapH >> 2;
    }

    static int tileAt(int tx, int ty) {
        return tx < 0 || ty < 0 || tx >= mapW || ty >= mapH ? 3 : tiles[ty * mapW + tx];
    }

    static void setTile(int tx, int ty, byte value) {
        if (tx >= 0 && ty >= 0 && tx < mapW && ty < mapH) {
            tiles[ty * mapW + tx] = value;
        }
    }

    /** The tile as the area file gave it; off the map 3, as tileAt. */
    static byte terrainAt(int tx, int ty) {
        return tx < 0 || ty < 0 || tx >= mapW || ty >= mapH ? 3 : terrain[ty * mapW + tx];
    }

    static boolean isTileBlocked(int tx, int ty) {
        return (tileAt(tx, ty) & 2) != 0;
    }

    /** A creature on a tile that creatures may not walk does not start a wander. */
    static boolean isNoWanderTile(int tx, int ty) {
        return (tileAt(tx, ty) & 5) != 0;
    }

    /** Writes value over a building footprint, with the geometry of Actor.footprintRect. */
    static void markFootprint(int tx, int ty, int width, int depth, int value, boolean flipped) {
        int left = flipped ? tx - width : tx;
        int top = flipped ? ty - depth : ty;
        for (int x = left; x < left + width; x++) {
            for (int y = top; y < top + depth; y++) {
                setTile(x, y, (byte) value);
            }
        }
    }

    /**
     * Whether the 4 by 4 tile cells cx0..cx1 by cy0..cy1 are land to build on: on the map with no
     * blocked terrain tile. Buildings do not count, so a building stands on free land.
     */
    static boolean isAreaFree(int cx0, int cy0, int cx1, int cy1) {
        for (int x = cx0 << 2; x < cx1 + 1 << 2; x++) {
            for (int y = cy0 << 2; y < cy1 + 1 << 2; y++) {
                if (x < 0 || y < 0 || x >= mapW || y >= mapH || (terrain[y * mapW + x] & 2) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Map width in world pixels; tile (tx, ty) has its centre at fillPoint. */
    static int mapPixelsWide() {
        return (mapW + mapH) * (TILE_W / 2) + TILE_W;
    }

    static int mapPixelsHigh() {
        return (mapW + mapH) * (TILE_H / 2);
    }

    /** World pixels to tile: +1 tile x is (+24, -12) px and +1 tile y is (+24, +12) px. */
    static void pixelToTile(int px, int py, int[] out) {
        int d = 2 * (py - mapW * (TILE_H / 2));
        out[0] = Math.floorDiv(px - d, TILE_W);
        out[1] = Math.floorDiv(px + d, TILE_W);
    }

    /** The world pixel at the centre of a tile. */
    static void fillPoint(int tx, int ty, int[] out) {
        out[0] = (tx + ty) * (TILE_W / 2) + TILE_W / 2;
        out[1] = (ty - tx) * (TILE_H / 2) + mapW * (TILE_H / 2);
    }

    static void tileToScreen(int tx, int ty, int[] out) {
        fillPoint(tx, ty, out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    static void tileToScreenBase(int tx, int ty, int[] out) {
        tileToScreen(tx, ty, out);
    }

    static void screenToTile(int sx, int sy, int[] out) {
        pixelToTile(sx + cameraX, sy + cameraY, out);
    }

    /** Screen pixels to the background layer's pixels, which are world pixels. */
    static void toLayerCoords(int sx, int sy, int[] out) {
        out[0] = sx + cameraX;
        out[1] = sy + cameraY;
    }

    /**
     * A random tile at about fdist (fixed) from the fixed position, preferring one that creatures
     * may walk; the actor's own tile when none of a few tries is.
     */
    static void randomPointNear(int fx, int fy, int fdist, int[] outTile) {
        int x = fromFixed(fx), y = fromFixed(fy), dist = fromFixed(fdist);
        for (int attempt = 0; attempt < 16; attempt++) {
            int angle = GLLib.random(0, 360);
            pixelToTile(x + fromFixed(GLLib.cos(angle) * dist), y + fromFixed(GLLib.sin(angle) * dist), outTile);
            if (!isNoWanderTile(outTile[0], outTile[1])) {
                return;
            }
        }
        pixelToTile(x, y, outTile);
    }

    /** Points the shared path finder at the current map. */
    static void setUpPathFinder() {
        if (pathFinder == null) {
            pathFinder = new PathFinder();
            pathFinder.parent = new short[GameSettings.maxNodes];
            pathFinder.openPrev = new short[GameSettings.maxNodes];
            pathFinder.openNext = new short[GameSettings.maxNodes];
            pathFinder.gCost = new short[GameSettings.maxNodes];
            pathFinder.hCost = new short[GameSettings.maxNodes];
            pathFinder.path = new short[GameSettings.maxNodes];
            pathFinder.neighborCount = 8;
            pathFinder.straightCost = 10;
            pathFinder.diagonalCost = 14;
            pathFinder.turnPenalty = 2;
        }
        pathFinder.cellFlags = tiles;
        pathFinder.width = mapW;
        pathFinder.height = mapH;
    }

    // ---- camera

    static int cameraX, cameraY;
    /** Scripts lock the camera against the player's drag (commands 11, 12). */
    static boolean cameraLocked;
    static int viewWidth = 800, viewHeight = 480;
    static int cullMarginX = 96, cullMarginY = 96;

    static void centerCameraAt(int x, int y) {
        cameraX = clamp(x - viewWidth / 2, 0, Math.max(0, mapPixelsWide() - viewWidth));
        cameraY = clamp(y - viewHeight / 2, 0, Math.max(0, mapPixelsHigh() - viewHeight));
    }

    // ---- sprite sheets, texts and sounds

    static SpriteSheet[] sprites = new SpriteSheet[64];
    static SpriteSheet font;
    static boolean[] spriteNeeded = new boolean[64];
    static int[] spritePalettes = new int[64];
    static int[] spriteVariants = new int[64];
    /** Sheets the code draws whatever the area holds. */
    static final int[] fixedSheets = {1, 2, 7, 8, 9, 10, 22, 23, 30, 31, 36, 50, 51, 54, 55, 56, 57};
    static int language;
    static int textColor = 0xFFFF40;
    static int textOffsetX, textOffsetY = -toFixed(40);
    private static HashMap<Integer, String> texts;

    /** Loads the fixed sheets and those that the spawned actors flagged, then the font. */
    static void loadSheets() {
        for (int id : fixedSheets) {
            spriteNeeded[id] = true;
        }
        for (int id = 0; id < sprites.length; id++) {
            if (spriteNeeded[id] && sprites[id] == null) {
                sprites[id] = SpriteSheet.load(String.valueOf(id));
            }
        }
        if (font == null) {
            font = SpriteSheet.load("font");
        }
    }

    /** The sheet a creature's sprite id stands for: its own when it exists, else the party's. */
    static int resolveSpriteId(int spriteId) {
        return spriteId >= 0 && spriteId < sprites.length && sprites[spriteId] != null ? spriteId : 51;
    }

    static String getText(int id) {
        if (texts == null) {
            texts = new HashMap<Integer, String>();
            for (String[] line : readData("/text/en.txt", "=")) {
                texts.put(Integer.parseInt(line[0].trim()), line[1]);
            }
        }
        String text = texts.get(id);
        return text == null ? "" : text;
    }

    static String formatNumber(int value) {
        return String.format(java.util.Locale.US, "%,d", value);
    }

    private static android.media.SoundPool soundPool;
    private static final HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
    static boolean soundMuted;
    static int musicStream;

    /** Plays sound id (/sfx/id.wav) through Android, looping for music. */
    static void playSound(int id) {
        play(id, false);
    }

    static synchronized void play(int id, boolean loop) {
        if (soundMuted || game.engine.app.GameState.activity == null) {
            return;
        }
        try {
            if (soundPool == null) {
                soundPool = new android.media.SoundPool.Builder().setMaxStreams(8).build();
            }
            Integer sound = soundIds.get(id);
            if (sound == null) {
                java.io.File file = new java.io.File(game.engine.app.GameState.activity.getCacheDir(), "sfx" + id + ".wav");
                try (InputStream in = Level.class.getResourceAsStream("/sfx/" + id + ".wav");
                     java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                    if (in == null) {
                        return;
                    }
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                sound = soundPool.load(file.getPath(), 1);
                soundIds.put(id, sound);
            }
            int stream = soundPool.play(sound, 1f, 1f, 1, loop ? -1 : 0, 1f);
            if (loop) {
                soundPool.stop(musicStream);
                musicStream = stream;
            }
        } catch (Exception ignored) {
        }
    }

    /** Reads a data file of the class path as lines split at separator, skipping # comments. */
    static ArrayList<String[]> readData(String name, String separator) {
        ArrayList<String[]> lines = new ArrayList<String[]>();
        try (InputStream in = Level.class.getResourceAsStream(name)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                String trimmed = line.trim();
                if (trimmed.length() > 0 && !trimmed.startsWith("#")) {
                    lines.add(separator.equals("=") ? trimmed.split("=", 2) : trimmed.split("\\s+"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("data " + name, e);
        }
        return lines;
    }

    static int[] ints(String[] words, int from) {
        int[] values = new int[words.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(words[from + i]);
        }
        return values;
    }

    // ---- tables: items, unit types, item kinds, products, building types

    /** Item rows: [0] id, [1] group (26 weapon), [2] weapon kind, [3] category, [4] name text, [5] frame on sheet 10, [6] price, [7] boost seconds, [8] bonus, [9] defence. */
    static int[][] itemTable = new int[0][];
    /**
     * Unit types: [0] id, [1] sheet, [2] animation, [3] health, [4] attack, [5] energy cost, [6]
     * defence, [7] class, [8] enemies, [9] name text, [10] palette, [11] variant, [13] script group
     * (negative: none), [16] preset uid.
     */
    static int[][] unitTypes = new int[0][];
    /** Per item category: 3 puts a picked item on hold in pendingItem. */
    static int[] itemKinds = new int[32];
    static int[] guaranteedSpawns = new int[0];
    /** Product id to item row. */
    private static HashMap<Integer, Integer> products = new HashMap<Integer, Integer>();
    /**
     * Building types: [0] width, [1] depth, [2] pixel width, [3] shift x, [4] max level, [5]
     * product, [6] product kind, [7] production s, [8] upgrade s per level, [9] bonus percent per level above 1,
     * [10] yield, [11] sheet, [12] frame, [13] kind, [14] upgrade cost per level, [15] name
     * text, [16] traded item id, [17] traded amount.
     */
    static int[][] buildingTypes = new int[0][];
    /** A new game's stats, and its bag as item id and count pairs. */
    private static int[] startStats = new int[6], startBag = new int[0];

    static void loadTables() {
        ArrayList<int[]> items = new ArrayList<int[]>(), units = new ArrayList<int[]>(), buildings = new ArrayList<int[]>();
        for (String[] w : readData("/data/tables.txt", " ")) {
            switch (w[0]) {
                case "item":
                    items.add(ints(w, 1));
                    break;
                case "unit":
                    units.add(ints(w, 1));
                    break;
                case "building":
                    buildings.add(ints(w, 1));
                    break;
                case "kind":
                    itemKinds[Integer.parseInt(w[1])] = Integer.parseInt(w[2]);
                    break;
                case "product":
                    products.put(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "guaranteed":
                    guaranteedSpawns = ints(w, 1);
                    break;
                case "start":
                    startStats = ints(w, 1);
                    break;
                case "bag":
                    startBag = ints(w, 1);
                    break;
                case "levels":
                    levelData = ints(w, 1);
                    break;
            }
        }
        itemTable = items.toArray(new int[0][]);
        unitTypes = units.toArray(new int[0][]);
        buildingTypes = buildings.toArray(new int[0][]);
    }

    static int unitTypeIndex(int id) {
        for (int row = 0; row < unitTypes.length; row++) {
            if (unitTypes[row][0] == id) {
                return row;
            }
        }
        return -1;
    }

    static int itemIndexOf(int itemId) {
        for (int row = 0; row < itemTable.length; row++) {
            if (itemTable[row][0] == itemId) {
                return row;
            }
        }
        return -1;
    }

    static int itemForProduct(int product) {
        Integer row = products.get(product);
        return row == null ? 0 : row;
    }

    // ---- buildings: [0] uid, [1] tile x, [2] tile y, [3] product, [4] product kind, [5] timer ms,
    // [6] state, [7] type, [8] level, [9] flip, [10] unused, [11] previous state

    static int[][] buildings = new int[64][];
    static int nextBuildingIndex;

    static void registerBuilding(int uid, int tx, int ty, int type, int level, int state, int flip) {
        int[] t = buildingTypes[type];
        buildings[nextBuildingIndex++] = new int[]{uid, tx, ty, t[5], t[6], t[7] * 1000, state, type, level, flip, 0, state};
    }

    static int getBuildingData(int b, int field) {
        return buildings[b][field];
    }

    static void setBuildingData(int b, int field, int value) {
        buildings[b][field] = value;
    }

    private static int[] buildingType(int b) {
        return buildingTypes[buildings[b][7]];
    }

    static int buildingWidth(int b) {
        return buildingType(b)[0];
    }

    static int buildingDepth(int b) {
        return buildingType(b)[1];
    }

    static int buildingPixelWidth(int b) {
        return buildingType(b)[2];
    }

    static int buildingShiftX(int b) {
        return buildingType(b)[3];
    }

    static boolean isBuildingFlipped(int b) {
        return (buildings[b][9] & 1) != 0;
    }

    static int buildingLevel(int b) {
        return buildings[b][8];
    }

    static int buildingMaxLevel(int b) {
        return buildingType(b)[4];
    }

    /** What one collection yields: the type's yield, plus the upgrades' percent and 2 percent per bonus neighbour. */
    static int buildingYield(int b) {
        Actor actor = buildingActor(b);
        return buildingType(b)[10] * (100 + upgradeBonus(b) + (actor == null ? 0 : actor.bonusCount << 1)) / 100;
    }

    static int productionSeconds(int b) {
        return buildingType(b)[7];
    }

    static int upgradeSeconds(int b) {
        return buildingType(b)[8] * buildings[b][8];
    }

    /** The percent that the upgrades above level 1 add to a building's yield (a trader's amount). */
    static int upgradeBonus(int b) {
        return buildingType(b)[9] * (buildings[b][8] - 1);
    }

    static int upgradeCost(int b) {
        return buildingType(b)[14] * buildings[b][8];
    }

    /** The building actor that shows building record b, or null. */
    static Actor buildingActor(int b) {
        for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
            if (actor.typeId == 62 && actor.attributes[19] == b) {
                return actor;
            }
        }
        return null;
    }

    /** Counts every building's timer down by the frame's milliseconds. */
    static void updateBuildingTimers() {
        for (int b = 0; b < nextBuildingIndex; b++) {
            if (buildings[b][5] > 0) {
                buildings[b][5] -= GLLib.frameMillis;
            }
        }
    }

    /** Creates the actor that shows building record b on its tile. */
    static Actor createBuildingActor(int b) {
        int[] rec = buildings[b], t = buildingTypes[rec[7]];
        int[] data = new int[23];
        data[0] = 62;
        data[1] = rec[0];
        data[5] = t[11];
        data[6] = t[12];
        data[7] = -1;
        data[8] = 1;
        data[12] = rec[7];
        data[13] = rec[8];
        data[14] = rec[9];
        data[18] = t[13];
        data[19] = b;
        data[20] = t[16];
        data[21] = t[17] * (100 + upgradeBonus(b)) / 100;
        data[22] = -1;
        boolean wasRestoring = restoring;
        restoring = true;
        Actor actor = Actor.spawn(data);
        restoring = wasRestoring;
        // The actor stands on the west corner of its anchor tile, where Actor draws the footprint.
        fillPoint(rec[1], rec[2], tmp);
        actor.setPosition(tmp[0] - TILE_W / 2, tmp[1], false);
        // As when a building is first registered, a fixed frame is painted into the background.
        actor.hasOverlay = actor.frameId >= 0;
        // A building saved as ready waits in 10 again, which makes its collect marker at once.
        actor.state = rec[6] == 11 ? 10 : rec[6];
        return actor;
    }

    // ---- the player's goods: stat 0 level, 1 coins, 2 currency B, 3 resource 3, 4 energy, 5
    // energy maximum; the inventory counts per item row; boosts

    static int[] playerStats = new int[8];
    static int[] inventory = new int[64];
    /** Rows of [item row, milliseconds left]. */
    static int[][] activeBoosts = new int[4][];
    static boolean inventoryVisible;
    static int[] pendingItem = {-1};

    static int getStat(int id) {
        return playerStats[id];
    }

    /** Takes amount of a stat when there is enough of it. */
    static boolean trySpend(int stat, int amount) {
        if (playerStats[stat] < amount) {
            return false;
        }
        playerStats[stat] -= amount;
        return true;
    }

    static void addResource(int resource, int amount) {
        playerStats[resource] += amount;
    }

    static void addItem(int itemRow, int count) {
        inventory[itemRow] = Math.max(0, inventory[itemRow] + count);
    }

    static void openInventory() {
        inventoryVisible = true;
    }

    /** Ends a change of the bag (Actor.applyPickup); the bag stays visible while its screen is up. */
    static void closeInventory() {
        inventoryVisible = sceneId == 70;
    }

    /** The activeBoosts row whose item is of boost type (item category 11 to 14), or -1. */
    static int findBoost(int type) {
        for (int k = 0; k < activeBoosts.length; k++) {
            if (activeBoosts[k] != null && itemTable[activeBoosts[k][0]][3] == type) {
                return k;
            }
        }
        return -1;
    }

    /** Moves the coins and currency B that landed pickups collected onto the player's counters. */
    static void takeCollected() {
        playerStats[1] += Actor.collectedAmountA;
        playerStats[2] += Actor.collectedAmountB;
        Actor.resetCollected();
    }

    // ---- HUD: counters for coins (element 23), currency B (10), resource 3 (14) and energy (5)

    static final int[] hudElements = {23, 10, 14, 5};
    static final int[] hudStats = {1, 2, 3, 4};
    static final int[] hudColors = {0xFFD700, 0x4FC3F7, 0xA0522D, 0x66BB6A};
    private static final int[] hudTimers = new int[4];
    private static final int[] hudFlashes = new int[4];
    static ArrayList<Object[]> floatingTexts = new ArrayList<Object[]>();

    /** Screen rectangle [l, t, r, b] of a HUD element. */
    static void getHudRect(int[] out, int element) {
        int slot = 0;
        while (slot < hudElements.length - 1 && hudElements[slot] != element) {
            slot++;
        }
        out[0] = 10 + slot * 150;
        out[1] = 8;
        out[2] = out[0] + 140;
        out[3] = 44;
    }

    /** A HUD counter bumps when a pickup lands on it. */
    static void animateHudIcon(int layout, int element, int anim, int a4, int a5) {
        for (int slot = 0; slot < hudElements.length; slot++) {
            if (hudElements[slot] == element) {
                hudTimers[slot] = 300;
            }
        }
    }

    static void flashHudIcon(int layout, int element, int times, int a4) {
        for (int slot = 0; slot < hudElements.length; slot++) {
            if (hudElements[slot] == element) {
                hudFlashes[slot] = times * 100;
            }
        }
    }

    static void showFloatingText(String text, int fx, int fy, int color, int speed) {
        floatingTexts.add(new Object[]{text, fx, fy, color, 1200});
    }

    static void showPickupText(int fx, int fy, String label, int amount, int bonus, boolean up) {
        showFloatingText("+" + formatNumber(amount) + " " + label, fx, fy, textColor, 5);
    }

    static void drawHud(Canvas g) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int slot = 0; slot < hudElements.length; slot++) {
            getHudRect(tmp, hudElements[slot]);
            int grow = hudTimers[slot] > 0 ? 3 : 0;
            hudTimers[slot] = Math.max(0, hudTimers[slot] - GLLib.frameMillis);
            boolean flash = hudFlashes[slot] > 0 && hudFlashes[slot] / 100 % 2 == 0;
            hudFlashes[slot] = Math.max(0, hudFlashes[slot] - GLLib.frameMillis);
            paint.setColor(0xC0202020);
            g.drawRoundRect(tmp[0] - grow, tmp[1] - grow, tmp[2] + grow, tmp[3] + grow, 8, 8, paint);
            paint.setColor(0xFF000000 | (flash ? 0xFFFFFF : hudColors[slot]));
            g.drawCircle(tmp[0] + 18, (tmp[1] + tmp[3]) / 2, 12 + grow, paint);
            String value = formatNumber(playerStats[hudStats[slot]]);
            if (hudStats[slot] == 4) {
                value += "/" + playerStats[5];
            }
            font.setPalette(0);
            font.drawString(g, value, tmp[0] + 38, (tmp[1] + tmp[3]) / 2, 4 | 2);
        }
        for (int k = floatingTexts.size() - 1; k >= 0; k--) {
            Object[] text = floatingTexts.get(k);
            int msLeft = (Integer) text[4] - GLLib.frameMillis;
            text[4] = msLeft;
            if (msLeft <= 0) {
                floatingTexts.remove(k);
                continue;
            }
            int x = fromFixed((Integer) text[1]) - cameraX;
            int y = fromFixed((Integer) text[2]) - cameraY - (1200 - msLeft) / 30;
            paint.setColor(0xFF000000 | (Integer) text[3]);
            paint.setTextSize(20);
            paint.setTextAlign(Paint.Align.CENTER);
            g.drawText((String) text[0], x, y, paint);
        }
    }

    // ---- areas: area files /data/areaN.txt hold the size, tile rows, object records for
    // Actor.spawn, travel arrows and the party's place

    static int areaIndex = -1;
    static int areaCount = 4;
    static int pendingArea = -1;
    static boolean[] areaVisited = new boolean[8];
    static int sceneType;
    static boolean restoring;
    static Actor[] heroes = new Actor[5];
    /** The player's current script unit: the area's own unit, or an encounter while one runs. */
    static GameUnit playerZone;
    static GameUnit areaZone;
    /** Per arrow: [animation, tile x, tile y, destination area]. */
    static ArrayList<int[]> arrows = new ArrayList<int[]>();
    static int[][] stateRecords = new int[64][];
    static int[] hiddenObjectCounts = new int[8];

    /** Builds the party of type 20 actors from /data/party.txt. */
    static void createParty() {
        int k = 0;
        for (String[] w : readData("/data/party.txt", " ")) {
            Actor hero = new Actor();
            hero.init(ints(w, 0));
            heroes[k++] = hero;
        }
    }

    static void loadArea(int index) {
        GameUnit.flushActive();
        // Pooled actors still linked (arrows, effects, pickups) go back to the pool.
        for (Actor actor = Actor.layerHeads[0], next; actor != null; actor = next) {
            next = actor.nextActor;
            if (actor.uid >= 10000 && actor.uid < 10128) {
                actor.unlink();
                Actor.releaseToPool(actor);
            }
        }
        Actor.clearLayers();
        Actor.gridCells = null;
        Actor.initSpawnSlots();
        selectedActor = activeActor = placingActor = null;
        floatingTexts.clear();
        arrows.clear();
        restoring = areaVisited[index];
        areaVisited[index] = true;
        areaIndex = index;
        int heroX = 0, heroY = 0, unitType = 0, row = 0;
        ArrayList<int[]> records = new ArrayList<int[]>();
        for (String[] w : readData("/data/area" + index + ".txt", " ")) {
            switch (w[0]) {
                case "size":
                    mapW = Integer.parseInt(w[1]);
                    mapH = Integer.parseInt(w[2]);
                    tiles = new byte[mapW * mapH];
                    break;
                case "scene":
                    sceneType = Integer.parseInt(w[1]);
                    sceneId = Integer.parseInt(w[2]);
                    break;
                case "unit":
                    unitType = Integer.parseInt(w[1]);
                    break;
                case "hero":
                    heroX = Integer.parseInt(w[1]);
                    heroY = Integer.parseInt(w[2]);
                    break;
                case "row":
                    for (int x = 0; x < mapW; x++) {
                        char c = w[1].charAt(x);
                        tiles[row * mapW + x] = (byte) (c == '#' ? 3 : c == 'r' ? 13 : c == 'n' ? 4 : c == 'x' ? 2 : 0);
                    }
                    row++;
                    break;
                case "arrow":
                    arrows.add(ints(w, 1));
                    break;
                case "obj":
                    records.add(ints(w, 1));
                    break;
            }
        }
        setUpPathFinder();
        terrain = tiles.clone();
        if (!restoring && index == 0) {
            nextBuildingIndex = 0;
        }
        for (int[] record : records) {
            Actor.spawn(record);
        }
        for (int b = 0; b < nextBuildingIndex; b++) {
            if (index == 0) {
                int[] rec = buildings[b];
                if (restoring) {
                    markFootprint(rec[1], rec[2], buildingWidth(b), buildingDepth(b), 3, isBuildingFlipped(b));
                }
                createBuildingActor(b);
            }
        }
        fillPoint(heroX, heroY, tmp);
        heroes[0].setPosition(tmp[0], tmp[1], false);
        Actor.insertIntoLayer(heroes[0], 0);
        loadSheets();
        Actor.reloadLayer(0);
        for (int[] arrow : arrows) {
            Actor actor = Actor.obtainFromPool();
            actor.typeId = 23;
            actor.sprite.setSpriteSheet(sprites[2]);
            actor.sprite.setAnimation(arrow[0], -1);
            fillPoint(arrow[1], arrow[2], tmp);
            actor.setPosition(tmp[0], tmp[1], false);
            Actor.insertIntoLayer(actor, 0);
        }
        areaZone = new GameUnit();
        areaZone.type = unitType;
        playerZone = areaZone;
        countdownMs = 30000;
        fillPoint(heroX, heroY, tmp);
        centerCameraAt(tmp[0], tmp[1]);
        dirty = true;
    }

    static boolean isLastArea() {
        return areaIndex == areaCount - 1;
    }

    /** The index of a travel arrow, as Actor.findArrow counts them. */
    static int arrowIndexOf(Actor arrow) {
        return arrow.sprite.animation >> 1;
    }

    // ---- the background layer: the tile map and the overlay actors, painted in world pixels
    // into a cache around the camera and redrawn when dirty or when the camera leaves it

    private static Bitmap layer;
    private static Canvas layerCanvas;
    private static int layerX = Integer.MIN_VALUE, layerY;
    static final int LAYER_MARGIN = 64;
    /** The tiles' outlines are drawn (commands 28 and 29 set it); gridDrawn is what the cache holds. */
    static boolean showGrid;
    private static boolean gridDrawn;

    static void drawToLayer(int index, SpriteSheet sheet, int frame, int x, int y, int flip, boolean flag) {
        sheet.paintFrame(layerCanvas, frame, x - layerX, y - layerY, flip);
    }

    static void drawBackground(Canvas g) {
        if (layer == null) {
            layer = Bitmap.createBitmap(viewWidth + 2 * LAYER_MARGIN, viewHeight + 2 * LAYER_MARGIN, Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
        }
        if (dirty || gridDrawn != showGrid || cameraX - layerX < 0 || cameraY - layerY < 0 || cameraX - layerX > 2 * LAYER_MARGIN
                || cameraY - layerY > 2 * LAYER_MARGIN) {
            dirty = false;
            gridDrawn = showGrid;
            layerX = cameraX - LAYER_MARGIN;
            layerY = cameraY - LAYER_MARGIN;
            layerCanvas.drawColor(0xFF10202A);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), grid = new Paint(Paint.ANTI_ALIAS_FLAG);
            grid.setStyle(Paint.Style.STROKE);
            grid.setColor(0x60000000);
            Path diamond = new Path();
            for (int ty = 0; ty < mapH; ty++) {
                for (int tx = 0; tx < mapW; tx++) {
                    fillPoint(tx, ty, tmp);
                    int x = tmp[0] - layerX, y = tmp[1] - layerY;
                    if (x < -TILE_W || y < -TILE_H || x > layer.getWidth() + TILE_W || y > layer.getHeight() + TILE_H) {
                        continue;
                    }
                    int tile = tiles[ty * mapW + tx];
                    paint.setColor(tile == 3 ? 0xFF6E6E6E : tile == 13 ? 0xFFC8A96E : tile == 4 ? 0xFF7CB342 : tile == 2 ? 0xFF455A64
                            : (tx + ty) % 2 == 0 ? 0xFF5D9B45 : 0xFF56913F);
                    diamond.rewind();
                    diamond.moveTo(x - TILE_W / 2, y);
                    diamond.lineTo(x, y - TILE_H / 2);
                    diamond.lineTo(x + TILE_W / 2, y);
                    diamond.lineTo(x, y + TILE_H / 2);
                    diamond.close();
                    layerCanvas.drawPath(diamond, paint);
                    if (showGrid) {
                        layerCanvas.drawPath(diamond, grid);
                    }
                }
            }
            Actor.drawOverlays(0, layerX, layerY, layerX + layer.getWidth(), layerY + layer.getHeight(), false);
        }
        g.drawBitmap(layer, layerX - cameraX, layerY - cameraY, null);
    }

    // ---- states and screens. sceneId is the current state: 19 play (town or area), 24
    // producer assignment, 16 battle, 10 pause menu; the screens 18, 31, 34, 42, 44, 50, 51, 52,
    // 59 and 63 draw over the world, and so do the scripts' 17 (a HUD counter pointed at), 53 (the
    // message as a dialog) and 58 (the world without the HUD). A new state takes effect at the
    // next frame, so getState() still answers the old one right after openScreen.

    static int sceneId = 19;
    static int pendingState = -1;
    static int returnState = 19;
    static int popupReturnState = 19;
    static int popupId, popupTextId, popupTitleId, messageTextId;
    static String popupText, messageText;
    static boolean popupPending;
    static Actor activeActor, selectedActor, placingActor;
    static int placeTileX, placeTileY;
    static boolean placementValid;
    static int tradeItem = -1, tradeAmount;
    static boolean inputEnabled = true;
    static final int[] screens = {10, 17, 18, 31, 34, 42, 44, 50, 51, 52, 53, 58, 59, 63, 70, 71};
    /** Screen 17 points at HUD counter hudIndex; on screen 58 the player may drag the view in camera mode 1. */
    static int hudIndex, cameraMode;
    /** The last level is done (script command 29): screen 31 says the game is won. */
    static boolean levelWon;

    static boolean isScreen(int state) {
        return contains(state, screens);
    }

    static int getState() {
        return sceneId;
    }

    static void setGameState(int state) {
        if (!isScreen(sceneId) && sceneId != 16) {
            returnState = sceneId;
        }
        pendingState = state;
    }

    static void setReturnState(int state) {
        returnState = state;
    }

    static void openScreen(int id) {
        if (id == 50 && activeActor == null) {
            // An upgrade that ends with quest 43 open reopens its producer's menu; that building
            // is the one still in state 12 with its time run out.
            for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
                if (actor.typeId == 62 && actor.state == 12 && getBuildingData(actor.attributes[19], 5) <= 0) {
                    activeActor = actor;
                }
            }
        }
        setGameState(id);
    }

    /** Applies the state that openScreen or setGameState asked for. */
    static void applyPendingState() {
        if (pendingState >= 0) {
            sceneId = pendingState;
            pendingState = -1;
        }
    }

    /** Closes the open screen, back to the state it was opened from. */
    static void closeScreen() {
        int back = sceneId == 44 ? popupReturnState : returnState;
        sceneId = isScreen(back) ? 19 : back;
        popupPending = false;
        popupId = 0;
        activeActor = null;
        selectedActor = null;
        closeInventory();
    }

    static void openDetails() {
        openScreen(18);
    }

    // ---- input: the game view's pointer events, queued from the UI thread

    private static final ArrayList<int[]> pointerEvents = new ArrayList<int[]>();
    private static boolean pointerDown, touchPending, dragged;
    private static int pointerX, pointerY, tapX, tapY, downX, downY, downCameraX, downCameraY;
    private static Actor pressedArrow;

    /** action 0 down, 1 up, 2 move; x and y in game pixels. */
    static void onPointer(int action, int x, int y) {
        synchronized (pointerEvents) {
            pointerEvents.add(new int[]{action, x, y});
        }
    }

    static boolean hasTouch() {
        return pointerDown;
    }

    static boolean isTouchPending() {
        return touchPending;
    }

    static int touchX() {
        return pointerX;
    }

    static int touchY() {
        return pointerY;
    }

    static int touchScreenX() {
        return tapX;
    }

    static int touchScreenY() {
        return tapY;
    }

    /** Runs the queued pointer events of this frame. */
    static void processInput() {
        touchPending = false;
        int[][] events;
        synchronized (pointerEvents) {
            events = pointerEvents.toArray(new int[0][]);
            pointerEvents.clear();
        }
        for (int[] e : events) {
            pointerX = e[1];
            pointerY = e[2];
            if (e[0] == 0) {
                pointerDown = true;
                dragged = false;
                downX = e[1];
                downY = e[2];
                downCameraX = cameraX;
                downCameraY = cameraY;
                pressedArrow = isPlayState() ? arrowAt(e[1], e[2]) : null;
                if (pressedArrow != null) {
                    pressedArrow.handleEvent(8, sceneId);
                }
            } else if (e[0] == 2) {
                if (abs(e[1] - downX) + abs(e[2] - downY) > 16) {
                    dragged = true;
                }
                if (dragged && pressedArrow == null && (isPlayState() || sceneId == 58 && cameraMode == 1) && placingActor == null
                        && !cameraLocked) {
                    cameraX = clamp(downCameraX - (e[1] - downX), 0, Math.max(0, mapPixelsWide() - viewWidth));
                    cameraY = clamp(downCameraY - (e[2] - downY), 0, Math.max(0, mapPixelsHigh() - viewHeight));
                } else if (dragged && isPlayState() && placingActor != null) {
                    onPlacementDrag(e[1], e[2]);
                }
            } else {
                pointerDown = false;
                if (pressedArrow != null) {
                    Actor arrow = pressedArrow;
                    pressedArrow = null;
                    arrow.handleEvent(9, sceneId);
                } else if (!dragged) {
                    tapX = e[1];
                    tapY = e[2];
                    touchPending = true;
                    onTap(e[1], e[2]);
                }
            }
        }
    }

    static boolean isPlayState() {
        return sceneId == 19 || sceneId == 24 || sceneId == 43 || sceneId == 16;
    }

    private static Actor arrowAt(int x, int y) {
        for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
            if (actor.typeId == 23 && actor.visible && actor.hitTest(x, y)) {
                return actor;
            }
        }
        return null;
    }

    /** A tap: on a screen's button, on the HUD, on an actor in front-to-back order, or on ground. */
    static void onTap(int x, int y) {
        if (isScreen(sceneId)) {
            int button = buttonAt(x, y);
            if (button >= 0) {
                onScreenButton(sceneId, button);
            }
            return;
        }
        if (!isPlayState() || !inputEnabled) {
            return;
        }
        if (onHudTap(x, y)) {
            return;
        }
        if (placingActor != null) {
            onPlacementTap(x, y);
            return;
        }
        if (Actor.gridCells != null && onBoardTap()) {
            return;
        }
        Actor last = null;
        for (Actor actor = Actor.layerHeads[0]; actor != null && actor.drawOrder != Integer.MAX_VALUE; actor = actor.nextActor) {
            last = actor;
        }
        int param = sceneId == 16 ? 16 : sceneId == 19 || sceneId == 24 ? sceneId : 13;
        for (Actor actor = last; actor != null; actor = actor.prevActor) {
            if (actor.typeId == 23 || !actor.visible) {
                continue;
            }
            int actorParam = actor.typeId == 61 || actor.typeId == 64 ? (sceneId == 16 ? 16 : 13) : param;
            boolean hit = actor.hitTestCollectMarker(x, y) || actor.hitTestIcon(x, y) || actor.hitTestInteractIcon(x, y) || actor.hitTest(x, y);
            if (hit && actor.handleEvent(8, actorParam) == 0) {
                if (actor.typeId == 61 || actor.typeId == 64) {
                    selectedActor = actor;
                }
                actor.handleEvent(6, actorParam);
                return;
            }
        }
        if (sceneId != 16) {
            selectedActor = null;
            walkHeroTo(x + cameraX, y + cameraY);
        }
    }

    // ---- the hero's walk on a tap on free ground, along a PathFinder path around blocked tiles

    static boolean heroWalking;
    /** The rest of the hero's walk shows as dots (script command 29 sets it, 28 clears it). */
    static boolean showPath;
    /** The avatar shows as a ghost, half see-through (script commands 26, 27; AnimatedSprite). */
    static boolean ghostMode;

    static void walkHeroTo(int worldPxX, int worldPxY) {
        Actor hero = heroes[0];
        pixelToTile(worldPxX, worldPxY, tmp);
        if (hero == null || hero.layerIndex != 0 || isTileBlocked(tmp[0], tmp[1])) {
            return;
        }
        fillPoint(tmp[0], tmp[1], tmp);
        hero.targetX = toFixed(tmp[0]);
        hero.targetY = toFixed(tmp[1]);
        hero.computePath(hero.worldX, hero.worldY, hero.targetX, hero.targetY);
        heroWalking = hero.pathSteps != null;
    }

    static void updateHeroWalk() {
        Actor hero = heroes[0];
        if (!heroWalking || hero.pathSteps == null || hero.zone != null) {
            heroWalking = false;
            return;
        }
        pathFinder.setPath(hero.pathSteps, hero.pathSteps.length);
        fillPoint(pathFinder.getX(hero.pathIndex), pathFinder.getY(hero.pathIndex), tmp);
        int[] position = {hero.worldX, hero.worldY};
        int[] waypoint = {toFixed(tmp[0]), toFixed(tmp[1])};
        hero.faceTowards(hero.worldX, hero.worldY, waypoint[0], waypoint[1], 8);
        int walk = hero.directionalAnimation(5);
        if (walk != hero.sprite.animation) {
            hero.sprite.setAnimation(walk, -1);
        }
        if (GameUnit.stepToward(position, toFixed(4), waypoint)) {
            hero.pathIndex--;
        }
        hero.setPosition(position[0], position[1], true);
        if (hero.pathIndex < 0) {
            heroWalking = false;
            hero.sprite.setAnimation(hero.directionalAnimation(0), -1);
        }
    }

    static void drawHeroPath(Canvas g) {
        Actor hero = heroes[0];
        if (!showPath || !heroWalking) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xC0FFFFFF);
        pathFinder.setPath(hero.pathSteps, hero.pathSteps.length);
        for (int k = 0; k <= hero.pathIndex; k++) {
            fillPoint(pathFinder.getX(k), pathFinder.getY(k), tmp);
            g.drawCircle(tmp[0] - cameraX, tmp[1] - cameraY, 4, paint);
        }
    }

    // ---- screen panels: a title, a body and buttons; each screen's buttons do what the code
    // that opens it expects

    private static final int[] buttonRects = new int[48];
    private static int buttonCount;

    /** Labels of the buttons of a screen. */
    static String[] screenButtons(int screen) {
        switch (screen) {
            case 10:
                return new String[]{getText(700), getText(701)};
            case 18:
                return activeActor != null && encounterGroup(activeActor) >= 0 ? new String[]{getText(702), getText(703)} : new String[]{getText(703)};
            case 42:
                return new String[]{getText(708), getText(703)};
            case 50:
            case 51:
                return new String[]{upgradeLabel(activeActor.attributes[19]), getText(705), getText(703)};
            case 59:
                return new String[]{getText(706), getText(707), upgradeLabel(activeActor.attributes[19]), getText(705), getText(703)};
            case 70:
                return bagButtons();
            case 71:
                return buildButtons();
            default:
                return new String[]{getText(708)};
        }
    }

    static String screenTitle(int screen) {
        switch (screen) {
            case 10:
                return getText(709);
            case 18:
                return activeActor == null ? "" : actorName(activeActor);
            case 44:
                return getText(popupTitleId);
            case 70:
                return getText(718);
            case 71:
                return getText(719);
            case 42:
            case 50:
            case 51:
            case 52:
            case 59:
            case 63:
                return activeActor == null ? "" : getText(buildingTypes[buildings[activeActor.attributes[19]][7]][15]) + " " + getText(3220)
                        + buildingLevel(activeActor.attributes[19]);
            default:
                return "";
        }
    }

    static String screenBody(int screen) {
        switch (screen) {
            case 18:
                return activeActor != null && (activeActor.typeId == 64 || activeActor.typeId == 20)
                        ? getText(710) + " " + activeActor.getHealth() + "/" + activeActor.getMaxHealth() : "";
            case 31:
                return popupId == 155 ? popupText : levelWon ? getText(levelWonTextId) : "";
            case 34:
                return messageTextId == 142 && messageText != null ? messageText : getText(messageTextId);
            case 42:
                return GLLib.fillTemplate(getText(729), getText(itemTable[Math.max(0, pendingItem[0])][4]));
            case 44:
                return getText(popupTextId);
            case 50: {
                int b = activeActor.attributes[19];
                return (buildings[b][5] > 0 ? getText(712) + " " + (buildings[b][5] + 999) / 1000 + "s" : getText(713)) + "\n"
                        + getText(720) + " " + formatNumber(buildingYield(b)) + " " + getText(itemTable[itemForProduct(3)][4]);
            }
            case 51:
                return getText(714);
            case 53:
                return getText(messageTextId);
            case 52:
            case 63:
                return getText(715) + " " + (buildings[activeActor.attributes[19]][5] + 999) / 1000 + "s";
            case 59:
                return tradeItem < 0 ? "" : tradeAmount + " x " + getText(itemTable[tradeItem][4]) + " - " + formatNumber(itemTable[tradeItem][6] * tradeAmount) + " "
                        + getText(99) + "\n" + getText(721) + " " + inventory[tradeItem];
            case 70:
                return bagBody();
            case 71:
                return getText(722);
            default:
                return "";
        }
    }

    static String actorName(Actor actor) {
        int row = actor.getProperty(1);
        return row >= 0 && row < unitTypes.length ? getText(unitTypes[row][9]) : "";
    }

    static void drawScreen(Canvas g, int screen) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Screen 58 leaves the world as it is and 17 rings a HUD counter; the others are panels.
        if (screen != 58) {
            paint.setColor(0x80000000);
            g.drawRect(0, 0, viewWidth, viewHeight, paint);
        }
        if (screen == 17) {
            getHudRect(tmp, hudElements[hudIndex]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(0xFFFF5722);
            g.drawRoundRect(tmp[0] - 6, tmp[1] - 6, tmp[2] + 6, tmp[3] + 6, 10, 10, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (screen != 58) {
            paint.setColor(0xF0283845);
            g.drawRoundRect(150, 90, 650, 390, 16, 16, paint);
        }
        font.setPalette(1);
        font.drawString(g, screenTitle(screen), 400, 125, 1 | 2);
        font.setPalette(0);
        // Buttons go in rows of three, the last row at the bottom; three rows move the body up.
        String[] labels = screenButtons(screen);
        int rows = (labels.length + 2) / 3;
        String body = screenBody(screen);
        if (body != null) {
            int line = 0;
            for (String text : body.split("\n")) {
                font.drawString(g, text, 400, (rows > 2 ? 155 : 180) + line++ * 30, 1 | 2);
            }
        }
        buttonCount = labels.length;
        int width = 480 / Math.min(3, labels.length) - 20;
        for (int k = 0; k < labels.length; k++) {
            int left = 160 + k % 3 * (width + 20) + 10, top = 320 - (rows - 1 - k / 3) * 58;
            buttonRects[k * 4] = left;
            buttonRects[k * 4 + 1] = top;
            buttonRects[k * 4 + 2] = left + width;
            buttonRects[k * 4 + 3] = top + 50;
            paint.setColor(k == labels.length - 1 && labels.length > 1 ? 0xFF8D6E63 : 0xFF2E7D32);
            g.drawRoundRect(left, top, left + width, top + 50, 10, 10, paint);
            font.drawString(g, labels[k], left + width / 2, top + 25, 1 | 2);
        }
    }

    static int buttonAt(int x, int y) {
        for (int k = 0; k < buttonCount; k++) {
            if (isInBox(x, y, buttonRects[k * 4], buttonRects[k * 4 + 1], buttonRects[k * 4 + 2], buttonRects[k * 4 + 3])) {
                return k;
            }
        }
        return -1;
    }

    static void onScreenButton(int screen, int button) {
        Actor actor = activeActor;
        int last = buttonCount - 1;
        if (screen == 34 && actor != null && actor.state == 16) {
            acknowledgeUpgrade(actor);
        }
        if (button == last && screen != 10) {
            closeScreen();
            return;
        }
        switch (screen) {
            case 10:
                if (button == 0) {
                    closeScreen();
                } else {
                    onExit();
                }
                break;
            case 18:
                closeScreen();
                startEncounter(actor);
                break;
            case 42:
                assignPendingItem(actor);
                break;
            case 50:
            case 51:
                if (button == 0) {
                    startUpgrade(actor);
                } else {
                    closeScreen();
                    startPlacement(actor);
                }
                break;
            case 59:
                if (button < 2) {
                    trade(button == 0);
                } else if (button == 2) {
                    startUpgrade(actor);
                } else {
                    closeScreen();
                    startPlacement(actor);
                }
                break;
            case 70:
                useItem(bagRows[button]);
                break;
            case 71:
                startBuilding(button);
                break;
            default:
                closeScreen();
                break;
        }
    }

    /** The exit item of the pause menu: the exit message, whose button ends the game. */
    static void onExit() {
        com.solsatra.android.GAND.GloftGATP.ActivityMessage.show();
    }

    // ---- the HUD's own buttons: the IGP promotion, the battle skills, and the bag

    /** The IGP launch URL, and its launch animation on show (ServerResponseHandler). */
    static String launchUrl;
    static boolean launchAnim;
    static final int[] PROMOTION = {10, 420, 150, 470};
    /** 0 shows the town's buttons; another HUD mode (script command 62) leaves only the counters. */
    static int hudMode;

    static boolean onHudTap(int x, int y) {
        return onPromotionTap(x, y) || onBattleHudTap(x, y) || onTownHudTap(x, y);
    }

    /** The launch animation: a plate whose colour pulses, with a word on it. */
    static void drawPromotion(Canvas g) {
        if (launchAnim && launchUrl != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(frameCounter / 10 % 2 == 0 ? 0xFF6A1B9A : 0xFF8E24AA);
            g.drawRoundRect(PROMOTION[0], PROMOTION[1], PROMOTION[2], PROMOTION[3], 10, 10, paint);
            font.setPalette(0);
            font.drawString(g, getText(733), (PROMOTION[0] + PROMOTION[2]) / 2, (PROMOTION[1] + PROMOTION[3]) / 2, 1 | 2);
        }
    }

    /** A tap on the launch animation opens the launch URL and ends the animation. */
    static boolean onPromotionTap(int x, int y) {
        if (!launchAnim || launchUrl == null || !isInRect(x, y, PROMOTION)) {
            return false;
        }
        launchAnim = false;
        final android.app.Activity activity = game.engine.app.GameState.activity;
        final android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(launchUrl));
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivity(view);
            }
        });
        return true;
    }

    /** Buttons of the town's HUD (the bag, building, placing, the producer choice); true when the tap was taken. */
    static boolean onTownHudTap(int x, int y) {
        int button = townButtonAt(x, y);
        if (button < 0) {
            return false;
        }
        if (placingActor != null) {
            if (button == 0) {
                confirmPlacement();
            } else {
                cancelPlacement();
            }
        } else if (sceneId == 24) {
            addItem(pendingItem[0], 1);
            pendingItem[0] = -1;
            setGameState(19);
        } else if (button == 0) {
            openInventory();
            openScreen(70);
        } else {
            openScreen(71);
        }
        return true;
    }

    /** The labels of the town HUD's buttons in this state; none outside the town and its modes. */
    static String[] townButtons() {
        if (placingActor != null) {
            return new String[]{getText(723), getText(724)};
        }
        if (sceneId == 24) {
            return new String[]{getText(724)};
        }
        return sceneId == 19 && sceneType == 3 && hudMode == 0 ? new String[]{getText(718), getText(719)} : new String[0];
    }

    /** Screen rectangle of town HUD button k of count: along the bottom, right-aligned in the town. */
    static void townButtonRect(int k, int count, int[] out) {
        out[0] = (placingActor != null || sceneId == 24 ? 400 - count * 75 : viewWidth - count * 150) + k * 150 + 5;
        out[1] = viewHeight - 62;
        out[2] = out[0] + 140;
        out[3] = viewHeight - 10;
    }

    static int townButtonAt(int x, int y) {
        String[] labels = townButtons();
        int[] rect = new int[4];
        for (int k = 0; k < labels.length; k++) {
            townButtonRect(k, labels.length, rect);
            if (isInRect(x, y, rect)) {
                return k;
            }
        }
        return -1;
    }

    static void drawTownHud(Canvas g) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        font.setPalette(0);
        int line = 0;
        for (int[] boost : activeBoosts) {
            if (boost != null) {
                font.drawString(g, getText(itemTable[boost[0]][4]) + " " + (boost[1] + 999) / 1000 + "s", 14, 64 + line++ * 22, 4 | 2);
            }
        }
        if (sceneId == 24) {
            paint.setColor(0xC0000000);
            g.drawRect(0, viewHeight - 110, viewWidth, viewHeight - 68, paint);
            font.drawString(g, getText(711) + " (" + getText(itemTable[Math.max(0, pendingItem[0])][4]) + ")", viewWidth / 2, viewHeight - 89, 1 | 2);
        }
        String[] labels = townButtons();
        int[] rect = new int[4];
        for (int k = 0; k < labels.length; k++) {
            townButtonRect(k, labels.length, rect);
            boolean muted = placingActor != null && k == 0 && !placementValid;
            paint.setColor(muted ? 0xE0606060 : placingActor != null && k == 1 || sceneId == 24 ? 0xE08D6E63 : 0xE02E7D32);
            g.drawRoundRect(rect[0], rect[1], rect[2], rect[3], 10, 10, paint);
            font.drawString(g, labels[k], (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, 1 | 2);
        }
    }

    /**
     * Per frame: production, upgrades that ended, the placed building's neighbours, boosts, an
     * item waiting for a producer (state 24), and keeping the game when the area changed.
     */
    static void updateTown() {
        updateBuildingTimers();
        finishUpgrades();
        if (placingActor != null) {
            // The neighbours of where the building would go: a bonus building lends its +2 % to
            // the producers beside it, a producer shows what the bonus buildings beside it give.
            if (placingActor.attributes[18] == 0) {
                Actor.updateNeighborBonus(placingActor, false);
            } else {
                placingActor.bonusCount = Actor.countAdjacentBonusBuildings(placingActor);
                Actor.highlightNeighbors(placingActor);
            }
            if (!hasTouch()) {
                placeDragging = false;
            }
        } else {
            Actor.recountBonuses();
        }
        for (int k = 0; k < activeBoosts.length; k++) {
            if (activeBoosts[k] != null && (activeBoosts[k][1] -= GLLib.frameMillis) <= 0) {
                activeBoosts[k] = null;
            }
        }
        if (pendingItem[0] >= 0 && sceneId == 19 && pendingState < 0 && placingActor == null) {
            setGameState(24);
        }
        if (savedArea != areaIndex) {
            saveGame();
        }
    }

    // ---- upgrading, building and moving, trading

    /** The upgrade button: its price, or that the building is at its last level. */
    static String upgradeLabel(int b) {
        return buildingLevel(b) >= buildingMaxLevel(b) ? getText(717) : getText(704) + " " + formatNumber(upgradeCost(b));
    }

    /** The not-enough popup (44) with a text; closing it returns to the state under the screens. */
    static void showNotEnough(int textId) {
        popupTitleId = 146;
        popupTextId = textId;
        popupReturnState = isScreen(sceneId) ? returnState : sceneId;
        openScreen(44);
        playSound(30);
    }

    /**
     * Pays the upgrade and starts it: state 12 counts upgradeSeconds down on the production timer
     * and draws the bar; when it ends, state 12 goes back to 10 and finishUpgrades raises the level.
     */
    static void startUpgrade(Actor building) {
        int b = building.attributes[19];
        if (buildingLevel(b) >= buildingMaxLevel(b)) {
            return;
        }
        if (!trySpend(1, upgradeCost(b))) {
            showNotEnough(716);
            return;
        }
        closeScreen();
        building.setState(12);
        building.resetProductionTimer();
        saveGame();
    }

    /**
     * A building whose record says it has just come from 12 to 10 (fields 6 and 11) finished its
     * upgrade: it goes up a level and waits in state 16, with the done marker, until tapped. The
     * tap shows message 142 (Actor); reading it puts the building back to 10.
     */
    static void finishUpgrades() {
        for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
            if (actor.typeId != 62 || actor.attributes[19] < 0) {
                continue;
            }
            int[] rec = buildings[actor.attributes[19]];
            if (actor.state == 10 && rec[6] == 10 && rec[11] == 12) {
                rec[8]++;
                actor.attributes[13] = rec[8];
                actor.attributes[21] = buildingTypes[rec[7]][17] * (100 + upgradeBonus(actor.attributes[19])) / 100;
                actor.setState(16);
                dirty = true;
                saveGame();
            }
            if (actor.state == 16 && actor.marker == null) {
                actor.marker = Actor.createMarker(0, actor);
            }
        }
    }

    static void acknowledgeUpgrade(Actor building) {
        if (building.marker != null) {
            building.marker.unlink();
            building.marker = null;
        }
        building.setState(10);
        saveGame();
    }

    /** The tile where a building was before it was picked up. */
    static int placeOriginX, placeOriginY;
    /** The building being placed is new: bought on confirming, dropped on cancelling. */
    static boolean placingNew;
    private static boolean placeDragging;
    private static int placeDragX, placeDragY;

    /**
     * Picks a building up: its footprint is freed, the actor is drawn live with its outline, and
     * taps and drags move it until confirmPlacement or cancelPlacement.
     */
    static void startPlacement(Actor building) {
        int b = building.attributes[19];
        placingActor = building;
        placeOriginX = buildings[b][1];
        placeOriginY = buildings[b][2];
        Actor.applyBonusBackup(0);
        if (!placingNew) {
            if (building.attributes[18] == 0) {
                Actor.updateNeighborBonus(building, true);
            }
            clearFootprint(b);
        }
        building.hasOverlay = false;
        dirty = true;
        moveBuilding(placeOriginX, placeOriginY);
    }

    /** Gives the footprint of building b its terrain back. */
    static void clearFootprint(int b) {
        int[] rec = buildings[b];
        boolean flipped = isBuildingFlipped(b);
        int left = flipped ? rec[1] - buildingWidth(b) : rec[1], top = flipped ? rec[2] - buildingDepth(b) : rec[2];
        for (int x = left; x < left + buildingWidth(b); x++) {
            for (int y = top; y < top + buildingDepth(b); y++) {
                setTile(x, y, terrain[y * mapW + x]);
            }
        }
    }

    /**
     * Puts the building being placed on anchor tile (tx, ty). The place is valid on land
     * (Actor.isPlacementBlocked) where every footprint tile is free ground without the hero.
     */
    static void moveBuilding(int tx, int ty) {
        Actor building = placingActor;
        int b = building.attributes[19];
        placeTileX = tx;
        placeTileY = ty;
        fillPoint(tx, ty, tmp);
        building.setPosition(tmp[0] - TILE_W / 2, tmp[1], false);
        if (building.marker != null) {
            Actor.syncMarkerPosition(building);
        }
        boolean free = !building.isPlacementBlocked();
        pixelToTile(fromFixed(heroes[0].worldX), fromFixed(heroes[0].worldY), tmp);
        int heroX = tmp[0], heroY = tmp[1];
        boolean flipped = isBuildingFlipped(b);
        int left = flipped ? tx - buildingWidth(b) : tx, top = flipped ? ty - buildingDepth(b) : ty;
        for (int x = left; x < left + buildingWidth(b); x++) {
            for (int y = top; y < top + buildingDepth(b); y++) {
                free &= tileAt(x, y) == 0 && (x != heroX || y != heroY);
            }
        }
        placementValid = free;
    }

    /** A tap while placing centres the building's footprint on the tapped tile. */
    static void onPlacementTap(int x, int y) {
        int b = placingActor.attributes[19];
        screenToTile(x, y, tmp);
        moveBuilding(tmp[0] - buildingWidth(b) / 2, tmp[1] - buildingDepth(b) / 2);
    }

    /** A drag while placing moves the building by the tiles that the pointer moved. */
    static void onPlacementDrag(int x, int y) {
        if (!placeDragging) {
            placeDragging = true;
            placeDragX = placeTileX;
            placeDragY = placeTileY;
        }
        screenToTile(downX, downY, tmp);
        int fromX = tmp[0], fromY = tmp[1];
        screenToTile(x, y, tmp);
        moveBuilding(placeDragX + tmp[0] - fromX, placeDragY + tmp[1] - fromY);
    }

    /** Sets the building down where it is, when valid: the record moves and the footprint is marked; a new one is paid. */
    static void confirmPlacement() {
        if (!placementValid) {
            playSound(30);
            return;
        }
        Actor building = placingActor;
        int b = building.attributes[19];
        if (placingNew && !trySpend(1, buildingTypes[buildings[b][7]][14])) {
            showNotEnough(716);
            return;
        }
        buildings[b][1] = placeTileX;
        buildings[b][2] = placeTileY;
        markFootprint(placeTileX, placeTileY, buildingWidth(b), buildingDepth(b), 3, isBuildingFlipped(b));
        Actor.applyBonusBackup(0);
        endPlacement(building);
    }

    /** Puts a moved building back where it was, or drops a new one. */
    static void cancelPlacement() {
        Actor building = placingActor;
        int b = building.attributes[19];
        if (placingNew) {
            building.unlink();
            buildings[--nextBuildingIndex] = null;
        } else {
            moveBuilding(placeOriginX, placeOriginY);
            markFootprint(placeOriginX, placeOriginY, buildingWidth(b), buildingDepth(b), 3, isBuildingFlipped(b));
        }
        Actor.applyBonusBackup(1);
        endPlacement(building);
    }

    private static void endPlacement(Actor building) {
        placingActor = null;
        placingNew = false;
        building.hasOverlay = building.frameId >= 0;
        dirty = true;
        saveGame();
    }

    /** The build screen's buttons: each building type with its price. */
    static String[] buildButtons() {
        String[] labels = new String[buildingTypes.length + 1];
        for (int t = 0; t < buildingTypes.length; t++) {
            labels[t] = getText(buildingTypes[t][15]) + " " + formatNumber(buildingTypes[t][14]);
        }
        labels[buildingTypes.length] = getText(703);
        return labels;
    }

    /** A new building of a type, placed from the middle of the view; it is paid when set down. */
    static void startBuilding(int type) {
        if (playerStats[1] < buildingTypes[type][14]) {
            showNotEnough(716);
            return;
        }
        closeScreen();
        int b = nextBuildingIndex;
        screenToTile(viewWidth / 2, viewHeight / 2, tmp);
        registerBuilding(1000 + b, tmp[0], tmp[1], type, 1, 10, 0);
        Actor building = createBuildingActor(b);
        loadSheets();
        building.reload();
        placingNew = true;
        startPlacement(building);
    }

    /** Buys or sells the trader's goods: tradeAmount of item row tradeItem at its price each. */
    static void trade(boolean buy) {
        int price = itemTable[tradeItem][6] * tradeAmount;
        if (buy) {
            if (!trySpend(1, price)) {
                showNotEnough(716);
                return;
            }
            addItem(tradeItem, tradeAmount);
        } else {
            if (inventory[tradeItem] < tradeAmount) {
                showNotEnough(725);
                return;
            }
            addItem(tradeItem, -tradeAmount);
            addResource(1, price);
        }
        playSound(43);
        saveGame();
    }

    /** After a collect: what the producers on screen yield with their bonus neighbours, and the game kept. */
    static void refreshProduction() {
        Actor.recountBonuses();
        saveGame();
    }

    /** Drops count pickups (type 21) of value each at a fixed world point; they hop, lie and fly to their counter. */
    static void spawnItemDrop(int itemRow, int value, int count, int fx, int fy) {
        for (int k = 0; k < count; k++) {
            Actor drop = Actor.spawn(new int[]{21, 0, fromFixed(fx), fromFixed(fy), 0, itemRow, value, 0});
            drop.sprite = new AnimatedSprite(sprites[10], drop.screenX, drop.screenY);
            drop.frameId = itemTable[itemRow][5];
            drop.changeState(32);
        }
    }

    /** How often each event happened with each value (events 1, 29, 30 item rows; 7, 31 products). */
    static HashMap<Integer, Integer> eventLog = new HashMap<Integer, Integer>();

    static void logEvent(int event, int value) {
        eventLog.put(event << 16 | value & 0xFFFF, eventCount(event, value) + 1);
    }

    static int eventCount(int event, int value) {
        Integer count = eventLog.get(event << 16 | value & 0xFFFF);
        return count == null ? 0 : count;
    }

    // ---- the bag: equipping heroes[0], boosts, items for producers (state 24)

    /** Item rows of the bag screen's buttons, as last listed. */
    static int[] bagRows = new int[0];

    /** A button per owned item (at most 8) and Close. */
    static String[] bagButtons() {
        ArrayList<String> labels = new ArrayList<String>();
        int[] rows = new int[8];
        for (int row = 0; row < itemTable.length && labels.size() < 8; row++) {
            if (inventory[row] > 0) {
                rows[labels.size()] = row;
                labels.add(getText(itemTable[row][4]) + " x" + inventory[row]);
            }
        }
        bagRows = java.util.Arrays.copyOf(rows, labels.size());
        labels.add(getText(703));
        return labels.toArray(new String[0]);
    }

    static String bagBody() {
        int[] hero = heroes[0].attributes;
        String body = getText(726) + " " + itemName(hero[19]) + "  " + getText(727) + " " + itemName(hero[20]) + "  " + getText(728) + " " + itemName(hero[21]);
        return body + "\n" + getText(730) + " " + hero[23] + "  " + getText(731) + " " + hero[24] + (bagRows.length == 0 ? "  " + getText(732) : "");
    }

    static String itemName(int row) {
        return row < 0 ? "-" : getText(itemTable[row][4]);
    }

    /** Uses an item of the bag: an item of kind 3 waits for a producer, equipment is worn, a boost starts, herbs give energy. */
    static void useItem(int row) {
        int category = itemTable[row][3];
        if (itemKinds[category] == 3) {
            addItem(row, -1);
            pendingItem[0] = row;
            closeScreen();
        } else if (category >= 3 && category <= 10) {
            equipItem(row);
        } else if (category >= 11 && category <= 14) {
            int k = findBoost(category);
            for (int free = 0; k < 0 && free < activeBoosts.length; free++) {
                k = activeBoosts[free] == null ? free : -1;
            }
            if (k >= 0) {
                activeBoosts[k] = new int[]{row, itemTable[row][7] * 1000};
                addItem(row, -1);
            }
        } else if (category == 2 && playerStats[4] < playerStats[5]) {
            playerStats[4] = Math.min(playerStats[5], playerStats[4] + itemTable[row][8]);
            addItem(row, -1);
        }
        saveGame();
    }

    /**
     * Puts an item on heroes[0] as script command 64 does: categories 3 to 8 in attribute 19, 9
     * in 20, 10 in 21; the item it replaces goes back to the bag and their bonuses (columns 8
     * and 9) move on attack (23) and defence (24).
     */
    static void equipItem(int row) {
        int category = itemTable[row][3];
        int slot = category <= 8 ? 19 : category == 9 ? 20 : 21;
        int[] hero = heroes[0].attributes;
        int previous = hero[slot];
        if (previous == row) {
            return;
        }
        hero[slot] = row;
        if (previous >= 0) {
            addItem(previous, 1);
            hero[23] -= itemTable[previous][8];
            hero[24] -= itemTable[previous][9];
        }
        addItem(row, -1);
        hero[23] += itemTable[row][8];
        hero[24] += itemTable[row][9];
    }

    /** Screen 42's OK: the waiting item goes to work in the producer, whose harvest is ready at once. */
    static void assignPendingItem(Actor producer) {
        buildings[producer.attributes[19]][5] = 0;
        logEvent(1, pendingItem[0]);
        pendingItem[0] = -1;
        returnState = 19;
        closeScreen();
        saveGame();
    }

    // ---- saving: the buildings, state records, goods, bag, boosts, battle counters, the heroes'
    // equipment and health, the event log, the tutorial, the level and the area, in the app's
    // private file save.dat

    static final String SAVE_FILE = "save.dat";
    static final int SAVE_VERSION = 3;
    /** The area of the last save; a save follows each change of area. */
    static int savedArea = -1;

    static void saveGame() {
        if (game.engine.app.GameState.activity == null) {
            return;
        }
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                game.engine.app.GameState.activity.openFileOutput(SAVE_FILE, android.content.Context.MODE_PRIVATE)))) {
            out.writeInt(SAVE_VERSION);
            out.writeInt(areaIndex);
            writeInts(out, playerStats);
            writeInts(out, inventory);
            writeInts(out, stats);
            writeInts(out, hiddenObjectCounts);
            writeInts(out, pendingItem);
            for (boolean visited : areaVisited) {
                out.writeBoolean(visited);
            }
            // A new building is kept only once it is set down.
            int count = placingNew ? nextBuildingIndex - 1 : nextBuildingIndex;
            out.writeInt(count);
            for (int b = 0; b < count; b++) {
                writeInts(out, buildings[b]);
            }
            out.writeInt(stateRecords.length);
            for (int[] record : stateRecords) {
                writeInts(out, record == null ? new int[0] : record);
            }
            for (int[] boost : activeBoosts) {
                writeInts(out, boost == null ? new int[0] : boost);
            }
            for (Actor hero : heroes) {
                writeInts(out, java.util.Arrays.copyOfRange(hero.attributes, 19, 25));
            }
            out.writeInt(eventLog.size());
            for (java.util.Map.Entry<Integer, Integer> entry : eventLog.entrySet()) {
                out.writeInt(entry.getKey());
                out.writeInt(entry.getValue());
            }
            writeInts(out, tutorialState());
            writeInts(out, new int[]{levelIndex, advanceCount});
            savedArea = areaIndex;
        } catch (java.io.IOException e) {
            savedArea = -1;
        }
    }

    /** Restores the saved game over a new one; returns the saved area, or -1 when there is none. */
    static int loadGame() {
        if (game.engine.app.GameState.activity == null) {
            return -1;
        }
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(
                game.engine.app.GameState.activity.openFileInput(SAVE_FILE)))) {
            if (in.readInt() != SAVE_VERSION) {
                return -1;
            }
            int area = in.readInt();
            playerStats = readInts(in);
            inventory = readInts(in);
            stats = readInts(in);
            hiddenObjectCounts = readInts(in);
            pendingItem = readInts(in);
            for (int k = 0; k < areaVisited.length; k++) {
                areaVisited[k] = in.readBoolean();
            }
            nextBuildingIndex = in.readInt();
            for (int b = 0; b < nextBuildingIndex; b++) {
                buildings[b] = readInts(in);
            }
            stateRecords = new int[in.readInt()][];
            for (int k = 0; k < stateRecords.length; k++) {
                int[] record = readInts(in);
                stateRecords[k] = record.length == 0 ? null : record;
            }
            for (int k = 0; k < activeBoosts.length; k++) {
                int[] boost = readInts(in);
                activeBoosts[k] = boost.length == 0 ? null : boost;
            }
            for (Actor hero : heroes) {
                System.arraycopy(readInts(in), 0, hero.attributes, 19, 6);
            }
            for (int k = in.readInt(); k > 0; k--) {
                eventLog.put(in.readInt(), in.readInt());
            }
            restoreTutorial(readInts(in));
            int[] level = readInts(in);
            levelIndex = level[0];
            advanceCount = level[1];
            savedArea = area;
            return area;
        } catch (java.io.IOException e) {
            // No save, or a broken one: the new game stands.
            newGame();
            return -1;
        }
    }

    private static void writeInts(java.io.DataOutputStream out, int[] values) throws java.io.IOException {
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    private static int[] readInts(java.io.DataInputStream in) throws java.io.IOException {
        int[] values = new int[in.readInt()];
        for (int k = 0; k < values.length; k++) {
            values[k] = in.readInt();
        }
        return values;
    }

    // ---- encounters, travel and battles

    /** The arrows' countdown to the next point of energy; it runs while energy is below its maximum. */
    static int countdownMs = 30000;
    static int travelDirection;
    static boolean travelAllowed = true;
    static boolean retreatRequested;
    static long battleEndTime;
    static boolean battleResultShown;
    static int[] extraHitPoints;
    /** Flags that Actor sets: 71 to 73 the strike, stun and heal skills left this battle, 83 a target lock waiting for a tap. */
    static boolean[] battleFlags = new boolean[96];
    /** Battle HUD elements of layout 51 shown: 3 strike, 4 stun, 16 heal, 28 health bars, 40 the lock prompt. */
    static boolean[] battleHudShown = new boolean[48];
    static final int[] skillElements = {3, 4, 16};
    /** The result panel: 0 closed, 1 victory, -1 defeat. */
    static int resultPanel;
    /** Milliseconds left of the flash of the allies' (0) and enemies' (1) health bars after a skill hit. */
    static int[] teamFlashMs = new int[2];
    /** The type 55 area value at the view centre (the text id of the region's name) and the area it was read in. */
    static int regionValue = -1, regionArea = -1;
    /** The player's turn in a battle is over (script command 43) until the next one (38): the battle HUD takes no taps. */
    static boolean turnEnded;
    /** A boss fight (script commands 78, 79): the battle HUD shows the leader's health as a long bar. */
    static boolean bossMode;

    /** The script group of an actor's unit type, or -1 when it has no encounter. */
    static int encounterGroup(Actor actor) {
        int row = actor.getProperty(1);
        return actor.typeId == 64 && row >= 0 && row < unitTypes.length ? unitTypes[row][13] : -1;
    }

    /**
     * Screen 18's Fight: a unit from the pool plays the creature's script group with the creature
     * as its leader, and is the player's unit until it finishes. The party is the battle's units.
     */
    static void startEncounter(Actor leader) {
        int row = leader.getProperty(1);
        GameUnit unit = GameUnit.popFromPool();
        unit.stop();
        unit.attachTo(leader);
        refreshUnits();
        battleResult = 0;
        turnEnded = false;
        Actor.resetTargetLock();
        retreatRequested = false;
        battleResultShown = false;
        resultPanel = 0;
        java.util.Arrays.fill(battleFlags, 71, 74, true);
        battleFlags[83] = false;
        java.util.Arrays.fill(battleHudShown, true);
        showArrows(false);
        playerZone = focusUnit = mainUnit = unit;
        unit.enter(unitTypes[row][13], unitTypes[row][16]);
    }

    /** The party in a battle: the heroes, made again (also by script command 48). */
    static void refreshUnits() {
        unitCount = 0;
        for (Actor hero : heroes) {
            if (hero != null) {
                units[unitCount++] = hero;
            }
        }
    }

    /** The encounter's unit finished: the avatar shows again, so do the arrows, and play resumes unless the result waits. */
    static void endEncounter() {
        heroes[0].visible = true;
        heroes[0].alpha = -1;
        showArrows(true);
        focusUnit = mainUnit = null;
        if (sceneId == 16 && resultPanel == 0) {
            setGameState(19);
        }
    }

    /** Travel arrows are hidden while an encounter runs. */
    static void showArrows(boolean shown) {
        for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
            if (actor.typeId == 23 && actor.sprite.sheet == sprites[2]) {
                actor.visible = shown;
            }
        }
    }

    private static boolean isSkillButton(int k, int x, int y) {
        return isInBox(x, y, 680, 240 + k * 55, 790, 285 + k * 55);
    }

    /**
     * The battle HUD: the result panel's OK, the skill buttons (each once a battle), a tap while a
     * target lock shows (the locked attacker's next hit is critical), a tap on an enemy (press on).
     */
    static boolean onBattleHudTap(int x, int y) {
        if (sceneId != 16) {
            return false;
        }
        if (resultPanel != 0) {
            if (isInBox(x, y, 330, 310, 470, 355)) {
                resultPanel = 0;
                battleResult = 0;
                if (playerZone == areaZone) {
                    setGameState(19);
                }
            }
            return true;
        }
        if (turnEnded) {
            return true;
        }
        for (int k = 0; k < 3; k++) {
            if (isSkillButton(k, x, y)) {
                if (battleHudShown[skillElements[k]] && battleFlags[71 + k] && playerZone != areaZone) {
                    setFlag(71 + k, false);
                    if (k == 0) {
                        Actor.castDamageSkill();
                    } else if (k == 1) {
                        Actor.castStunSkill();
                    } else {
                        Actor.healTeam();
                    }
                }
                return true;
            }
        }
        if (battleFlags[83]) {
            Actor.criticalArmed = true;
            setFlag(83, false);
            return true;
        }
        for (Actor enemy : playerZone.enemyUnits) {
            if (enemy != null && enemy.visible && enemy.hitTest(x, y)) {
                enemy.handleEvent(6, 16);
                return true;
            }
        }
        return false;
    }

    private static void drawHealthBars(Canvas g, Paint paint, Actor[] side, int left, int color, int flashMs) {
        for (int k = 0; k < side.length; k++) {
            if (side[k] != null && side[k].getMaxHealth() > 0) {
                int top = 56 + k * 16;
                paint.setColor(0xC0202020);
                g.drawRect(left, top, left + 160, top + 10, paint);
                paint.setColor(flashMs > 0 && flashMs / 100 % 2 == 0 ? 0xFFFFFFFF : color);
                g.drawRect(left + 1, top + 1, left + 1 + 158 * side[k].getHealth() / side[k].getMaxHealth(), top + 9, paint);
            }
        }
    }

    static void drawBattleHud(Canvas g) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (battleHudShown[28]) {
            drawHealthBars(g, paint, playerZone.allyUnits, 10, 0xFF66BB6A, teamFlashMs[0]);
            drawHealthBars(g, paint, playerZone.enemyUnits, 630, 0xFFE53935, teamFlashMs[1]);
        }
        font.setPalette(0);
        for (int k = 0; k < 3; k++) {
            boolean on = battleHudShown[skillElements[k]] && battleFlags[71 + k];
            paint.setColor(on ? 0xFF1565C0 : 0xFF616161);
            g.drawRoundRect(680, 240 + k * 55, 790, 285 + k * 55, 10, 10, paint);
            font.drawString(g, getText(763 + k), 735, 262 + k * 55, 1 | 2);
        }
        Actor boss = playerZone.getLeader();
        if (bossMode && boss != null && boss.getMaxHealth() > 0) {
            paint.setColor(0xC0202020);
            g.drawRect(200, 440, 600, 458, paint);
            paint.setColor(0xFFE53935);
            g.drawRect(202, 442, 202 + 396 * boss.getHealth() / boss.getMaxHealth(), 456, paint);
            font.drawString(g, actorName(boss), 400, 425, 1 | 2);
        }
        if (battleHudShown[40] && battleFlags[83] && frameCounter / 8 % 2 == 0) {
            font.drawString(g, getText(474), 400, 370, 1 | 2);
        }
        if (resultPanel != 0) {
            paint.setColor(0x80000000);
            g.drawRect(0, 0, viewWidth, viewHeight, paint);
            paint.setColor(0xF0283845);
            g.drawRoundRect(200, 100, 600, 380, 16, 16, paint);
            font.setPalette(1);
            font.drawString(g, getText(resultPanel > 0 ? 766 : 767), 400, 140, 1 | 2);
            font.setPalette(0);
            font.drawString(g, getText(768) + " " + stats[0] + "    " + getText(769) + " " + stats[1], 400, 195, 1 | 2);
            font.drawString(g, getText(770) + " " + stats[18] + "    " + getText(771) + " " + stats[2], 400, 230, 1 | 2);
            if (resultPanel < 0) {
                font.drawString(g, getText(772) + " " + hpPercent + "%", 400, 265, 1 | 2);
            }
            paint.setColor(0xFF2E7D32);
            g.drawRoundRect(330, 310, 470, 355, 10, 10, paint);
            font.drawString(g, getText(708), 400, 332, 1 | 2);
        }
    }

    /**
     * Per frame: the arrows' countdown (at 0 a point of energy comes back), the name of the region
     * the view centre enters, the result panel of a lost battle and the health bars' flashes.
     */
    static void updateTravel() {
        if (playerStats[4] < playerStats[5]) {
            countdownMs -= GLLib.frameMillis;
            if (countdownMs <= 0) {
                playerStats[4]++;
                countdownMs += 30000;
            }
        } else {
            countdownMs = 30000;
        }
        if (regionArea != areaIndex) {
            regionArea = areaIndex;
            regionValue = -1;
        }
        if (playerZone == areaZone) {
            int value = Actor.areaValueAtScreenCenter();
            if (value != regionValue) {
                regionValue = value;
                if (value >= 0) {
                    showMessage(value);
                }
            }
        }
        if (battleResult < 0 && resultPanel == 0) {
            resultPanel = -1;
        }
        teamFlashMs[0] = Math.max(0, teamFlashMs[0] - GLLib.frameMillis);
        teamFlashMs[1] = Math.max(0, teamFlashMs[1] - GLLib.frameMillis);
    }

    /** Saves and leaves the area through the arrow Actor stored in the player's unit flag 3 (its animation / 2). */
    static void startTravel() {
        if (!travelAllowed) {
            return;
        }
        saveGame();
        for (int[] arrow : arrows) {
            if (arrow[0] >> 1 == playerZone.flags[3]) {
                pendingArea = arrow[3];
            }
        }
    }

    /** Creatures take taps unless a script locked the menus. */
    static boolean canInteractWith(Actor actor) {
        return !menuLocked;
    }

    static boolean isAttachedPlaceholder(Actor actor) {
        return false;
    }

    /** The cut-scene overlay of script commands 72 and 33. */
    static boolean isOverlayMode() {
        return overlayShown;
    }

    static void setFlag(int id, boolean on) {
        battleFlags[id] = on;
    }

    static void setAnimationFlag(int layout, int element, boolean on) {
        if (layout == 51) {
            battleHudShown[element] = on;
        }
    }

    /** A skill projectile hit: the health bars of the side flash. */
    static void setTeamEffect(int side, boolean on) {
        teamFlashMs[side] = on ? 400 : 0;
    }

    static void setBattleResultShown(boolean shown) {
        battleResultShown = shown;
    }

    /** The allies won: the result panel opens while they pose. */
    static void showBattleResult(Actor lastEnemy) {
        battleResultShown = true;
        resultPanel = 1;
    }

    /** A critical hit: an impact on the target and a short shake. */
    static void showCriticalHit(Actor target) {
        Actor impact = Actor.obtainFromPool();
        impact.typeId = 25;
        impact.depthClass = 2;
        Actor.insertIntoLayer(impact, 0);
        impact.sprite.setSpriteSheet(sprites[36]);
        impact.sprite.setAnimation(31, 1);
        impact.setPosition(target.worldX, target.worldY, true);
        shake(4, 300, 0);
    }

    static void onEnemiesDefeated() {
        playSound(67);
    }

    static void onHeroDown(Actor hero) {
        showMessage(775);
    }

    static void showTip(int textId, int a, int b, boolean flag) {
        showMessage(textId);
    }

    // ---- quests and the tutorial

    static boolean[] questActive = new boolean[80];
    /** Quests finished; a task starts its quest only when that quest is not. */
    static boolean[] questDone = new boolean[80];
    /** Per quest: its hint text (data/tutorial.txt "quest id text"), 0 for none. */
    static int[] questTexts = new int[80];
    static boolean[] tutorialStepActive = new boolean[4];
    /** The tutorial's tasks from data/tutorial.txt: [0] kind, [1] target, [2] text, [3] quest it starts when done, [4] 1 when done. */
    static int[][] tutorialTasks = new int[0][];
    static boolean tutorialPaused, tutorialTravelPending, markersHidden;
    /** Scripts hide the task panel and its pointer (command 30) and show them (31). */
    static boolean hintShown = true;
    /** A script waited on the tutorial's hint (a condition 5 of text 767): from then on a tutorial fight holds while a message shows. */
    static boolean tutorialHint;
    /** Task kinds: tap a creature or object (uid), build, collect, upgrade (building uid), travel (arrow index). */
    static final int TASK_TAP = 0, TASK_BUILD = 1, TASK_COLLECT = 2, TASK_UPGRADE = 3, TASK_TRAVEL = 4;
    /** The step each kind turns on: 0 only the target creature, 1 only the target building, 2 no trader but the target, 3 only the target arrow. */
    static final int[] TASK_STEPS = {0, 1, 2, 2, 3};
    /** The task on show (tutorialTasks.length once all are done; -1 before a new game). */
    static int tutorialTask = -1;
    /** The current target is in this area and may be tapped (a harvest once it was ready). */
    static boolean tutorialArmed;
    /** The message when the last task is done, and the one that holds the tutorial's first fight while it shows. */
    static int tutorialEndText, battleTipText = -1;
    static boolean battleTipShown;

    /** A new game starts the tutorial at its first task. */
    static void startTutorial() {
        ArrayList<int[]> tasks = new ArrayList<int[]>();
        for (String[] w : readData("/data/tutorial.txt", " ")) {
            int[] v = ints(w, 1);
            switch (w[0]) {
                case "task":
                    tasks.add(java.util.Arrays.copyOf(v, 5));
                    break;
                case "quest":
                    questTexts[v[0]] = v[1];
                    break;
                case "end":
                    tutorialEndText = v[0];
                    break;
                case "battle":
                    battleTipText = v[0];
                    break;
            }
        }
        tutorialTasks = tasks.toArray(new int[0][]);
        tutorialTask = 0;
        questActive = new boolean[80];
        questDone = new boolean[80];
        battleTipShown = false;
        markersHidden = true;
        beginTask();
    }

    static boolean isTutorial() {
        return tutorialTask >= 0 && tutorialTask < tutorialTasks.length;
    }

    /** Turns the steps of the current task on; after the last task, the tutorial's limits off. */
    private static void beginTask() {
        java.util.Arrays.fill(tutorialStepActive, false);
        tutorialArmed = false;
        tutorialTravelPending = false;
        travelAllowed = true;
        if (isTutorial()) {
            tutorialStepActive[TASK_STEPS[tutorialTasks[tutorialTask][0]]] = true;
        } else {
            markersHidden = false;
        }
    }

    /** The tutorial's state for the save: the task on show, the first fight's message shown, each task's done flag, each quest (1 on, 2 done). */
    static int[] tutorialState() {
        int tasks = tutorialTasks.length;
        int[] state = new int[2 + tasks + questActive.length];
        state[0] = tutorialTask;
        state[1] = battleTipShown ? 1 : 0;
        for (int t = 0; t < tasks; t++) {
            state[2 + t] = tutorialTasks[t][4];
        }
        for (int q = 0; q < questActive.length; q++) {
            state[2 + tasks + q] = (questActive[q] ? 1 : 0) | (questDone[q] ? 2 : 0);
        }
        return state;
    }

    /** Puts back what tutorialState saved, over the tasks of data/tutorial.txt. */
    static void restoreTutorial(int[] state) {
        int tasks = tutorialTasks.length;
        tutorialTask = state[0];
        battleTipShown = state[1] == 1;
        for (int t = 0; t < tasks; t++) {
            tutorialTasks[t][4] = state[2 + t];
        }
        for (int q = 0; q < questActive.length; q++) {
            questActive[q] = (state[2 + tasks + q] & 1) != 0;
            questDone[q] = (state[2 + tasks + q] & 2) != 0;
        }
        markersHidden = isTutorial();
        beginTask();
    }

    /** Turns quest id on or off; shown puts its hint on show as a message, or takes it away. */
    static void setQuestState(int id, boolean on, boolean shown) {
        questActive[id] = on;
        if (shown && on && questTexts[id] > 0) {
            showMessage(questTexts[id]);
        } else if (shown && messageTextId == questTexts[id]) {
            messageMs = 0;
        }
    }

    /** Quest id is finished; announce opens a message with its text. */
    static void setQuestDone(int id, boolean announce) {
        questDone[id] = true;
        questActive[id] = false;
        if (announce && questTexts[id] > 0) {
            messageTextId = questTexts[id];
            openScreen(34);
        }
    }

    /** The current task's index when it is of kind, aims at target and may be tapped; else -1. */
    private static int currentTask(int kind, int target) {
        return isTutorial() && tutorialArmed && tutorialTasks[tutorialTask][0] == kind && tutorialTasks[tutorialTask][1] == target ? tutorialTask : -1;
    }

    static int tutorialTapTarget(int uid) {
        return currentTask(TASK_TAP, uid);
    }

    static int tutorialBuildTarget(int uid) {
        return currentTask(TASK_BUILD, uid);
    }

    static int tutorialCollectTarget(int uid) {
        return currentTask(TASK_COLLECT, uid);
    }

    static int tutorialUpgradeTarget(int uid) {
        return currentTask(TASK_UPGRADE, uid);
    }

    static int tutorialTravelTarget(int arrow) {
        return currentTask(TASK_TRAVEL, arrow);
    }

    /** The actor of this area that the current task points at (an arrow, a creature or object, a building), or null. */
    static Actor tutorialTarget() {
        if (!isTutorial()) {
            return null;
        }
        int[] task = tutorialTasks[tutorialTask];
        for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
            // A pressed arrow shows its highlighted animation, 15 above its own.
            if (task[0] == TASK_TRAVEL ? actor.typeId == 23 && actor.sprite.animation % 15 >> 1 == task[1]
                    : actor.uid == task[1] && (task[0] == TASK_TAP ? actor.typeId == 61 || actor.typeId == 64 : actor.typeId == 62)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Per frame: the hidden-object scene, and the tutorial's progress. Actor marks build, collect,
     * upgrade and travel tasks done; a tap task is done once its target's info is open. A done task
     * starts its quest and the next task and is saved; after the last one a message ends the
     * tutorial. The current target shows Actor's tap icon (interactable). The first fight in the
     * tutorial holds still while its message shows.
     */
    static void updateTutorial() {
        updateHiddenObjects();
        tutorialPaused = sceneId == 16 && messageMs > 0 && (messageTextId == battleTipText || tutorialHint);
        if (!isTutorial()) {
            return;
        }
        if (sceneId == 16 && !battleTipShown && battleTipText >= 0) {
            battleTipShown = true;
            showMessage(battleTipText);
        }
        int[] task = tutorialTasks[tutorialTask];
        Actor target = tutorialTarget();
        if (task[0] == TASK_TAP && target != null && activeActor == target && tutorialArmed) {
            task[4] = 1;
        }
        if (task[4] == 1) {
            if (target != null) {
                target.interactable = false;
            }
            if (task[3] >= 0 && !questDone[task[3]]) {
                setQuestState(task[3], true, true);
            }
            tutorialTask++;
            beginTask();
            if (!isTutorial()) {
                messageTextId = tutorialEndText;
                openScreen(34);
            }
            saveGame();
            return;
        }
        tutorialArmed = target != null && (task[0] != TASK_COLLECT || tutorialArmed || target.state == 11);
        if (tutorialArmed) {
            target.interactable = true;
        }
        // While the target is here, leaving by a free arrow is refused (Actor, message 588, which
        // clears travelAllowed); elsewhere the way is open again.
        tutorialTravelPending = tutorialArmed && task[0] != TASK_TRAVEL;
        travelAllowed |= !tutorialTravelPending;
    }

    /** Shows the hidden-object count and the tutorial's task with a pointer over its target. */
    static void drawTutorial(Canvas g) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (sceneType == 4 && hiddenTotal > 0) {
            drawPanel(g, paint, GLLib.fillTemplate(getText(809), hiddenFound + "/" + hiddenTotal), 790, 26, 8);
            if (hiddenBannerMs > 0) {
                drawPanel(g, paint, getText(810), viewWidth / 2, 130, 1);
            }
        }
        if (isTutorial() && hintShown) {
            int[] task = tutorialTasks[tutorialTask];
            drawPanel(g, paint, GLLib.fillTemplate(getText(807), (tutorialTask + 1) + "/" + tutorialTasks.length) + " " + getText(task[2]), viewWidth / 2, 72, 1);
            Actor target = tutorialTarget();
            if (tutorialArmed && target != null) {
                target.getTopCenter(tmp, true);
                if (target.typeId == 23) {
                    // Actor paints the right arrow 45 pixels right of its place, the left one 45 left.
                    int anim = target.sprite.animation % 15;
                    tmp[0] += anim == 1 ? 45 : anim == 3 ? -45 : 0;
                }
                int x = clamp(tmp[0], 20, viewWidth - 20), y = clamp(tmp[1] - 40 - frameCounter % 15, 100, viewHeight - 20);
                android.graphics.Path pointer = new android.graphics.Path();
                pointer.moveTo(x - 16, y - 24);
                pointer.lineTo(x + 16, y - 24);
                pointer.lineTo(x, y);
                pointer.close();
                paint.setColor(0xFFFF5722);
                g.drawPath(pointer, paint);
            }
        }
    }

    /** A text on a dark rounded plate; anchor 1 centres it on x, 8 puts its right end at x. */
    private static void drawPanel(Canvas g, Paint paint, String text, int x, int y, int anchor) {
        int width = font.stringWidth(text) + 24;
        int left = anchor == 1 ? x - width / 2 : x - width;
        paint.setColor(0xE0202830);
        g.drawRoundRect(left, y - 18, left + width, y + 18, 10, 10, paint);
        font.setPalette(1);
        font.drawString(g, text, left + 12, y, 4 | 2);
        font.setPalette(0);
    }

    // ---- hidden objects, the board and per-uid state records

    /** The hidden-object scene on show: objects found and in all; ms left of the banner that asks to find them. */
    static int hiddenFound, hiddenTotal, hiddenBannerMs;
    /** All are found: once the message is closed the player goes back the way they came. */
    static boolean hiddenReturnPending;

    /** Objects to find came into view: a banner asks the player to find them. */
    static void onHiddenObjectShown() {
        hiddenBannerMs = 2500;
    }

    /** The lowest group with objects left to find, or -1 when all are found. */
    static int currentHiddenGroup() {
        for (int group = 0; group < hiddenObjectCounts.length; group++) {
            if (hiddenObjectCounts[group] > 0) {
                return group;
            }
        }
        return -1;
    }

    /**
     * Per frame in a scene of kind 4. Tapping a hidden object (type 61 of a group) opens its info,
     * which makes it Actor's activeActor: it is found, kept as found in stateRecords (and saved),
     * and taken out of its group's count. Only the lowest group with objects left shows its
     * objects (Actor shows group 0 at spawn); type 60 objects of a group show from the time their
     * group is reached. When the last is found, a message ends the scene and then the area's first
     * arrow leads back.
     */
    static void updateHiddenObjects() {
        hiddenBannerMs = Math.max(0, hiddenBannerMs - GLLib.frameMillis);
        if (hiddenReturnPending && !isScreen(sceneId) && pendingState < 0) {
            hiddenReturnPending = false;
            pendingArea = arrows.get(0)[3];
        }
        if (sceneType != 4) {
            return;
        }
        Actor tapped = activeActor;
        if (tapped != null && tapped.typeId == 61 && tapped.attributes[13] >= 0 && findStateRecord(tapped.uid) < 0) {
            int record = allocStateRecord();
            stateRecords[record][0] = tapped.uid;
            stateRecords[record][1] = 1;
            hiddenObjectCounts[tapped.attributes[13]]--;
            selectedActor = null;
            saveGame();
            if (currentHiddenGroup() < 0) {
                messageTextId = 811;
                openScreen(34);
                hiddenReturnPending = true;
            }
        }
        int group = currentHiddenGroup();
        hiddenFound = 0;
        hiddenTotal = 0;
        for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
            if ((actor.typeId == 60 || actor.typeId == 61) && actor.attributes[13] >= 0 && actor.attributes[8] == 1) {
                boolean found = actor.typeId == 61 && findStateRecord(actor.uid) >= 0;
                boolean show = actor.typeId == 60 ? group < 0 || actor.attributes[13] <= group : actor.attributes[13] == group && !found;
                if (actor.typeId == 61) {
                    hiddenTotal++;
                    hiddenFound += found ? 1 : 0;
                }
                if (show != actor.visible) {
                    actor.visible = show;
                    actor.active = show;
                    actor.hasOverlay = show && actor.attributes[6] >= 0;
                    dirty = true;
                    if (show && actor.typeId == 61) {
                        onHiddenObjectShown();
                    }
                }
            }
        }
    }

    /**
     * A tap on the 6 by 6 board: a tapped cell with a free neighbour is cleared (state 21, which
     * Actor keeps in stateRecords; saved); an inner cell stays, a message says why, and a cell on
     * screen that may go blinks (state 22). False when no cell was tapped.
     */
    static boolean onBoardTap() {
        Actor cell = Actor.findTappedGridCell();
        if (cell == null) {
            return false;
        }
        if (cell.hasFreeNeighbor()) {
            cell.setState(21);
            saveGame();
        } else {
            showMessage(812);
            Actor open = Actor.findOpenGridCell();
            if (open != null && open.state != 22) {
                open.setState(22);
            }
        }
        return true;
    }

    static int findStateRecord(int uid) {
        for (int k = 0; k < stateRecords.length; k++) {
            if (stateRecords[k] != null && stateRecords[k][0] == uid) {
                return k;
            }
        }
        return -1;
    }

    /** A free row of stateRecords; the table grows when it is full. */
    static int allocStateRecord() {
        for (int k = 0; k < stateRecords.length; k++) {
            if (stateRecords[k] == null) {
                stateRecords[k] = new int[2];
                return k;
            }
        }
        int k = stateRecords.length;
        stateRecords = java.util.Arrays.copyOf(stateRecords, k * 2);
        stateRecords[k] = new int[2];
        return k;
    }

    // ---- what GameUnit's commands and the world share: the battle counters and result, the
    // party in a battle, the units the player follows, the message bar and the shake

    /** Battle counters: [0] wins, [1] losses, [2] enemies beaten, [18] win streak. */
    static int[] stats = new int[19];
    static int battleResult, hpPercent, levelWonTextId, unitCount, messageMs, shakeMs;
    /** Pixels the view shakes by. */
    static int shakeAmount;
    static boolean menuLocked, overlayShown;
    static Actor[] units = new Actor[5];
    static GameUnit focusUnit, mainUnit;
    /** Per level, the advances it takes (waits of the focus unit that pass; tables "levels"); the level on and its advances so far. */
    static int[] levelData = new int[0];
    static int levelIndex, advanceCount;

    /** Command 58: the view shakes by amount pixels for durationMs ms. */
    static void shake(int amount, int durationMs, int a3) {
        shakeAmount = amount;
        shakeMs = durationMs;
    }

    /** Shows a text in the message bar for 3 s. */
    static void showMessage(int id) {
        messageTextId = id;
        messageMs = 3000;
    }

    /** A new game: the tables' start stats and bag, and nothing that a game before kept. */
    static void newGame() {
        inventory = new int[64];
        playerStats = startStats.clone();
        for (int k = 0; k + 1 < startBag.length; k += 2) {
            inventory[itemIndexOf(startBag[k])] = startBag[k + 1];
        }
        stats = new int[19];
        hiddenObjectCounts = new int[8];
        pendingItem = new int[]{-1};
        java.util.Arrays.fill(areaVisited, false);
        nextBuildingIndex = 0;
        stateRecords = new int[64][];
        activeBoosts = new int[4][];
        eventLog.clear();
        levelIndex = 0;
        advanceCount = 0;
        levelWon = false;
    }

    // ---- profiling and diagnostics hooks of Actor

    static void profileMark() {
    }

    static void profileStep() {
    }

    static void profileBounds() {
    }

    static void setTraceId(int uid) {
    }

    static void reportErrorBegin() {
    }

    static void reportState() {
    }

    static void reportErrorEnd() {
    }
}
