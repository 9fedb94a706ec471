/*
 * Runs the player character each frame: it turns key input into movement, moves the body box
 * through the tile grid and past the 16 unit slots, applies touch damage, death and knock-back,
 * steers a look-ahead camera, and draws the player with a second shadowSprite actor. update() is
 * the per-frame entry. In the default mode it runs updateBehavior for an action, reads keys into
 * moveFlags and a step for moveAndCollide, then calls adjustToTerrain and checkInteractions. It
 * ends with updateAnimation, which sets frames for both actors. Health is the short at offset 2 of
 * Game.saveData, and saveData[5] holds the selected state that stateIndex copies. Positions are
 * 8.8 fixed point, and placeAtEntrance sets the position, facing and camera when a map is entered.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerSprite extends Actor
{
/**
 * Upper bound for health, set by refreshMaxHealth from the level byte saveData[1].
 */
int maxHealth;
/**
 * Knock-back velocity in 8.8, added to each move in moveAndCollide while flags 0x40 is set.
 */
int velocityX;
int velocityY;
/**
 * Direction of the unit that last hurt the player; applyDamage pushes along it.
 */
int pushDirection;
/**
 * Crossing point along the last exit shape, 0..255 per axis; placeAtEntrance reuses it when the
 * player enters on the same side.
 */
int shapeFractionX;
int shapeFractionY;
/**
 * Row of Game.stateRules (9 shorts per row) for the current action, normally copied from
 * saveData[5].
 */
int stateIndex;
/**
 * Set to 32 on moves and actions and decremented in updateAnimation; while it is positive the
 * animation row is offset by stateIndex.
 */
int turnTimer;
int lowHealthTimer;
/**
 * Last tile that got a trail effect, packed as (tileX << 16) + tileY; 0 off trail terrain.
 */
int lastTrailTile;
int alertPos;
/**
 * Held directions: 1 up, 2 right, 4 down, 8 left; it indexes Game.headingTable in updateCamera.
 */
int moveFlags;
/**
 * Facing angle with 256 per turn: 0 right, 64 down, 128 left, 192 up.
 */
int heading;
/**
 * Camera lead used for scrolling; camTarget eases towards a 32 px lead and is copied here on the
 * next updateCamera.
 */
int camOffsetX;
int camOffsetY;
int camTargetX;
int camTargetY;
int timer;
/**
 * Step per frame in 8.8 chosen by updateSpeeds; 1024 is 4 px.
 */
int speedX;
int speedY;
/**
 * Screen point worked out in paint from the shadow's attach vector.
 */
int attachX;
int attachY;
Actor shadowSprite;

/**
 * Slot 0 and facing down (dirIndex 2) at start.
 */
PlayerSprite() {
slotIndex = 0;
shadowSprite = new Actor();
dirIndex = 2;
}

// Looks up the terrain shapes under the given box and updates the terrain state bits
private boolean adjustToTerrain(int left, int top, int right, int bottom) {
// The hit fields are read only after countHits reports a hit. Every path returns false, so callers
// act on the flag and field changes.
if (UiEngine.countHits(left, top, right, bottom) != 0) {
// An event shape with bit 0x1000, seen while stateFlags 0x80 is clear, turns its low 12 bits + 262
// into pendingEvent (low half 0x1005 gives 267). findTarget returning -2, or the bit already set
// in saveData, cancels it to -1; a target other than -1 replaces it.
if (UiEngine.eventHit != -1 && (Game.stateFlags & 0x80) == 0 && ((UiEngine.eventHit & 0xffff) & 0x1000) != 0) {
Game.pendingFlag = 0;
Game.pendingEvent = ((UiEngine.eventHit & 0xffff) & 0xfff) + 262;
int target = Game.findTarget(0, Game.pendingEvent);
if (target != -2 && !UiEngine.isBitSet(Game.saveData, Game.pendingEvent - 262, 0, 1, Game.bitTable)) {
if (target != -1) {
Game.pendingEvent = target;
}
} else {
Game.pendingEvent = -1;
}
}
short shape = (short) (UiEngine.exitHit & 0xffff);
if (shape != -1) {
if (Game.isBlocked(shape)) {
return false;
}
// Shape records are 5 shorts: a header, then x0, y0, x1, y1. The high half of exitHit is the
// record number.
int base = (short) (UiEngine.exitHit >> 16 & 0xffff) * 5 + 1;
short x0 = UiEngine.shapeData[base];
short y0 = UiEngine.shapeData[base + 1];
short x1 = UiEngine.shapeData[base + 2];
short y1 = UiEngine.shapeData[base + 3];
// Example: pixel x 40 on a shape from x0 32 to x1 48 gives (8 << 8) / 16 = 128, the middle; the
// clamps below keep both fractions in 0..255.
this.shapeFractionX = ((this.posX >> 8) - x0 << 8) / (x1 - x0);
this.shapeFractionY = ((this.posY >> 8) - y0 << 8) / (y1 - y0);
if (this.shapeFractionY > 255) {
this.shapeFractionY = 255;
}
if (this.shapeFractionY < 0) {
this.shapeFractionY = 0;
}
if (this.shapeFractionX > 255) {
this.shapeFractionX = 255;
}
if (this.shapeFractionX < 0) {
this.shapeFractionX = 0;
}
}
// Clears 0x100, 0x400, 0x800 and 0x1000, so only the bit for the current terrainHit is set. An
// unknown value leaves all four clear.
this.flags &= ~0x1d00;
if (UiEngine.terrainHit != -1) {
// 5 sets 0x100 (slower speeds), 4 sets 0x400 (second palette, no air loss), 7 sets 0x800
// (left/right facing only), 8 sets 0x1000 (trail effects).
switch (UiEngine.terrainHit) {
case 4: {
this.flags |= 1024;
break;
}
case 5: {
this.flags |= 256;
break;
}
case 7: {
this.flags |= 2048;
break;
}
case 8: {
this.flags |= 4096;
break;
}
default: {
return false;
}
}
}
} else {
this.flags &= ~0x1d00;
}
return false;
}

/**
 * Moves the body box by moveX/moveY in 8.8, plus knock-back velocity, then pushes it out of
 * blocked tiles. It returns false, with the position unchanged, when a unit it did not already
 * overlap would be entered or when a diagonal or fully blocked corner pattern is met. Otherwise it
 * writes posX/posY and returns true.
 */
private boolean moveAndCollide(int moveX, int moveY, boolean checkActors) {
// vertices[0..3] is the body box, as offsets from the position.
int l1 = this.posX + this.vertices[0];
int t1 = this.posY + this.vertices[1];
int r1 = this.posX + this.vertices[2];
int b1 = this.posY + this.vertices[3];
if ((flags & 0x40) != 0) {
moveX += velocityX;
moveY += velocityY;
// knock-back velocity steps 1280 towards 0 and overshoots: 2048, 768, -512, 768, ...
if (Math.abs(velocityX) > 256) {
velocityX -= velocityX > 0 ? 1280 : -1280;
if (Math.abs(velocityX) < 256) {
velocityX = velocityX > 0 ? 256 : -256;
}
} else if (Math.abs(velocityY) > 256) {
velocityY -= velocityY > 0 ? 1280 : -1280;
if (Math.abs(velocityY) < 256) {
velocityY = velocityY > 0 ? 256 : -256;
}
}
}
// Clamp the position to the layer size in layerState[4] and [5], in pixels, converted to 8.8.
int newX = this.posX + moveX;
int newY = this.posY + moveY;
if (newX < 0) {
newX = 0;
}
else if (newX > UiEngine.layerState[4] << 8) {
newX = UiEngine.layerState[4] - 1 << 8;
}
if (newY < 0) {
newY = 0;
}
else if (newY > UiEngine.layerState[5] << 8) {
newY = UiEngine.layerState[5] - 1 << 8;
}
int l2 = newX + this.vertices[0];
int t2 = newY + this.vertices[1];
int r2 = newX + this.vertices[2];
int b2 = newY + this.vertices[3];
// A unit that already overlapped the old box only undoes this step's move and scanning goes on. A
// unit overlapped just by the new box ends the move with false.
if (checkActors) {
for (int i = 0; i < 16; ++i) {
final MapUnit g = Game.units[1 + i];
if ((g.animFlags & 0x2) != 0x0 && (((Actor) g).flags & 0x8) != 0x0 && (g.statusBits & 0x1) != 0x0 && (g.flags2 & 0x10) == 0x0 && g.posX + g.vertices[2] >= l2 && g.posY + g.vertices[3] >= t2 && g.posX + g.vertices[0] <= r2 && g.posY + g.vertices[1] <= b2) {
if (g.posX + g.vertices[2] >= l1 && g.posY + g.vertices[3] >= t1 && g.posX + g.vertices[0] <= r1 && g.posY + g.vertices[1] <= b1) {
newX -= moveX;
newY -= moveY;
}
else {
if (g.category == 1) {
((Actor) g).flags |= 0x80;
if (!checkActors) {
continue;
}
}
if ((g.flags & 0x10000000) == 0x0 || (g.flags2 & 0x10) == 0x0) {
return false;
}
}
}
}
}
// layerState[1] and [2] are the map's tile counts and [6] and [7] the tile size in pixels, so the
// bounds are in 8.8.
int tiles_across = UiEngine.layerState[1];
int tiles_down = UiEngine.layerState[2];
final int tw = UiEngine.layerState[6];
final int th = UiEngine.layerState[7];
final int tiles_across_bounds_fp = tiles_across * tw << 8;
final int tiles_down_bounds_fp = tiles_down * th << 8;
// keep the box inside the map
if (l2 < 0) {
final int shift = l2;
newX -= shift;
l2 -= shift;
r2 -= shift;
}
else if (r2 >= tiles_across_bounds_fp) {
final int shift = r2 - tiles_across_bounds_fp + 1;
newX -= shift;
l2 -= shift;
r2 -= shift;
}
if (t2 < 0) {
final int shift = t2;
newY -= shift;
t2 -= shift;
b2 -= shift;
}
else if (b2 >= tiles_down_bounds_fp) {
final int shift = b2 - tiles_down_bounds_fp + 1;
newY -= shift;
t2 -= shift;
b2 -= shift;
}
// Tiles under the box corners; with 16 px tiles, l2 = 40 << 8 gives col0 = 2.
final int col0 = (l2 >> 8) / tw;
final int row0 = (t2 >> 8) / th;
final int col1 = (r2 >> 8) / tw;
final int row1 = (b2 >> 8) / th;
// one bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
int tileFlags = 0;
// A tile whose low two bits are 1 or 2 blocks.
int top_left = UiEngine.tileGrid[row0 * tiles_across + col0] & 3;
if (top_left == 1 || top_left == 2) {
tileFlags = 1;
}
int top_right = UiEngine.tileGrid[row0 * tiles_across + col1] & 3;
if (top_right == 1 || top_right == 2) {
tileFlags |= 2;
}
int bottom_left = UiEngine.tileGrid[row1 * tiles_across + col0] & 3;
if (bottom_left == 1 || bottom_left == 2) {
tileFlags |= 4;
}
int bottom_right = UiEngine.tileGrid[row1 * tiles_across + col1] & 3;
if (bottom_right == 1 || bottom_right == 2) {
tileFlags |= 8;
}
int pushY = 0;
int pushX = 0;
// pushY and pushX are the vertical and horizontal push-back in 8.8. With one blocked corner, the
// old box decides the axis: if it was already within the tile's column or row, the contact is on
// the other axis. An overlap of at most 18 px adds a 2 px (512) nudge that slides the player round
// the corner.
if (tileFlags != 0) {
switch (tileFlags) {
case 8: {
// Example with th 16: bottom-right tile in row 3 whose top is at 48, and b2 at 50 px. The old box
// already reached into that column, so pushY = (50 - 47) << 8 = 768 lifts the bottom to 47.
final int tileLeft = col1 * tw << 8;
if (r1 > tileLeft) {
pushY = b2 - (row1 * th - 1 << 8);
if (r2 - tileLeft >> 8 <= 18) {
pushX = 512;
}
break;
}
pushX = r2 - (col1 * tw - 1 << 8);
if (b2 - (row1 * th << 8) >> 8 <= 18) {
pushY = 512;
}
break;
}
case 4: {
final int tileRight = col0 * tw + tw - 1 << 8;
if (l1 < tileRight) {
pushY = b2 - (row1 * th - 1 << 8);
if (tileRight - l2 >> 8 <= 18) {
pushX = -512;
}
break;
}
pushX = l2 - (col0 * tw + tw << 8);
if (b2 - (row1 * th << 8) >> 8 <= 18) {
pushY = 512;
}
break;
}
case 2: {
final int tileLeft = col1 * tw << 8;
if (r1 > tileLeft) {
pushY = t2 - (row0 * th + th << 8);
if (r2 - tileLeft >> 8 <= 18) {
pushX = 512;
}
break;
}
pushX = r2 - (col1 * tw - 1 << 8);
if ((row0 * th + th - 1 << 8) - t2 >> 8 <= 18) {
pushY = -512;
}
break;
}
case 1: {
final int tileRight = col0 * tw + tw - 1 << 8;
if (l1 < tileRight) {
pushY = t2 - (row0 * th + th << 8);
if (tileRight - l2 >> 8 <= 18) {
pushX = -512;
}
break;
}
pushX = l2 - (col0 * tw + tw << 8);
if ((row0 * th + th - 1 << 8) - t2 >> 8 <= 18) {
pushY = -512;
}
break;
}
// Two blocked corners on one side push on one axis only, and three blocked corners (11, 14, 13, 7)
// push on both. The diagonal pairs 6 and 9 and all four (15) reach default and return false
// without moving.
case 12: {
pushY = b2 - (row1 * th - 1 << 8);
break;
}
case 10: {
pushX = r2 - (col1 * tw - 1 << 8);
break;
}
case 5: {
pushX = l2 - (col0 * tw + tw << 8);
break;
}
case 3: {
pushY = t2 - (row0 * th + th << 8);
break;
}
case 11: {
pushY = t2 - (row0 * th + th << 8);
pushX = r2 - (col1 * tw - 1 << 8);
break;
}
case 14: {
pushY = b2 - (row1 * th - 1 << 8);
pushX = r2 - (col1 * tw - 1 << 8);
break;
}
case 13: {
pushY = b2 - (row1 * th - 1 << 8);
pushX = l2 - (col0 * tw + tw << 8);
break;
}
case 7: {
pushY = t2 - (row0 * th + th << 8);
pushX = l2 - (col0 * tw + tw << 8);
break;
}
default: {
return false;
}
}
}
newY -= pushY;
this.posX = newX - pushX;
this.posY = newY;
return true;
}

/**
 * Sets 0x40, so moveAndCollide applies knock-back, and 0x20, so checkInteractions deals no more
 * contact damage until update clears it. Returns true when health reaches 0.
 */
private boolean applyDamage(int pts, boolean pushBack) {
this.flags |= 0x60;
if (pts > 0) {
// Health is the short at offset 2 of saveData, kept within 0..maxHealth. A pts of 0 or less
// leaves it unchanged.
int savedHP = UiEngine.readShort(Game.saveData, 2) - pts;
if (savedHP < 0) {
savedHP = 0;
}
else if (savedHP > this.maxHealth) {
savedHP = this.maxHealth;
}
UiEngine.writeShort(Game.saveData, 2, (short) savedHP);
Game.stateFlags |= 0x2;
if ((Game.settingsFlags & 1) != 0x0) {
Renderer.vibrate();
}
}
Game.requestHudUpdate(true);
boolean bNotAlive;
// Death: mode 3 with a 64-frame timer that update counts down.
if (UiEngine.readShort(Game.saveData, 2) <= 0) {
Game.stateFlags |= 0x10;
Game.updateBoard();
this.timer = 64;
this.mode = 3;
Game.stateFlags |= 0x4000000;
bNotAlive = true;
}
else {
// The push is 2048 (8 px) per step along pushDirection's axis, with the player turned to face back
// the other way. Knock-back in moveAndCollide then shrinks it. A pushDirection outside 0..3 leaves
// the velocity at zero.
if (pushBack) {
this.velocityY = 0;
this.velocityX = 0;
if (this.pushDirection == 0) {
this.velocityY = -2048;
this.dirIndex = 2;
this.moveFlags = 4;
}
else if (this.pushDirection == 2) {
this.velocityY = 2048;
this.dirIndex = 0;
this.moveFlags = 1;
}
else if (this.pushDirection == 3) {
this.velocityX = -2048;
this.dirIndex = 1;
this.moveFlags = 2;
}
else if (this.pushDirection == 1) {
this.velocityX = 2048;
this.dirIndex = 3;
this.moveFlags = 8;
}
}
bNotAlive = false;
}
return bNotAlive;
}

/**
 * Records a picked-up unit and sends it away with beginDock; the result is 0 on every path.
 */
private static int collectItem(MapUnit itm) {
if (itm.id != -1) {
// saveData[26] makes message 339 show only on the first pickup with an id.
if (Game.saveData[26] == 0) {
Game.saveData[26] = 1;
Game.showMessage(339);
}
UiEngine.setBit(Game.saveData, itm.id, 0, 1, 33);
}
// The first of 7 rows whose type matches wins. A match at stateRules[88 + i * 5] bumps counter
// saveData[18 + i] and itemCount. A match at a state row's first short bumps saveData[10 + i], the
// count used by state i.
for (int i = 0; i < 7; ++i) {
if (Game.stateRules[88 + i * 5 + 0] == itm.typeIndex) {
Game.saveData[i + 18]++;
Game.itemCount = Game.saveData[i + 18];
break;
}
if (Game.stateRules[i * 9 + 0] == itm.typeIndex) {
Game.saveData[i + 10]++;
Game.updateHud();
break;
}
}
Game.triggerEvent(2, itm.typeIndex);
Game.updateScore();
itm.beginDock();
return 0;
}

/**
 * Runs one frame of the action selected by stateIndex and returns true when it is over. update
 * lets the player move only after that. vertices[4..7] is checked as a touch box and
 * vertices[8..11] as the hit box.
 */
private boolean updateBehavior() {
boolean finished;
// State 5 and gameState 9 skip the action and report it finished.
if (this.stateIndex != 5 && Game.gameState != 9) {
finished = false;
this.turnTimer = 32;
// Touching something through the kind-3 box resets the state to 0 unless it is 1 or 7.
if (this.sweepCollide(this.posX + this.vertices[4], this.posY + this.vertices[5], this.posX + this.vertices[6], this.posY + this.vertices[7], null, 3)) {
if (this.stateIndex != 1 && this.stateIndex != 7) {
this.stateIndex = 0;
}
}
else if (this.stateIndex == 0 && (this.flags & 0x10) == 0x0) {
finished = true;
}
// A state whose short 6 is not -1 uses the count saveData[10 + state]. At zero the selection falls
// back to state 1. Otherwise one is taken, unless saveData[31] bit 2 is set.
if (Game.stateRules[this.stateIndex * 9 + 6] != -1 && (this.flags & 0x80) == 0x0) {
if (Game.saveData[10 + Game.saveData[5]] == 0) {
Game.requestHudUpdate(false);
}
if (Game.saveData[10 + Game.saveData[5]] == 0) {
Game.saveData[5] = 1;
this.stateIndex = Game.saveData[5];
}
else {
this.stateIndex = Game.saveData[5];
if ((this.flags & 0x80) == 0x0 && (Game.saveData[31] & 2) == 0x0) {
Game.saveData[10 + this.stateIndex]--;
}
}
}
if ((this.flags & 0x80) != 0x0 && Actor.atLastFrame(this)) {
finished = true;
}
// The first frame of an action sets 0x10 (action running) and 0x80 and enters mode 2; update keeps
// calling this method while 0x10 is set.
if ((this.flags & 0x90) == 0x0) {
this.flags |= 0x90;
this.mode = 2;
}
this.updateAnimation();
// When the animation ends, short 1 == 1 fires a projectile of type short 2 and a non-zero short 8
// triggers an action.
if (Actor.isFinished(this)) {
if (Game.stateRules[this.stateIndex * 9 + 1] == 1) {
Game.spawnProjectile(Game.stateRules[this.stateIndex * 9 + 2], this.posX, this.posY, this.dirIndex, null, this.stateIndex, 0);
Game.requestHudUpdate(false);
}
if (Game.stateRules[this.stateIndex * 9 + 8] != 0) {
Game.triggerAction();
}
}
this.sweepCollide(this.posX + this.vertices[8], this.posY + this.vertices[9], this.posX + this.vertices[10], this.posY + this.vertices[11], null, 0);
// Finishing restores the selected state from saveData[5], returns to mode 0 and clears the running
// flag.
if (finished) {
this.stateIndex = Game.saveData[5];
this.mode = 0;
this.flags &= ~0x10;
}
}
else {
finished = true;
}
return finished;
}

/**
 * Compares the body box with each unit's contact box (vertices[8..11]). It returns true when the
 * mode changed, for example by death, or a harmful unit was touched; update then ends the frame
 * early.
 */
private boolean checkInteractions() {
final int l1 = this.posX + this.vertices[0];
final int t1 = this.posY + this.vertices[1];
final int r1 = this.posX + this.vertices[2];
final int b1 = this.posY + this.vertices[3];
final int old_mode = this.mode;
boolean harmfulTouch = false;
// vertices[8..11] on other actors is their contact box.
for (int i = 0; i < 16; ++i) {
final MapUnit c = Game.units[1 + i];
if ((c.flags2 & 0x10) == 0x0 && (((Actor) c).flags & 0x8) != 0x0 && Actor.hasPoints(c) && c.posX + c.vertices[10] >= l1 && c.posY + c.vertices[11] >= t1 && c.posX + c.vertices[8] <= r1 && c.posY + c.vertices[9] <= b1) {
// Only the first harmful unit is handled, and only while 0x20 is clear. Flags 0x10000 spares the
// player's health, but the unit is still affected.
if ((this.flags & 0x20) == 0x0 && (c.statusBits & 0x2) != 0x0) {
this.pushDirection = c.direction;
if ((this.flags & 0x10000) == 0x0) {
this.applyDamage(c.getContactDamage(), true);
}
if (c.category == 1) {
c.takeDamage(0, true, -2560, c.direction);
}
else if (c.category == 11) {
// A category-11 unit is stopped, and its parent, the unit whose slotIndex equals bits 26..31 of
// packedData, loses one child.
c.stop();
for (int k = 0; k < 16; ++k) {
final MapUnit g = Game.units[1 + k];
if (g.slotIndex == (c.packedData >> 26 & 0x3F)) {
--g.childCount;
break;
}
}
}
harmfulTouch = true;
break;
}
// Collectible units are taken even while damage is blocked by 0x20.
if ((c.statusBits & 0x4) != 0x0) {
collectItem(c);
}
}
}
return this.mode != old_mode || harmfulTouch;
}

/**
 * State 5 or slow terrain (0x100) drops the speed from 1024 to 384, and both together to 192 (0.75
 * px per step).
 */
private void updateSpeeds() {
int speedX;
int speedY;
if (this.stateIndex != 5 && (this.flags & 0x100) == 0x0) {
speedX = 1024;
speedY = 1024;
}
else {
speedY = (speedX = ((this.stateIndex == 5 && (this.flags & 0x100) != 0x0) ? 192 : 384));
}
this.speedY = speedY;
this.speedX = speedX;
}

/**
 * Picks an action row in Game.animStates (4 entries per action, one per dirIndex) for the player
 * and for shadowSprite. Flags 0x4 or 0x2 leave both frames as they are.
 */
private void updateAnimation() {
if ((this.flags & 0x4) != 0x0) {
return;
}
if ((this.flags & 0x2) != 0x0) {
return;
}
int actorAction = 0;
// 48/49 is death, 58 knock-back, 74 an action with 0x80, 98/90 0x800 terrain, 106 low health, 66
// walking and 50 idle.
if (this.mode == 3) {
actorAction = (((this.flags & 0x10000) != 0x0) ? 48 : 49);
}
else if ((this.flags & 0x40) != 0x0) {
actorAction = 58;
}
else {
if (this.mode == 2) {
if ((this.flags & 0x80) != 0x0) {
actorAction = 74;
}
}
else if ((this.flags & 0x800) != 0x0) {
actorAction = ((this.mode == 1) ? 98 : 90);
}
else if ((this.flags & 0x4000) != 0x0 && (this.turnTimer <= 0 || this.stateIndex == 0 || this.stateIndex == 3) && this.stateIndex != 5) {
actorAction = 106;
}
else if (this.mode == 1) {
actorAction = 66;
}
else {
actorAction = 50;
}
--this.turnTimer;
// Example: walking in state 2 with turnTimer 10 uses row 68, entry 68 * 4 + dirIndex.
if (this.turnTimer > 0 || this.stateIndex == 5 || (this.flags & 0x10000) != 0x0) {
actorAction += this.stateIndex;
}
}
int shad_action;
if ((this.flags & 0x100) != 0x0) {
shad_action = 37;
}
else if ((this.flags & 0x800) != 0x0) {
shad_action = ((this.mode == 1) ? 40 : 39);
}
else {
shad_action = ((this.mode == 1) ? 36 : 35);
}
// An entry of -1 is replaced by a fixed entry from the table.
final short draw_action = Game.animStates[actorAction * 4 + this.dirIndex];
final short shadow_action = Game.animStates[shad_action * 4 + this.dirIndex];
Game.setActorFrame(this, (draw_action != -1) ? draw_action : Game.animStates[50 + this.dirIndex], this.dirIndex);
Game.setActorFrame(this.shadowSprite, (shadow_action != -1) ? shadow_action : Game.animStates[35 + this.dirIndex], this.dirIndex);
}

@Override
public final void onReset()
{
// Frees the player's own actor data, then the shadow once, leaving shadowSprite null.
dispose();
if (shadowSprite != null)
{
shadowSprite.dispose();
shadowSprite = null;
}
}

/**
 * Reached from sweepCollide with kind 3. Units with 0x4000000 are destroyed with effect 261, but
 * only while the player has 0x10000. Units with 0x10000 are moved along dirMask unless in mode 12.
 * Units with 0x8000 change state through actionData.
 */
public final void onTouch( MapUnit other )
{
if ( ( other.flags & 0x4000000 ) != 0 )
{
if ((flags & 0x10000) != 0)
{
other.despawn( false );
Game.spawnEffect(other.posX >> 8, other.posY >> 8, 2, 261, 0, 4, 0);
}
}
else if ( ( other.flags & 0x10000 ) != 0 )
{
if ( other.mode != 12 )
other.moveDirection(dirMask);
}
else if ((other.flags & 0x8000) != 0)
{
// actionData rows are 5 bytes: byte 3 is the saveData slot that must be non-zero and byte 4
// indexes touchStates.
byte requiredSlot = Game.actionData[other.typeIndex * 5 + 3];
byte touchIndex = Game.actionData[other.typeIndex * 5 + 4];
short targetState = requiredSlot != -2 ? Game.touchStates[touchIndex] : -1;
// A requiredSlot of -2 always raises event 290 and -1 needs nothing. Otherwise requiredSlot is a
// saveData index that must be non-zero.
if (requiredSlot == -2) {
Game.pendingEvent = 290;
} else {
int cellX;
int cellY;
if (requiredSlot != -1) {
if (Game.saveData[requiredSlot] == 0) {
Game.pendingEvent = 290;
return;
}
if (targetState == -1 || Actor.currentStateIndex(other) == (targetState & 255)) {
return;
}
other.setState(targetState);
// Units above 9216 (36 px in 8.8) change state without clearing a tile.
if (other.posY < 9216) {
return;
}
cellX = UiEngine.snapToTileX(0, other.posX);
cellY = UiEngine.snapToTileY(0, other.posY);
} else {
if (targetState == -1 || Actor.currentStateIndex(other) == (targetState & 255)) {
return;
}
other.setState(targetState);
if (other.posY < 9216) {
return;
}
cellX = UiEngine.snapToTileX(0, other.posX);
cellY = other.posY - 9216;
}
UiEngine.setTile(0, cellX, cellY, (byte) 0);
}
}
}

@Override
public final void paint(Graphics graphics) {
// Both actors share the palette slot, 3 on 0x400 terrain and 0 otherwise.
int paletteIndex = (flags & 0x400) != 0 ? 3 : 0;
byte[] pal = (byte[]) UiEngine.getSlot(Game.playerSlots[paletteIndex]);
data = pal;
shadowSprite.data = pal;
// Nothing is drawn while flag 1 is clear or gameState is 9. The shadow is skipped in mode 3, and
// super.paint runs last so the body is drawn over the shadow.
if (Game.gameState != 9 && (flags & 1) != 0) {
// placed at the body box centre
graphics.drawImage(Game.images[0].images[0], Game.viewX + UiEngine.centerX + ((vertices[0] + vertices[2] >> 1) + screenX >> 8) - 10,
Game.viewY + UiEngine.centerY + ((vertices[1] + vertices[3] >> 1) + screenY >> 8) - 4, Graphics.TOP | Graphics.LEFT);
attachX = Game.viewX;
attachY = Game.viewY;
if (mode != 3) {
if ((flags & 0x100) == 0) {
// the attach point is packed as (x << 16) | y
if (this.shadowSprite.getVector(0) == 0) {
// A zero vector falls back to the middle of the shadow's contact box top.
attachX += this.shadowSprite.vertices[8] + this.shadowSprite.vertices[10] >> 1 >> 8;
attachY += this.shadowSprite.vertices[9] >> 8;
} else {
attachX += this.shadowSprite.getVector(0) >> 16;
attachY += (short) this.shadowSprite.getVector(0);
}
}
this.shadowSprite.drawPieces(graphics, Game.viewX + (UiEngine.toScreenX(0, posX + this.shadowSprite.fracX) >> 8), Game.viewY + (UiEngine.toScreenY(0, posY + this.shadowSprite.fracY) >> 8));
// With flag 2 set the shadow is drawn but its frame does not advance.
if ((flags & 2) == 0) {
this.shadowSprite.advance();
}
}
super.paint(graphics);
}
}

/**
 * resetFields runs on every call; release also frees both actors through onReset.
 */
public final void dispose(boolean release) {
resetFields();
if (release) {
onReset();
}
}

@Override
public final void transform(int[] pos) {
posX = pos[0];
posY = pos[1];
flags = 9;
}

/**
 * Tests a box against the 16 unit slots, then the tile grid, and returns whether a unit was hit. A
 * zero-width box (left == right) never hits. Kind 8 skips units, kind 3 skips tiles, kind 7 also
 * takes units with flags2 0x10, and kind 1 skips units with 0x400000.
 */
public final boolean sweepCollide(int left, int top, int right, int bottom, MapUnit source, int kind) {
boolean hit = false;
if (left == right) {
hit = false;
} else {
if (kind != 8) {
for (int i = 0; i < 16; i++) {
MapUnit other = Game.units[1 + i];
if ((kind != 1 || (((Actor) other).flags & 0x400000) == 0) && (kind == 7 || (other.flags2 & 0x10) == 0) && source != other
&& (((Actor) other).flags & 8) != 0
&& ((other.statusBits & 8) != 0 || (other.statusBits & 0x20) != 0 && Actor.hasPoints(other) || kind == 3 || kind == 5)) {
int boxOffset = 0;
// Box groups: 0 is the body, 4 is used for type 11 with kind 3 or 0, and 8 for actors with
// statusBits 0x20.
if (other.category == 11 && (kind == 3 || kind == 0)) {
boxOffset = 4;
} else if ((other.statusBits & 0x20) != 0) {
boxOffset = 8;
}
if (other.posX + other.vertices[2 + boxOffset] != other.posX + other.vertices[0 + boxOffset] && other.posX + other.vertices[2 + boxOffset] >= left
&& other.posY + other.vertices[3 + boxOffset] >= top && other.posX + other.vertices[0 + boxOffset] <= right
&& other.posY + other.vertices[1 + boxOffset] <= bottom) {
hit = true;
// Kind 5 with a source does 50 damage from a mode-12 source and 250 otherwise.
if (source != null && kind == 5 && other.category == 1) {
other.takeDamage(source.mode == 12 ? 50 : 250, false, 0, source.dirIndex);
}
// Kind 3 returns on the first hit. Units that are not category 3 and lack 0x10000 give true except
// category 11. The rest are passed to onTouch with the state reset to 0.
if (kind == 3) {
if (other.category != 3 && (other.flags & 0x10000) == 0) {
return other.category != 11;
}
stateIndex = 0;
onTouch(other);
return true;
}
if ((other.flags & 0x10000) == 0) {
if (source != null) {
if ((other.flags2 & 0x10) != 0) {
Game.saveData[9]++;
}
} else if (other.category == 1) {
// A player hit stuns for 5 frames with kind 1 and 2 otherwise. The knock-back is short 5 of the
// state row shifted to 8.8 and negated, towards the player's position.
other.stunTimer = kind == 1 ? 5 : 2;
other.takeDamage(Game.attackPower(0, kind), stateIndex >= 0, -Game.stateRules[stateIndex * 9 + 5] << 8, other.directionTo(posX, posY));
}
}
}
}
}
}
// Only the first collected tile is examined. States 3 and 7 break tile types 3 and 27, and states
// 5 and 7 break types 5 and 18. Any tile found makes the result false.
if (kind != 3 && UiEngine.collectTiles(0, Game.hitBuffer, left, top, right, bottom) > 0) {
int tileIndex = Game.hitBuffer[0] >> 8;
int tileType = UiEngine.tileGrid[tileIndex] >> 2;
if ((stateIndex == 3 || stateIndex == 7) && (tileType == 3 || tileType == 27) || (stateIndex == 5 || stateIndex == 7) && (tileType == 5 || tileType == 18)) {
Game.breakTile(0, tileIndex);
}
hit = false;
}
}
return hit;
}

/**
 * refreshMaxHealth must run before health is written so the refill uses the current level.
 */
public final void revive() {
flags |= 1;
mode = 0;
shadowSprite.data = (byte[]) UiEngine.getSlot(Game.playerSlots[0]);
shadowSprite.reset(-65536);
fracY = 0;
fracX = 0;
attachY = 0;
attachX = 0;
refreshMaxHealth();
UiEngine.writeShort(Game.saveData, 2, (short) maxHealth);
}

/**
 * Scrolls with the current offset first, then moves the target towards a 32 px lead for moveFlags
 * and turns heading towards it. With now true the target jumps straight to the lead.
 */
public final void updateCamera(boolean now)
{
// headingTable gives the target heading for each moveFlags combination.
int targetHeading = Game.headingTable[moveFlags + 40] & 0xFF;
UiEngine.setLayerScroll(0, this.posX + this.camOffsetX >> 8, this.posY + this.camOffsetY - 8192 >> 8, false, true);
if (targetHeading < 0) {
targetHeading = 256 + targetHeading;
}
if (targetHeading > 256) {
targetHeading -= 256;
}
this.camOffsetX = this.camTargetX;
this.camOffsetY = this.camTargetY;
// The lead is 32 px in the direction of targetHeading.
final int leadX = Renderer.mulSin(8192L, targetHeading);
final int leadY = Renderer.mulCos(8192L, targetHeading);
// ease the camera offset towards the target, at most 1536 per step
if (!now) {
// Example: target 0 and lead 8192 give 2048, capped to 1536 (6 px) per call.
int stepX = Renderer.abs(this.camTargetX - leadX >> 2);
if (stepX > 1536) {
stepX = 1536;
}
if (this.camOffsetX < leadX) {
this.camTargetX += stepX;
}
else if (this.camOffsetX > leadX) {
this.camTargetX -= stepX;
}
}
else {
this.camTargetX = leadX;
}
if (!now) {
int stepY = Renderer.abs(this.camTargetY - leadY >> 2);
if (stepY > 1536) {
stepY = 1536;
}
if (this.camOffsetY < leadY) {
this.camTargetY += stepY;
}
else if (this.camOffsetY > leadY) {
this.camTargetY -= stepY;
}
}
else {
this.camTargetY = leadY;
}
int range = 18;
if (this.stateIndex == 5) {
range = 9;
}
// turn the heading by at most range towards the target
if (this.heading > targetHeading + range || this.heading < targetHeading - range) {
final int upGap = targetHeading - this.heading;
final int downGap = this.heading - targetHeading;
targetHeading = (upGap < 0 ? upGap + 256 : upGap) < (downGap < 0 ? downGap + 256 : downGap) ? this.heading + range : this.heading - range;
}
this.heading = targetHeading;
if (this.heading < 0) {
this.heading = 256 + this.heading;
}
if (this.heading > 256) {
this.heading -= 256;
}
Game.refreshView();
}

final void refreshMaxHealth()
{
// saveData[1] is read as an unsigned byte.
maxHealth = Game.maxHealthFor(Game.saveData[1] & 0xFF);
}

/**
 * Places the player on the entrance shape for the map just entered, in pixels and then shifted to
 * 8.8, and sets facing, speeds, screen position and camera. It must run before update uses
 * posX/posY.
 */
public final void placeAtEntrance() {
// Bits 9..10 of entryInfo hold the side the exit was crossed towards.
int side = Game.entryInfo >> 9 & 3;
int entryId = Game.readVar(7);
timer = 0;
flags &= ~0x220;
flags |= 1;
mode = 0;
int placement = 0;
int offset = 0;
int idx = 0;
int found = -1;
// look for the matching entrance shape, falling back to a spawn shape
while (idx < UiEngine.shapeCount) {
int value = UiEngine.shapeData[offset] & 0x1fff;
int shapeKind = UiEngine.shapeData[offset] & 0xe000;
if (shapeKind == 16384 && (value & 0x1000) != 0) {
if ((value & 0x1ff) == entryId) {
found = idx;
placement = 0;
break;
}
} else if (shapeKind == 32768 && (value & 0x1fe0) >> 5 == 17) {
found = idx;
placement = 1;
}
idx++;
offset += 5;
}
if (found != -1) {
int base = found * 5;
int foundSide = UiEngine.shapeData[base] >> 9 & 3;
short x0 = UiEngine.shapeData[base + 1];
short y0 = UiEngine.shapeData[base + 2];
short x1 = UiEngine.shapeData[base + 3];
short y1 = UiEngine.shapeData[base + 4];
if (placement == 1) {
// Example: x0 32 and x1 64 give 32 + (32 * 128 >> 8) = 48.
posX = x0 + ((x1 - x0) * 128 >> 8);
posY = y0 + ((y1 - y0) * 128 >> 8);
} else {
// Entering on the same side keeps the crossing point from shapeFractionX/Y. Otherwise the player
// starts mid-shape (128 of 256).
if (foundSide != side) {
posX = x0 + ((x1 - x0) * 128 >> 8);
posY = y0 + ((y1 - y0) * 128 >> 8);
} else {
posX = x0 + ((x1 - x0) * shapeFractionX >> 8);
posY = y0 + ((y1 - y0) * shapeFractionY >> 8);
}
dirIndex = foundSide;
}
}
// Facing comes from dirIndex, and the camera starts 32 px ahead, so the first update does not
// swing it.
if (placement != 1) {
moveFlags = 1 << dirIndex;
int camY;
if ((moveFlags & 8) != 0) {
heading = 128;
camOffsetX = -8192;
camTargetX = -8192;
camY = 0;
} else if ((moveFlags & 2) != 0) {
heading = 0;
camOffsetX = 8192;
camTargetX = 8192;
camY = 0;
} else {
heading = (moveFlags & 1) != 0 ? 192 : 64;
camOffsetX = 0;
camTargetX = 0;
camY = (moveFlags & 1) != 0 ? -8192 : 8192;
}
camOffsetY = camY;
camTargetY = camY;
}
posX <<= 8;
posY <<= 8;
updateSpeeds();
screenX = UiEngine.toScreenX(0, posX);
screenY = UiEngine.toScreenY(0, posY);
updateCamera(false);
// Scrolls again so the layer uses the offsets updateCamera left behind.
UiEngine.setLayerScroll(0, posX + camOffsetX >> 8, posY + camOffsetY - 8192 >> 8, false, true);
mode = 0;
alertPos = 0;
}

/**
 * Advances the player one frame and returns 0 on every path; a frozen player is left unchanged.
 */
public final int update() {
boolean canMove = true;
if (!Actor.isFrozen(this)) {
int moveX = 0;
int moveY = 0;
if (mode != 3) {
// While 0x10000 is set the state is forced to 7 and health refilled each frame. Levels with
// levelData flag 0x2000 drain airSupply unless 0x400 is set, and running out zeroes health so
// applyDamage(0, false) kills.
if ((flags & 0x10000) != 0) {
Game.saveData[5] = 7;
stateIndex = Game.saveData[5];
UiEngine.writeShort(Game.saveData, 2, (short) this.maxHealth);
refreshMaxHealth();
if ((Game.levelData[Game.saveData[8] * 8 + 3] & 0x2000) != 0 && (flags & 0x400) == 0) {
Game.airSupply--;
}
if (Game.airSupply < 0) {
Game.airSupply = 0;
UiEngine.writeShort(Game.saveData, 2, (short) 0);
applyDamage(0, false);
}
} else if (stateIndex == 7) {
Game.saveData[5] = 0;
stateIndex = Game.saveData[5];
} else if ((flags & 0x40) != 0) {
mode = 5;
}
}
if ((flags & 0x1000) != 0) {
if (mode == 1) {
int tileX = UiEngine.snapToTileX(0, posX) >> 8;
int tileY = UiEngine.snapToTileY(0, posY) >> 8;
// Effect 111 spawns once per tile entered while walking on trail terrain.
if (tileX != lastTrailTile >> 16 || (short) tileY != (short) lastTrailTile) {
Game.spawnEffect(posX >> 8, posY >> 8, 2, 111, 0, 4, 0);
lastTrailTile = (tileX << 16) + (short) tileY;
}
moveX = 0;
moveY = 0;
}
} else {
lastTrailTile = 0;
}
// stateFlags 0x200 cancels knock-back and keeps 0x20 set. During knock-back, moveAndCollide(0, 0)
// moves by the velocity alone.
if ((Game.stateFlags & 0x200) != 0) {
flags &= ~0x40;
flags |= 0x20;
} else if ((flags & 0x40) != 0) {
moveAndCollide(0, 0, true);
} else {
flags &= ~0x20;
}
// low health: shake the sprite shortly before each warning effect
if (UiEngine.readShort(Game.saveData, 2) <= (short) (this.maxHealth >> 1) && mode != 3) {
flags |= 0x4000;
lowHealthTimer++;
if (lowHealthTimer <= 160) {
if (lowHealthTimer > 152) {
int shake = lowHealthTimer > 156 ? 256 : 512;
flags ^= 0x8000;
if ((flags & 0x8000) != 0) {
fracX = fracX + shake;
} else {
fracX = fracX - shake;
}
shadowSprite.fracX = fracX;
return 0;
}
} else {
if ((Game.player.flags & 0x400) == 0) {
Game.spawnEffect(posX >> 8, posY >> 8, 2, 151, 0, 4, 0);
alertPos = (posX >> 8 << 16) + (posY >> 8 & 0xffff);
} else {
Game.spawnEffect(posX >> 8, posY >> 8, 2, 172, 0, 4, 0);
alertPos = 0;
}
lowHealthTimer = 0;
}
} else {
alertPos = 0;
flags &= ~0x4000;
lowHealthTimer = 0;
}
switch (mode) {
// Death counts timer down from 64. stateFlags 0x4000000 is cleared on the first frame and set
// after it, and from timer 0 on message 291 is shown each frame.
case 3:
flags &= ~0x2170;
dirIndex = 1;
Game.stateFlags = timer >= 64 ? Game.stateFlags & 0xfbffffff : Game.stateFlags | 0x4000000;
if (timer <= 0) {
Game.showMessage(291);
}
Game.saveData[5] = 0;
stateIndex = 0;
timer--;
break;
// Pause mode: waits for timer, then returns to mode 0 with timer 32.
case 4:
timer--;
if (timer <= 0) {
timer = 32;
mode = 0;
}
break;
case 5:
flags &= ~0x10;
flags |= 0x20;
// Knock-back recovery ends once the knock-back animation (action 58) reaches its last frame.
if (Actor.currentStateIndex(this) == Game.animStates[232 + dirIndex] && Actor.atLastFrame(this)) {
flags &= ~0x60;
mode = 0;
}
break;
default: {
// In state 5 a hit on the 8..11 box throws the player 3584 (14 px) against the facing direction.
if (stateIndex == 5 && sweepCollide(posX + vertices[8], posY + vertices[9], posX + vertices[10], posY + vertices[11], null, 1)) {
switch (dirIndex) {
case 0:
moveY = 3584;
break;
case 1:
moveX = -3584;
break;
case 2:
moveY = -3584;
break;
case 3:
moveX = 3584;
break;
default:
break;
}
moveAndCollide(moveX, moveY, true);
}
if ((flags & 0x800) != 0) {
if (heading > 64 && heading <= 192) {
dirIndex = 3;
} else {
dirIndex = 1;
}
} else {
// Example: heading 0 gives (32 >> 6) + 1 = 1 (right), and heading 192 gives 224 >> 6 = 3, then 4,
// wrapped to 0 (up).
int quarter = heading + 32;
dirIndex = (quarter > 256 ? quarter - 256 : quarter) >> 6;
dirIndex++;
if (dirIndex > 3) {
dirIndex = 0;
}
if (heading < 0) {
dirIndex = 1;
}
}
// With input allowed and key 1 held or an action running, movement waits until updateBehavior
// reports the action finished.
if ((Game.inputLock <= 0 && ((UiEngine.keyState & 1) != 0 || (flags & 0x10) != 0)) ? updateBehavior() : canMove) {
if ((UiEngine.keyState & 1) == 0) {
flags &= ~0x80;
}
int direction = -1;
int stepY = 0;
int stepX = 0;
if (Game.gameState != 9) {
// Keys are 2 up, 4 down, 8 left and 0x10 right. Facing comes from heading, not direction. A
// single-axis press clears the other axis in moveFlags.
if ((UiEngine.keyState & 2) != 0) {
moveFlags |= 1;
moveFlags &= ~4;
if ((UiEngine.keyState & 0x10) == 0 && (UiEngine.keyState & 8) == 0) {
moveFlags &= ~0xa;
}
direction = 0;
stepY = -speedY;
} else if ((UiEngine.keyState & 4) != 0) {
moveFlags |= 4;
moveFlags &= ~1;
if ((UiEngine.keyState & 0x10) == 0 && (UiEngine.keyState & 8) == 0) {
moveFlags &= ~0xa;
}
direction = 2;
stepY = speedY;
}
if ((UiEngine.keyState & 8) != 0) {
moveFlags |= 8;
moveFlags &= ~2;
if ((UiEngine.keyState & 2) == 0 && (UiEngine.keyState & 4) == 0) {
moveFlags &= ~5;
}
direction = 3;
stepX = -speedX;
} else if ((UiEngine.keyState & 0x10) != 0) {
moveFlags |= 2;
moveFlags &= ~8;
if ((UiEngine.keyState & 2) == 0 && (UiEngine.keyState & 4) == 0) {
moveFlags &= ~5;
}
direction = 1;
stepX = speedX;
}
}
// No direction key means idle. Keys move the player only while no action runs, and a failed move
// is not reported.
if (direction == -1) {
mode = 0;
updateSpeeds();
} else if ((flags & 0x10) == 0) {
mode = 1;
turnTimer = 32;
moveAndCollide(stepX, stepY, true);
}
if ((flags & 0x40) == 0) {
// Terrain is probed in a box 7 px (1792) around the position, except during knock-back.
adjustToTerrain(posX - 1792, posY - 1792, posX + 1792, posY + 1792);
}
}
// An early return here skips the speed change and updateAnimation for this frame.
if (checkInteractions()) {
return 0;
}
break;
}
}
// 0x2000 remembers the previous 0x100 state, so speeds are refreshed and effect 66 spawned once on
// entering and once on leaving slow terrain.
if ((flags & 0x100) != 0) {
if ((flags & 0x2000) == 0) {
updateSpeeds();
Game.spawnEffect(posX >> 8, posY >> 8, 2, 66, 0, 4, 0);
flags |= 0x2000;
}
} else if ((flags & 0x2000) != 0) {
updateSpeeds();
Game.spawnEffect(posX >> 8, posY >> 8, 2, 66, 0, 4, 0);
flags &= ~0x2000;
}
updateAnimation();
}
return 0;
}
}
