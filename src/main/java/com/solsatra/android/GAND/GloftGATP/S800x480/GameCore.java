package com.solsatra.android.GAND.GloftGATP.S800x480;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import game.engine.app.Display;
import game.engine.app.GameState;

/**
 * The game: the frame loop, the states and screens, the script hooks of GameUnit and the online
 * checks. The world and its rules are Level's, reached here by inheritance.
 */
final class GameCore extends Level implements Runnable {
    // ---- online checks and the update flow (ServerResponseHandler, UpdateCheckTask)

    static boolean checkPending;
    static boolean pendingVersionCheck;
    static boolean networkError;
    static boolean upgradeRequired;
    static int updateStatus;
    static boolean statusChanged;
    static boolean urlCached;
    static boolean awaitingAnim;
    static String assetUrl = "";

    /** True when the stored update status asks for an update: 1 optional, 2 required, 4 and 5 their Wi-Fi forms. */
    static boolean canLaunch() {
        int status = com.solsatra.android.GAND.GloftGATP.UpdateManager.getStatus();
        return status == 1 || status == 2 || status == 4 || status == 5;
    }

    /** Offers the update at the stored download link (UpdateManager.startUpdate, then its startDownload). */
    static void launchUpdate() {
        com.solsatra.android.GAND.GloftGATP.UpdateManager.startUpdate(com.solsatra.android.GAND.GloftGATP.UpdateManager.getDownloadLink());
    }

    /** The launch URL of the kept IGP asset-URL answer, or null. */
    static String currentAssetUrl() {
        try {
            return new org.json.JSONObject(com.solsatra.online.core.OnlineManager.loadFile("igp_launch_value.json")).getString("url");
        }
        catch(Exception e) {
            return null;
        }
    }

    /** Starts the IGP launch animation for the asset at response: Level draws it with the HUD and a tap opens launchUrl. */
    static void startAnimation(String response) {
        launchAnim = response != null && !response.equals("");
    }

    /**
     * Sends the start-up requests; their answers reach a ServerResponseHandler. Once all are
     * answered, an UpdateCheckTask offers the update when the status asks for one.
     */
    static void startOnlineChecks() {
        checkPending = true;
        pendingVersionCheck = true;
        com.solsatra.online.core.OnlineManager.sendStartupRequests(new ServerResponseHandler());
        new Thread(new Runnable() {
            public void run() {
                try {
                    while(com.solsatra.online.core.OnlineManager.isBusy()) {
                        Thread.sleep(100);
                    }
                }
                catch(InterruptedException e) {
                    return;
                }
                new UpdateCheckTask().run();
            }
        }).start();
    }

    // ---- end of the online section

    // ---- script state that GameUnit's commands set and read

    static boolean autoGroup, hasNearbyEnemy, hudHidden, musicQueued, pauseMenu = true, pendingSelect, popupOpen, redraw, timerStarted,
            uiLocked;
    /** The camera keeps the avatar in the middle (commands 73, 6); the selection brackets are hidden; the world runs at half speed (22, 23). */
    static boolean cameraFollow, cursorHidden, slowMotion;
    /** A screen is up or asked for, as each update begins: script commands 45 and 68 wait on it. */
    static boolean dialogOpen;
    static int difficulty, heroCount = 5, pendingMusic = -1, pendingTimer, timer, totalEnemyHealth;
    static GameUnit menuOwner;
    static Actor menuTarget;
    static Actor[][] unitGrid = new Actor[10][5];
    static boolean[] unlocks = new boolean[16];
    static final Menu menu = new Menu();
    /** The speech text of command 68 and where it shows: [x, y] in world pixels, and ms left. */
    static String speech;
    static int speechX, speechY, speechMs, flashMs, flashColor;
    /** The length of the flash that flashMs counts down. */
    static int flashLength;

    /** The menu a popup offers; index is the highlighted item. */
    static final class Menu {
        int index;

        void setIndex(int index) {
            this.index = index;
        }
    }

    static short readShort(byte[] data, int pos) {
        return (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
    }

    static void clearInts(int[] values) {
        java.util.Arrays.fill(values, 0);
    }

    static void setStat(int id, int value) {
        playerStats[id] = value;
    }

    static boolean hasUnlock(int id) {
        return unlocks[id];
    }

    static void unlock(int id) {
        unlocks[id] = true;
    }

    static void beginWorld() {
    }

    static void endWorld() {
    }

    /** Script cell coordinates to the world pixel of the tile. */
    static void cameraAt(int x, int y, int[] out) {
        fillPoint(x, y, out);
    }

    static void fillCellPoint(int tx, int ty, int[] out) {
        fillPoint(tx, ty, out);
    }

    /** Whether a tile is not free for slots 17 to 20. */
    static boolean isCellOccupied(int tx, int ty) {
        return (tileAt(tx, ty) & 3) != 0;
    }

    /** Music may start while the game runs in the foreground. */
    static boolean canAct() {
        return !paused;
    }

    /**
     * Conditions of commands 49 and 80: kind 0 the game is in state a1, 1 quest a1 is on, 2 quest
     * a1 is done, 3 stat a1 is at least a2, 4 the bag holds at least a2 of item id a1, 5 the
     * message bar shows text a1. Other kinds never hold.
     */
    static boolean checkCondition(int kind, int a1, int a2, int a3) {
        switch (kind) {
            case 0:
                return getState() == a1;
            case 1:
                return questActive[a1];
            case 2:
                return questDone[a1];
            case 3:
                return getStat(a1) >= a2;
            case 4: {
                int row = itemIndexOf(a1);
                return row >= 0 && inventory[row] >= a2;
            }
            case 5:
                return messageMs > 0 && messageTextId == a1;
            default:
                return false;
        }
    }

    /** Command 29: clearCell makes tile (tx, ty) free ground while on; off, it gets the area's terrain back. */
    static void clearCell(int tx, int ty, boolean on) {
        setTile(tx, ty, on ? 0 : terrainAt(tx, ty));
        dirty = true;
    }

    /** Command 29: placeUnit holds tile (tx, ty) for a unit while on (it blocks units and paths); off, it gets its terrain back. */
    static void placeUnit(int tx, int ty, boolean on) {
        setTile(tx, ty, on ? (byte) (tileAt(tx, ty) | 2) : terrainAt(tx, ty));
        dirty = true;
    }

    /** Command 29's short spawn entry: the first fields of placeSpawnFull, ready at once at any energy. */
    static void placeSpawn(int uid, int x, int y, int spare, int unitType) {
        placeSpawnFull(uid, x, y, spare, unitType, 0, 0, 100);
    }

    /**
     * Command 82: a spawn entry as an area's type 54 record gives it (Actor.spawn): uid, place in
     * pixels, a spare word, unit type id, cooldown in seconds and the energy percents it needs.
     */
    static void placeSpawnFull(int uid, int x, int y, int spare, int unitType, int seconds, int minPercent, int maxPercent) {
        Actor.spawn(new int[]{54, uid, x, y, spare, unitType, seconds, minPercent, maxPercent});
    }

    static void clearMessages() {
        speech = null;
        messageMs = 0;
    }

    /** Command 29 closes the popup menu that is up. */
    static void closeMenu() {
        if (isScreen(sceneId)) {
            closeScreen();
        }
    }

    /** Command 29 shows the view at once: the running game paints a frame now. */
    static void drawFrame() {
        GameCore core = GloftGATP.gameLoop;
        if (core != null && core.view != null) {
            core.show();
        }
    }

    static void refreshScreen() {
        dirty = true;
    }

    static void refreshView() {
        dirty = true;
    }

    static void resetSelection() {
        selectedActor = null;
        activeActor = null;
    }

    static void endTurn() {
        turnEnded = true;
    }

    static void nextTurn() {
        turnEnded = false;
    }

    /** A wait of the focus unit passed (advanceCount rose): when the level has its advances, the next level begins. */
    static void onLevelAdvance() {
        if (levelIndex < levelData.length && advanceCount >= levelData[levelIndex]) {
            levelIndex++;
            advanceCount = 0;
            saveGame();
        }
    }

    /** A special creature (behaviour 3) took its place in a battle: its name shows in the message bar. */
    static void onSpecialCreated(Actor actor) {
        int row = actor.getProperty(1);
        if (row >= 0) {
            showMessage(unitTypes[row][9]);
        }
    }

    /** Command 39's effects kept on their owners: [effect, owner, slot]. */
    static final ArrayList<Object[]> links = new ArrayList<Object[]>();

    /** Command 39: the effect goes into its owner's unit at slotId, so it ends with that unit, and stays on its owner meanwhile. */
    static void linkUnits(Actor owner, Actor effect, int slotId) {
        effect.setPosition(owner.worldX, owner.worldY, true);
        if (owner.zone != null) {
            owner.zone.setSlot(slotId, effect);
            links.add(new Object[]{effect, owner, slotId});
        }
    }

    /**
     * Command 70: script group scriptId plays on a unit of its own, its slots filled from preset
     * presetId and led by the actor with uid leaderUid when there is one. A script that is still
     * playing starts a second time only when repeat is set.
     */
    static void runScript(int scriptId, int presetId, int leaderUid, boolean repeat) {
        for (GameUnit running = GameUnit.activeHead; running != null && !repeat; running = running.next) {
            if (!running.finished && running.groupId == (scriptId & 0x3ff) && running.isStatic == ((scriptId & 0xc00) == 0)) {
                return;
            }
        }
        GameUnit unit = GameUnit.popFromPool();
        unit.stop();
        unit.leader = null;
        Actor leader = Actor.findById(leaderUid, 0);
        if (leader != null) {
            unit.attachTo(leader);
        }
        unit.enter(scriptId, presetId);
    }

    /** Command 85: background tile number index (row by row, as the area file lists them) becomes kind. */
    static void setBgTile(int index, int kind) {
        if (index >= 0 && index < tiles.length) {
            tiles[index] = terrain[index] = (byte) kind;
            dirty = true;
        }
    }

    static void setHudMode(int mode) {
        hudMode = mode;
    }

    /** Command 9: the avatar plays animation anim loops times, mirrored when flip is 1, as command 34 does for its actor. */
    static void setPlayerAnim(int flip, int anim, int loops) {
        Actor hero = heroes[0];
        if (anim != hero.sprite.getRequestedAnimation()) {
            hero.sprite.setAnimation(anim, loops);
        }
        hero.flipFlags = flip == 1 ? hero.flipFlags | SpriteSheet.FLIP_X : hero.flipFlags & ~SpriteSheet.FLIP_X;
    }

    /** Command 86 shows a tip in the message bar. */
    static void setTip(int id) {
        showMessage(id);
    }

    /** Command 69: the screen flashes in colour rgb (0xRGB) for durationMs ms, fading. */
    static void flashScreen(int rgb, int durationMs, int a3) {
        flashColor = (rgb >> 8 & 15) * 17 << 16 | (rgb >> 4 & 15) * 17 << 8 | (rgb & 15) * 17;
        flashMs = flashLength = durationMs;
    }

    /** Per frame: the music a script asked for once it may play (not in the town), linked effects on their owners, the shake and flash. */
    static void updateScript() {
        if (pendingMusic >= 0 && sceneType != 3 && canAct()) {
            play(pendingMusic, true);
            pendingMusic = -1;
            musicQueued = false;
        }
        for (int k = links.size() - 1; k >= 0; k--) {
            Actor effect = (Actor) links.get(k)[0], owner = (Actor) links.get(k)[1];
            if (owner.zone == null || owner.zone.slots[(Integer) links.get(k)[2]] != effect) {
                links.remove(k);
            } else {
                effect.setPosition(owner.worldX, owner.worldY, true);
            }
        }
        shakeMs = Math.max(0, shakeMs - GLLib.frameMillis);
        flashMs = Math.max(0, flashMs - GLLib.frameMillis);
    }

    static void drawFlash(Canvas g, Paint paint) {
        if (flashMs > 0) {
            paint.setColor(flashColor | 192 * flashMs / flashLength << 24);
            g.drawRect(0, 0, viewWidth, viewHeight, paint);
        }
    }

    static void showHud() {
        hudHidden = false;
    }

    static void toggleHud() {
        hudHidden = !hudHidden;
    }

    static void showText(int x, int y, String text) {
        speech = text;
        speechX = x;
        speechY = y;
        speechMs = 3000;
    }

    static void triggerEventAlt(int id) {
        playSound(id);
    }

    /** An encounter's main actor of a unit type id. */
    static Actor spawnActor(int unitType) {
        return spawnUnit(unitType);
    }

    /** One of an encounter's extra actors of a unit type id; it leaves with the encounter. */
    static Actor spawnHero(int unitType) {
        Actor actor = spawnUnit(unitType);
        actor.released = true;
        return actor;
    }

    /** A creature of a unit type, made from the type's row. */
    static Actor spawnUnit(int unitType) {
        int row = Math.max(0, unitTypeIndex(unitType));
        int[] t = unitTypes[row];
        Actor actor = new Actor();
        actor.init(new int[]{64, 0, 0, 0, 0, t[1], 0, t[2], 1, t[10], t[11], 0, t[0], 0, 0, t[3], t[4], t[6], t[7]});
        actor.reload();
        return actor;
    }

    // ---- the frame loop

    private final GloftGATP midlet;
    private final Display display;
    private GameView view;
    private static volatile boolean paused;
    private static final ArrayList<Integer> keys = new ArrayList<Integer>();

    GameCore(GloftGATP midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    static void onKey(int code) {
        synchronized (keys) {
            keys.add(code);
        }
    }

    @Override
    public void run() {
        startGame();
        long last = System.currentTimeMillis();
        while (!midlet.destroyed) {
            long now = System.currentTimeMillis();
            if (paused || view == null) {
                last = now;
                sleep(50);
                continue;
            }
            GLLib.frameMillis = (int) Math.min(100, now - last);
            last = now;
            frame();
            sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
        }
        GLLib.runState = -1;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Loads the tables, the party and the scripts, then the saved game or a new one. */
    static void startGame() {
        setUpGame();
        startTutorial();
        loadArea(Math.max(0, loadGame()));
        startOnlineChecks();
    }

    /** The tables, the party, the pools and the scripts, and a new game's goods. */
    static void setUpGame() {
        loadTables();
        createParty();
        // A start in a process that ran a game before finds its actors still linked.
        Actor.clearLayers();
        Actor.initPool();
        GameUnit.initPool();
        GameUnit.loadData(readResource("/data/script.bin"));
        newGame();
    }

    static byte[] readResource(String name) {
        try (InputStream in = GameCore.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** One frame: input, update and paint. */
    void frame() {
        frameCounter++;
        if (pendingArea >= 0) {
            int area = pendingArea;
            pendingArea = -1;
            loadArea(area);
        }
        applyPendingState();
        processKeys();
        processInput();
        update();
        show();
    }

    /** Paints the world as it stands into the view and shows it. */
    private void show() {
        Actor.sortForDrawing();
        paint(view.beginFrame());
        view.endFrame();
    }

    private void processKeys() {
        Integer[] pressed;
        synchronized (keys) {
            pressed = keys.toArray(new Integer[0]);
            keys.clear();
        }
        for (int code : pressed) {
            if (code == GameSettings.keyCodeBack) {
                if (isScreen(sceneId)) {
                    closeScreen();
                } else if (pauseMenu && isPlayState()) {
                    openScreen(10);
                    applyPendingState();
                }
            }
        }
    }

    static void update() {
        if (slowMotion && frameCounter % 2 != 0) {
            return;
        }
        dialogOpen = isScreen(sceneId) || isScreen(pendingState);
        updateTown();
        if (sceneId == 10) {
            return;
        }
        Actor.updateAll();
        updateHeroWalk();
        GameUnit.resetWorld();
        if (playerZone != areaZone && playerZone.finished) {
            playerZone = areaZone;
            endEncounter();
        }
        takeCollected();
        updateTravel();
        updateTutorial();
        if (cameraFollow) {
            centerCameraAt(fromFixed(heroes[0].worldX), fromFixed(heroes[0].worldY));
        }
        speechMs = Math.max(0, speechMs - GLLib.frameMillis);
        messageMs = Math.max(0, messageMs - GLLib.frameMillis);
        updateScript();
    }

    void paint(Canvas g) {
        if (shakeMs > 0) {
            g.drawColor(0xFF000000);
            g.translate(GLLib.random(-shakeAmount, shakeAmount + 1), GLLib.random(-shakeAmount, shakeAmount + 1));
        }
        GLLib.beginFrame(g);
        drawBackground(g);
        drawHeroPath(g);
        Actor.drawOverlapped();
        if (!cursorHidden) {
            Actor.drawSelectionBrackets();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (speechMs > 0 && speech != null) {
            font.setPalette(0);
            font.drawString(g, speech, speechX - cameraX, speechY - cameraY, 1 | 32);
        }
        if (messageMs > 0) {
            paint.setColor(0xC0000000);
            g.drawRect(0, 400, viewWidth, 460, paint);
            font.setPalette(0);
            font.drawString(g, getText(messageTextId), viewWidth / 2, 430, 1 | 2);
        }
        drawFlash(g, paint);
        if (!hudHidden && sceneId != 58) {
            drawHud(g);
            drawTownHud(g);
            drawPromotion(g);
            if (sceneId == 16) {
                drawBattleHud(g);
            }
        }
        drawTutorial(g);
        if (isScreen(sceneId)) {
            drawScreen(g, sceneId);
        }
        g.restoreToCount(1);
    }

    void onStartApp() {
        if (view == null) {
            view = new GameView(GameState.activity);
        }
        display.setCurrent(view);
        paused = false;
    }

    void onPauseApp() {
        paused = true;
    }

    /** The view the game paints into. */
    GameView getView() {
        return view;
    }
}
