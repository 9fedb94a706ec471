/*
 * Plays frame animations described by one byte array and draws them from image atlases. setState
 * picks a state record, and loadFrame resolves that frame's piece, point and vector tables and its
 * timing word. advance, called from paint, steps the frame timer: it moves to the next frame,
 * loops, or holds on the last one, and adds per-tick drift to shiftX/shiftY and accumX/accumY.
 * updateVertices caches the anchor boxes, the first point and the first vector in vertices,
 * mirrored by the mirror bits and scaled to 8.8 fixed point. drawPieces renders the frame and
 * records its screen bounds. data must be set before a state is chosen.
 */
import javax.microedition.lcdui.Graphics;

class Actor {

    /**
     * Drift summed across the frames of the running state, with its sign flipped by mirror.
     * Anchors flagged 4/8 are offset by it. It is cleared by loadFrame and when the last frame
     * ends.
     */
    protected int accumX;
    protected int accumY;
    /**
     * Screen rectangle covered by the last drawPieces call: x and y, then width and height after
     * the final subtraction there.
     */
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /**
     * Bit n enables pieces whose layer byte is n. The -1 set by reset shows every layer.
     */
    public int visibleMask;
    public int extraI;
    public int extraJ;
    /**
     * Added to posX/posY before the >>8 in paint, so positions are 8.8 fixed point.
     */
    public int fracX;
    public int fracY;
    public int drawOffsetX;
    public int drawOffsetY;
    public int scale;
    public int posX;
    public int posY;
    public int spawnCount;
    public int stateId;
    public int flags;
    public int statusBits;
    public int pendingFlags;
    public int lastEvent;
    public int linkIndex;
    public int extraZ;
    /**
     * Offset of the current frame header in data. The header holds flags, piece count, point count
     * and vector count.
     */
    private int frameBase;
    public int counterA;
    public int counterB;
    /**
     * Unmirrored drift within the current frame. It is added to piece, point and vector offsets
     * whose flag bits 4/8 ask for it, and is zeroed on each frame change.
     */
    private int shiftX;
    private int shiftY;
    /**
     * Starts of the 7-byte piece records, the 5-byte point records and the 3-byte vector records
     * that follow the frame header.
     */
    private int pieceBase;
    private int pointBase;
    private int vectorBase;
    /**
     * Offsets of the 5-byte anchor records that sit after the state's frame data. They are
     * meaningful while animFlags bits 2 and 4 are set.
     */
    private int startAnchor;
    private int endAnchor;
    public byte[] data;
    /**
     * Bit 1 means finished, and bits 2 and 4 mean a start or end anchor is present. Bits 8 and 16
     * mean that anchor follows drift, so its box is recomputed on every tick.
     */
    public int animFlags;
    public int mirror;
    /**
     * Offset of the state record in data, or -1 when no state is loaded.
     */
    protected int currentState;
    public int frameFlags;
    public int frameIndex;
    /**
     * Ticks spent on the current frame, counted from 1.
     */
    protected int frameTime;
    /**
     * Timing word: bits 24-31 are the duration in ticks, and bits 16-23 are the tick that
     * atLastFrame tests. Bits 8-15 and 0-7 are the signed per-tick x and y drift.
     */
    protected int frameInfo;
    /**
     * Filled by updateVertices: 0-3 hold the start anchor box, 4-7 the end anchor box, 8-11 point
     * 0, and 12-13 vector 0.
     */
    public int[] vertices;
    public byte dirMask;
    // Subclass state: mode, slot index, facing 0-3 (up, right, down, left), view position (8.8).
    public int mode;
    public int slotIndex;
    public int dirIndex;
    public int screenX;
    public int screenY;

    public Actor() {
        // releaseData runs reset(0), so currentState is -1 and updateVertices does nothing until a
        // state is set.
        releaseData();
        vertices = new int[14];
        dirMask = 4;
        resetFields();
    }

    /**
     * Raw x of vector idx, negated when flag bit 1 is set. Unlike getVector, it applies neither
     * drift nor mirroring.
     */
    public static int vectorX(Actor a, int idx) {
        int base = a.vectorBase + idx * 3;
        int v = a.data[base + 1] & 0xFF;
        return (a.data[base + 0] & 1) != 0 ? -v : v;
    }

    /**
     * Clears the bits in mask, then ORs in value, so bits of value outside mask are set as well.
     */
    public static void setStatusBits(Actor a, int mask, int value) {
        a.statusBits = (a.statusBits & ~mask) | value;
    }

    public static boolean hasPoints(Actor a) {
        return (a.data[a.frameBase] & 4) != 0;
    }

    public static int vectorCount(Actor a) {
        return a.data[a.frameBase + 3] & 0xFF;
    }

    public static int vectorY(Actor a, int idx) {
        int base = a.vectorBase + idx * 3;
        int v = a.data[base + 2] & 0xFF;
        return (a.data[base + 0] & 2) != 0 ? -v : v;
    }

    /**
     * With the default timing word that byte is 0, and frameTime is never below 1, so this stays
     * false.
     */
    public static boolean atLastFrame(Actor a) {
        return ((a.frameInfo >> 16) & 255) == a.frameTime;
    }

    public static int currentStateIndex(Actor a) {
        // Inverts setState's offset: a state at 1 + data[0]*2 + 4*index gives back index.
        return (a.currentState - (1 + (a.data[0] << 1))) >> 2;
    }

    public static boolean isFinished(Actor a) {
        return (a.animFlags & 1) != 0;
    }

    public static boolean isFrozen(Actor a) {
        return (a.flags & 2) != 0;
    }

    public static void pauseAnimation(Actor a) {
        a.flags |= 4;
    }

    public static void resumeAnimation(Actor a) {
        a.flags &= ~4;
    }

    public void onReset() {
    }

    public final void setOrientation(byte dirBits, byte mirrorValue) {
        dirMask = dirBits;
        mirror = mirrorValue;
        // Rebuilds the anchor boxes and point 0 at once so they reflect the new mirror.
        updateVertices(true);
    }

    /**
     * The mask keeps chosen animFlags bits. 0 clears all of them, and -65536 (0xFFFF0000) keeps
     * the upper 16. frameInfo 16777216 is 0x01000000: one tick long with zero drift.
     */
    public final void reset(int keepMask) {
        animFlags &= keepMask;
        mirror = 0;
        currentState = -1;
        frameBase = 0;
        frameFlags = 0;
        frameIndex = 0;
        frameTime = 1;
        visibleMask = -1;
        frameInfo = 16777216;
        shiftX = 0;
        shiftY = 0;
        accumX = 0;
        accumY = 0;
        pointBase = 0;
        vectorBase = 0;
        pieceBase = 0;
    }

    public void paint(Graphics g) {
        // Flag bit 1 means visible. The 8.8 position is shifted down to whole pixels, then the
        // origin and draw offset are added.
        if ((flags & 1) != 0) {
            int x = UiEngine.originX + ((posX + fracX) >> 8) + drawOffsetX;
            int y = UiEngine.originY + ((posY + fracY) >> 8) + drawOffsetY;
            drawPieces(g, x, y);
        }
        // Animation advances only while flag bits 2 and 4 are both clear, so pauseAnimation() freezes
        // the current frame.
        if ((flags & 6) == 0) {
            advance();
        }
    }

    public final void drawPieces(Graphics g, int x, int y) {
        int pieceCount = data[frameBase + 1] & 0xFF;
        // A frame with no pieces leaves the previous bounds untouched.
        if (pieceCount == 0) return;

        // The min and max trackers start at the extremes so the first drawn piece replaces them.
        boundsX = Integer.MAX_VALUE;
        boundsY = Integer.MAX_VALUE;
        boundsW = Integer.MIN_VALUE;
        boundsH = Integer.MIN_VALUE;

        int originX = x + UiEngine.centerX;
        int originY = y + UiEngine.centerY;

        int base = pieceBase;
        for (int i = 0; i < pieceCount; i++) {
            int layer = data[base + 6] & 0xFF;
            if ((visibleMask & (1 << layer)) != 0) {
                int atlasIndex = data[base + 0] & 0xFF;
                int rectIndex = data[base + 1] & 0xFF;

                // Piece bytes 0 and 1 point at entries in data whose next byte is a slot in
                // UiEngine.objectCache. Those slots hold the atlas and its rectangle table.
                ImageSet atlas = (ImageSet) UiEngine.objectCache[data[atlasIndex + 1]];
                byte[] rects = (byte[]) UiEngine.objectCache[data[rectIndex + 1]];
                // Each rectangle is four bytes stored at half size; the <<1 doubles them to
                // pixels.
                int rectBase = (data[base + 5] & 0xFF) << 2;

                int srcX = (rects[rectBase] & 0xFF) << 1;
                int srcY = (rects[rectBase + 1] & 0xFF) << 1;
                int srcW = (rects[rectBase + 2] & 0xFF) << 1;
                int srcH = (rects[rectBase + 3] & 0xFF) << 1;

                // Piece bit 16 selects transform bit 2 and bit 32 selects bit 1. XOR with mirror
                // toggles them again for a mirrored actor, matching the position flips below.
                int transform = 0;
                if ((data[base + 2] & 16) != 0) transform = 2;
                if ((data[base + 2] & 32) != 0) transform = transform | 1;
                transform ^= mirror;

                int offsetX = (data[base + 2] & 1) != 0 ? -(data[base + 3] & 0xFF) : data[base + 3] & 0xFF;
                int offsetY = (data[base + 2] & 2) != 0 ? -(data[base + 4] & 0xFF) : data[base + 4] & 0xFF;

                if ((data[base + 2] & 4) != 0) offsetX += shiftX;
                if ((data[base + 2] & 8) != 0) offsetY += shiftY;

                // Mirrored pieces are placed from the far edge. With originX 100, offsetX 10 and
                // srcW 20, a horizontal mirror draws at 70 instead of 110.
                int drawX = (mirror & 2) != 0 ? originX - (offsetX + srcW) : originX + offsetX;
                int drawY = (mirror & 1) != 0 ? originY - (offsetY + srcH) : originY + offsetY;

                Renderer.drawClipped(g, atlas, drawX, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH, transform);

                int dx = 0;
                int dy = 0;
                int boundsRectW = srcW;
                int boundsRectH = srcH;

                // Bit 64 draws a second copy beside the piece, flipped by toggling transform bit
                // 2, on the side set by the piece flip and the mirror. Example: with srcW 20,
                // unflipped and unmirrored, the copy lands at drawX+20 and the bounds width
                // becomes 40.
                if ((data[base + 2] & 64) != 0) {
                    if ((mirror & 2) != 0) {
                        dx = (data[base + 2] & 16) != 0 ? srcW : -srcW;
                    } else {
                        dx = (data[base + 2] & 16) != 0 ? -srcW : srcW;
                    }
                    boundsRectW = boundsRectW << 1;
                    Renderer.drawClipped(g, atlas, drawX + dx, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH, transform ^ 2);
                }
                // Bit 128 does the same vertically with transform bit 1. When both bits are set,
                // the check below also fills the diagonal corner.
                if ((data[base + 2] & 128) != 0) {
                    if ((mirror & 1) != 0) {
                        dy = (data[base + 2] & 32) != 0 ? srcH : -srcH;
                    } else {
                        dy = (data[base + 2] & 32) != 0 ? -srcH : srcH;
                    }
                    boundsRectH = boundsRectH << 1;
                    Renderer.drawClipped(g, atlas, drawX, drawY + dy, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH, transform ^ 1);
                }
                if ((data[base + 2] & 192) == 192) {
                    Renderer.drawClipped(g, atlas, drawX + dx, drawY + dy, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH, transform ^ 3);
                }

                // A copy on the negative side moves the bounds origin back by dx so the rectangle
                // covers both images.
                int renderX = drawX + (dx < 0 ? dx : 0);
                int renderY = drawY + (dy < 0 ? dy : 0);
                if (renderX < boundsX) boundsX = renderX;
                if (renderY < boundsY) boundsY = renderY;
                int renderRight = renderX + boundsRectW;
                if (renderRight > boundsW) boundsW = renderRight;
                int renderBottom = renderY + boundsRectH;
                if (renderBottom > boundsH) boundsH = renderBottom;
            }
            base += 7;
        }

        // Turns the right and bottom maxima into width and height.
        boundsW -= boundsX;
        boundsH -= boundsY;
    }

    public void transform(int[] args) {
    }

    /**
     * Returns false and zeroes out[outOffset..outOffset+3] unless the frame has points (flag 4)
     * and index is in range. Otherwise it writes left, top, right and bottom in 8.8, with the size
     * bytes doubled: x 3 and w 5 give 768 and 3328.
     */
    public final boolean getPoint(int index, int[] out, int outOffset) {
        boolean valid = false;
        if ((data[frameBase + 0] & 4) != 0 && index < (data[frameBase + 2] & 0xFF)) {
            int pos = pointBase + index * 5;
            byte flagsByte = data[pos++];

            int dx = (flagsByte & 4) != 0 ? shiftX : 0;
            int dy = (flagsByte & 8) != 0 ? shiftY : 0;

            dx += (flagsByte & 1) != 0 ? -(data[pos++] & 0xFF) : (data[pos++] & 0xFF);
            dy += (flagsByte & 2) != 0 ? -(data[pos++] & 0xFF) : (data[pos++] & 0xFF);

            out[outOffset] = dx;
            out[outOffset + 1] = dy;
            out[outOffset + 2] = dx + ((data[pos++] & 0xFF) << 1);
            out[outOffset + 3] = dy + ((data[pos] & 0xFF) << 1);

            out[outOffset] <<= 8;
            out[outOffset + 1] <<= 8;
            out[outOffset + 2] <<= 8;
            out[outOffset + 3] <<= 8;

            // Mirroring negates and swaps the edges so left stays below right: 768..3328 becomes
            // -3328..-768.
            if ((mirror & 2) != 0) {
                int temp = out[outOffset + 2];
                out[outOffset + 2] = -out[outOffset];
                out[outOffset] = -temp;
            }
            if ((mirror & 1) != 0) {
                int temp = out[outOffset + 3];
                out[outOffset + 3] = -out[outOffset + 1];
                out[outOffset + 1] = -temp;
            }

            valid = true;
        } else {
            for (int i = outOffset; i < outOffset + 4; i++) {
                out[i] = 0;
            }
        }
        return valid;
    }

    public final void loadFrame(int frameIndex) {
        // The state's frame table holds two bytes per frame: a little-endian offset from the state
        // record.
        int frameEntryBase = currentState + 2 + (frameIndex << 1);
        frameBase = currentState + ((data[frameEntryBase + 1] & 0xFF) << 8) + (data[frameEntryBase + 0] & 0xFF);

        frameFlags = data[frameBase + 0];
        int pieceCount = data[frameBase + 1] & 0xFF;
        int pointCount = data[frameBase + 2] & 0xFF;
        int vectorCount = data[frameBase + 3] & 0xFF;

        int cursor = frameBase + 4;
        pieceBase = cursor;
        cursor += pieceCount * 7;
        pointBase = cursor;
        cursor += pointCount * 5;
        vectorBase = cursor;
        cursor += vectorCount * 3;

        // Frame flag 2 means a big-endian timing word follows the vector records. Otherwise the
        // frame lasts one tick with no drift.
        if ((frameFlags & 2) != 0) {
            frameInfo = (data[cursor] << 24) + ((data[cursor + 1] & 0xFF) << 16) + ((data[cursor + 2] & 0xFF) << 8) + (data[cursor + 3] & 0xFF);
        } else {
            frameInfo = 16777216;
        }

        this.frameIndex = frameIndex;
        frameTime = 1;
        shiftX = 0;
        shiftY = 0;
        accumX = 0;
        accumY = 0;
        animFlags &= ~1;

        // After the frame table comes a block with a 16-bit little-endian length. That length plus
        // its two length bytes is skipped to reach the anchor records.
        int stateDataBase = currentState + 2 + ((data[currentState + 1] & 0xFF) << 1);
        int stateDataSize = (data[stateDataBase + 1] & 0xFF);
        stateDataSize = (stateDataSize << 8) + (data[stateDataBase + 0] & 0xFF) + 2;
        stateDataBase += stateDataSize;

        // State flag 2 adds a start anchor and flag 4 an end anchor. Anchor flag bits 4/8 make the
        // anchor follow drift, which sets animFlags 8 or 16.
        if ((data[currentState] & 2) != 0) {
            startAnchor = stateDataBase;
            animFlags |= 2;
            if ((data[startAnchor] & 4) != 0 || (data[startAnchor] & 8) != 0) {
                animFlags |= 8;
            }
            // When both anchors exist, the end anchor follows the 5-byte start anchor.
            stateDataBase += 5;
        } else {
            animFlags &= ~(2 | 8);
        }

        if ((data[currentState] & 4) != 0) {
            endAnchor = stateDataBase;
            animFlags |= 4;
            if ((data[endAnchor] & 4) != 0 || (data[endAnchor] & 8) != 0) {
                animFlags |= 16;
            }
        } else {
            animFlags &= ~(4 | 16);
        }
    }

    public final void updateVertices(boolean updateAll) {
        if (currentState == -1) return;

        // When updateAll is false, the anchor boxes are skipped and only point 0 and vector 0 are
        // refreshed.
        if (updateAll) {
            for (int i = 0; i < 2; i++) {
                int baseOffset = i == 0 ? 0 : 4;
                int pos = 0;
                boolean hasAnchor = false;
                int offsetX = 0;
                int offsetY = 0;

                if (i == 0) {
                    hasAnchor = (animFlags & 2) != 0;
                    if (hasAnchor) {
                        pos = startAnchor;
                        if ((data[pos] & 4) != 0) offsetX += accumX;
                        if ((data[pos] & 8) != 0) offsetY += accumY;
                    }
                } else {
                    hasAnchor = (animFlags & 4) != 0;
                    if (hasAnchor) {
                        pos = endAnchor;
                        if ((data[pos] & 4) != 0) offsetX += accumX;
                        if ((data[pos] & 8) != 0) offsetY += accumY;
                    }
                }

                if (hasAnchor) {
                    byte flagsByte = data[pos++];

                    int x = (flagsByte & 1) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF;
                    int y = (flagsByte & 2) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF;
                    int w = (data[pos++] & 0xFF) << 1;
                    int h = (data[pos] & 0xFF) << 1;

                    x += offsetX;
                    y += offsetY;

                    // Anchor boxes are whole-pixel values shifted to 8.8, with the width and
                    // height bytes doubled.
                    vertices[baseOffset] = x << 8;
                    vertices[baseOffset + 1] = y << 8;
                    vertices[baseOffset + 2] = (x + w) << 8;
                    vertices[baseOffset + 3] = (y + h) << 8;
                } else {
                    vertices[baseOffset] = 0;
                    vertices[baseOffset + 1] = 0;
                    vertices[baseOffset + 2] = 0;
                    vertices[baseOffset + 3] = 0;
                }

                if ((mirror & 2) != 0) {
                    int temp = vertices[baseOffset + 2];
                    vertices[baseOffset + 2] = -vertices[baseOffset];
                    vertices[baseOffset] = -temp;
                }
                if ((mirror & 1) != 0) {
                    int temp = vertices[baseOffset + 3];
                    vertices[baseOffset + 3] = -vertices[baseOffset + 1];
                    vertices[baseOffset + 1] = -temp;
                }
            }
        }

        // first point of the frame goes into slots 8..11
        getPoint(0, vertices, 8);
        int packed = getVector(0);
        // Unpacks getVector's halves: the high 16 bits hold x and the low 16 sign-extend to y, so
        // 0xFFFD0005 gives -3 and 5.
        vertices[12] = (packed >> 16) << 8;
        vertices[13] = ((short) packed) << 8;
    }

    public final boolean setState(int stateIndex) {
        int stateBase = 1 + (data[0] << 1);
        // Re-selecting the current state restarts it only when the state's loop flag (1) is clear.
        // Otherwise the running animation continues.
        if (currentState == stateBase + (stateIndex << 2)) {
            if ((data[currentState] & 1) == 0)
                loadFrame(0);
        } else {
            currentState = stateBase + (stateIndex << 2);
            loadFrame(0);
        }
        updateVertices(true);
        // Reports whether the first tick is the tick marked in bits 16-23 of frameInfo.
        return ((frameInfo >> 16) & 255) == frameTime;
    }

    public final int getVector(int index) {
        int packed = 0;
        // Needs frame flag 8 and an in-range index; otherwise it returns 0, which reads as a zero
        // vector.
        if ((data[frameBase + 0] & 8) != 0 && index < (data[frameBase + 3] & 0xFF)) {
            int pos = vectorBase + index * 3;
            byte flagsByte = data[pos++];

            int vx = (flagsByte & 4) != 0 ? shiftX : 0;
            int vy = (flagsByte & 8) != 0 ? shiftY : 0;

            vx += (flagsByte & 1) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF;
            vy += (flagsByte & 2) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF;

            // Each half is cut to 16 bits so it fits its half of the packed int.
            vx = (short) vx;
            vy = (short) vy;

            if ((mirror & 2) != 0) vx = -vx;
            if ((mirror & 1) != 0) vy = -vy;

            packed = (vx << 16) + (vy & 0xFFFF);
        }
        return packed;
    }

    public final void dispose() {
        releaseData();
        vertices = null;
    }

    public final void releaseData() {
        data = null;
        reset(0);
    }

    public final void advance() {
        int frameCount = data[currentState + 1] & 0xFF;
        // A duration of 0 acts like 1, since frameTime is at least 2 after the increment.
        int duration = frameInfo >> 24 & 255;
        boolean changedFrame = true;
        int nextInfo;

        frameTime++;
        if (frameTime > duration) {
            // Past the last frame, a looping state (flag 1) wraps to frame 0 and clears the
            // accumulated drift.
            if (frameIndex == frameCount - 1) {
                accumX = 0;
                accumY = 0;
                if ((data[currentState] & 1) == 0) {
                    // non-looping state stays on its last frame
                    animFlags |= 1;
                    // Holding frameTime at duration makes every later call land here again without
                    // moving.
                    frameTime = duration;
                    return;
                }
                frameIndex = 0;
            } else {
                frameIndex++;
            }

            // Same offset walk as loadFrame, using frameInfo as a cursor to the timing word before
            // replacing it. Unlike loadFrame, accumX/accumY carry over between frames.
            int frameEntryBase = currentState + 2 + (frameIndex << 1);
            frameBase = currentState + ((data[frameEntryBase + 1] & 0xFF) << 8) + (data[frameEntryBase + 0] & 0xFF);
            frameFlags = data[frameBase + 0];
            pieceBase = frameBase + 4;
            pointBase = pieceBase + (data[frameBase + 1] & 0xFF) * 7;
            vectorBase = pointBase + (data[frameBase + 2] & 0xFF) * 5;
            frameInfo = vectorBase + (data[frameBase + 3] & 0xFF) * 3;

            if ((frameFlags & 2) != 0) {
                nextInfo = (data[frameInfo] << 24) + ((data[frameInfo + 1] & 0xFF) << 16) + ((data[frameInfo + 2] & 0xFF) << 8) + (data[frameInfo + 3] & 0xFF);
            } else {
                nextInfo = 16777216;
            }

            frameInfo = nextInfo;
            frameTime = 1;
            shiftX = 0;
            shiftY = 0;
        } else {
            // The low two bytes of frameInfo are signed per-tick drift. For 0x0500FF02, shiftX
            // drops by 1 and shiftY rises by 2 each tick, and accumX rises by 1 when mirrored
            // horizontally.
            if ((frameFlags & 2) != 0) {
                int dx = frameInfo >> 8;
                int dy = frameInfo;
                shiftX += (byte) dx;
                shiftY += (byte) dy;
                accumX += (mirror & 2) != 0 ? -((byte) dx) : (byte) dx;
                accumY += (mirror & 1) != 0 ? -((byte) dy) : (byte) dy;
            }
            // Mid-frame, the anchor boxes are rebuilt only when an anchor follows drift.
            changedFrame = (animFlags & (8 | 16)) != 0;
        }

        updateVertices(changedFrame);
    }

    /**
     * Restores defaults: the visible flag is set, scale is 1, and no state is loaded.
     */
    public final void resetFields() {
        fracX = 0;
        fracY = 0;
        scale = 1;
        stateId = 0;
        spawnCount = 0;
        dirMask = 2;
        flags = 1;
        statusBits = 0;
        pendingFlags = 0;
        lastEvent = 0;
        linkIndex = 0;
        // Keeps animFlags bits 16-31 and clears the rest.
        reset(-65536);
    }

}
