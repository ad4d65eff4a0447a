package com.solsatra.android.GAND.GloftGATP.S800x480;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import a.a.b.n;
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
    static String launchUrl;
    static boolean launchAnim;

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

    /** Starts the IGP launch animation for the asset at response (launchAnim). */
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

    static int advanceCount;
    static boolean autoGroup, bossMode, cameraFollow = true, cameraLocked, cursorHidden, dialogOpen, ghostMode, hasNearbyEnemy,
            hintShown, hudHidden, levelWon, musicQueued, pauseMenu = true, pendingSelect, popupOpen, redraw, showGrid, showPath,
            slowMotion, timerStarted, tutorialHint, uiLocked;
    static int cameraMode, difficulty, heroCount = 5, hudIndex, levelIndex, pendingMusic = -1, pendingTimer, timer, totalEnemyHealth;
    static int[] levelData = new int[2];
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

    /** Conditions of commands 49 and 80: kind 0 holds while the game is in state a1; other kinds always hold. */
    static boolean checkCondition(int kind, int a1, int a2, int a3) {
        return kind != 0 || getState() == a1;
    }

    static void clearCell(int layout, int element, boolean on) {
    }

    static void placeUnit(int layout, int element, boolean on) {
    }

    static void placeSpawn(int a1, int a2, int a3, int a4, int a5) {
    }

    static void placeSpawnFull(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {
    }

    static void clearMessages() {
        speech = null;
        messageMs = 0;
    }

    static void closeMenu() {
    }

    static void drawFrame() {
    }

    static void refreshScreen() {
        dirty = true;
    }

    static void refreshUnits() {
    }

    static void refreshView() {
        dirty = true;
    }

    static void resetSelection() {
        selectedActor = null;
        activeActor = null;
    }

    static void endTurn() {
    }

    static void nextTurn() {
    }

    static void onLevelAdvance() {
    }

    static void onSpecialCreated(Actor actor) {
    }

    /** Command 39's effect shows on its owner. */
    static void linkUnits(Actor owner, Actor effect, int link) {
        effect.setPosition(owner.worldX, owner.worldY, true);
    }

    /** Command 70: script group scriptId plays on a unit of its own, led by the focus unit's leader. */
    static void runScript(int scriptId, int a1, int a2, boolean repeat) {
        GameUnit unit = GameUnit.popFromPool();
        unit.stop();
        if (focusUnit != null && focusUnit.leader != null) {
            unit.attachTo(focusUnit.leader);
        }
        unit.enter(scriptId, -1);
    }

    static void setBgTile(int a1, int a2) {
    }

    static void setHudMode(int mode) {
    }

    static void setPlayerAnim(int a1, int a2, int a3) {
    }

    /** Command 86 shows a tip in the message bar. */
    static void setTip(int id) {
        showMessage(id);
    }

    /** Command 69: the screen flashes in colour a1 (0xRGB) for a2 ms, fading. */
    static void flashScreen(int a1, int a2, int a3) {
        flashColor = (a1 >> 8 & 15) * 17 << 16 | (a1 >> 4 & 15) * 17 << 8 | (a1 & 15) * 17;
        flashMs = flashLength = a2;
    }

    /** Per frame: the music a script asked for once it may play (not in the town), and the shake and flash. */
    static void updateScript() {
        if (pendingMusic >= 0 && sceneType != 3 && canAct()) {
            play(pendingMusic, true);
            pendingMusic = -1;
            musicQueued = false;
        }
        shakeMs = Math.max(0, shakeMs - GLLib.dI);
        flashMs = Math.max(0, flashMs - GLLib.dI);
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
    private final n display;
    private GameView view;
    private static volatile boolean paused;
    private static final ArrayList<Integer> keys = new ArrayList<Integer>();

    GameCore(GloftGATP midlet, n display) {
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
            GLLib.dI = (int) Math.min(100, now - last);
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
        speechMs = Math.max(0, speechMs - GLLib.dI);
        messageMs = Math.max(0, messageMs - GLLib.dI);
        updateScript();
    }

    void paint(Canvas g) {
        if (shakeMs > 0) {
            g.drawColor(0xFF000000);
            g.translate(GLLib.d(-shakeAmount, shakeAmount + 1), GLLib.d(-shakeAmount, shakeAmount + 1));
        }
        GLLib.beginFrame(g);
        drawBackground(g);
        Actor.drawOverlapped();
        Actor.drawSelectionBrackets();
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
        if (!hudHidden) {
            drawHud(g);
            drawTownHud(g);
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
