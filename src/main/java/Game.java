/*
 * Holds the whole game in static fields and runs it. init loads the numbered tables and the save,
 * creates the player and the 16 unit slots, then calls loadLevel. Each frame AppState calls tick
 * and then paint. tick either steps an open text panel or reads key 0, updates the player and the
 * units, moves the camera, follows a crossed exit to its level and saves, and opens queued event
 * texts. paint draws the units sorted by layer with the player among them, then the HUD and the
 * panel. Units and player talk back through shared state: saveData, targetFlags, stateFlags bits
 * and pendingEvent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's state and rules, all static. Resource ids below are those of the pack "/d". The
 * player is slot 0 and the units fill slots 1..16, so a slot fits the 6 bits fireShot packs.
 *
 * Units are placed by the level's ZONE shapes of type 0x8000: bits 5..12 hold the type index and
 * the low 5 bits the category (1 enemy and 2 pickup of itemData, 3 object of actionData); the
 * record index is the unit's targetIndex. Low bits 0 with type 17 are the player spawn, so no unit
 * type is 17. A unit's kind (its type's byte 0) is the resource id of its animation data, whose
 * cache slot frameTable[kind] holds; frameTable[2] holds the effects (EFFECTS).
 *
 * Exits are ZONE shapes of type 0x4000 (bit 0x1000 clear): id bits 0..1 pick the exit's entry
 * levelData[level * 8 + 4 + n] = target level << 8 | entrance id, -1 for none; bits 9..10 are
 * the side crossed towards, kept in entryInfo. Entrances (0x4000 with 0x1000) carry the entrance
 * id 1..255 in the low bits (0 means the spawn) and the side faced in bits 9..10; an entrance on
 * the exit's side keeps the crossing point (PlayerSprite.placeAtEntrance).
 */
final class Game {

    static final int FONT = 0;
    static final int PALETTE = 1;
    static final int SINE = 6;
    static final int PLAYER = 10;
    static final int EFFECTS = 13;
    /**
     * TABLES is the first of ten consecutive table resources, 14 to 23, which init reads in a
     * fixed order.
     */
    static final int TABLES = 14;
    static final int FONT_IMAGE = 37;
    static final int SHADOW_IMAGE = 38;
    /** The placeholder tune PackData writes next to "/d". */
    static final String MUSIC = "/m.mid";

    static PlayerSprite player;
    static MapUnit[] units;
    /**
     * Scratch array reused by paint for the draw order of the 16 unit slots.
     */
    static MapUnit[] order = new MapUnit[16];
    static int[] argBuffer = new int[4];
    static int[] hitBuffer = new int[4];

    static byte[] itemData;
    static byte[] actionData;
    static int[] ruleTable;
    static int[] objectFlags;
    static byte[] stateRules;
    static short[] animStates;
    static byte[] headingTable;
    static short[] objectStates;
    static short[] touchStates;
    static short[] levelData;
    /**
     * Indexed by a kind 0..255 (loadKind masks it); each entry is the cache slot that acquireSlot
     * returned.
     */
    static int[] frameTable = new int[256];
    /**
     * Kinds already loaded for the current level; it grows by one entry per new kind and is
     * emptied by loadLevel.
     */
    static int[] kindCache = new int[0];
    static int[] playerSlots;
    static ImageSet[] images;
    /**
     * One entry per map record, and placeUnits reads at most 64 records. releaseUnit sets bit 2
     * and placing a unit clears the entry to 0.
     */
    static byte[] targetFlags = new byte[64];
    static short[] tileX = new short[64];
    static short[] tileY = new short[64];

    /**
     * 0 settings (bit 1 vibration, bit 2 music muted), 1 life level, 2-3 health, 5 state, 7
     * entrance, 8 level, 9 hits, 10+s ammo, 18+i counted items, 26 first-pickup message shown,
     * 31-32 ending, 33.. unique pickups, bitTable.. events done.
     */
    static byte[] saveData;
    /**
     * Byte offset given to UiEngine's bit helpers for event bits; unique pickups use offset 33
     * instead.
     */
    static int bitTable = 41;

    /**
     * Bits seen here: 2 asks for a HUD refresh, 0x40 means the level's end has played out, and
     * 0x10 and 0x4000000 are cleared when the player continues.
     */
    static int stateFlags;
    static int gameState;
    static int viewX;
    static int viewY;
    static int turnCycle;
    static int focusPacked;
    static int followIndex;
    /**
     * The exit shape word last crossed; tick sets it before loadLevel so the placement at the
     * entrance can read the side.
     */
    static int entryInfo;
    /**
     * Counts down by one per tick and stops at 0.
     */
    static int inputLock;
    static int airSupply;
    static int itemCount;
    /** Key 0 was down at the last tick. */
    static boolean stateKey;
    static int pendingEvent = -1;
    static int pendingFlag;
    /**
     * Bit 0 is vibration; AppState toggles it with the star key.
     */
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
        UiEngine.loadFont(0, FONT_IMAGE, FONT);
        itemData = UiEngine.loadBytes(TABLES);
        actionData = UiEngine.loadBytes(TABLES + 1);
        ruleTable = UiEngine.loadInts(TABLES + 2);
        objectFlags = UiEngine.loadInts(TABLES + 3);
        stateRules = UiEngine.loadBytes(TABLES + 4);
        animStates = UiEngine.loadShorts(TABLES + 5);
        headingTable = UiEngine.loadBytes(TABLES + 6);
        objectStates = UiEngine.loadShorts(TABLES + 7);
        touchStates = UiEngine.loadShorts(TABLES + 8);
        levelData = UiEngine.loadShorts(TABLES + 9);
        // The player's animation data once per palette; the player draws with [0], or [3] while hidden.
        playerSlots = new int[4];
        for (int i = 0; i < 4; i++) {
            playerSlots[i] = UiEngine.acquireSlot(PLAYER, PALETTE + i, 3);
        }
        // Slot 2 of frameTable is the effects' animation data, loaded once for the whole game.
        frameTable[2] = UiEngine.acquireSlot(EFFECTS, PALETTE, 3);
        images = new ImageSet[] { Renderer.loadImages(SHADOW_IMAGE) };
        saveData = new byte[64];
        // A new game vibrates and plays music; the saved settings follow the saved game.
        saveData[0] = 1;
        Renderer.loadSaveData(saveData);
        // Only bit 0 of byte 0 is kept as the vibration setting; bit 1 goes to the music mute.
        settingsFlags = saveData[0] & 1;
        Renderer.musicMuted = (saveData[0] & 2) != 0;
        Renderer.musicLoop = true;
        player = new PlayerSprite();
        // Size 17 so a slot number is its array index; units[0] stays null because the player is
        // slot 0.
        units = new MapUnit[17];
        for (int slot = 1; slot <= 16; slot++) {
            units[slot] = new MapUnit(slot);
        }
        player.transform(argBuffer);
        player.data = (byte[]) UiEngine.getSlot(playerSlots[0]);
        // A saved game keeps its health; a new one (health 0) starts full.
        short health = UiEngine.readShort(saveData, 2);
        player.revive();
        if (health > 0) {
            UiEngine.writeShort(saveData, 2, health);
        }
        // Back at a saved entrance, the player stands mid-shape.
        player.shapeFractionX = 128;
        player.shapeFractionY = 128;
        loadLevel();
        updateHud();
    }

    /** Loads the level saveData[8] names, places its units and the player at its entrance. */
    static void loadLevel() {
        // Every unit leaves play before the map and the cache slots are replaced.
        for (int slot = 1; slot <= 16; slot++) {
            units[slot].remove(true);
        }
        UiEngine.releaseAll();
        // levelData rows have 8 shorts, and field 0 is the map resource; loadMapChunk is called
        // until it returns false. Example: level 2 reads levelData[16].
        while (UiEngine.loadMapChunk(levelData[saveData[8] * 8], 0, -1, -1)) {
        }
        UiEngine.loadTiles(0);
        UiEngine.setLayerViewSize(0, UiEngine.viewWidth, UiEngine.viewHeight, true);
        // A map smaller than the view is centred in it.
        int width = UiEngine.layerState[12];
        int height = UiEngine.layerState[13];
        // The subtraction binds before the shift. Example: view 176 and map 128 give an offset of
        // 24; a map wider than the view gives a negative offset.
        UiEngine.layoutLayers(UiEngine.viewWidth - width >> 1, UiEngine.viewHeight - height >> 1, width, height);
        // Emptied so loadKind acquires each kind's slot again for the new level.
        kindCache = new int[0];
        // need 0 places every record of the level.
        placeUnits(0);
        // No exit is under the player until it moves.
        UiEngine.exitHit = -1;
        player.placeAtEntrance();
        // animStates 200..203 hold the player's animations and 140..143 its shadow's, one per
        // direction 0..3.
        setActorFrame(player, animStates[200 + player.dirIndex], player.dirIndex);
        setActorFrame(player.shadowSprite, animStates[140 + player.dirIndex], player.dirIndex);
        Renderer.playMusic(AppState.midlet, MUSIC);
    }

    /** One frame of play. */
    static void tick() {
        // frameCounter also drives shakeView's alternation.
        UiEngine.frameCounter++;
        if (inputLock > 0) {
            inputLock--;
        }
        // An open panel takes the ticks and the keys; the level waits.
        if (message != -1) {
            // The player, the units and the exits do not move while the panel is open.
            updateMessage();
            return;
        }
        // Key 0 (keyState bit 0x80) selects the next state, once per press.
        boolean key0 = (UiEngine.keyState & 0x80) != 0;
        // Edge detection: a held key changes the state only on the tick it goes down.
        if (key0 && !stateKey) {
            nextState();
        }
        stateKey = key0;
        player.update();
        // Units tick after the player, so they see the player's position from this frame.
        for (int slot = 1; slot <= 16; slot++) {
            units[slot].tick();
        }
        if ((player.flags & 2) != 0) {
            // A cutscene holds the view on focusPacked.
            UiEngine.setLayerScroll(0, focusPacked >> 16, focusPacked & 0xffff, false, true);
            refreshView();
        } else {
            player.updateCamera(false);
        }
        // An open exit under the player leads to its level and entrance, and the game is saved.
        // Otherwise an event's text (262 + id) shows once, as its bit records, and 290 (locked)
        // once per touch: not again while the touch goes on.
        short exit = (short) UiEngine.exitHit;
        if (exit != -1 && !isBlocked(exit)) {
            // Example: an exit with id bits 2 on level 1 reads levelData[14]; a value of 0x0305
            // sends the player to level 3, entrance 5.
            int to = levelData[saveData[8] * 8 + 4 + (exit & 3)];
            entryInfo = exit;
            // The low byte of the entry is the entrance and the high byte is the level.
            saveData[7] = (byte) to;
            saveData[8] = (byte) (to >> 8);
            loadLevel();
            // Saved after the load, so the stored level and entrance are those just entered.
            saveGame();
        } else if (pendingEvent != -1 && pendingEvent != player.lastEvent) {
            if (pendingEvent != 290) {
                // The event's bit is its text id minus 262. Text 290 is never recorded, so it can
                // show again on a later touch.
                UiEngine.setBit(saveData, pendingEvent - 262, 0, 1, bitTable);
            }
            showMessage(pendingEvent);
        }
        // Updated every tick, including to -1, so stepping off a shape lets its text show on the
        // next touch.
        player.lastEvent = pendingEvent;
        pendingEvent = -1;
        // MapUnit sets 0x40 when the level's end has played out (gameState 4).
        if ((stateFlags & 0x40) != 0) {
            stateFlags &= ~0x40;
            showMessage(292);
        }
        if ((stateFlags & 2) != 0) {
            stateFlags &= ~2;
            updateHud();
        }
    }

    /** Steps the panel; on closing, the answer to 291 continues at the entrance or ends the game. */
    static void updateMessage() {
        // updateState returns true on the tick the panel closes.
        boolean closed = UiEngine.updateState();
        // UiEngine leaves 31 (opened) to the caller, and 33 (answered) waits for pendingAction.
        if (UiEngine.state == 31) {
            UiEngine.state = 32;
        } else if (UiEngine.state == 33) {
            // The answer is bits 16..23 of choiceState, and pendingAction becomes 3 plus that
            // answer.
            answer = UiEngine.choiceState >> 16 & 255;
            UiEngine.pendingAction = 3 + answer;
        }
        if (closed) {
            int text = message;
            message = -1;
            // The keys that served the panel do not reach the player.
            UiEngine.resetKeys();
            // Text 291 asks whether to continue. Answer 0 revives the player and reloads the
            // current level at the saved entrance; answer 1 ends the MIDlet through destroyApp.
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
        // The map is drawn first so every sprite lands on top of it.
        UiEngine.drawLayer(0, g, 0, 0, false);
        for (int slot = 1; slot <= 16; slot++) {
            int i = slot - 1;
            // Insertion sort by layer, ascending. Strict comparison keeps equal layers in slot
            // order. Example: layers 50, 30, 50 sort to 30, 50 (slot 1), 50 (slot 3).
            for (; i > 0 && order[i - 1].layer > units[slot].layer; i--) {
                order[i] = order[i - 1];
            }
            order[i] = units[slot];
        }
        // The player's layer comes from its view position, the same way refreshView gives the
        // units theirs.
        int playerLayer = UiEngine.getSpriteY(0, player.posY >> 8);
        boolean playerDrawn = false;
        for (int i = 0; i < 16; i++) {
            // The player goes before the first unit with a strictly larger layer, so units on an
            // equal layer are drawn behind it.
            if (!playerDrawn && playerLayer < order[i].layer) {
                player.paint(g);
                playerDrawn = true;
            }
            order[i].paint(g);
        }
        // No unit lies deeper than the player, so it is drawn last, on top.
        if (!playerDrawn) {
            player.paint(g);
        }
        UiEngine.drawBorder(g, 0);
        drawHud(g);
        int y = UiEngine.viewHeight - UiEngine.menuHeight;
        if (message != -1 && UiEngine.drawMenu(g, 0, y, 0) && UiEngine.lastColor >= 0) {
            // A colour marker (@ + letter a..p) colours the panel's left edge with that palette entry.
            byte[] rgb = (byte[]) UiEngine.getSlot(UiEngine.acquireSlot(PALETTE, -1, 5));
            // lastColor & 15 picks one of 16 palette entries.
            g.setColor(Renderer.readRgb(rgb, UiEngine.lastColor & 15));
            g.fillRect(UiEngine.centerX, UiEngine.centerY + y, 4, UiEngine.menuHeight);
        }
    }

    /** Health/max and state:ammo at the left of a strip along the top, the counted items at its right. */
    static void drawHud(Graphics g) {
        g.setColor(0);
        // The HUD strip is 11 pixels high and spans the view's width.
        g.fillRect(UiEngine.centerX, UiEngine.centerY, UiEngine.viewWidth, 11);
        int x = UiEngine.drawNumber(g, hud[0], 2, 2, 0, -1, FONT);
        x = UiEngine.drawChar(g, '/', x, 2, FONT, -1);
        UiEngine.drawNumber(g, hud[1], x, 2, 0, -1, FONT);
        // State and ammo start at a fixed x of 48, whatever the width of the health text.
        x = UiEngine.drawNumber(g, hud[2], 48, 2, 0, -1, FONT);
        x = UiEngine.drawChar(g, ':', x, 2, FONT, -1);
        UiEngine.drawNumber(g, hud[3], x, 2, 2, -1, FONT);
        for (int i = 0; i < 7; i++) {
            // Seven columns of 12 pixels, starting 84 pixels from the right, fill the strip's
            // right end. Example: a view 176 wide puts them at x 92, 104, up to 164.
            UiEngine.drawNumber(g, hud[4 + i], UiEngine.viewWidth - 84 + i * 12, 2, 0, 12, FONT);
        }
    }

    /** Sets the state anim on a, facing dir: left mirrors the drawing. */
    static void setActorFrame(Actor a, int anim, int dir) {
        // The state is set only when it differs, so calling this every tick does not set the same
        // animation again.
        if (a.currentState == -1 || Actor.currentStateIndex(a) != anim) {
            a.setState(anim);
        }
        // Direction 3 (left) mirrors with flag 2; dirMask holds one bit per direction, 1 << dir.
        byte mirror = (byte) (dir == 3 ? 2 : 0);
        if (a.mirror != mirror || a.dirMask != 1 << dir) {
            a.setOrientation((byte) (1 << dir), mirror);
        }
    }

    /** Called after each camera move: the draw origin and the view positions follow the scroll. */
    static void refreshView() {
        // The origin is the view position of map point 0, 0; units then get their view coordinates
        // from their 8.8 map positions.
        UiEngine.originX = UiEngine.getSpriteX(0, 0);
        UiEngine.originY = UiEngine.getSpriteY(0, 0);
        player.screenX = UiEngine.toScreenX(0, player.posX);
        player.screenY = UiEngine.toScreenY(0, player.posY);
        for (int slot = 1; slot <= 16; slot++) {
            units[slot].screenX = UiEngine.toScreenX(0, units[slot].posX);
            units[slot].screenY = UiEngine.toScreenY(0, units[slot].posY);
            // Only shots and flying units keep the top layer 1028.
            if (units[slot].layer != 1028) {
                units[slot].layer = UiEngine.getSpriteY(0, units[slot].posY >> 8);
            }
        }
    }

    static int maxHealthFor(int level) {
        // Example: life level 0 gives 12, and level 3 gives 24.
        return 12 + (level << 2);
    }

    /**
     * Places the units of the level's records (see above) whose targetFlags have every bit of
     * need; 0 places all of them. A pickup already collected (see spawnUnit) stays away.
     */
    static void placeUnits(int need) {
        short[] shapes = UiEngine.shapeData;
        // Limited to 64 records because targetFlags, indexed by record, has 64 entries.
        for (int i = 0; i < UiEngine.shapeCount && i < 64; i++) {
            int word = shapes[i * 5];
            // The local order is the record's category, 1..3; it hides the static array of the
            // same name.
            int order = word & 31;
            // need 0 matches every record; need 2 matches only released ones. A pickup record is
            // skipped while its bit, level << 5 | record from offset 33, is set.
            if ((word & 0xe000) == 0x8000 && order >= 1 && order <= 3 && (targetFlags[i] & need) == need
                    && (order != 2 || !UiEngine.isBitSet(saveData, saveData[8] << 5 | i, 0, 1, 33))) {
                // Cleared so the record is not placed again until releaseUnit marks it.
                targetFlags[i] = 0;
                int type = (word & 0x1fe0) >> 5;
                // itemData rows are 17 bytes and actionData rows 5 bytes; byte 0 of a row is the
                // kind.
                loadKind(order == 3 ? actionData[type * 5] : itemData[type * 17]);
                // at the centre of the shape's box
                int x = shapes[i * 5 + 1] + shapes[i * 5 + 3] << 7;
                int y = shapes[i * 5 + 2] + shapes[i * 5 + 4] << 7;
                spawnUnit(x, y, order, type, -1, i, 0);
            }
        }
    }

    /** Loads the animation data of a kind for this level. */
    static void loadKind(int kind) {
        // The table bytes are signed, so a kind stored as -56 becomes 200 here.
        kind &= 0xff;
        // A kind already loaded for this level keeps its slot and is not acquired again.
        for (int i = 0; i < kindCache.length; i++) {
            if (kindCache[i] == kind) {
                return;
            }
        }
        int[] kinds = new int[kindCache.length + 1];
        System.arraycopy(kindCache, 0, kinds, 0, kindCache.length);
        kinds[kindCache.length] = kind;
        kindCache = kinds;
        frameTable[kind] = UiEngine.acquireSlot(kind, PALETTE, 3);
    }

    /** The first unit out of play (Actor.flags 8 clear), or null. */
    static MapUnit freeUnit() {
        for (int slot = 1; slot <= 16; slot++) {
            // Flag 8 marks a unit in play; a clear bit means the slot is free.
            if ((((Actor) units[slot]).flags & 8) == 0) {
                return units[slot];
            }
        }
        return null;
    }

    /**
     * Puts a unit in play in a free slot. Shots (order 10, 11) start through initAt with the data
     * fireShot packs, whose low byte is the shot's own type (its contact damage). Other units are
     * of an itemData/actionData type, linked to record link; a child (child 1) keeps its parent's
     * record in packedData instead. A pickup of the map is unique: its id, level << 5 | record,
     * is its bit in saveData from 33 once collected (so a level has at most 32 records).
     */
    static void spawnUnit(int x, int y, int order, int type, int layer, int link, int child) {
        MapUnit unit = freeUnit();
        if (unit == null) {
            return;
        }
        // childCount is reset here because the slot may have been used by an earlier unit.
        unit.childCount = 0;
        if (order >= 10) {
            // For shots, type is the packed data and not a table row.
            unit.initAt(order, x, y, layer, type);
            unit.typeIndex = type & 0xff;
        } else {
            unit.spawn(x, y, order, type);
            if (order == 2 && child == 0) {
                // Example: record 5 on level 2 gets id 2 << 5 | 5 = 69.
                unit.id = saveData[8] << 5 | link;
            }
        }
        if (child == 1) {
            ((Actor) unit).flags |= 512;
            unit.packedData = link;
        }
        // Only map units spawned directly keep their record. Shots and children get -1, so
        // releaseUnit never frees a record for them.
        linkUnit(order < 10 && child == 0 ? link : -1, unit);
    }

    /** Plays state anim of the effects (bank is always 2) once at pixel x, y. */
    static void spawnEffect(int x, int y, int bank, int anim, int a5, int a6, int a7) {
        MapUnit unit = freeUnit();
        if (unit != null) {
            // Effects take pixel coordinates, which are shifted into 8.8 fixed point here.
            unit.initAt(0, x << 8, y << 8, -1, 0);
            unit.setState(anim);
        }
    }

    /**
     * The player's shot: an order-10 unit of itemData type (kind, row, speed and range as fireShot
     * packs them, owner slot 0) flying range * 288 px along dir. It is harmless to the player
     * (statusBits 0), and flags 0x1000000 | 2 make its tick sweep the enemies it crosses (kind 5).
     */
    static void spawnProjectile(int type, int x, int y, int dir, MapUnit source, int state, int flag) {
        MapUnit unit = freeUnit();
        if (unit == null) {
            return;
        }
        int t = type * 17;
        loadKind(itemData[t]);
        // Example: type 3 with range 5 and speed 4 packs to 3 << 20 | 5 << 14 | 4 << 8 = 0x314400.
        unit.initAt(10, x, y, 1028, type << 20 | (itemData[t + 10] & 63) << 14 | (itemData[t + 9] & 63) << 8);
        unit.typeIndex = type;
        linkUnit(-1, unit);
        // far is range times 288 pixels in 8.8. velX and velY hold the point where the flight
        // ends, not a speed. Example: range 5 ends 1440 pixels away from the start.
        int far = (itemData[t + 10] & 63) * 288 << 8;
        unit.velX = x + (dir == 1 ? far : dir == 3 ? -far : 0);
        unit.velY = y + (dir == 2 ? far : dir == 0 ? -far : 0);
        Actor.setStatusBits(unit, 63, 0);
        unit.flags = 0x1000000 | 2;
        setActorFrame(unit, animStates[unit.frameOffset + dir], dir);
    }

    /** A unit leaving play while linked releases its record (targetFlags 2) for nextTurn. */
    static void releaseUnit(MapUnit unit) {
        if (unit.targetIndex != -1) {
            // Bit 2 is the need that nextTurn's placeUnits(2) matches, so the record is placed
            // again then.
            targetFlags[unit.targetIndex] |= 2;
        }
    }

    /** Links a unit to its map record (targetIndex); -1 unlinks a dying unit for good. */
    static void linkUnit(int index, MapUnit unit) {
        unit.targetIndex = index;
    }

    /**
     * Gives units[slot] its category and the animation data in cache slot bank. A
     * unit removed at a level unload gets its vertices back here.
     */
    static void setUnitData(int order, int slot, int bank) {
        MapUnit unit = units[slot];
        unit.category = order;
        unit.data = (byte[]) UiEngine.getSlot(bank);
        // The vertex array is kept across uses and created only when it is missing.
        if (unit.vertices == null) {
            unit.vertices = new int[14];
        }
    }

    /** The children in play (Actor.flags 512); spawners stop at 6. */
    static int countChildren() {
        int count = 0;
        for (int slot = 1; slot <= 16; slot++) {
            // 520 is 512 | 8: a child that is also in play.
            if ((((Actor) units[slot]).flags & 520) == 520) {
                count++;
            }
        }
        return count;
    }

    static boolean canSpawn() {
        return freeUnit() != null;
    }

    /**
     * Line of sight: x, y lies ahead of the unit along dir, at most far tiles ahead and side
     * tiles aside, with no wall between.
     */
    static boolean checkPath(MapUnit unit, int side, int far, int dir, int x, int y) {
        int dx = x - unit.posX;
        int dy = y - unit.posY;
        // Layer 0's tile width in 8.8 fixed point; it is used for both axes.
        int tile = UiEngine.layerState[6] << 8;
        // ahead is the signed distance along dir in whole tiles. Example: dir 1 with dx of 3.5
        // tiles gives 3, and a target behind the unit gives a negative value.
        int ahead = (dir == 0 ? -dy : dir == 1 ? dx : dir == 2 ? dy : -dx) / tile;
        int aside = Math.abs(dir == 0 || dir == 2 ? dx : dy) / tile;
        if (ahead < 0 || ahead > far || aside > side) {
            return false;
        }
        // The line is sampled at 15 points, at sixteenths of the way; a cell value of 1 or 2 on
        // any sample blocks the sight.
        for (int i = 1; i < 16; i++) {
            int cell = UiEngine.getTileValue(0, unit.posX + dx * i / 16, unit.posY + dy * i / 16);
            if (cell == 1 || cell == 2) {
                return false;
            }
        }
        return true;
    }

    /** Bit index of the level's flag word (levelData +3). */
    static int getLevelFlag(int index) {
        // Example: on level 1, index 2 returns bit 2 of levelData[11].
        return levelData[saveData[8] * 8 + 3] >> index & 1;
    }

    /** A new turn places again the units whose records were released. */
    static void nextTurn() {
        placeUnits(2);
    }

    static int extractBits(int value, int count) {
        // Keeps the low count bits. Example: count 3 gives value & 7.
        return value & ((1 << count) - 1);
    }

    /**
     * On: a cutscene. The view holds where it is (focusPacked, which docking units then move) and,
     * with freeze, the player and the units stop (Actor.flags 2) until a unit frees itself. Off:
     * all run again, unshaken, and the view follows the player.
     */
    static void setCamera(boolean on, int follow, boolean freeze) {
        if (on) {
            int[] view = UiEngine.layerState;
            // Packs the centre of the view, offset plus half the size, with x in the high 16 bits
            // and y in the low 16 bits.
            focusPacked = view[10] + (view[12] >> 1) << 16 | view[11] + (view[13] >> 1);
        }
        // Flag 2 freezes only when both on and freeze are true; any other call clears it on the
        // player and every unit.
        int frozen = on && freeze ? 2 : 0;
        player.flags = player.flags & ~2 | frozen;
        for (int slot = 1; slot <= 16; slot++) {
            ((Actor) units[slot]).flags = ((Actor) units[slot]).flags & ~2 | frozen;
        }
        // Clearing the offsets ends any shake.
        viewX = 0;
        viewY = 0;
    }

    /** Shakes the view while a death cutscene runs. */
    static void shakeView() {
        // frameCounter & 2 is 0 or 2, so viewX alternates between -1 and 1 every two frames.
        viewX = (UiEngine.frameCounter & 2) - 1;
    }

    /** A unit's or a pickup's event id shows like an event shape's; arg goes to pendingFlag. */
    static void triggerEvent(int id, int arg) {
        // The event is queued only if its text resource exists and its bit is not yet set.
        if (findTarget(arg, id + 262) != -2 && !UiEngine.isBitSet(saveData, id, 0, 1, bitTable)) {
            pendingFlag = arg;
            pendingEvent = id + 262;
        }
    }

    /** An event without a text (an empty resource) has nothing to show: -2 drops it. */
    static int findTarget(int kind, int event) {
        // kind is not read; only the length of the event's resource decides the result.
        return Renderer.streamLength(Renderer.openResource(event)) == 0 ? -2 : -1;
    }

    /** Opens the text panel for text; while one is open, further calls are ignored. */
    static void showMessage(int text) {
        if (message == -1) {
            // Flag 16 preselects a question's first answer.
            UiEngine.openPanel(text, -1, UiEngine.viewWidth, FONT, FONT, 16);
            answer = -1;
            message = text;
        }
    }

    /** Takes the HUD's values from saveData; the tick also does it when stateFlags bit 0x2 is set. */
    static void updateHud() {
        hud[0] = UiEngine.readShort(saveData, 2);
        // The maximum follows the life level in byte 1, read as an unsigned value.
        hud[1] = maxHealthFor(saveData[1] & 0xFF);
        hud[2] = saveData[5];
        // The ammo shown is that of the current state, byte 10 plus the state.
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

    /** After a hit or a use of ammo: the tick refreshes the HUD (stateFlags bit 0x2). */
    static void requestHudUpdate(boolean on) {
        stateFlags |= 2;
    }

    /** The act of a state with stateRules field 8 as its animation ends; no state of the pack has one. */
    static void triggerAction() {
    }

    /** The damage of the player's sweep: field 3 of its state's stateRules row. */
    static int attackPower(int unused, int kind) {
        // stateRules has 9 bytes per state.
        return stateRules[player.stateIndex * 9 + 3];
    }

    /**
     * Key 0: the next state the player can use. A state using ammo needs some; 7 is left to the
     * 0x10000 form, which update leaves at once otherwise. A running action keeps its state.
     */
    static void nextState() {
        int s = saveData[5];
        do {
            // States cycle through 0..6. Example: state 6 steps to 0. A state whose field 6 is -1
            // needs no ammo and is always accepted.
            s = (s + 1) % 7;
        } while (stateRules[s * 9 + 6] != -1 && saveData[10 + s] == 0);
        saveData[5] = (byte) s;
        // Flag 0x10 marks a running action, and the player keeps its state until the action ends.
        if ((player.flags & 0x10) == 0) {
            player.stateIndex = s;
        }
        updateHud();
    }

    /** A struck breakable cell becomes floor: the grid, the drawn tile (sheet tile 0), an effect. */
    static void breakTile(int layer, int cell) {
        int[] view = UiEngine.layerState;
        // Each layer uses 23 ints of layerState: field 1 is the column count and fields 6 and 7
        // are the tile width and height.
        int cols = view[layer * 23 + 1];
        int w = view[layer * 23 + 6];
        int h = view[layer * 23 + 7];
        UiEngine.tileGrid[cell] = 0;
        // Example: with 20 columns, cell 45 is column 5, row 2.
        Renderer.setTile(UiEngine.tileMaps[layer], cell % cols, cell / cols, 1, 0, true);
        // The effect is centred on the broken tile, in pixels.
        spawnEffect(cell % cols * w + (w >> 1), cell / cols * h + (h >> 1), 2, 0, 0, 4, 0);
    }

    /** Variable i is saveData[i]: 7 the entrance to appear at, 8 the level. */
    static int readVar(int index) {
        // Masked so levels and entrances above 127 read as 128..255.
        return saveData[index] & 0xFF;
    }

    /** Counter i is the counted item saveData[18 + i]. */
    static int getCounter(int index) {
        return saveData[18 + index];
    }

    /** Sets counter i, shown like a pickup's count. */
    static void setCounter(int index, int value) {
        saveData[18 + index] = (byte) value;
        // itemCount keeps the last value set, and bit 2 makes the tick refresh the HUD.
        itemCount = value;
        stateFlags |= 2;
    }

    /** An exit whose levelData entry is -1 leads nowhere: it is closed. */
    static boolean isBlocked(short shape) {
        // Example: on level 2, an exit with id bits 1 is closed when levelData[21] is -1.
        return levelData[saveData[8] * 8 + 4 + (shape & 3)] == -1;
    }

    /** Writes saveData to record 1 of "savNW". */
    static void saveGame() {
        Renderer.saveData(saveData);
    }

    /**
     * The level's end (its boss's death): gameState 9 stops the player while a unit with flags2 32
     * plays out; with flags2 64 it ends the game (gameState 4, saved).
     */
    static void endLevel() {
        // Only gameState changes here; the units read it.
        gameState = 9;
    }

    /** An alerted dropper drops the refill of the player's state (stateRules field 0) at the player. */
    static void dropItem() {
        // Field 0 of the state's stateRules row is the refill type; -1 means nothing is dropped.
        int type = stateRules[saveData[5] * 9];
        if (type != -1) {
            loadKind(itemData[type * 17]);
            // link -1 gives the drop id 2 << 5 | -1 = -1 on any level, so it has no pickup bit and
            // no record.
            spawnUnit(player.posX, player.posY, 2, type, -1, -1, 0);
        }
    }

    /** A jingle by id: the pack holds one tune, which the level already plays, and no jingles. */
    static void playSound(int id) {
    }
}
