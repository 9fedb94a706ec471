import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's state and rules, all static. Resource ids below are those of the pack "/d". The
 * player is slot 0 and the units fill slots 1..16, so a slot fits the 6 bits fireShot packs.
 */
final class Game {

    static final int FONT = 0;
    static final int PALETTE = 1;
    static final int SINE = 6;
    static final int PLAYER = 10;
    static final int TABLES = 14;
    static final int FONT_IMAGE = 37;
    static final int SHADOW_IMAGE = 38;

    static PlayerSprite player;
    static MapUnit[] units;
    static MapUnit[] order = new MapUnit[16];
    static int[] argBuffer = new int[4];
    static int[] hitBuffer = new int[4];

    static byte[] itemData;
    static byte[] actionData;
    static int[] ruleTable;
    static int[] mapLinks;
    static byte[] stateRules;
    static short[] powerValues;
    static byte[] skillData;
    static short[] soundRanges;
    static short[] magicData;
    static short[] levelData;
    static int[] frameTable = new int[256];
    static int[] kindCache = new int[0];
    static int[] palettes;
    static ImageSet[] images;
    static byte[] targetFlags = new byte[64];
    static short[] tileX = new short[64];
    static short[] tileY = new short[64];

    /**
     * 1 life level, 2-3 health, 5 state, 8 level, 9 hits, 10+s ammo, 18+i counted items, 26
     * first-pickup message shown, 31-32 ending, 33.. unique pickups, bitTable.. events done.
     */
    static byte[] saveData;
    static int bitTable = 41;

    static int stateFlags;
    static int gameState;
    static int viewX;
    static int viewY;
    static int scrollY;
    static int focusPacked;
    static int followIndex;
    static int entryInfo;
    static int inputLock;
    static int airSupply;
    static int itemCount;
    static int pendingEvent = -1;
    static int pendingFlag;
    static int settingsFlags = 1;
    /** The text open in the panel or -1, and the answer given to its question or -1. */
    static int message = -1;
    static int answer;
    /** What the HUD shows: health, max health, state, its ammo, then the 7 counted items. */
    static int[] hud = new int[11];

    static void init(MIDlet midlet, int width, int height) {
        Renderer.init(midlet, width, height, 36, 36, 0);
        Renderer.setSineTable(UiEngine.loadInts(SINE), null, null);
        UiEngine.screenWidth = width;
        UiEngine.screenHeight = height;
        UiEngine.setViewSize(0, 0, true);
        UiEngine.initSlots(64);
        UiEngine.allocate(1);
        UiEngine.loadSprite(0, FONT_IMAGE, FONT);
        itemData = UiEngine.loadBytes(TABLES);
        actionData = UiEngine.loadBytes(TABLES + 1);
        ruleTable = UiEngine.loadInts(TABLES + 2);
        mapLinks = UiEngine.loadInts(TABLES + 3);
        stateRules = UiEngine.loadBytes(TABLES + 4);
        powerValues = UiEngine.loadShorts(TABLES + 5);
        skillData = UiEngine.loadBytes(TABLES + 6);
        soundRanges = UiEngine.loadShorts(TABLES + 7);
        magicData = UiEngine.loadShorts(TABLES + 8);
        levelData = UiEngine.loadShorts(TABLES + 9);
        // The player's animation data once per palette; the player draws with [0], or [3] while hidden.
        palettes = new int[4];
        for (int i = 0; i < 4; i++) {
            palettes[i] = UiEngine.acquireSlot(PLAYER, PALETTE + i, 3);
        }
        images = new ImageSet[] { Renderer.loadImages(SHADOW_IMAGE) };
        saveData = new byte[64];
        Renderer.loadSaveData(saveData);
        player = new PlayerSprite();
        units = new MapUnit[17];
        for (int slot = 1; slot <= 16; slot++) {
            units[slot] = new MapUnit(slot);
        }
        player.transform(argBuffer);
        player.data = (byte[]) UiEngine.getSlot(palettes[0]);
        player.revive();
        loadLevel();
        updateHud();
    }

    /** Loads the level saveData[8] names and places the player at its entrance. */
    static void loadLevel() {
        UiEngine.releaseAll();
        while (UiEngine.loadMapHeader(levelData[saveData[8] * 8], 0, -1, -1)) {
        }
        UiEngine.loadTiles(0);
        UiEngine.setSpriteSize(0, UiEngine.viewWidth, UiEngine.viewHeight, true);
        // A map smaller than the view is centred in it.
        int width = UiEngine.spriteState[12];
        int height = UiEngine.spriteState[13];
        UiEngine.layoutSprites(UiEngine.viewWidth - width >> 1, UiEngine.viewHeight - height >> 1, width, height);
        player.placeAtEntrance();
        setActorFrame(player, powerValues[200 + player.dirIndex], player.dirIndex);
        setActorFrame(player.shadowSprite, powerValues[140 + player.dirIndex], player.dirIndex);
    }

    /** One frame of play. */
    static void tick() {
        UiEngine.frameCounter++;
        if (inputLock > 0) {
            inputLock--;
        }
        // An open panel takes the ticks and the keys; the level waits.
        if (message != -1) {
            updateMessage();
            return;
        }
        player.update();
        for (int slot = 1; slot <= 16; slot++) {
            units[slot].tick();
        }
        player.updateCamera(false);
        pendingEvent = -1;
        if ((stateFlags & 2) != 0) {
            stateFlags &= ~2;
            updateHud();
        }
    }

    /** Steps the panel; on closing, the answer to 291 continues at the entrance or ends the game. */
    static void updateMessage() {
        boolean closed = UiEngine.updateState();
        // UiEngine leaves 31 (opened) to the caller, and 33 (answered) waits for pendingAction.
        if (UiEngine.state == 31) {
            UiEngine.state = 32;
        } else if (UiEngine.state == 33) {
            answer = UiEngine.cursorCode >> 16 & 255;
            UiEngine.pendingAction = 3 + answer;
        }
        if (closed) {
            int text = message;
            message = -1;
            // The keys that served the panel do not reach the player.
            UiEngine.reset();
            if (text == 291 && answer == 0) {
                stateFlags &= ~0x4000010;
                player.revive();
                loadLevel();
                updateHud();
            } else if (text == 291 && answer == 1) {
                ((MainApp) AppState.midlet).destroyApp(true);
                AppState.midlet.notifyDestroyed();
            }
        }
    }

    /** The map layer, then the units and the player from the back to the front. */
    static void paint(Graphics g) {
        UiEngine.drawSprite(0, g, 0, 0, false);
        for (int slot = 1; slot <= 16; slot++) {
            int i = slot - 1;
            for (; i > 0 && order[i - 1].layer > units[slot].layer; i--) {
                order[i] = order[i - 1];
            }
            order[i] = units[slot];
        }
        int playerLayer = UiEngine.getSpriteY(0, player.posY >> 8);
        boolean playerDrawn = false;
        for (int i = 0; i < 16; i++) {
            if (!playerDrawn && playerLayer < order[i].layer) {
                player.paint(g);
                playerDrawn = true;
            }
            order[i].paint(g);
        }
        if (!playerDrawn) {
            player.paint(g);
        }
        UiEngine.drawBorder(g, 0);
        drawHud(g);
        int y = UiEngine.viewHeight - UiEngine.menuHeight;
        if (message != -1 && UiEngine.drawMenu(g, 0, y, 0) && UiEngine.lastColor >= 0) {
            // A colour marker (@ + letter a..p) colours the panel's left edge with that palette entry.
            byte[] rgb = (byte[]) UiEngine.getSlot(UiEngine.acquireSlot(PALETTE, -1, 5));
            g.setColor(Renderer.readRgb(rgb, UiEngine.lastColor & 15));
            g.fillRect(UiEngine.centerX, UiEngine.centerY + y, 4, UiEngine.menuHeight);
        }
    }

    /** Health/max and state:ammo at the left of a strip along the top, the counted items at its right. */
    static void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(UiEngine.centerX, UiEngine.centerY, UiEngine.viewWidth, 11);
        int x = UiEngine.drawNumber(g, hud[0], 2, 2, 0, -1, FONT);
        x = UiEngine.drawChar(g, '/', x, 2, FONT, -1);
        UiEngine.drawNumber(g, hud[1], x, 2, 0, -1, FONT);
        x = UiEngine.drawNumber(g, hud[2], 48, 2, 0, -1, FONT);
        x = UiEngine.drawChar(g, ':', x, 2, FONT, -1);
        UiEngine.drawNumber(g, hud[3], x, 2, 2, -1, FONT);
        for (int i = 0; i < 7; i++) {
            UiEngine.drawNumber(g, hud[4 + i], UiEngine.viewWidth - 84 + i * 12, 2, 0, 12, FONT);
        }
    }

    /** Sets the state anim on a, facing dir: left mirrors the drawing. */
    static void setActorFrame(Actor a, int anim, int dir) {
        if (a.currentState == -1 || Actor.currentStateIndex(a) != anim) {
            a.setState(anim);
        }
        byte mirror = (byte) (dir == 3 ? 2 : 0);
        if (a.mirror != mirror || a.kindCode != 1 << dir) {
            a.setOrientation((byte) (1 << dir), mirror);
        }
    }

    /** Called after each camera move: the draw origin and the view positions follow the scroll. */
    static void refreshView() {
        UiEngine.originX = UiEngine.getSpriteX(0, 0);
        UiEngine.originY = UiEngine.getSpriteY(0, 0);
        player.screenX = UiEngine.getTileX(0, player.posX);
        player.screenY = UiEngine.getTileY(0, player.posY);
        for (int slot = 1; slot <= 16; slot++) {
            units[slot].screenX = UiEngine.getTileX(0, units[slot].posX);
            units[slot].screenY = UiEngine.getTileY(0, units[slot].posY);
        }
    }

    static int maxHealthFor(int level) {
        return 12 + (level << 2);
    }

    static void spawnUnit(int x, int y, int order, int type, int layer, int link, int child) {
    }

    static void spawnEffect(int x, int y, int bank, int anim, int a5, int a6, int a7) {
    }

    static void spawnProjectile(int type, int x, int y, int dir, MapUnit source, int state, int flag) {
    }

    static void releaseUnit(MapUnit unit) {
    }

    static void linkUnit(int index, MapUnit unit) {
    }

    static void setUnitState(int order, int slot, int bank) {
    }

    static int countActive() {
        return 0;
    }

    static boolean canSpawn() {
        return false;
    }

    static boolean checkPath(MapUnit unit, int a, int b, int dir, int x, int y) {
        return false;
    }

    static int getLevelFlag(int index) {
        return 0;
    }

    static void nextTurn() {
    }

    static int extractBits(int value, int count) {
        return value & ((1 << count) - 1);
    }

    static void setCamera(boolean on, int follow, boolean freeze) {
    }

    static void beginCutscene() {
    }

    static void triggerEvent(int id, int arg) {
    }

    static int findTarget(int kind, int event) {
        return -1;
    }

    /** Opens the text panel for text; while one is open, further calls are ignored. */
    static void showMessage(int text) {
        if (message == -1) {
            // Flag 16 preselects a question's first answer.
            UiEngine.setViewport(text, -1, UiEngine.viewWidth, FONT, FONT, 16);
            answer = -1;
            message = text;
        }
    }

    /** Takes the HUD's values from saveData; the tick also does it when stateFlags bit 0x2 is set. */
    static void updateHud() {
        hud[0] = UiEngine.readShort(saveData, 2);
        hud[1] = maxHealthFor(saveData[1] & 0xFF);
        hud[2] = saveData[5];
        hud[3] = saveData[10 + saveData[5]];
        for (int i = 0; i < 7; i++) {
            hud[4 + i] = saveData[18 + i];
        }
    }

    static void updateScore() {
        updateHud();
    }

    static void updateBoard() {
        updateHud();
    }

    static void setActive(boolean on) {
    }

    static void triggerAction() {
    }

    static int attackPower(int unused, int kind) {
        return 0;
    }

    static void breakTile(int layer, int cell) {
    }

    static int readVar(int index) {
        return -1;
    }

    static int getCounter(int index) {
        return 0;
    }

    static void setCounter(int index, int value) {
    }

    static boolean isBlocked(short shape) {
        return false;
    }

    static void saveGame() {
    }

    static void endLevel() {
    }

    static void dropItem() {
    }

    static void playSound(int id) {
    }
}
